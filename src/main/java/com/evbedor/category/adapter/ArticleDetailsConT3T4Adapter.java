/*
 * Shows type 3/4 sentences by passing their contents list to the type 1/2 adapter, so the rows
 * look the same.
 */
package com.evbedor.category.adapter;

import android.content.Context;

import com.evbedor.category.entity.ArticleDetailsT34;

/**
 * 类型 3、4 文章的原文
 */
public class ArticleDetailsConT3T4Adapter extends ArticleDetailsConT1T2Adapter {

    public ArticleDetailsConT3T4Adapter(Context context, ArticleDetailsT34 content, String contentType) {
        // content must be non-null; its contents list may be null.
        super(context, content.contents, contentType);
    }
}
