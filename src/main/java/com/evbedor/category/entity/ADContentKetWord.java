/*
 * Plain fields read by ArticleWordAdapter; difficulty is not read there.
 */
package com.evbedor.category.entity;

/**
 * 文章的重点单词
 */
public class ADContentKetWord {

    public String word;

    public String spell;

    public String meaning;

    public String difficulty;
}
