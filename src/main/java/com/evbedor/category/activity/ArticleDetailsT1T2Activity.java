/*
 * Reads the ProgramDetail passed under "channel" and fetches that article by id through
 * ArticleManager. When the article arrives, two list fragments built over the same article object
 * go into two containers: one labelled as original text and one as words. A failed fetch shows the
 * error message as a toast.
 */
package com.evbedor.category.activity;

import android.os.Bundle;

import com.evbedor.category.BaseActivity;
import com.evbedor.category.R;
import com.evbedor.category.entity.ArticleDetailsT12;
import com.evbedor.category.entity.ProgramDetail;
import com.evbedor.category.fragment.ArticleDetailsConT1T2ListFragment;
import com.evbedor.category.manager.ArticleManager;
import com.evbedor.category.utils.ToastUtils;

import rx.Subscriber;

/**
 * 类型 1、2 的文章（"channel"）：原文在上，单词在下
 */
public class ArticleDetailsT1T2Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);
        // The extra must be present: without it detail is null and the next line throws.
        final ProgramDetail detail = (ProgramDetail) getIntent().getSerializableExtra("channel");
        ArticleManager.fetchArticleT12(detail.mId, new Subscriber<ArticleDetailsT12>() {
            @Override
            public void onNext(ArticleDetailsT12 article) {
                // Both panes are added in one transaction, only after the data has arrived, so the
                // screen stays empty until onNext runs.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.article_text, tab(article, "原文", detail.mId))
                        .add(R.id.article_words, tab(article, "单词", detail.mId))
                        .commit();
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.show(e.getMessage());
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    /**
     * Hands a new fragment the whole article plus a label and the article id; every pane shares
     * the same article object.
     */
    private static ArticleDetailsConT1T2ListFragment tab(ArticleDetailsT12 article, String type, String articleId) {
        ArticleDetailsConT1T2ListFragment fragment = new ArticleDetailsConT1T2ListFragment();
        fragment.setContent(article);
        fragment.setTypeAndId(type, articleId);
        return fragment;
    }
}
