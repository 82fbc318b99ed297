package com.evbedor.category;

import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.kekeutils.ResponseEntity;
import com.evbedor.category.utils.Aes;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Starts the stub server once for all tests, on a free port, and points ServerUrl's setting at
 * it; test classes touch SERVER before anything builds JVolleyUtils.
 */
public final class TestServer {

    public static final StubServer SERVER;

    static {
        try {
            SERVER = new StubServer(new File("stubs/server/data"));
            System.setProperty("server.url", SERVER.start(0));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until done holds (Volley delivers there). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** A blocking call made off the main thread, while the main looper runs. */
    public static <V> V blocking(Callable<V> call) throws Exception {
        final FutureTask<V> task = new FutureTask<V>(call);
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    /** The code in the last message the gateway would have sent to this address. */
    public static String code(String address) {
        Matcher m = Pattern.compile("\\d{6}").matcher(SERVER.outbox.get(address));
        m.find();
        return m.group();
    }

    private static int serial = (int) (System.nanoTime() % 1000000);

    public static String newMobile() {
        return "139" + String.format("%08d", ++serial);
    }

    /** Registers a new user by phone through JVolleyUtils, signs the app in as that user; gives the phone number. */
    public static String signIn() throws Exception {
        signOut();
        final String mobile = newMobile();
        final JsonObject send = new JsonObject();
        send.addProperty("mobile", mobile);
        send.addProperty("flag", "register");
        ResponseEntity reply = blocking(() -> {
            JVolleyUtils.getInstance().sendRequest("customer_sendmsg", send);
            JsonObject register = new JsonObject();
            register.addProperty("mobile", mobile);
            register.addProperty("username", "u" + mobile);
            register.addProperty("password", "secret1");
            register.addProperty("mobilecode", code(mobile));
            register.addProperty("flag", 2);
            return JVolleyUtils.getInstance().sendRequest("customer_register", register);
        });
        JVolleyUtils volley = JVolleyUtils.getInstance();
        volley.decodeKey = Aes.decrypt(reply.data.getAsJsonObject().get("key").getAsString(), JVolleyUtils.AES_KEY, "");
        volley.userToken = Aes.decrypt(reply.token, JVolleyUtils.AES_KEY, "");
        volley.userId = reply.data.getAsJsonObject().get("uid").getAsString();
        return mobile;
    }

    /** Signs the app out of the stub server's users. */
    public static void signOut() {
        JVolleyUtils.getInstance().userId = null;
        JVolleyUtils.getInstance().userToken = null;
        JVolleyUtils.getInstance().decodeKey = null;
    }
}
