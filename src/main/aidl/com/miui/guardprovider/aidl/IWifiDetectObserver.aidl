package com.miui.guardprovider.aidl;

// Declaration for the other interfaces; the binder class is the hand-written IWifiDetectObserver.java.
oneway interface IWifiDetectObserver {
    void onResult(int type);
}
