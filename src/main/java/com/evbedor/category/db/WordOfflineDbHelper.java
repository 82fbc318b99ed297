/*
 * SQLiteOpenHelper for an offline dictionary. The first open runs onCreate, which creates the
 * words table and fills it from a bundled tab-separated asset. hasDatabase triggers that build and
 * reports whether any word exists, and queryWord looks up one word through
 * NewWordDbAdapter.firstWord. Both methods close the database afterwards, so every call reopens
 * it.
 */
package com.evbedor.category.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evbedor.category.entity.NewWordEntity;
import com.evbedor.category.utils.Utils;

/**
 * 离线词典：首次打开时由 assets/offline_words.txt（每行 单词\t音标\t释义，单词小写）建库
 */
public class WordOfflineDbHelper extends SQLiteOpenHelper {

    private final Context context;

    public WordOfflineDbHelper(Context context) {
        super(context, "offline_dict.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE words (word TEXT PRIMARY KEY COLLATE NOCASE, spell TEXT, meaning TEXT)");
        try {
            // A line is used only if it splits into exactly three tab-separated fields; empty
            // lines and lines with fewer fields are skipped.
            for (String line : Utils.readStream(context.getAssets().open("offline_words.txt")).split("\n")) {
                String[] fields = line.split("\t");
                if (fields.length == 3) {
                    ContentValues values = new ContentValues();
                    values.put("word", fields[0]);
                    values.put("spell", fields[1]);
                    values.put("meaning", fields[2]);
                    // Plain insert reports a duplicate word, case ignored, by returning -1 without
                    // throwing, so only that line is lost and loading goes on.
                    db.insert("words", null, values);
                }
            }
        } catch (Exception e) {
            // A read failure leaves the table created but partly or fully empty. Because onCreate
            // has already run, it does not run again on later opens, and hasDatabase then returns
            // false.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 词库存在（必要时先建好）且有单词。每次查询后关闭数据库，各处的实例不必再关
     */
    public boolean hasDatabase() {
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM words", null);
            try {
                // COUNT(*) returns exactly one row, so this only tests whether the table is empty.
                return cursor.moveToFirst() && cursor.getInt(0) > 0;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure while opening or querying counts as no database.
            return false;
        } finally {
            close();
        }
    }

    public NewWordEntity queryWord(String word) {
        try {
            // Matches the exact word, ignoring case through the column collation, and returns null
            // when the word is absent.
            return NewWordDbAdapter.firstWord(getReadableDatabase().query("words", new String[]{"word", "spell", "meaning"},
                    "word = ?", new String[]{word}, null, null, null));
        } finally {
            close();
        }
    }
}
