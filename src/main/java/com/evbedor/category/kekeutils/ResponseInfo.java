/*
 * Plain holder; WordDetailActivity checks result for null before using it.
 */
package com.evbedor.category.kekeutils;

/**
 * 一次成功的应答：按 T 解析的数据、原始信封、是否来自缓存
 */
public class ResponseInfo<T> {

    public T result;

    public ResponseEntity responseEntity;

    public boolean fromCache;
}
