/*
 * The first call builds the single shared engine, and that call's word is spoken from onInit.
 * Later calls speak only after initialisation has succeeded; calls made while the engine is still
 * starting are dropped.
 */
package com.evbedor.category.manager;

import android.speech.tts.TextToSpeech;

import com.evbedor.category.KekeApplication;

import java.util.Locale;

/**
 * 用系统的 TextToSpeech 朗读单词；引擎就绪前的单词在就绪时读出
 */
public class PlayWordManager {

    private static TextToSpeech textToSpeech;

    /**
     * Stays false after a failed init, so nothing is spoken afterwards and the engine is not
     * rebuilt.
     */
    private static boolean ready;

    public static void play(final String word) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(KekeApplication.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ready = status == TextToSpeech.SUCCESS;
                    if (ready) {
                        textToSpeech.setLanguage(Locale.US);
                        speak(word);
                    }
                }
            });
        } else if (ready) {
            speak(word);
        }
    }

    private static void speak(String word) {
        // QUEUE_FLUSH cuts off any word still being read; the word doubles as the utterance id.
        textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null, word);
    }
}
