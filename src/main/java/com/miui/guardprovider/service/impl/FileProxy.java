/*
 * Implements the IFileProxy binder interface over the local file system, the package manager and
 * content providers. It is a singleton bound to the first context it receives. The ProxyFileInfo
 * variants pass their path to the path-based methods. Failures come back as null, false or 0
 * instead of exceptions, except in scanFilesByUri, which rejects a null callback or uri with
 * RemoteException. Storage sizes come from StatFs, and external sizes are reported only when the
 * volume is mounted. getEmptyDirList builds a new EmptyDirCleaner each time, so every call rescans
 * storage.
 */
package com.miui.guardprovider.service.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;

import com.miui.guardprovider.service.IFileProxy;
import com.miui.guardprovider.service.IFileScanCallback;
import com.miui.guardprovider.service.ProxyFileInfo;
import com.miui.guardprovider.service.ProxyPackageInfo;

import java.io.File;
import java.util.List;

public class FileProxy extends IFileProxy.Stub {

    private static FileProxy sIntance;
    private Context mContext;

    /**
     * Synchronized so concurrent first calls create one instance. Only the first caller's context
     * is kept, and later contexts are ignored.
     */
    public static synchronized FileProxy getInstantce(Context context) {
        if (sIntance == null) {
            sIntance = new FileProxy(context);
        }

        return sIntance;
    }

    private FileProxy(Context context) {
        mContext = context;
    }

