/*
 * Sends the "word" extra as the JSON body {"word": ...} to the word_searchword endpoint through
 * JVolleyUtils. On success it puts a WordInfoFragment built from the parsed WordSearchEntity into
 * the detail container. Failures get RequestCallBack's default handling, which toasts the server
 * message.
 */
package com.evbedor.category.activity;

import android.os.Bundle;

import com.evbedor.category.BaseActivity;
import com.evbedor.category.R;
import com.evbedor.category.entity.WordSearchEntity;
import com.evbedor.category.fragment.WordInfoFragment;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.kekeutils.ResponseInfo;
import com.google.gson.JsonObject;

/**
 * "word" 的详情：查询 word_searchword，显示 WordInfoFragment
 */
public class WordDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);
        JsonObject object = new JsonObject();
        object.addProperty("word", getIntent().getStringExtra("word"));
        JVolleyUtils.getInstance().request("word_searchword", object, new RequestCallBack<WordSearchEntity>() {
            @Override
            public void onSuccess(ResponseInfo<WordSearchEntity> info) {
                // Drops empty results and replies that arrive after the activity has started
                // finishing, so no fragment is committed to a closing screen.
                if (info.result == null || isFinishing()) {
                    return;
                }
                // Uses replace rather than add, so a second successful reply swaps the fragment
                // instead of stacking another one.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.word_detail_content, WordInfoFragment.newInstance(info.result)).commit();
            }
        });
    }
}
