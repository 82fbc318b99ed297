/*
 * Holds the base that relative download paths are appended to.
 */
package com.evbedor.category.constant;

public class Address {

    /**
     * 下载文件的主机，拼在相对路径之前
     */
    public static final String DOWNLOAD_HOST = "http://download.media.example/";
}
