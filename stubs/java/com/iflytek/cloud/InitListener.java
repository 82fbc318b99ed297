package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK (a microphone and a cloud service can't be had here).
 */
public interface InitListener {

    void onInit(int code);
}
