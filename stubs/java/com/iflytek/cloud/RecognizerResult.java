package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK: a recognition result in the service's JSON shape.
 */
public class RecognizerResult {

    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
