package com.miui.guardprovider.aidl;

import com.miui.guardprovider.aidl.IVirusObserver;
import com.miui.guardprovider.aidl.IWifiDetectObserver;

interface IAntiVirusServer {
    void cancelScan(int taskId);
    int startScan(in String[] paths, IVirusObserver observer, boolean isCheckCache);
    int update(IVirusObserver observer, in String[] engines);
    int checkUpdate(IVirusObserver observer);
    void cancelUpdate(int taskId);
    String getVersion();
    void setEngineEnable(String engineName, boolean enable);
    boolean getEngineEnable(String engineName);
    boolean isSupportCloudScan(String engineName);
    String getNameString(String engineName);
    String[] getEngineList();
    int wifiDetectNetworkState(String engineName, IWifiDetectObserver callback);
    int wifiDetectDnsAndPhishing(String engineName, IWifiDetectObserver callback);
    int wifiDetectArp(String engineName, IWifiDetectObserver callback, String info);
    int wifiDetectSecurity(String engineName, IWifiDetectObserver callback);
}
