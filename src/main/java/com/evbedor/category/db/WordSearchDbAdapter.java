/*
 * Singleton over a search-history table. insertHistory upserts by word; queryHistory lists rows by
 * _id descending and fills only word and meaning in each entity.
 */
package com.evbedor.category.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evbedor.category.entity.NewWordEntity;

import java.util.ArrayList;

/**
 * 查词历史；再次查询的单词移到最前
 */
public class WordSearchDbAdapter {

    private static WordSearchDbAdapter instance;

    private final SQLiteOpenHelper helper;

    private WordSearchDbAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, "word_search.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT does not reuse the ids of deleted rows, so a replaced word gets an
                // id above every existing one.
                db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT UNIQUE, meaning TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized WordSearchDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new WordSearchDbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public void insertHistory(String word, String meaning) {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("meaning", meaning);
        // REPLACE deletes the old row and inserts a new one. Example: with history a(1), b(2),
        // inserting a again removes row 1 and adds a(3), so queryHistory returns a, b.
        helper.getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 最新的在前
     */
    public ArrayList<NewWordEntity> queryHistory() {
        ArrayList<NewWordEntity> list = new ArrayList<NewWordEntity>();
        Cursor cursor = helper.getReadableDatabase().query("history", new String[]{"word", "meaning"},
                null, null, null, null, "_id DESC");
        try {
            // An empty table gives an empty list, not null.
            while (cursor.moveToNext()) {
                NewWordEntity entity = new NewWordEntity();
                entity.word = cursor.getString(0);
                entity.meaning = cursor.getString(1);
                list.add(entity);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
