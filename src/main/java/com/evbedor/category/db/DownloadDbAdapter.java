/*
 * Process-wide singleton over a one-table SQLite database that maps article ids to local file
 * paths. getInstance builds it lazily with the application context, and getDownloadedPath looks up
 * a path by id.
 */
package com.evbedor.category.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 已下载的文章：文章 id 与本地路径
 */
public class DownloadDbAdapter {

    private static DownloadDbAdapter instance;

    private final SQLiteOpenHelper helper;

    private DownloadDbAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, "download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // article_id is the primary key, so each article has at most one row.
                db.execSQL("CREATE TABLE downloads (article_id TEXT PRIMARY KEY, path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DownloadDbAdapter getInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the instance, which lives for the whole process,
            // does not hold on to whichever activity asked first.
            instance = new DownloadDbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 本地路径，未下载时为 null
     */
    public String getDownloadedPath(String articleId) {
        Cursor cursor = helper.getReadableDatabase().query("downloads", new String[]{"path"},
                "article_id = ?", new String[]{articleId}, null, null, null);
        try {
            // The key allows at most one match; finally closes the cursor even if reading fails.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
