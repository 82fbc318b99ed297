/*
 * Fills one list tab of an article's details with one of three views, chosen by contentType: a
 * key-word list fetched from the server, a teaching list built from content.teaches, or the
 * article content through ArticleDetailsConT3T4Adapter. Callers set content, contentType and
 * articleId before creation. onCreate hands the layout id to BaseListFragment, and onCreateView
 * delegates inflation to it. For the word type, the request uses the stored difficulty preference
 * and is repeated on resume when that preference changes. A failed request shows a no-network view
 * in place of the list.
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
import com.evbedor.category.adapter.ArticleDetailsConT3T4Adapter;
import com.evbedor.category.adapter.ArticleWordAdapter;
import com.evbedor.category.adapter.TeachAdapter;
import com.evbedor.category.entity.ADContentKetWord;
import com.evbedor.category.entity.ArticleDetailsT34;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.RequestCallBack;
import com.evbedor.category.kekeutils.ResponseInfo;
import com.evbedor.category.kekeutils.UltimateError;
import com.evbedor.category.utils.SPUtil;
import com.evbedor.category.widget.EWListView;

import java.util.ArrayList;

public class ArticleDetailsConT3T4ListFragment extends BaseListFragment {

    /**
     * Built for every type in onCreate but attached only in the fallback branch of
     * onActivityCreated.
     */
    ArticleDetailsConT3T4Adapter adapter;
    TextView markedTextView;
    /**
     * Shown only when the word-list request fails, and hidden again on any successful response.
     */
    View noNetworkView;
    private String articleId;

    private String difficultyType;

    public void setContent(ArticleDetailsT34 content) {
        this.content = content;
    }

    private ArticleDetailsT34 content;
    private String contentType;

    /**
     * Must be called before onCreate(Bundle), which builds the adapter from content and contentType.
     */
    public void setTypeAndId(String contentType, String articleId) {
        this.contentType = contentType;
        this.articleId = articleId;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        adapter = new ArticleDetailsConT3T4Adapter(getActivity(), content, contentType);
        // The layout id is handed to the base class in onCreate, before onCreateView delegates
        // inflation to it.
        setLayoutId(R.layout.ad_con_t3_4_list_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain tv_marked and no_network, since the word-list callbacks set the
        // visibility of both.
        markedTextView = (TextView) view.findViewById(R.id.tv_marked);
        noNetworkView = view.findViewById(R.id.no_network);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The word and teaching lists cast the list view to EWListView to turn off load-more, so it
        // must be an EWListView in this layout.
        if ("生词".equals(contentType)) {
              ((EWListView)getListView()).loadMoreEnabled = false;
            difficultyType = SPUtil.get("word_difficulty_new", "");
            loadNewWordList();
        } else if ("讲解".equals(contentType)) {
            ((EWListView)getListView()).loadMoreEnabled = false;
            // Teaching items come straight from content.teaches, and list dividers are set to zero
            // height for this type.
            TeachAdapter teachAdapter = new TeachAdapter(getActivity(), content.teaches);
            getListView().setDividerHeight(0);
            setListAdapter(teachAdapter);
        } else {
            markedTextView.setVisibility(View.GONE);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the word type turns off load-more again on resume and checks for a difficulty
        // change.
        if ("生词".equals(contentType)) {
            ((EWListView)getListView()).loadMoreEnabled = false;
            // Reload the word list when the difficulty setting has changed
            if (TextUtils.isEmpty(difficultyType)) {
                // While difficultyType is empty, only the current preference is recorded and no
                // reload happens.
                difficultyType = SPUtil.get("word_difficulty_new", "");
            } else {
                String value = SPUtil.get("word_difficulty_new", "");
                if (!difficultyType.equals(value)) {
                    difficultyType = value;
                    loadNewWordList();
                }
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
                if (jsonResult.result != null && jsonResult.result.size() > 0) {
                    ListAdapter adapter = getListView().getAdapter();
                    // An existing ArticleWordAdapter is updated in place through setData; any
                    // other adapter, or none, is replaced by a new one.
                    if (adapter != null && adapter instanceof ArticleWordAdapter) {
                        ((ArticleWordAdapter) adapter).setData(jsonResult.result);
                    } else {
                        ArticleWordAdapter adapterWord = new ArticleWordAdapter(getActivity(), jsonResult.result);
                        setListAdapter(adapterWord);
                    }
                    // A successful non-empty result hides both the no-network view and the
                    // message, and shows the list.
                    noNetworkView.setVisibility(View.GONE);
                    markedTextView.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                } else {
                    // A null or empty result shows the fixed message in tv_marked and hides the
                    // list and the no-network view.
                    markedTextView.setVisibility(View.VISIBLE);
                    noNetworkView.setVisibility(View.GONE);
                    getListView().setVisibility(View.GONE);
                    markedTextView.setText("本文没有重点单词~");
                }
            }

            @Override
            public void onFailure(UltimateError e) {
                // On failure the no-network view replaces the list; tv_marked keeps its current
                // state.
                noNetworkView.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.GONE);
            }
        }, JVolleyUtils.CACHE_ALWAYS);
    }

}
