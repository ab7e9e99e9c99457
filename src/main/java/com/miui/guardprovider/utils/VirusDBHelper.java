/*
 * Creates the app's SQLite database at version 1 with two tables: one row per whitelisted md5, and
 * one per cached scan result holding package, path, version code, size, a local version and the
 * engine name.
 */
package com.miui.guardprovider.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: the md5 whitelist that GuardProvider serves at content://guard/virus,
 * and CacheManager's cache of clean scan results.
 */
public class VirusDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "guard_provider.db";
    private static final int DB_VERSION = 1;

    public VirusDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run against a file where the tables already exist
        // without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_virus_white_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, virus_md5 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS virus_white_db (package TEXT, path TEXT, version_code INTEGER,"
                + " size INTEGER, local_version INTEGER, engine TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
