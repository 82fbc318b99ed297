/*
 * Resolves the backend base address once, when the class loads, from a system property with a
 * fallback.
 */
package com.evbedor.category.constant;

public class ServerUrl {

    /**
     * 后台地址，取设置 "server.url"，默认是本机的替代服务器（stubs/server）
     */
    public static final String BASE_URL = System.getProperty("server.url", "http://127.0.0.1:8480/");
}
