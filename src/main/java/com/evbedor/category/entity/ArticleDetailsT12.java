/*
 * Plain data holder; Sentence is also used for the contents of type 3/4 articles.
 */
package com.evbedor.category.entity;

import java.util.ArrayList;

/**
 * 类型 1、2 的文章：逐句的英文与中文
 */
public class ArticleDetailsT12 {

    public ArrayList<Sentence> content;

    public static class Sentence {

        public String en;

        public String cn;
    }
}
