/*
 * Puts each explanation's title in the upper line and its text in the lower line, reusing the
 * sentence row layout and MyBaseAdapter's view caching.
 */
package com.evbedor.category.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evbedor.category.R;
import com.evbedor.category.entity.ArticleDetailsT34;

import java.util.ArrayList;

/**
 * 讲解：标题和内容
 */
public class TeachAdapter extends MyBaseAdapter<ArticleDetailsT34.Teach> {

    public TeachAdapter(Context context, ArrayList<ArticleDetailsT34.Teach> teaches) {
        // A null list shows no rows.
        super(context, teaches);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_article_sentence;
    }

    @Override
    protected void bindView(View v, ArticleDetailsT34.Teach item, int position) {
        ((TextView) ViewHolder.get(v, R.id.text_en)).setText(item.title);
        ((TextView) ViewHolder.get(v, R.id.text_cn)).setText(item.text);
    }
}
