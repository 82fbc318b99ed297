/*
 * Fills one list tab of an article's details. Depending on contentType, it either shows the
 * article content through ArticleDetailsConT1T2Adapter or fetches the article's key-word list from
 * the server. The list is requested with the stored difficulty preference. onResume requests it
 * again when that preference has changed since the last load, reusing the existing
 * ArticleWordAdapter when there is one.
 */
package com.evbedor.category.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.evbedor.category.R;
import com.evbedor.category.adapter.ArticleDetailsConT1T2Adapter;
import com.evbedor.category.adapter.ArticleWordAdapter;
import com.evbedor.category.entity.ADContentKetWord;
import com.evbedor.category.entity.ArticleDetailsT12;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.kekeutils.ResponseInfo;
import com.evbedor.category.kekeutils.UltimateError;
import com.evbedor.category.utils.SPUtil;

import java.util.ArrayList;

public class ArticleDetailsConT1T2ListFragment extends BaseListFragment{

    /**
     * Built in onCreate from content.content, but set on the list only for types other than the
     * word type.
     */
    ArticleDetailsConT1T2Adapter adapter;
    private String articleId;

    /**
     * Difficulty value used for the last word-list request; it stays empty until a preference
     * value has been read.
     */
    private String difficultyType;

    /**
     * setContent and setTypeAndId must be called before onCreate(Bundle), which reads content.content and
     * contentType.
     */
    public void setContent(ArticleDetailsT12 content) {
        this.content = content;
    }

    private ArticleDetailsT12 content;
    private String contentType;

    public void setTypeAndId(String contentType, String articleId) {
        this.contentType = contentType;
        this.articleId = articleId;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        adapter = new ArticleDetailsConT1T2Adapter(getActivity(), content.content, contentType);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates without attaching to the container; onViewCreated then looks up tv_marked in
        // the result.
        return layoutInflater.inflate(R.layout.ad_con_t1_2_list_fragment, viewGroup, false);
    }

    TextView markedTextView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // markedTextView is assigned only when rootView is non-null.
        View rootView = getView();
        if (rootView != null) {
            markedTextView = (TextView) rootView.findViewById(R.id.tv_marked);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For the word type the content adapter is never attached; the list is filled by the
        // network callback instead.
        if ("单词".equals(contentType)) {
            difficultyType = SPUtil.get("word_difficulty_new", "");
            loadNewWordList();
        } else {
            markedTextView.setVisibility(View.GONE);
            setListAdapter(adapter);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reload the word list when the difficulty setting has changed
        if (TextUtils.isEmpty(difficultyType)) {
            // While difficultyType is empty, onResume only records the current preference and does
            // not reload.
            difficultyType = SPUtil.get("word_difficulty_new", "");
        } else {
            String value = SPUtil.get("word_difficulty_new", "");
            if (!difficultyType.equals(value)) {
                difficultyType = value;
                loadNewWordList();
            }
        }
    }

    public void loadNewWordList() {
        JsonObject json = new JsonObject();
        json.addProperty("id", articleId);
        json.addProperty("searchtype", difficultyType);
        JVolleyUtils.getInstance().request("word_getnewswordlist", json, new RequestCallBack<ArrayList<ADContentKetWord>>() {
            @Override
            public void onSuccess(final ResponseInfo<ArrayList<ADContentKetWord>> jsonResult) {
                // On a non-empty result, an existing ArticleWordAdapter is updated in place
                // through setData; any other adapter, or none, is replaced by a new
                // ArticleWordAdapter.
                if (jsonResult.result != null && jsonResult.result.size() > 0) {
                    ListAdapter adapter = getListView().getAdapter();
                    if (adapter != null && adapter instanceof ArticleWordAdapter) {
                        ((ArticleWordAdapter) adapter).setData(jsonResult.result);
                    } else {
                        ArticleWordAdapter adapterWord = new ArticleWordAdapter(getActivity(), jsonResult.result);
                        setListAdapter(adapterWord);
                    }
                    markedTextView.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                } else {
                    markedTextView.setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.GONE);
                    markedTextView.setText("本文没有重点单词~");
                }
            }

            @Override
            public void onFailure(UltimateError e) {
                // On failure only the list is hidden; tv_marked keeps whatever visibility and text
                // it already had.
                getListView().setVisibility(View.GONE);
            }
        }, JVolleyUtils.CACHE_ALWAYS);
    }

}
