/*
 * Caches per-virus description text in a SQLite table, vir_des, keyed by family, type and variant
 * parsed out of a virus name. saveDescriptions stores encoded "en" and "zh" texts, and
 * getDescription decodes the column for one language. Both go through synchronized helpers on one
 * shared instance. An atomic counter tracks calls in progress, and close leaves the database open
 * while that count is above zero.
 */
package com.cyroza.engine.antivirus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyroza.engine.common.config.TextCodec;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VirusDescriptionDb extends SQLiteOpenHelper {
    private static VirusDescriptionDb instance = null;
    /**
     * Raised before and lowered after each query and insert; close shuts the helper only when this
     * reads zero.
     */
    private AtomicInteger openCount = new AtomicInteger(0);

    private VirusDescriptionDb(Context context) {
        super(context, "vir_des", null, 1);
    }

    private synchronized long insertRow(ContentValues values) {
        return getWritableDatabase().replace("vir_des", null, values);
    }

    private synchronized Cursor queryRows(String selection, String[] selectionArgs, String[] column) {
        Cursor cursor = null;
        SQLiteDatabase database = getReadableDatabase();
        if (selection != null) {
            cursor = database.query("vir_des", column, selection, selectionArgs, null, null, null);
        }
        return cursor;
    }

    /**
     * The first caller's context is kept; contexts passed in later calls are ignored.
     */
    public static synchronized VirusDescriptionDb getInstance(Context context) {
        VirusDescriptionDb virusDescriptionDb;
        synchronized (VirusDescriptionDb.class) {
            if (instance == null) {
                instance = new VirusDescriptionDb(context);
            }
            virusDescriptionDb = instance;
        }
        return virusDescriptionDb;
    }

    /**
     * Splits a name of the form family/x.type.var[y] into {family, type, var}, dropping the second
     * and fifth groups. For example, "A/B.C.D[E]" gives {"A", "C", "D"}. A name that does not
     * match yields three empty strings, so all such names share one key.
     */
    private static String[] parseVirusName(String virusName) {
        Matcher m = Pattern.compile("^(.+?)/(.+?)\\.(.+?)\\.(.+?)\\[(.+?)\\]$").matcher(virusName);
        String family = "";
        String type = "";
        String var = "";
        if (m.find()) {
            family = m.group(1);
            type = m.group(3);
            var = m.group(4);
        }
        return new String[]{family, type, var};
    }

    /**
     * lang names the column to read, such as "en" or "zh". Stored text is decoded with the false
     * flag of TextCodec.convert. A missing row and a stored "none" both give an empty string.
     */
    public final String getDescription(String virusName, String lang) {
        String[] des = parseVirusName(virusName);
        String selection = "family = ? and type = ? and var = ?";
        String[] columns = new String[]{lang};
        this.openCount.getAndIncrement();
        Cursor cursor = queryRows(selection, des, columns);
        String result = "";
        if (cursor != null && cursor.moveToNext()) {
            result = TextCodec.convert(cursor.getString(cursor.getColumnIndex(lang)), false);
            if (result.equals("none")) {
                result = "";
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.openCount.getAndDecrement();
        return result;
    }

    /**
     * Nothing is written for a null or empty map. Text is stored after TextCodec.convert with the
     * true flag, while reading uses false.
     */
    public final void saveDescriptions(Map descriptions, String virusName) {
        String[] des = parseVirusName(virusName);
        if (descriptions != null && !descriptions.isEmpty()) {
            ContentValues contentValues = new ContentValues();
            String zh = (String) descriptions.get("zh");
            contentValues.put("en", TextCodec.convert((String) descriptions.get("en"), true));
            contentValues.put("zh", TextCodec.convert(zh, true));
            contentValues.put("family", des[0]);
            contentValues.put("type", des[1]);
            contentValues.put("var", des[2]);
            this.openCount.getAndIncrement();
            insertRow(contentValues);
            this.openCount.getAndDecrement();
        }
    }

    @Override
    public final synchronized void close() {
        if (this.openCount.get() == 0) {
            super.close();
        }
    }

    /**
     * The index covers the three columns getDescription filters on. It is unique, so replace()
     * overwrites the row saved earlier for the same virus name.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE vir_des( _id INTEGER primary key autoincrement,family TEXT ,en TEXT ,zh TEXT ,var TEXT ,type TEXT);");
        db.execSQL("CREATE UNIQUE INDEX index_virdes on vir_des (family, type, var);");
    }

    /**
     * The version is fixed at 1 in the constructor, so there is no older schema to migrate.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
