/*
 * List adapter that puts each sentence's English into text_en and its Chinese into text_cn, using
 * the shared item_article_sentence row layout.
 */
package com.evbedor.category.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evbedor.category.R;
import com.evbedor.category.entity.ArticleDetailsT12;

import java.util.ArrayList;

/**
 * 原文：每行一句英文和它的中文
 */
public class ArticleDetailsConT1T2Adapter extends MyBaseAdapter<ArticleDetailsT12.Sentence> {

    public ArticleDetailsConT1T2Adapter(Context context, ArrayList<ArticleDetailsT12.Sentence> content, String contentType) {
        // Rows are read straight from the given list; a null list gives zero rows through
        // MyBaseAdapter.getCount.
        super(context, content);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_article_sentence;
    }

    @Override
    protected void bindView(View v, ArticleDetailsT12.Sentence item, int position) {
        ((TextView) ViewHolder.get(v, R.id.text_en)).setText(item.en);
        ((TextView) ViewHolder.get(v, R.id.text_cn)).setText(item.cn);
    }
}
