/*
 * Gives the article cache and video download directories, creating each one on request.
 */
package com.evbedor.category.utils.manager;

import com.evbedor.category.KekeApplication;

import java.io.File;

/**
 * 下载与缓存的目录
 */
public class DownLoadManager {

    private static final DownLoadManager INSTANCE = new DownLoadManager();

    public static DownLoadManager getInstance() {
        return INSTANCE;
    }

    /**
     * 文章缓存目录
     */
    public String getCacheDir() {
        // Lives under the app cache directory, which the system may clear when storage runs low.
        return dir(new File(KekeApplication.getContext().getCacheDir(), "article"));
    }

    /**
     * 下载的视频目录，文件名为 文章 id.mp4
     */
    public String getVideoDir() {
        return dir(new File(KekeApplication.getContext().getExternalFilesDir(null), "video"));
    }

    private static String dir(File dir) {
        // The result is ignored; the call also returns false when the directory already exists.
        dir.mkdirs();
        return dir.getPath();
    }
}
