/*
 * Reads the ProgramDetail passed under "channel" and fetches that type 3/4 article by id through
 * ArticleManager. When the article arrives, three list fragments built over the same article
 * object fill three containers, labelled original text, new words and explanation. A failed fetch
 * shows the error message as a toast.
 */
package com.evbedor.category.activity;

import android.os.Bundle;

import com.evbedor.category.BaseActivity;
import com.evbedor.category.R;
import com.evbedor.category.entity.ArticleDetailsT34;
import com.evbedor.category.entity.ProgramDetail;
import com.evbedor.category.fragment.ArticleDetailsConT3T4ListFragment;
import com.evbedor.category.manager.ArticleManager;
import com.evbedor.category.utils.ToastUtils;

import rx.Subscriber;

/**
 * 类型 3、4 的文章（"channel"）：原文、生词、讲解自上而下
 */
public class ArticleDetailsT3T4Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);
        // The extra must be present: without it detail is null and the next line throws.
        final ProgramDetail detail = (ProgramDetail) getIntent().getSerializableExtra("channel");
        ArticleManager.fetchArticleT34(detail.mId, new Subscriber<ArticleDetailsT34>() {
            @Override
            public void onNext(ArticleDetailsT34 article) {
                // All three panes are committed together, only after onNext delivers the article,
                // so none of them appears before the data does.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.article_text, tab(article, "原文", detail.mId))
                        .add(R.id.article_words, tab(article, "生词", detail.mId))
                        .add(R.id.article_teach, tab(article, "讲解", detail.mId))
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
     * Hands a new fragment the whole article plus a label and the article id; the three panes
     * share one article object.
     */
    private static ArticleDetailsConT3T4ListFragment tab(ArticleDetailsT34 article, String type, String articleId) {
        ArticleDetailsConT3T4ListFragment fragment = new ArticleDetailsConT3T4ListFragment();
        fragment.setContent(article);
        fragment.setTypeAndId(type, articleId);
        return fragment;
    }
}
