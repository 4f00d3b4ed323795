/*
 * Creates three tables on first open: channel and news_channel with the same columns, and a
 * country table. It hands out one writable SQLiteDatabase cached in a static field, which
 * getDatabase reopens if it was closed, always through the application context. The static insert,
 * update, delete and rawQuery wrappers all go through it, taking where clauses as whole SQL text
 * with no bound arguments.
 */
package com.jallavan.cycares.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, opened once per process; the DAOs reach it through the static calls,
 * which use the application context kept by AppSession.
 */
public final class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "cycares.db";
    private static final int DB_VERSION = 1;

    /**
     * Shared by both channel tables; is_follow defaults to 0, so a row inserted without it counts
     * as not followed.
     */
    private static final String CHANNEL_COLUMNS = "(id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, pic TEXT,"
            + " create_time INTEGER, order_num INTEGER, is_delete INTEGER, is_follow INTEGER DEFAULT 0,"
            + " post_count INTEGER)";

    private static SQLiteDatabase database;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created.
        db.execSQL("CREATE TABLE channel " + CHANNEL_COLUMNS);
        db.execSQL("CREATE TABLE news_channel " + CHANNEL_COLUMNS);
        db.execSQL("CREATE TABLE country (id INTEGER PRIMARY KEY, name TEXT, order_num INTEGER, is_delete INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so two threads cannot both open a helper while the field is null or closed.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            database = new DbHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }

    private static SQLiteDatabase database() {
        return getDatabase(AppSession.getContext());
    }

    public static Cursor rawQuery(String sql, String[] args) {
        return database().rawQuery(sql, args);
    }

    /**
     * The new row id, or -1 on failure.
     */
    public static long insert(String table, ContentValues values) {
        return database().insert(table, null, values);
    }

    public static boolean update(String table, ContentValues values, String where) {
        // True when at least one row changed; a where that matches nothing gives false.
        return database().update(table, values, where, null) > 0;
    }

    public static boolean delete(String table, String where) {
        return database().delete(table, where, null) > 0;
    }

    /**
     * The server's follow flags belong to the user who logged out.
     */
    public static boolean clearUserData() {
        ContentValues values = new ContentValues();
        values.put("is_follow", 0);
        // A null where updates every row in channel, setting is_follow to 0.
        return update("channel", values, null);
    }
}
