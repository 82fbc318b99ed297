/*
 * Tests ArticleManager and the two article detail pages against the stub TestServer. It covers
 * opening a program by its type, loading articles and key words at each difficulty, falling back
 * to the article cache and the local download table, and the small parsing helpers. setUp signs in
 * before every test. The helpers build ProgramDetail values with only id, type and download path
 * set, and find the ListView inside a container layout, waiting until it exists and has an
 * adapter. Rows are checked by asking the adapter for a view rather than through the ListView's
 * children, so no layout pass is needed.
 */
package com.evbedor.category.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.category.MainActivity;
import com.evbedor.category.R;
import com.evbedor.category.TestServer;
import com.evbedor.category.activity.ArticleDetailsT1T2Activity;
import com.evbedor.category.activity.ArticleDetailsT3T4Activity;
import com.evbedor.category.constant.Address;
import com.evbedor.category.db.DownloadDbAdapter;
import com.evbedor.category.entity.ArticleDetailsT12;
import com.evbedor.category.entity.ArticleDetailsT34;
import com.evbedor.category.entity.ProgramDetail;
import com.evbedor.category.utils.SPUtil;
import com.evbedor.category.utils.manager.DownLoadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscriber;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    /**
     * Reading this non-constant static field of TestServer makes the JVM initialize TestServer as
     * soon as this test class is initialized, before any test runs.
     */
    static final Object SERVER = TestServer.SERVER;

    @Before
    public void setUp() throws Exception {
        TestServer.signIn();
    }

    /**
     * Only these three fields are set and the rest keep their defaults, so openDetail and the
     * filters see only the id, the type and the download path.
     */
    private static ProgramDetail program(String id, int type, String download) {
        ProgramDetail detail = new ProgramDetail();
        detail.mId = id;
        detail.mType = type;
        detail.mDownload = download;
        return detail;
    }

    private static ListView list(Activity activity, int container) {
        // Each container layout holds a ListView with the standard android.R.id.list id, so the
        // same lookup serves the text, key-word and teaching lists.
        return (ListView) activity.findViewById(container).findViewById(android.R.id.list);
    }

    private static ListView awaitList(Activity activity, int container) {
        // The list can exist before its data arrives, so the wait also requires an adapter.
        TestServer.await(() -> activity.findViewById(container).findViewById(android.R.id.list) != null
                && list(activity, container).getAdapter() != null);
        return list(activity, container);
    }

    private static String item(ListView list, int position, int id) {
        // Calling getView with no recycled view inflates a fresh row, which works even when the
        // ListView has never been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openDetailSavesHistoryAndStartsThePageForItsType() throws Exception {
        // The user id selects the history database: with 42, history is read from HISTORY_42
        // below.
        SPUtil.put("set_user_id", "42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Type 2 opens the T1T2 page with the program passed in the serializable "channel" extra,
        // and the program is also written to history.
        ArticleManager.openDetail(main, program("101", 2, "a.mp3"));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailsT1T2Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("101", ((ProgramDetail) page.getSerializableExtra("channel")).mId);
        Cursor history = SQLiteDatabase.openDatabase(main.getDatabasePath("HISTORY_42").getPath(), null, 0)
                .rawQuery("SELECT mId FROM ProgramDetail", null);
        assertTrue(history.moveToFirst());
        assertEquals("101", history.getString(0));

        // Type 4 goes to the T3T4 page.
        ArticleManager.openDetail(main, program("102", 4, ""));
        assertEquals(ArticleDetailsT3T4Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Type 5 is a video. With no local file it opens an ACTION_VIEW intent on DOWNLOAD_HOST
        // followed by the relative path "v/7.mp4".
        ArticleManager.openDetail(main, program("7", 5, "v/7.mp4"));
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Address.DOWNLOAD_HOST + "v/7.mp4", video.getData().toString());
        // Once a file named after the last path segment exists in the video directory, the same
        // program opens that file through a file URI instead.
        File local = new File(DownLoadManager.getInstance().getVideoDir(), "7.mp4");
        local.createNewFile();
        ArticleManager.openDetail(main, program("7", 5, "v/7.mp4"));
        assertEquals("file://" + local.getPath(), shadowOf(main).getNextStartedActivity().getData().toString());
        // An unknown type such as 9 starts nothing.
        ArticleManager.openDetail(main, program("8", 9, ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theType12PageShowsTextAndKeyWordsReloadedWhenTheDifficultyChanges() {
        // Difficulty is read from preferences; for article 101, level 1 is expected to give two
        // key words, level 2 one and level 3 none.
        SPUtil.put("word_difficulty_new", "1");
        ActivityController<ArticleDetailsT1T2Activity> controller = Robolectric.buildActivity(ArticleDetailsT1T2Activity.class,
                new Intent().putExtra("channel", program("101", 1, ""))).setup();
        Activity page = controller.get();
        assertEquals("科学家说气候正在快速变化。", item(awaitList(page, R.id.article_text), 0, R.id.text_cn));
        ListView words = awaitList(page, R.id.article_words);
        assertEquals(2, words.getAdapter().getCount());

        SPUtil.put("word_difficulty_new", "2");
        // Pausing and resuming makes the page read the difficulty again and reload its key words,
        // so the new count appears only after the await.
        controller.pause().resume();
        TestServer.await(() -> words.getAdapter().getCount() == 1);
        assertTrue(item(words, 0, R.id.text_en).startsWith("energy"));
        // Clicking a key-word row opens the word sheet for that word.
        words.getAdapter().getView(0, null, words).performClick();
        assertEquals("energy", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_word)).getText().toString());
        SPUtil.put("word_difficulty_new", "3"); // no key words at this level, then words again
        controller.pause().resume();
        // With no key words the list is hidden; switching back to level 1 shows it again with two
        // rows, so the hiding is undone on reload.
        TestServer.await(() -> words.getVisibility() == View.GONE);
        SPUtil.put("word_difficulty_new", "1");
        controller.pause().resume();
        TestServer.await(() -> words.getVisibility() == View.VISIBLE);
        assertEquals(2, words.getAdapter().getCount());

        // Article 103 has no key words at all, so the page shows a marker text inside the words
        // container and hides the list.
        Activity none = Robolectric.buildActivity(ArticleDetailsT1T2Activity.class,
                new Intent().putExtra("channel", program("103", 2, ""))).setup().get();
        TestServer.await(() -> none.findViewById(R.id.tv_marked) != null
                && "本文没有重点单词~".equals(((TextView) none.findViewById(R.id.article_words).findViewById(R.id.tv_marked)).getText().toString()));
        assertEquals(View.GONE, list(none, R.id.article_words).getVisibility());

        // The server does not know id 404, so the page reports the failure in a toast with the
        // same message that getArticle throws below.
        Robolectric.buildActivity(ArticleDetailsT1T2Activity.class, new Intent().putExtra("channel", program("404", 1, ""))).setup();
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("亲,您很不幸\n小可出现了未知的问题\n请重新打开该文章或跳过", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theType34PageShowsTextKeyWordsAndTeachingOrTheNoNetworkView() {
        // At level 2, article 102 gives one key word, and the page also fills the teaching list
        // from the article.
        SPUtil.put("word_difficulty_new", "2");
        Activity page = Robolectric.buildActivity(ArticleDetailsT3T4Activity.class,
                new Intent().putExtra("channel", program("102", 3, ""))).setup().get();
        assertEquals(2, awaitList(page, R.id.article_text).getAdapter().getCount());
        assertEquals(1, awaitList(page, R.id.article_words).getAdapter().getCount());
        assertTrue(item(list(page, R.id.article_words), 0, R.id.text_en).startsWith("journey"));
        assertEquals("at dawn", item(awaitList(page, R.id.article_teach), 0, R.id.text_en));

        // an article read from the cache whose key words the server can't give
        StreamCoding.encodeToFile(DownLoadManager.getInstance().getCacheDir() + "/999.json",
                "{\"contents\":[{\"en\":\"Hi.\",\"cn\":\"嗨。\"}],\"teaches\":[]}");
        // Only the key words fail here, so the no-network view appears inside the words container
        // alone, and the list there is hidden.
        Activity failed = Robolectric.buildActivity(ArticleDetailsT3T4Activity.class,
                new Intent().putExtra("channel", program("999", 4, ""))).setup().get();
        TestServer.await(() -> failed.findViewById(R.id.article_words).findViewById(R.id.no_network) != null
                && failed.findViewById(R.id.article_words).findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(failed, R.id.article_words).getVisibility());
    }

    @Test
    public void theLoadingCallsReturnTheArticleFromTheCacheTheSecondTime() throws Exception {
        // Loading article 101 online writes it to the cache directory as 101.json, named by its
        // id.
        ArticleDetailsT12 first = TestServer.blocking(() -> ArticleManager.getArticle("101", ArticleDetailsT12.class, 0));
        assertEquals(2, first.content.size());
        assertTrue(new File(DownLoadManager.getInstance().getCacheDir(), "101.json").exists());

        final AtomicReference<Object> loaded = new AtomicReference<Object>();
        // onFailed stores a marker string so that a failure also ends the wait; the cast below
        // then fails the test.
        ArticleManager.loadArticleT34(RuntimeEnvironment.getApplication(), "102", new ArticleManager.ArticleCallBack<ArticleDetailsT34>() {
            public void onSuccess(ArticleDetailsT34 article) {
                loaded.set(article);
            }

            public void onFailed() {
                loaded.set("failed");
            }
        });
        TestServer.await(() -> loaded.get() != null);
        assertEquals(2, ((ArticleDetailsT34) loaded.get()).teaches.size());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, getArticle with a last argument of 0 and fetchArticleT34On still answer, from
        // the files cached by the two loads above.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(2, ArticleManager.getArticle("101", ArticleDetailsT12.class, 0).content.size());
        final AtomicReference<ArticleDetailsT34> next = new AtomicReference<ArticleDetailsT34>();
        // Schedulers.immediate runs scheduled work on the calling thread.
        ArticleManager.fetchArticleT34On("102", new Subscriber<ArticleDetailsT34>() {
            public void onNext(ArticleDetailsT34 article) {
                next.set(article);
            }

            public void onError(Throwable e) {
            }

            public void onCompleted() {
            }
        }, Schedulers.immediate());
        TestServer.await(() -> next.get() != null);
        assertEquals("岛上的集市黎明时开张。", next.get().contents.get(0).cn);
        try {
            // Asking for article 102, loaded above as a T3T4 article, as ArticleDetailsT12 with a
            // last argument of 1 throws a RuntimeException with the same message as the page's
            // failure toast.
            ArticleManager.getArticle("102", ArticleDetailsT12.class, 1);
            fail();
        } catch (RuntimeException e) {
            assertEquals("亲,您很不幸\n小可出现了未知的问题\n请重新打开该文章或跳过", e.getMessage());
        }
    }

    @Test
    public void theHelpersFilterResolveParseAndReturnToMain() {
        // The lookup makes the adapter open download.db, so the downloads table exists for the raw
        // insert below.
        DownloadDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getDownloadedPath("0");
        SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("download.db").getPath(), null, 0)
                .execSQL("INSERT OR REPLACE INTO downloads VALUES ('3', '/sd/3.mp3')");
        // Mode 0 keeps two of the four programs. Program 3, which is recorded in downloads, comes
        // back with its local path appended after @, giving "3.mp3@/sd/3.mp3".
        ArrayList<ProgramDetail> kept = ArticleManager.filterProgramsByMode(new ArrayList<ProgramDetail>(Arrays.asList(
                program("1", 1, "1.mp3"), program("2", 2, "2.mp3"), program("3", 3, "3.mp3"), program("5", 5, "5.mp4"))), 0);
        assertEquals(2, kept.size());
        assertEquals("3.mp3@/sd/3.mp3", kept.get(1).mDownload);
        // resolveUrl splits on @. Mode 1 takes the local part when there is one, and mode 0
        // prefixes the remote part with the media host and percent-encodes it, so "a b.mp3"
        // becomes "a%20b.mp3". An absolute URL with an empty local part is kept as it is.
        assertEquals("/sd/3.mp3", ArticleManager.resolveUrl(kept.get(1).mDownload, 1));
        assertEquals("http://mp.media.example/a%20b.mp3", ArticleManager.resolveUrl("a b.mp3@/x.mp3", 0));
        assertEquals("http://h/v.mp4", ArticleManager.resolveUrl("http://h/v.mp4@", 1));
        // Trace: "01:23.45" is 1 minute, 23 seconds and 45 hundredths, so 60000 + 23000 + 450 =
        // 83450 ms; text that cannot be parsed gives 0.
        assertEquals(83450, ArticleManager.parseTimeToMillis("01:23.45"));
        assertEquals(0, ArticleManager.parseTimeToMillis("aa:bb.cc"));

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // returnToMain starts MainActivity with the tab index in the "index" extra and finishes
        // the calling page.
        ArticleManager.returnToMain(page, 3);
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("index", 0));
        assertTrue(page.isFinishing());
    }
}
