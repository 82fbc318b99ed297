/*
 * Exercises the JVolleyUtils request helper against the stub TestServer: asynchronous requests
 * with raw and typed callbacks, cache modes, blocking calls, token renewal and forced sign-out.
 * Recorder turns each callback into an event string in call order, so tests compare whole
 * sequences such as start, success, finish. setUp takes the instance and signs out; tests that
 * need a session sign in themselves, and signInWithAnExpiredToken makes that session's token stale
 * on the server. Asynchronous calls are awaited on Recorder.finishes, while blocking calls run
 * through TestServer.blocking.
 */
package com.evbedor.category.kekeutils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evbedor.category.MainActivity;
import com.evbedor.category.TestServer;
import com.evbedor.category.activity.LoginActivity;
import com.evbedor.category.utils.SPUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JVolleyUtilsTest {

    /**
     * Reading this non-constant static field of TestServer makes the JVM initialize TestServer as
     * soon as this test class is initialized, before any test runs.
     */
    static final Object SERVER = TestServer.SERVER;

    JVolleyUtils volley;

    /** Records what a callback was told, in order. */
    static class Recorder<T> extends RequestCallBack<T> {
        /**
         * Each entry names one callback. Success gets a "(cache)" suffix when the answer came from
         * the cache, and failure carries the code and the message, e.g. "failure 400 " followed by
         * the server's text.
         */
        final List<String> events = new ArrayList<String>();
        final List<ResponseInfo<T>> answers = new ArrayList<ResponseInfo<T>>();
        /**
         * Set by the String overload of onSuccess; the raw test expects it to be set alongside the
         * typed success event.
         */
        String text;
        /**
         * Tests wait on this count, so each request must end in exactly one onFinish, whether it
         * succeeds or fails.
         */
        int finishes;

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onFinish(boolean isCache) {
            events.add("finish");
            finishes++;
        }

        @Override
        public void onSuccess(ResponseInfo<T> info) {
            events.add("success" + (info.fromCache ? "(cache)" : ""));
            answers.add(info);
        }

        @Override
        public void onSuccess(String result) {
            text = result;
        }

        @Override
        public void onFailure(int errCode, String errMsg) {
            // super is called first so that whatever the base class does on failure still runs
            // before the event is recorded.
            super.onFailure(errCode, errMsg);
            events.add("failure " + errCode + " " + errMsg);
        }
    }

    @Before
    public void setUp() {
        volley = JVolleyUtils.getInstance();
        TestServer.signOut();
    }

    /** Signs in a new user whose token the stub server takes as expired on the next request. */
    private static void signInWithAnExpiredToken() throws Exception {
        // Clearing the property in finally means later sign-ins in this JVM get normal tokens,
        // even if signIn throws.
        System.setProperty("stub.tokenSeconds", "0");
        try {
            TestServer.signIn();
        } finally {
            System.clearProperty("stub.tokenSeconds");
        }
    }

    private static JsonObject params(String name, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(name, value);
        return json;
    }

    @Test
    public void typedAndRawRequestsAreAnsweredAndServerErrorsReachOnFailure() {
        // customer_sendmsg is one of the encrypted methods: the server refuses its params in clear
        JsonObject send = params("mobile", TestServer.newMobile());
        send.addProperty("flag", "register");
        // A raw Recorder has no type argument, so the answer text arrives through
        // onSuccess(String) as well as producing the success event.
        final Recorder rawCallback = new Recorder() {
        };
        volley.request("customer_sendmsg", send, rawCallback);
        TestServer.await(() -> rawCallback.finishes == 1);
        assertEquals("发送成功，请查收短信", rawCallback.text);
        assertEquals("[start, success, finish]", rawCallback.events.toString());

        final Recorder<JsonObject> typed = new Recorder<JsonObject>() {
        };
        // The typed callback receives the result parsed into a JsonObject; "Ocean" is sent
        // capitalized and the word is still found.
        volley.request("word_movesearch", params("word", "Ocean"), typed);
        TestServer.await(() -> typed.finishes == 1);
        assertEquals("n. 海洋", typed.answers.get(0).result.get("meaning").getAsString());
        // responseEntity keeps the envelope the result was taken from, including its status code.
        assertEquals(200, typed.answers.get(0).responseEntity.code);

        final Recorder<JsonObject> refused = new Recorder<JsonObject>() {
        };
        // A malformed mobile number makes the server answer 400. The message reaches onFailure
        // between start and finish and is also shown as a toast.
        volley.request("customer_sendmsg", params("mobile", "123"), refused);
        TestServer.await(() -> refused.finishes == 1);
        assertEquals("[start, failure 400 手机号格式不正确, finish]", refused.events.toString());
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheAlwaysAnswersFromTheCacheThenTheNetworkAndNoNetworkFailsWith303() {
        JsonObject word = params("word", "forest");
        word.addProperty("nonce", System.nanoTime()); // a cache entry of this test's own
        final Recorder<JsonObject> first = new Recorder<JsonObject>() {
        };
        // With nothing cached yet, the first call goes only to the network and gives a single
        // success.
        volley.request("word_movesearch", word, first, JVolleyUtils.CACHE_ALWAYS);
        TestServer.await(() -> first.finishes == 1);
        assertEquals("[start, success, finish]", first.events.toString());

        final Recorder<JsonObject> second = new Recorder<JsonObject>() {
        };
        // The second call answers twice, first from the cache and then from the network. onStart
        // is repeated for the network leg, there is one finish at the end, and both answers carry
        // the same meaning.
        volley.request("word_movesearch", word, second, JVolleyUtils.CACHE_ALWAYS);
        TestServer.await(() -> second.finishes == 1);
        assertEquals("[start, success(cache), start, success, finish]", second.events.toString());
        assertEquals("n. 森林", second.answers.get(0).result.get("meaning").getAsString());
        assertEquals("n. 森林", second.answers.get(1).result.get("meaning").getAsString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // setActiveNetworkInfo(null) makes the connectivity manager report no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        Recorder<JsonObject> offline = new Recorder<JsonObject>() {
        };
        // With CACHE_NETWORK_ONLY and no network, the callback fails at once with code 303 and a
        // null message. No await is needed, because the events are already recorded when request
        // returns.
        volley.request("word_movesearch", word, offline, JVolleyUtils.CACHE_NETWORK_ONLY);
        assertEquals("[start, failure 303 null, finish]", offline.events.toString());
    }

    @Test
    public void blockingCallsReturnTheParsedAndDecryptedAnswerAndNullOffline() throws Exception {
        TestServer.signIn();
        final JsonObject article = params("id", "101");
        // sendRequest returns the response envelope, and encrypted is expected to be 1 for this
        // method; fetchObject on the same call returns the parsed content.
        ResponseEntity envelope = TestServer.blocking(() -> volley.sendRequest("v9_news_getcontent", article));
        assertEquals(1, envelope.encrypted);
        JsonObject byClass = TestServer.blocking(() -> volley.fetchObject("v9_news_getcontent", article, JsonObject.class));
        assertEquals(2, byClass.getAsJsonArray("content").size());
        // The TypeToken overload takes a generic type, for results that a plain Class cannot
        // describe.
        JsonObject byType = TestServer.blocking(() -> volley.fetchObject("word_movesearch", params("word", "book"),
                new TypeToken<JsonObject>() {
                }));
        assertEquals("n. 书；v. 预订", byType.get("meaning").getAsString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the blocking call returns null instead of throwing, so it runs directly without
        // TestServer.blocking.
        assertNull(volley.sendRequest("word_movesearch", params("word", "book")));
    }

    @Test
    public void anExpiredTokenIsReplacedAndTheRequestRepeatedOnBothPaths() throws Exception {
        final JsonObject article = params("id", "101");
        // Runs the same scenario through the asynchronous request and through blocking
        // fetchObject, signing in afresh each time so that both start with a stale token.
        for (boolean blocking : new boolean[]{false, true}) {
            signInWithAnExpiredToken();
            String expired = volley.userToken;
            if (blocking) {
                JsonObject answer = TestServer.blocking(() -> volley.fetchObject("v9_news_getcontent", article, JsonObject.class));
                assertEquals(2, answer.getAsJsonArray("content").size());
            } else {
                final Recorder<JsonObject> callback = new Recorder<JsonObject>() {
                };
                volley.request("v9_news_getcontent", article, callback);
                TestServer.await(() -> callback.finishes == 1);
                assertEquals(2, callback.answers.get(0).result.getAsJsonArray("content").size());
            }
            // The request succeeds only after a renewal: the token must have changed, and the new
            // token and decode key must both be written to SharedPreferences.
            assertNotEquals(expired, volley.userToken);
            assertEquals(volley.userToken, SPUtil.get(JVolleyUtils.SP_KEY_USER_TOKEN, ""));
            assertEquals(volley.decodeKey, SPUtil.get(JVolleyUtils.SP_KEY_DECODE_KEY, ""));
        }
    }

    @Test
    public void aRepeatedRequestSendsTheParamsObjectItselfNotItsPlaceholder() throws Exception {
        signInWithAnExpiredToken();
        final Recorder<JsonObject> callback = new Recorder<JsonObject>() {
        };
        // Here the params are an org.json JSONObject rather than Gson's JsonObject. After the
        // token is renewed, the repeated request must still carry id 101, or the article would not
        // come back with two content items.
        volley.request("v9_news_getcontent", new JSONObject().put("id", "101"), callback);
        TestServer.await(() -> callback.finishes == 1);
        assertEquals(2, callback.answers.get(0).result.getAsJsonArray("content").size());
    }

    @Test
    public void forbiddenSignsTheUserOutAndOpensLoginAtIndex2() throws Exception {
        // An activity is built first so the login screen that the sign-out starts can be observed
        // on it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.signIn();
        // The real token is stored in preferences while the in-memory token is replaced, so the
        // server rejects the request and the test can then see that the stored token was cleared.
        SPUtil.put(JVolleyUtils.SP_KEY_USER_TOKEN, volley.userToken);
        volley.userToken = "not-the-token";
        final Recorder<JsonObject> callback = new Recorder<JsonObject>() {
        };
        volley.request("v9_news_getcontent", params("id", "101"), callback);
        // The test waits for the login intent rather than for onFinish.
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // 0 is the default that this assertion would read if the extra were absent, so 2 proves
        // the index was set.
        assertEquals(2, login.getIntExtra("index", 0));
        assertEquals("帐号异常,请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPUtil.get(JVolleyUtils.SP_KEY_USER_TOKEN, ""));
        assertNull(volley.userToken);
        // A rejected token never reaches onSuccess.
        assertFalse(callback.events.contains("success"));
    }
}
