package com.miui.guardprovider.aidl;

import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;

interface IVirusObserver {
    void onScanStart(int taskId);
    void onScanStartItem(int taskId, String path);
    void onScanProgress(int index, int total, in VirusInfo[] infos);
    void onScanFinish(int taskId, in VirusInfo[] infos);
    void onCheckStarted(int taskId);
    void onUpdateItemFinished(in UpdateInfo info);
    void onUpdateFinished(int taskId);
    void onUpdateCanceled(int taskId);
}