    @Override
    public ProxyFileInfo getFileInfo(final String filePath) {
        ProxyFileInfo info = null;
        // A null or empty path, or one that does not exist, yields null.
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    info = new ProxyFileInfo(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    @Override
    public boolean deleteFileByPath(final String filePath) throws RemoteException {
        boolean succ = false;
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    succ = deleteFileRecursively(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return succ;
    }

    @Override
    public boolean deleteFileByInfo(final ProxyFileInfo fileInfo) throws RemoteException {
        return fileInfo != null ? deleteFileByPath(fileInfo.getPath()) : false;
    }

    @Override
    public ProxyFileInfo[] getFileListByPath(final String filePath) {
        // Null for an empty path, a non-directory or an unreadable directory. An empty directory
        // yields a zero-length array.
        ProxyFileInfo[] fileInfoList = null;
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File dir = new File(filePath);
                if (dir.exists() && dir.isDirectory()) {
                    File[] fileList = dir.listFiles();
                    if (fileList != null) {
                        int length = fileList.length;
                        fileInfoList = new ProxyFileInfo[length];
                        for (int i = 0; i < length; ++i) {
                            fileInfoList[i] = new ProxyFileInfo(fileList[i]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Drops any partly filled array, so callers see either the full listing or null.
                fileInfoList = null;
            }
        }
        return fileInfoList;
    }

    @Override
    public ProxyFileInfo[] getFileListByInfo(final ProxyFileInfo fileInfo) {
        return fileInfo != null ? getFileListByPath(fileInfo.getPath()) : null;
    }

    @Override
    public void scanFilesByUri(IFileScanCallback callback, Uri uri, String[] projection,
            String selections, String[] selectionArgs, String sortOrder)
            throws RemoteException {
        if (callback == null || uri == null) {
            throw new RemoteException("Invalid parameter");
        }

        Cursor cursor = mContext.getContentResolver().query(uri, projection, selections, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                callback.onScanStart();
                while (cursor.moveToNext()) {
                    // Column 0 must hold an absolute file path, so the projection has to put the
                    // path column first. Rows whose file no longer exists are skipped silently.
                    String fileAbsPath = cursor.getString(0);
                    File file = new File(fileAbsPath);
                    if (!file.exists()) {
                        continue;
                    }
                    ProxyFileInfo info = new ProxyFileInfo(file);
                    // The callback returns true to stop the scan early. onScanFinish is still
                    // called afterwards.
                    boolean finish = callback.onFindFile(info);
                    if (finish) {
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
            // Runs after the cursor is closed. onError is sent only when the query returns null,
            // and an exception thrown by the callback skips onScanFinish.
            callback.onScanFinish();
        } else {
            callback.onError();
        }
    }
    
    @Override
    public ProxyPackageInfo getPackageInfo(String packagePath) {
        ProxyPackageInfo info = null;
        if (packagePath != null) {
            PackageManager pm = mContext.getPackageManager();
            // Parses an archive file rather than an installed package. Setting both source dirs to
            // the archive lets loadLabel read the label from that file's resources.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(packagePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = packagePath;
                appInfo.publicSourceDir = packagePath;
                String appName = appInfo.loadLabel(pm).toString();
                if (appName == null) {
                    appName = packageInfo.packageName;
                }                
                
                info = new ProxyPackageInfo(packageInfo);
                info.setLabel(appName);
            }
        }
        return info;
    }

    @Override
    public List<String> getEmptyDirList() {
        EmptyDirCleaner cleaner = new EmptyDirCleaner(mContext);
        return cleaner.getEmptyDirList();
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory. It stops at the first failing child and leaves the remaining entries in
     * place. If list() returns null, the directory itself is still tried.
     */
    private boolean deleteFileRecursively(File file) {
        boolean success = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null) {
                    for (String child : children) {
                        boolean ret = deleteFileRecursively(new File(file, child));
                        if (!ret) {
                            success = false;
                            break;
                        }
                    }
                }
            }

            if (success) {
                // directory or regular file
                success = file.delete();
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * external storage directory 's total size
     */
    @Override
    public long getExternalStorageDirectoryTotalSize() {

        long lSize = 0;

        // An unmounted or read-only volume reports 0.
        if (isExternalStorageWritable()) {
            File file = Environment.getExternalStorageDirectory();
            String strMountPoint = file.getPath();
            lSize = getStorageDirectoryTotalSize(strMountPoint);
        }
        return lSize;
    }

    /**
     * external storage directory 's available size
     */
    @Override
    public long getExternalStorageDirectoryAvailableSize() {

        long lSize = 0;

        if (isExternalStorageWritable()) {
            File file = Environment.getExternalStorageDirectory();
            String strMountPoint = file.getPath();
            lSize = getStorageDirectoryAvailableSize(strMountPoint);

        }
        return lSize;
    }

    /**
     * internal storage directory 's total size
     */
    @Override
    public long getInternalStorageDirectoryTotalSize() {
        // The data directory is queried without any mount-state check.
        File file = Environment.getDataDirectory();
        String strMountPoint = file.getPath();
        return getStorageDirectoryTotalSize(strMountPoint);
    }

    /**
     * internal storage directory 's availabile size
     */
    @Override
    public long getInternalStorageDirectoryAvailableSize() {
        File file = Environment.getDataDirectory();
        String strMountPoint = file.getPath();
        return getStorageDirectoryAvailableSize(strMountPoint);
    }

    /**
     * Verify that external storage directory is writable
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Verify that external storage directory is readable
     */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Get the storage total size
     */
    @SuppressWarnings("deprecation")
    private long getStorageDirectoryTotalSize(String directory) {
        long totalStorageSize = 0;
        try {
            StatFs statfs = new StatFs(directory);
            long nBlocSize = statfs.getBlockSize();
            long nTotalBlocks = statfs.getBlockCount();

            // Both factors are long, so the product cannot overflow int. Example: 4096-byte blocks
            // times 1,000,000 blocks is 4,096,000,000, which is larger than Integer.MAX_VALUE.
            totalStorageSize = nTotalBlocks * nBlocSize;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return totalStorageSize;
    }

    /**
     * Get the the storage available size
     */
    @SuppressWarnings("deprecation")
    private long getStorageDirectoryAvailableSize(String directory) {

        long availableStorageSize = 0;
        try {
            StatFs statfs = new StatFs(directory);
            long nBlocSize = statfs.getBlockSize();
            long nAvailableBlocks = statfs.getAvailableBlocks();

            // getAvailableBlocks counts only the blocks available to applications, which can be
            // fewer than the free blocks.
            availableStorageSize = nAvailableBlocks * nBlocSize;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return availableStorageSize;
    }

    @Override
    public String getExternalStorageDirectoryPath() {
        File dir = Environment.getExternalStorageDirectory();

        // Returned whatever the mount state, unlike the size methods.
        return dir.getPath();
    }

}
