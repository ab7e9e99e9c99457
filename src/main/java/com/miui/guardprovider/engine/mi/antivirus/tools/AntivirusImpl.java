/*
 * Implements the Antivirus interface over a local SQLite virus database and a server update call.
 * A single process-wide instance is handed out, and init must supply the context before
 * createScanner, getAntivirusDbInfo or updateAntivirusDb, since each uses the helper made there.
 * An update reads the stored version, posts it with the update type to the server, then writes the
 * JSON reply into the version and data tables in one transaction. Database reads and writes lock
 * on the helper because each one closes the database it opened.
 */
package com.miui.guardprovider.engine.mi.antivirus.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miui.common.IOUtils;
import com.miui.guardprovider.engine.mi.antivirus.Config;
import com.miui.guardprovider.engine.mi.antivirus.NetworkApiHelper;
import com.miui.guardprovider.engine.mi.antivirus.tools.AntivirusDBHelper.AntivirusDataColumns;
import com.miui.guardprovider.engine.mi.antivirus.tools.AntivirusDBHelper.AntivirusVersionColumns;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class AntivirusImpl implements Antivirus {
    private static final String TAG = AntivirusImpl.class.getSimpleName();

    private static final boolean DEBUG = Config.DEBUG;

    private static final String UPDATE_URL = "https://api.guard.example/antivirus/viruses";

    private static final String SALT = "YOUR_SALT_HERE";
    private static final String VERSION = "version";
    private static final String DIFF = "updateType";

    private AntivirusDBHelper mDbHelper;
    private Object mAntivirusDbLock;
    private Context mContext;

    private static AntivirusImpl sInstance;

    AntivirusImpl() {
        mAntivirusDbLock = new Object();
    }

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized AntivirusImpl getInstance() {
        if (sInstance == null) {
            sInstance = new AntivirusImpl();
        }
        return sInstance;
    }

    @Override
    public void init(Context context) {
        // Calling init again replaces the helper, so scanners created earlier keep the old one.
        mContext = context;
        mDbHelper = new AntivirusDBHelper(context);
    }

    @Override
    public Scanner createScanner() {
        // Each call builds a new scanner that shares this helper.
        return new ScannerImpl(mContext, mDbHelper);
    }

    @Override
    public AntivirusDbInfo getAntivirusDbInfo() {
        // Each use of the shared database closes it, so users take turns on the helper.
        synchronized (mDbHelper) {
            return loadAntivirusDbInfo();
        }
    }

    /**
     * Returns the first row of the version table, or null when the table is empty, the database
     * cannot be opened or a read fails; the cursor and database are closed in every case.
     */
    private AntivirusDbInfo loadAntivirusDbInfo() {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        AntivirusDbInfo info;
        try {
            database = mDbHelper.getReadableDatabase();
            // Used as the column projection, not as query arguments; no row filter is applied.
            String[] selectionArgs = {
                    AntivirusVersionColumns.COLUMN_VERSION,
                    AntivirusVersionColumns.COLUMN_RELEASE_TIME,
            };
            cursor = database.query(AntivirusDBHelper.TABLE_VERSION,
                    selectionArgs, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int version = cursor.getInt(cursor.getColumnIndex(
                            AntivirusVersionColumns.COLUMN_VERSION));
                    long releaseTime = cursor.getLong(cursor.getColumnIndex(
                            AntivirusVersionColumns.COLUMN_RELEASE_TIME));
                    info = new AntivirusDbInfo();
                    info.mVersion = version;
                    info.mReleaseTime = releaseTime;
                    return info;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(cursor);
            IOUtils.closeQuietly(database);
        }
        return null;
    }

    @Override
    public boolean updateAntivirusDb(boolean diff) {
        // With no stored version, 0 is sent; for example a first incremental update posts
        // version=0 and updateType=incremental.
        AntivirusDbInfo info = getAntivirusDbInfo();
        int version = 0;
        if (info != null) {
            version = info.mVersion;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(VERSION, String.valueOf(version));
        params.put(DIFF, diff ? "incremental" : "global");
        // The network call runs outside the helper lock; an empty or null reply fails the update
        // without touching the database.
        String result = NetworkApiHelper.doPost(mContext, UPDATE_URL, params, SALT);
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        synchronized (mDbHelper) {
            return saveAntivirusDb(result);
        }
    }

    private boolean saveAntivirusDb(String response) {
        SQLiteDatabase database = null;
        boolean result = true;
        try {
            JSONObject json = new JSONObject(response);
            // A server error reply returns false before the database is opened.
            if (json.has("error_code")) {
                result = false;
                return result;
            }
            database = mDbHelper.getWritableDatabase();
            // All deletes and inserts below commit together; a missing required key throws, skips
            // setTransactionSuccessful, and endTransaction rolls everything back, keeping the old
            // data and version.
            database.beginTransaction();
            try {
                // remove old version info
                database.delete(AntivirusDBHelper.TABLE_VERSION, null, null);

                // insert new version info
                int version = json.getInt("version");
                long releaseTime = json.getLong("releaseTime");
                ContentValues values = new ContentValues();
                values.put(AntivirusVersionColumns.COLUMN_VERSION, version);
                values.put(AntivirusVersionColumns.COLUMN_RELEASE_TIME, releaseTime);
                database.insert(AntivirusDBHelper.TABLE_VERSION, null, values);

                boolean isDiffUpdate = true;
                String updateType = json.getString("updateType");
                // A global reply wipes the data table first; any other value is treated as a diff,
                // in which each entry must carry a status.
                if ("global".equals(updateType)) {
                    // global update means we should remove all old datas!
                    database.delete(AntivirusDBHelper.TABLE_DATA, null, null);
                    isDiffUpdate = false;
                }

                JSONArray jsonArray = json.getJSONArray("viruses");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String packageName = object.getString("packageName");
                    // optInt gives 0 when the entry has no version.
                    int ver = object.optInt("version");
                    String signatures = object.getString("signature");
                    String md5 = object.optString("md5");
                    int type = object.getInt("type");
                    String status;

                    // in a global update a missing 'status' counts as new
                    if (isDiffUpdate) {
                        status = object.getString("status");
                    } else {
                        status = object.optString("status", "new");
                    }

                    String virusName = object.optString("virusName");
                    JSONObject i18NDescription = object.optJSONObject("i18n");
                    String whereClause = AntivirusDataColumns.COLUMN_PACKAGE + "=? and " +
                            AntivirusDataColumns.COLUMN_SIGNATURES + "=?";
                    // Records are matched by package and signatures, so a new or updated entry
                    // replaces any row with the same pair instead of adding a duplicate.
                    String[] whereArgs = {packageName, signatures};
                    if ("new".equals(status) || "updated".equals(status)) {
                        values = new ContentValues();
                        values.put(AntivirusDataColumns.COLUMN_PACKAGE, packageName);
                        values.put(AntivirusDataColumns.COLUMN_VERSION, ver);
                        values.put(AntivirusDataColumns.COLUMN_SIGNATURES, signatures);
                        if (md5 != null) {
                            values.put(AntivirusDataColumns.COLUMN_MD5, md5);
                        }
                        values.put(AntivirusDataColumns.COLUMN_TYPE, type);
                        values.put(AntivirusDataColumns.COLUMN_VIRUS_NAME, virusName);
                        if (i18NDescription != null) {
                            // The i18n object is stored as its JSON text; without it the
                            // description is an empty string.
                            values.put(AntivirusDataColumns.COLUMN_DESCRIPTION, i18NDescription.toString());
                        } else {
                            values.put(AntivirusDataColumns.COLUMN_DESCRIPTION, "");
                        }

                        database.delete(AntivirusDBHelper.TABLE_DATA, whereClause, whereArgs);
                        database.insert(AntivirusDBHelper.TABLE_DATA, null, values);
                    } else if ("deleted".equals(status)) {
                        database.delete(AntivirusDBHelper.TABLE_DATA, whereClause, whereArgs);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            // Any parse or database error reports false.
            e.printStackTrace();
            result = false;
        } finally {
            if (database != null) {
                try {
                    // The database is closed after each update, which is why callers hold the
                    // helper lock.
                    database.close();
                } catch (Exception ignore) {
                }
            }
        }

        return result;
    }

}
