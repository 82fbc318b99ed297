/*
 * Sentences use ArticleDetailsT12.Sentence so both article kinds share one row adapter; teaches
 * feed TeachAdapter.
 */
package com.evbedor.category.entity;

import java.util.ArrayList;

/**
 * 类型 3、4 的文章：逐句的英文与中文，和讲解
 */
public class ArticleDetailsT34 {

    public ArrayList<ArticleDetailsT12.Sentence> contents;

    public ArrayList<Teach> teaches;

    public static class Teach {

        public String title;

        public String text;
    }
}
