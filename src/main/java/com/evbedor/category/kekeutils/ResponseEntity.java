package com.evbedor.category.kekeutils;

import com.google.gson.JsonElement;

/**
 * 服务器应答的信封
 */
public class ResponseEntity {

    public int code;

    public String msg;

    public JsonElement data;

    /**
     * 1 时 data 是用用户密钥加密的字符串
     */
    public int encrypted;

    /**
     * 以 AES_KEY 加密的新 token 与密钥（注册、token 过期时）
     */
    public String token;

    public String key;

    /**
     * 服务器时间，秒
     */
    public int serverTime;
}
