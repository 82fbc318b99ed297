package com.iflytek.cloud.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/**
 * Stand-in for the iFlytek speech SDK's listening dialog (no microphone or cloud service here).
 * Each show() answers once on the main thread: the words last handed to {@link #hear(String)},
 * one "ws" entry per word in the service's JSON shape ({"ws":[{"cw":[{"w":...}]}]}), or a
 * SpeechError when none were. Only a test or the start example calls hear().
 */
public class RecognizerDialog {

    private static String heard;

    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
    }

    /** What the microphone would hear next. */
    public static void hear(String words) {
        heard = words;
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final RecognizerDialogListener target = listener;
        final String words = heard;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (words == null) {
                    target.onError(new SpeechError("没有听到声音"));
                    return;
                }
                JsonArray ws = new JsonArray();
                for (String word : words.trim().split("\\s+")) {
                    JsonObject w = new JsonObject();
                    w.addProperty("w", word);
                    JsonArray cw = new JsonArray();
                    cw.add(w);
                    JsonObject entry = new JsonObject();
                    entry.add("cw", cw);
                    ws.add(entry);
                }
                JsonObject result = new JsonObject();
                result.add("ws", ws);
                target.onResult(new RecognizerResult(result.toString()), true);
            }
        });
    }
}
