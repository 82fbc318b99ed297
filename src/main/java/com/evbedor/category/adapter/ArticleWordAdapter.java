/*
 * Shows key words: each row gives the word with its phonetic spelling in brackets, and its meaning
 * below. Tapping a row opens ExtractWordDialog for that word, and setData swaps in a whole new
 * list and redraws.
 */
package com.evbedor.category.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evbedor.category.R;
import com.evbedor.category.dialog.ExtractWordDialog;
import com.evbedor.category.entity.ADContentKetWord;

import java.util.ArrayList;

/**
 * 重点单词；点击一行打开该单词的卡片
 */
public class ArticleWordAdapter extends MyBaseAdapter<ADContentKetWord> {

    public ArticleWordAdapter(Context context, ArrayList<ADContentKetWord> words) {
        super(context, words);
    }

    public void setData(ArrayList<ADContentKetWord> words) {
        // Stores the reference rather than a copy, so later changes to the passed list appear
        // after the next notify.
        dataSource = words;
        notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_article_sentence;
    }

    @Override
    protected void bindView(View v, final ADContentKetWord item, int position) {
        ((TextView) ViewHolder.get(v, R.id.text_en)).setText(item.word + "  [" + item.spell + "]");
        ((TextView) ViewHolder.get(v, R.id.text_cn)).setText(item.meaning);
        // The listener is set again on every bind because row views are recycled; without that, a
        // reused row would open the word of an earlier item.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ExtractWordDialog(context).create().show(item.word);
            }
        });
    }
}
