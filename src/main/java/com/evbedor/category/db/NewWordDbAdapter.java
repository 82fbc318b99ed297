/*
 * Singleton over the word-book table, keyed by word. find and contains look up one word, save
 * upserts a full row, and delete removes one. firstWord turns a (word, spell, meaning) cursor into
 * an entity and is also used by WordOfflineDbHelper.
 */
package com.evbedor.category.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evbedor.category.entity.NewWordEntity;

/**
 * 生词本；单词不区分大小写
 */
public class NewWordDbAdapter {

    private static NewWordDbAdapter instance;

    private final SQLiteOpenHelper helper;

    private NewWordDbAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, "new_word.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // COLLATE NOCASE on the key makes lookups, deletes and the uniqueness check ignore
                // ASCII case, so "Apple" and "apple" are one entry.
                db.execSQL("CREATE TABLE new_word (word TEXT PRIMARY KEY COLLATE NOCASE, spell TEXT, meaning TEXT,"
                        + " update_time INTEGER, first_char TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized NewWordDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new NewWordDbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public boolean contains(String word) {
        // Runs a full find, so it costs one query and builds an entity that is then thrown away.
        return find(word) != null;
    }

    public NewWordEntity find(String word) {
        Cursor cursor = helper.getReadableDatabase().query("new_word", new String[]{"word", "spell", "meaning"},
                "word = ?", new String[]{word}, null, null, null);
        return firstWord(cursor);
    }

    /**
     * 读出 (word, spell, meaning) 查询的第一行并关闭游标，没有时为 null
     */
    static NewWordEntity firstWord(Cursor cursor) {
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            NewWordEntity entity = new NewWordEntity();
            entity.word = cursor.getString(0);
            entity.spell = cursor.getString(1);
            entity.meaning = cursor.getString(2);
            return entity;
        } finally {
            cursor.close();
        }
    }

    public void save(NewWordEntity entity) {
        ContentValues values = new ContentValues();
        values.put("word", entity.word);
        values.put("spell", entity.spell);
        values.put("meaning", entity.meaning);
        // updateTime and firstChar are stored as they stand. Unless setUpdateTime and setFirstChar
        // were called first, 0 and null are saved.
        values.put("update_time", entity.updateTime);
        values.put("first_char", entity.firstChar);
        // CONFLICT_REPLACE deletes any row with the same word, ignoring case, and inserts this
        // one. Saving a word again therefore refreshes its spell, meaning, update_time and
        // first_char.
        helper.getWritableDatabase().insertWithOnConflict("new_word", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String word) {
        // Deleting a word that is not stored affects no rows and raises nothing.
        helper.getWritableDatabase().delete("new_word", "word = ?", new String[]{word});
    }
}
