package com.miui.guardprovider.service;

import android.net.Uri;
import com.miui.guardprovider.service.IFileScanCallback;
import com.miui.guardprovider.service.ProxyFileInfo;
import com.miui.guardprovider.service.ProxyPackageInfo;

interface IFileProxy {
    ProxyFileInfo getFileInfo(String filePath);
    boolean deleteFileByPath(String filePath);
    boolean deleteFileByInfo(in ProxyFileInfo fileInfo);
    ProxyFileInfo[] getFileListByPath(String filePath);
    ProxyFileInfo[] getFileListByInfo(in ProxyFileInfo fileInfo);
    void scanFilesByUri(IFileScanCallback callback, in Uri uri, in String[] projection, String selections,
            in String[] selectionArgs, String sortOrder);
    ProxyPackageInfo getPackageInfo(String packagePath);
    List<String> getEmptyDirList();
    long getExternalStorageDirectoryTotalSize();
    long getExternalStorageDirectoryAvailableSize();
    long getInternalStorageDirectoryTotalSize();
    long getInternalStorageDirectoryAvailableSize();
    String getExternalStorageDirectoryPath();
}
