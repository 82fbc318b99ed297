package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK: the success code.
 */
public class ErrorCode {

    public static final int SUCCESS = 0;
}
