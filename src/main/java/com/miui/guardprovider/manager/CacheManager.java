/*
 * Caches scan results in the SQLite table virus_white_db so later scans can skip unchanged files,
 * and reports a hit as not a virus. Each row carries the cache generation (local_version) current
 * when it was written. reBuildCache bumps and saves that generation, then rescans every installed
 * APK through AntivirusManager; when that scan reports it has finished, the rows of every other
 * generation are deleted. Inserts, lookups and that cleanup synchronise on mLocked.
 * virusInWhiteList is a separate check of a file's MD5 against the whitelist content provider.
 */
package com.miui.guardprovider.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import com.miui.common.IOUtils;
import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.obsever.VirusObsever;
import com.miui.guardprovider.utils.FileMd5;
import com.miui.guardprovider.utils.SharedPreferenceUtil;
import com.miui.guardprovider.utils.SysUtils;
import com.miui.guardprovider.utils.VirusDBHelper;
import com.miui.guardprovider.whitelist.WhiteListColumns;

import miui.util.Log;

/**
 *  管理扫描结果的缓存（基于sqlite）
 *
 */
public class CacheManager {

    private static CacheManager instance;
    public static final String PREF_LOCAL_VERSION = "local_version";
    /**
     * Set only on the first getInstance call; virusInWhiteList depends on it, so getInstance must
     * run before that static method is used.
     */
    static ContentResolver mContentResolver;

    private VirusDBHelper mVirusDBHelper;

    private Object mLocked = new Object();
    /**
     * Prevents overlapping rebuilds: reBuildCache sets it and only the scan's finish callback
     * clears it, so requests made in between are ignored.
     */
    private boolean mIsBuilding;
    /**
     * Current cache generation, loaded from preferences and written into each inserted row; rows
     * tagged with any other value count as stale.
     */
    private int sLocalVersion;

    private static final String TAG = CacheManager.class.getSimpleName();

    public CacheManager(Context context) {
        mVirusDBHelper = new VirusDBHelper(context);
        mIsBuilding = false;
        sLocalVersion = SharedPreferenceUtil.getInstance().loadInt(PREF_LOCAL_VERSION);
    }

    /**
     * Only the Context of the first call builds the singleton; contexts passed later are ignored.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
            mContentResolver = context.getContentResolver();
        }
        return instance;
    }

    /**
     * Deletes the rows of other generations in one transaction; errors are printed and swallowed.
     * The name marks that callers hold mLocked, as the finish callback does.
     */
    public void clearCacheLocked() {
        SQLiteDatabase db = null;
        try {
            db = mVirusDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // For example, with generation 4 this is local_version<>4, which removes rows
                // written under 1, 2 or 3.
                String where = "local_version<>" + sLocalVersion;
                db.delete("virus_white_db", where, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(db);
        }
    }

    public void reBuildCache(){
        if (!mIsBuilding) {
            // Set before the thread starts, so a second request at once sees it.
            mIsBuilding = true;
            new Thread(new Runnable() {
                 @Override
                 public void run() {
                     synchronized (mLocked) {
                         // The generation is bumped and saved before the scan starts, so rows
                         // inserted during it carry the new value and survive the cleanup at the
                         // end.
                         SharedPreferenceUtil.getInstance().save(PREF_LOCAL_VERSION, ++sLocalVersion);
                     }
                     restoreCache();
                }
            }).start();
        }
    }

    public void restoreCache() {
        String[] apks = SysUtils.getApkList(GuardApplication.application);
        VirusObsever observer = new VirusObsever() {
            @Override
            public void onScanFinish(int status, VirusInfo[] infos) throws RemoteException {
                synchronized (mLocked) {
                    // Runs when the rebuild scan ends: drops the stale generations, then lets the
                    // next reBuildCache start.
                    clearCacheLocked();
                    mIsBuilding = false;
                }
            }
        };
        Log.d(TAG, "begin build cache");
        AntivirusManager.getInstance().startScan(apks, observer, false, AntivirusManager.SCAN_TYPE_REBUILD_CACHE);
    }

    /**
     * Inserts one row on a new thread under mLocked, so the caller does not wait on disk I/O; on
     * failure the error is printed and the row is dropped.
     */
    public void addResultInfoToCache(final VirusInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLocked) {
                    SQLiteDatabase db = null;
                    try {
                        db = mVirusDBHelper.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            ContentValues values = new ContentValues();
                            long fileSize = SysUtils.getFileSize(info.path);
                            values.put("package", info.packageName);
                            values.put("path", info.path);
                            values.put("version_code", info.versionCode);
                            values.put("size", fileSize);
                            values.put("local_version", sLocalVersion);
                            values.put("engine", info.engineName);
                            db.insert("virus_white_db", null, values);
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(db);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns a not-virus VirusInfo marked isInCache when a row matches the file's current package
     * name, version code and size and the given engine; otherwise, or on any error, returns null.
     */
    public VirusInfo getInfoInCache(String path, String engineName) {
        synchronized (mLocked) {
            if (mVirusDBHelper != null) {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = mVirusDBHelper.getReadableDatabase();
                    String[] projection = {"package", "path"};
                    PackageInfo packageInfo = SysUtils.getPackageInfo(GuardApplication.application, path);
                    String pkn = packageInfo == null ? "" : packageInfo.packageName;
                    // A path that doesn't parse as a package is looked up with an empty name and
                    // version code 0.
                    int code = packageInfo == null ? 0 : packageInfo.versionCode;
                    long size = SysUtils.getFileSize(path);
                    // Version code and size are numbers computed here and are concatenated; the
                    // strings go through bound arguments. Example: an app updated from versionCode
                    // 10 to 11 no longer matches its old row and is scanned again.
                    String whereClause = "package=? AND path=? AND version_code=" + code + " AND size=" + size +
                            " AND engine=?";
                    String[] whereArgs = {pkn, path, engineName};
                    cursor = db.query("virus_white_db", projection, whereClause, whereArgs, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        VirusInfo virusInfo = new VirusInfo();
                        virusInfo.packageName = pkn;
                        virusInfo.path = path;
                        virusInfo.virusLevel = AbsEngine.RET_NOT_VIRUS;
                        virusInfo.isInCache = true;
                        return virusInfo;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(cursor);
                    IOUtils.closeQuietly(db);
                }
            }
            return null;
        }
    }

    /**
     * True when the file's MD5 appears in the whitelist provider's virus_md5 column; a null
     * digest, no matching row or a query error gives false.
     */
    public static boolean virusInWhiteList(String filePath) {
        String vmd5 = FileMd5.getMd5Digest(filePath);
        if (vmd5 == null) {
            return false;
        }
        String selection = "virus_md5 = ? ";
        String arg[] = {
                vmd5
        };
        Cursor c = null;
        try {
            c = mContentResolver.query(WhiteListColumns.VIRUS_CONTENT_URI,
                    null,
                    selection,
                    arg,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("GuardProvider", "msg", e);

        } finally {
            IOUtils.closeQuietly(c);
        }
        return false;
    }

}
