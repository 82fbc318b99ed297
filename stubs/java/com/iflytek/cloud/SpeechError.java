package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK: a recognition error.
 */
public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }
}
