package com.evbedor.category.entity;

import java.io.Serializable;

/**
 * 文章条目：mType 1、2 文章，3、4 带讲解的文章，5 视频
 */
public class ProgramDetail implements Serializable {

    public String mId;

    public int mType;

    /**
     * 下载地址；已下载时后接 "@" 与本地路径
     */
    public String mDownload;

    /**
     * 最近打开的时间
     */
    public long saveTime;
}
