/*
 * Creates the SQLite store behind the antivirus library: a version table whose first row
 * AntivirusImpl reads as the database version and release time, and a data table with one row per
 * known threat. Both tables are built in onCreate when the database file is first made. The nested
 * column classes are shared with AntivirusImpl, so its queries, inserts and deletes use the same
 * names.
 */
package com.miui.guardprovider.engine.mi.antivirus.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

class AntivirusDBHelper extends SQLiteOpenHelper {
    /**
     * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * file.
     */
    public static final String DB_NAME = "miui_antivirus.db";
    public static final int DB_VERSION = 1;

    /**
     * Virus database version information
     */
    public static final String TABLE_VERSION = "antivirus_db_version";
    /**
     * Virus database details of each entry
     */
    public static final String TABLE_DATA = "antivirus_db";

    static class AntivirusVersionColumns implements BaseColumns {
        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_RELEASE_TIME = "release_time";
    }

    static class AntivirusDataColumns implements BaseColumns {
        public static final String COLUMN_PACKAGE = "package";
        public static final String COLUMN_VERSION = "version";
        /**
         * Together with package, the signatures identify a record: updates delete and re-insert
         * rows by this pair.
         */
        public static final String COLUMN_SIGNATURES = "signatures";
        public static final String COLUMN_MD5 = "md5";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_VIRUS_NAME = "virus_name";
        public static final String COLUMN_DESCRIPTION = "description";
    }

    public AntivirusDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_VERSION_TABLE = "create table " + TABLE_VERSION
                + " ("
                + AntivirusVersionColumns._ID + " integer primary key autoincrement, "
                + AntivirusVersionColumns.COLUMN_VERSION + " integer, "
                + AntivirusVersionColumns.COLUMN_RELEASE_TIME + " integer);";

        String CREATE_TABLE = "create table " + TABLE_DATA
                + " ("
                + AntivirusDataColumns._ID + " integer primary key autoincrement, "
                + AntivirusDataColumns.COLUMN_PACKAGE + " text, "
                + AntivirusDataColumns.COLUMN_VERSION + " integer, "
                + AntivirusDataColumns.COLUMN_SIGNATURES + " text, "
                + AntivirusDataColumns.COLUMN_MD5 + " text, "
                + AntivirusDataColumns.COLUMN_TYPE + " integer, "
                + AntivirusDataColumns.COLUMN_VIRUS_NAME + " text, "
                + AntivirusDataColumns.COLUMN_DESCRIPTION + " text);";
        // Runs once per new database file; the _ID columns come from BaseColumns.
        db.execSQL(CREATE_VERSION_TABLE);
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
