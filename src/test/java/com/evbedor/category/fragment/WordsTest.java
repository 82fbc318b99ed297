/*
 * Drives the dictionary screens of MainActivity, the word sheet dialog and WordDetailActivity
 * under Robolectric against the stub TestServer. It checks typed, spoken and history searches, the
 * offline fallback, the speech-result parser and each action on the sheet. setUp signs out and
 * builds a fresh MainActivity for every test, then idles the main looper so work posted during
 * creation has run before the test starts. The private helpers read text from views, type and
 * submit a search, and block through TestServer.await until the result view shows the expected
 * word, so assertions run only after the asynchronous answers have arrived.
 */
package com.evbedor.category.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.category.MainActivity;
import com.evbedor.category.R;
import com.evbedor.category.TestServer;
import com.evbedor.category.activity.WordDetailActivity;
import com.evbedor.category.db.NewWordDbAdapter;
import com.evbedor.category.db.WordSearchDbAdapter;
import com.evbedor.category.dialog.ExtractWordDialog;
import com.evbedor.category.entity.NewWordEntity;
import com.iflytek.cloud.ui.RecognizerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    /**
     * Reading this non-constant static field of TestServer makes the JVM initialize TestServer as
     * soon as this test class is initialized, before any test runs.
     */
    static final Object SERVER = TestServer.SERVER;

    MainActivity main;

    @Before
    public void setUp() {
        // Signing out first keeps a session left by an earlier test from changing which requests
        // are made or how they are answered.
        TestServer.signOut();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The view is cast to TextView, so id must name a TextView or a subclass under root; an id
     * that is not found gives a NullPointerException rather than a failed assertion.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window through its decor view, so views that fragments add to the
     * activity are found as well as the activity's own.
     */
    private String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The text is passed exactly as given, so tests can check trimming and case folding, e.g.
     * "Science " must come back as "science".
     */
    private void search(String word) {
        ((EditText) main.findViewById(R.id.find_edit)).setText(word);
        main.findViewById(R.id.dict_ib_search).performClick();
    }

    /**
     * The condition checks that the view exists first, because word_text may not be inflated until
     * a result arrives and text() would throw on a null view. After the wait, the content
     * container must also be visible, so a result written into a hidden view still fails.
     */
    private void awaitResult(String word) {
        TestServer.await(() -> main.findViewById(R.id.word_text) != null && word.equals(text(main, R.id.word_text)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
    }

    /**
     * Only switching off is implemented: passing true changes nothing.
     */
    private static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void typedSearchShowsTheWordJoinsTheHistoryAndARowSearchesAgain() {
        // The capital S and the trailing space check that the query is trimmed and lower-cased
        // before it is shown and stored.
        search("Science ");
        awaitResult("science");
        assertEquals("n. 科学", text(main, R.id.meaning_text));
        // Index 0 of queryHistory is expected to be the search just made.
        assertEquals("science", WordSearchDbAdapter.getInstance(main).queryHistory().get(0).word);

        // A second MainActivity is built so the history list must come from what was stored rather
        // than from the first activity's views.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView history = main.findViewById(R.id.history_listView);
        // populateItems makes the ListView create its child rows without a layout pass, so
        // getChildAt(0) is not null.
        shadowOf(history).populateItems();
        assertEquals("science", text(history.getChildAt(0), R.id.text_word));
        // Clicking a history row copies its word into the search field and starts a search for it.
        shadowOf(history).performItemClick(0);
        assertEquals("science", ((EditText) main.findViewById(R.id.find_edit)).getText().toString());
        awaitResult("science");

        ((EditText) main.findViewById(R.id.find_edit)).setText("Island");
        ((EditText) main.findViewById(R.id.find_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitResult("island");
    }

    @Test
    public void withoutNetworkTheOfflineDictionaryAnswersAndEmptyInputIsRefused() {
        // An empty query is refused with a toast before any lookup takes place.
        search("");
        assertEquals("请输入要搜索的单词", ShadowToast.getTextOfLatestToast());
        // With no active network, searches must be answered from the local words table.
        setNetwork(false);
        search("Tiger"); // the words table ignores case, as the server does
        awaitResult("tiger");
        assertEquals("n. 老虎", text(main, R.id.meaning_text));
        // A word the offline table does not answer produces the no-network toast instead of a
        // result.
        search("science");
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spokenWordsFillTheFieldAndAreSearched() {
        // The recognized text is set before the click that opens the recognizer.
        RecognizerDialog.hear("ocean .");
        main.findViewById(R.id.ib_speak).performClick();
        assertEquals("请开始说话", ShadowToast.getTextOfLatestToast());
        // The spoken "ocean ." arrives as "ocean": the dot and the space are dropped before the
        // search.
        awaitResult("ocean");
        assertEquals("ocean", ((EditText) main.findViewById(R.id.find_edit)).getText().toString());
    }

    @Test
    public void parseSpeechResultJoinsTheFirstCandidatesAndDropsDots() {
        // Trace: ws holds three segments, and the first candidate of each is taken, "hello",
        // "wor.ld" and ".". Removing every dot gives "helloworld", and the second candidate
        // "yellow" is ignored.
        assertEquals("helloworld", FindWordFragment.parseSpeechResult(
                "{\"ws\":[{\"cw\":[{\"w\":\"hello\"},{\"w\":\"yellow\"}]},{\"cw\":[{\"w\":\"wor.ld\"}]},{\"cw\":[{\"w\":\".\"}]}]}"));
        // A segment whose cw list is empty adds nothing rather than failing.
        assertEquals("hi", FindWordFragment.parseSpeechResult("{\"ws\":[{\"cw\":[{\"w\":\"hi\"}]},{\"cw\":[]}]}"));
        // Input that is not JSON gives an empty string instead of an exception.
        assertEquals("", FindWordFragment.parseSpeechResult("not json"));
    }

    /**
     * Each call creates and shows a new sheet, so ShadowDialog.getLatestDialog then returns that
     * sheet.
     */
    private ExtractWordDialog sheet(String word) {
        ExtractWordDialog sheet = new ExtractWordDialog(main).create();
        sheet.show(word);
        return sheet;
    }

    private View sheetView() {
        // getRootView climbs from the word field to the sheet's top view, from which the other
        // fields are then found.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tv_word).getRootView();
    }

    @Test
    public void theWordSheetLooksUpTheBookThenOfflineThenTheServer() {
        // A word saved in the new-word book takes precedence: its own meaning is shown and the
        // button offers removal.
        NewWordEntity mine = new NewWordEntity();
        mine.word = "apple";
        mine.meaning = "my own note";
        NewWordDbAdapter.getInstance(main).save(mine);
        sheet("Apple");
        assertEquals("my own note", text(sheetView(), R.id.tv_meaning));
        assertEquals("删除生词", text(sheetView(), R.id.plus_minus));
        // Deleting the entry makes the next lookup of the same word fall through to the offline
        // dictionary.
        NewWordDbAdapter.getInstance(main).delete("apple");

        sheet("Apple"); // offline: answered at once
        assertEquals("n. 苹果", text(sheetView(), R.id.tv_meaning));

        // journey has no offline entry, so its meaning starts empty and is filled when the server
        // answers, after which the loading view is hidden.
        sheet("journey");
        assertEquals("", text(sheetView(), R.id.tv_meaning));
        TestServer.await(() -> "n. 旅程".equals(text(sheetView(), R.id.tv_meaning)));
        assertEquals(View.GONE, sheetView().findViewById(R.id.pop_loding).getVisibility());

        // The previous dialog is kept so the check below can tell the new sheet apart from it.
        final Dialog unknown = ShadowDialog.getLatestDialog();
        sheet("qwertyuiop");
        final Dialog shown = ShadowDialog.getLatestDialog();
        // A word that no source knows makes the sheet close itself and show a toast with a custom
        // view, so the text is read from that view rather than through getTextOfLatestToast.
        TestServer.await(() -> !shown.isShowing());
        assertTrue(unknown != shown);
        assertEquals("该单词没有记录", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void theWordSheetPlaysOpensDetailsTogglesTheBookAndCloses() {
        sheet("zebra");
        View view = sheetView();
        view.findViewById(R.id.play_word).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test calls onInit with SUCCESS itself, and the word is expected to be spoken only
        // after that.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("zebra", tts.getLastSpokenText());

        // The same button adds and removes: each click toggles both the stored entry and its
        // label.
        view.findViewById(R.id.ll_plus_minus).performClick();
        assertTrue(NewWordDbAdapter.getInstance(main).contains("zebra"));
        assertEquals("删除生词", text(view, R.id.plus_minus));
        view.findViewById(R.id.ll_plus_minus).performClick();
        assertFalse(NewWordDbAdapter.getInstance(main).contains("zebra"));
        assertEquals("添加生词", text(view, R.id.plus_minus));

        // The details action starts WordDetailActivity with the word in the "word" extra.
        view.findViewById(R.id.ll_explain).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("zebra", details.getStringExtra("word"));
        view.findViewById(R.id.ll_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wordDetailsShowThatWord() {
        // The page gets its word only from the intent extra and loads the meaning from the server,
        // so the test waits for word_text to exist first.
        final WordDetailActivity detail = Robolectric.buildActivity(WordDetailActivity.class,
                new Intent().putExtra("word", "market")).setup().get();
        TestServer.await(() -> detail.findViewById(R.id.word_text) != null);
        assertEquals("market", text(detail, R.id.word_text));
        assertEquals("n. 市场", text(detail, R.id.meaning_text));
    }
}
