package com.miui.guardprovider.service;

import com.miui.guardprovider.service.ProxyFileInfo;

interface IFileScanCallback {
    void onScanStart();
    boolean onFindFile(in ProxyFileInfo info);
    void onScanFinish();
    void onError();
}
