/*
 * Serializable so WordInfoFragment can carry it in its arguments Bundle.
 */
package com.evbedor.category.entity;

import java.io.Serializable;

/**
 * 查词结果
 */
public class WordSearchEntity implements Serializable {

    public NewWordEntity word;
}
