package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for xUtils' DbUtils (the package isn't served): only create and saveOrUpdate, over
 * Android's SQLite. A table per class (its simple name), a column per instance field; the field
 * named "mId" or "id" is the key, so a row with the same id is replaced.
 */
public class DbUtils {

    private final Context context;
    private final String dbName;

    private DbUtils(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context, dbName);
    }

    public void saveOrUpdate(Object entity) throws Exception {
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        try {
            StringBuilder columns = new StringBuilder();
            ContentValues values = new ContentValues();
            for (Field field : entity.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                String name = field.getName();
                boolean key = name.equals("mId") || name.equals("id");
                columns.append(columns.length() == 0 ? "" : ", ").append('"').append(name).append('"')
                        .append(key ? " PRIMARY KEY" : "");
                Object value = field.get(entity);
                values.put(name, value == null ? null : value.toString());
            }
            String table = entity.getClass().getSimpleName();
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (" + columns + ")");
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }
}
