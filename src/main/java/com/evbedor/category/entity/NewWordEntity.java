/*
 * Serializable so it can travel in a Bundle, for example inside WordSearchEntity.
 */
package com.evbedor.category.entity;

import java.io.Serializable;

/**
 * 单词：拼写、音标、释义；存入生词本时记下更新时间和首字母
 */
public class NewWordEntity implements Serializable {

    public String word;

    public String spell;

    public String meaning;

    public long updateTime;

    public String firstChar;

    public void setUpdateTime() {
        updateTime = System.currentTimeMillis();
    }

    public void setFirstChar() {
        // Throws on a null or empty word; for example, "apple" gives "A".
        firstChar = word.substring(0, 1).toUpperCase();
    }
}
