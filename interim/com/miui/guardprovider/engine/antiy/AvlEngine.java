// INTERIM placeholder so the rest compiles while its issue is open; removed when the real class lands.
package com.miui.guardprovider.engine.antiy;

import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;

import java.util.List;

public class AvlEngine extends AbsEngine {
    public AvlEngine(EngineDesc desc) { super(desc); }
    public void scan(List<String> paths, OnVirusEngineScanListener listener) { listener.onScanFinished(false); }
    public void cancelScan() {}
    public void clean() {}
    public void release() {}
    public void init(OnInitCompleteListener listener) { listener.onInitFail(INIT_FAILED); }
    public boolean isNeedInit() { return true; }
    public String getEngineVersion() { return "0"; }
    public void checkUpdate(OnUpdateCheckListener listener) { listener.onCheckFinished(CHECK_TYPE_NO_SUPPORT, 0); }
    public void update(OnUpdateListener listener) { listener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED, 0); }
    public void stopUpdate() {}
    public boolean isSupportCloudScan() { return false; }
    public int cloudScan(List<String> apkfiles, OnVirusEngineScanListener listener) { return -1; }
    public void setEnableConnectNetwork(boolean enable) {}
    public void scan(List<String> apkfiles, OnVirusEngineScanListener listener, boolean isCloud) { scan(apkfiles, listener); }
}
