/*
 * ContentProvider for authority "guard" with three paths. engine_info_list builds a cursor from
 * EngineDesc entries and their string-array resources. sync_scan runs one scan through
 * AntivirusManager and blocks up to two minutes for a one-row result. virus maps insert, delete
 * and query onto table t_virus_white_list, in a database opened once in onCreate, and notifies
 * observers of changes. Queries other than virus restart the application's delayed self-stop.
 */
package com.miui.guardprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.manager.AntivirusManager;
import com.miui.guardprovider.obsever.VirusObsever;
import com.miui.guardprovider.utils.VirusDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GuardProvider extends ContentProvider {

    private static final boolean DEBUG = true;
    private static final String TAG = " " + GuardApplication.TAG;
    private static final String GUARD_STR = "guard";
    private static final String ENGINE_INFO_LIST_STR = "engine_info_list";
    private static final String SYNC_SCAN_STR = "sync_scan";
    private static final String VIRUS_STR = "virus";

    private static final int ENGINE_INFO_LIST = 1005;
    private static final int SYNC_SCAN = 1006;
    private static final int VIRUS = 1007;
    /**
     * -1 is the no-match code; no case handles it, so unknown URIs get 0 from delete, null from
     * insert and a null cursor from query.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(-1);

    private Context mContext;

    static {
        sURLMatcher.addURI(GUARD_STR, ENGINE_INFO_LIST_STR, ENGINE_INFO_LIST);
        sURLMatcher.addURI(GUARD_STR, SYNC_SCAN_STR, SYNC_SCAN);
        sURLMatcher.addURI(GUARD_STR, VIRUS_STR, VIRUS);
    }

    /**
     * Opened writable in onCreate and shared by every call.
     */
    private SQLiteDatabase mVirusDB;
    private VirusDBHelper mDBHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;

        // Only the virus path deletes. Observers are notified once the delete has run.
        switch (sURLMatcher.match(uri)) {
            case VIRUS:
                ret = mVirusDB.delete("t_virus_white_list", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        switch (sURLMatcher.match(uri)) {
            case VIRUS:
                // SQLiteDatabase.insert returns -1 on failure, and that -1 is still appended to
                // the returned URI.
                long id = mVirusDB.insert("t_virus_white_list", "_id", values);
                ret = Uri.withAppendedPath(uri, "/" + id);
                //通知virus表发生改变
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDBHelper = new VirusDBHelper(mContext);
        // Creates or opens the database when the provider starts, before any request arrives.
        mVirusDB = mDBHelper.getWritableDatabase();

        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor ret = null;
        switch (sURLMatcher.match(uri)) {
            case ENGINE_INFO_LIST:
                // Eleven columns: the engine name, eight display strings from the resource array,
                // then Enable and SupportCloud as 1 or 0.
                ret = new MatrixCursor(new String[]{"Name", "NameString", "DescriptionName", "DialogTitle",
                        "DialogHeader", "DialogPolicy", "DialogCloudScan", "DialogSummary", "DialogUrl", "Enable",
                        "SupportCloud"});
                for (EngineDesc desc : EngineDesc.values()) {
                    // Skips the entry whose name equals EngineDesc.MI's name.
                    if ( !EngineDesc.MI.name.equals(desc.name) ) {
                        Object[] engineInfoObj = new Object[11];
                        engineInfoObj[0] = desc.name;
                        String[] tmpStr = mContext.getResources().getStringArray(desc.stringInfoId);
                        // Copies tmpStr[0..7] into columns 1..8, so each engine's string array
                        // needs at least eight entries or this throws.
                        for (int i = 1; i < 1 + 8; ++i) {
                            engineInfoObj[i] = tmpStr[i - 1];
                        }
                        engineInfoObj[9] = AntivirusManager.getInstance().getEngineEnable(desc.name) ? 1 : 0;
                        engineInfoObj[10] = desc.isSupportCloundScan ? 1 : 0;
                        ret.addRow(engineInfoObj);
                    }
                }
                break;
            case SYNC_SCAN:
                // Expects exactly [path, cloudFlag], otherwise the cursor is null. Boolean.valueOf
                // treats "true" in any case as true, so "TRUE" gives true and "yes" gives false.
                if (selectionArgs == null || selectionArgs.length != 2) {
                    break;
                }

                ret = syncScan(selectionArgs[0], Boolean.valueOf(selectionArgs[1]));
                break;
            case VIRUS:
                // Returns directly, so whitelist queries do not restart the self-stop timer.
                return mVirusDB.query("t_virus_white_list", projection, selection, selectionArgs, null, null, sortOrder);
        }

        GuardApplication.application.stopSelfDelayed();
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    private MatrixCursor syncScan(String filePath, boolean isCloudScan) {
        File tmpFile = null;
        try {
            if (filePath.startsWith("file://")) {
                Uri uri = Uri.parse(filePath);
                filePath = uri.getPath();
            } else if (filePath.startsWith("content://")) {
                // copy the content into a temporary file so it can be scanned by path
                InputStream is = null;
                OutputStream os = null;
                final Context context = getContext();

                try {

                    tmpFile = File.createTempFile("package", ".apk", context.getCacheDir());

                    is = context.getContentResolver().openInputStream(Uri.parse(filePath));
                    os = new FileOutputStream(tmpFile);
                    // The temp file already exists at this point, so the outer finally still
                    // deletes it.
                    if (is == null) {
                        return null;
                    }
                    byte[] buf = new byte[16384];
                    int len;
                    // read returns -1 only at end of stream; a zero-length read just loops again.
                    while ((len = is.read(buf)) >= 0) {
                        os.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error staging apk from content URI", e);
                    return null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    // On success the scan then reads the staged copy instead of the content URI.
                    if (tmpFile != null) {
                        filePath = tmpFile.getAbsolutePath();
                    }
                }
            }

            // Count of one, released by the observer's onScanFinish, which may run on another
            // thread.
            final CountDownLatch countDowmLatch = new CountDownLatch(1);
            final ScanState scanState = new ScanState();

            VirusObsever syncScanObserver = new VirusObsever() {
                @Override
                public void onScanFinish(int totalScanCount, VirusInfo[] scanInfo) throws RemoteException {
                    // Keeps only the first VirusInfo; a null or empty array leaves the result
                    // null.
                    if (scanInfo != null && scanInfo.length > 0) {
                        scanState.scanInfo = scanInfo[0];
                    }
                    countDowmLatch.countDown();
                }
            };

            // A negative return is treated as no result.
            int ret = AntivirusManager.getInstance().startScan(new String[]{filePath}, syncScanObserver, isCloudScan, AntivirusManager.SCAN_TYPE_NORMAL);
            try {
                // On timeout or interrupt the method goes on with whatever scanInfo holds, which
                // is usually null.
                countDowmLatch.await(2L, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ret >= 0 && scanState.scanInfo != null) {
                // Type, VirusName and Description come from virusLevel, virusName and
                // virusDescription.
                MatrixCursor cursor = new MatrixCursor(new String[]{"Type", "VirusName", "Description"});
                cursor.addRow(new Object[]{scanState.scanInfo.virusLevel, scanState.scanInfo.virusName, scanState.scanInfo.virusDescription});
                return cursor;
            }
        } finally {
            // Runs on every exit, including after the cursor is returned, so the staged copy never
            // outlives the call.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
        return null;
    }

    /**
     * Mutable box that lets the anonymous observer hand its result back. The latch's countDown and
     * await order the write before the read.
     */
    public class ScanState {
        VirusInfo scanInfo = null;
    }
}
