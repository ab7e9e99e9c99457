/*
 * Bound service that exposes two Binder interfaces, chosen by the bind intent's action: one for
 * virus scanning, engine updates, engine settings and Wi-Fi checks, and one for URL scanning. Each
 * Binder method logs and forwards to the singleton AntivirusManager, WifiDetectManager or
 * UrlScanManager, so client calls run in this process on Binder threads. Unbinding asks the
 * application to stop the service after a delay.
 */
package com.miui.guardprovider.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.IURLScanServer;
import com.miui.guardprovider.aidl.IVirusObserver;
import com.miui.guardprovider.aidl.IWifiDetectObserver;
import com.miui.guardprovider.utils.LogUtils;

public class SecurityService extends Service {
    private static final String TAG = "SecurityService";

    /**
     * Wraps each message in dashes so lifecycle lines stand out in the log.
     */
    private void log(String msg) {
        Log.d(TAG, "------ " + msg+ "------");
    }

    public void onCreate() {
        log("service create");
    };

    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    public void onStart(Intent intent, int startId) {
        log("service start id=" + startId);
    }

    /**
     * Returns the antivirus Binder for GP_SERVICE_ANTIVIRUS_ACTION, the URL Binder for
     * GP_SERVICE_URL_ACTION, and null for any other action or a null intent, which refuses the
     * bind.
     */
    public IBinder onBind(Intent intent) {
        log("service on bind");
        if(intent != null) {
            if(GP_SERVICE_ANTIVIRUS_ACTION.equals(intent.getAction())) {
                return mAntiVirusBinder;
            } else if (GP_SERVICE_URL_ACTION.equals(intent.getAction())) {
                return mURLBinder;
            }
        }
        return null;
    };

    public void onDestroy() {
        log("service on destroy");
        super.onDestroy();
    };

    public boolean onUnbind(Intent intent) {
        log("service on unbind");
        // Every unbind schedules a delayed stop through the application, which handles the delay.
        GuardApplication.application.stopSelfDelayed();
        // The base implementation returns false, so a later bind goes through onBind again rather
        // than onRebind.
        return super.onUnbind(intent);
    }

    public void onRebind(Intent intent) {
        log("service on rebind");
        super.onRebind(intent);
    };

    /**
     * Scanning interface handed to clients; its methods may run at the same time on several Binder
     * threads.
     */
    private final IAntiVirusServer.Stub mAntiVirusBinder = new IAntiVirusServer.Stub() {

        @Override
        public void cancelScan(int taskId) throws RemoteException {
            AntivirusManager.getInstance().cancelScan(taskId);
            LogUtils.log("d", TAG, "cancelScan on Server");
        }

        @Override
        public int startScan(String[] path, IVirusObserver observer,
                             boolean isCheckCache) throws RemoteException {
            LogUtils.log("d", TAG, "startScan on Server");
            // Client scans always use the normal type; rebuild scans come only from CacheManager
            // with SCAN_TYPE_REBUILD_CACHE.
            return AntivirusManager.getInstance().startScan(path, observer, isCheckCache, AntivirusManager.SCAN_TYPE_NORMAL);
        }

        @Override
        public int update(IVirusObserver observer, String[] engines) throws RemoteException {
            LogUtils.log("d", TAG, "updateScan on Server");
            return AntivirusManager.getInstance().update(observer, engines);
        }

        @Override
        public int checkUpdate(IVirusObserver observer) throws RemoteException {
            LogUtils.log("d", TAG, "checkUpdate on Server");
            return AntivirusManager.getInstance().checkUpdate();
        }

        @Override
        public void cancelUpdate(int taskId) throws RemoteException {
            LogUtils.log("d", TAG, "cancelUpdate on Server");
            AntivirusManager.getInstance().cancelUpdate(taskId);
        }

        @Override
        public String getVersion() throws RemoteException {
            LogUtils.log("d", TAG, "getVersion on Server");
            // Returns a fixed string rather than any engine version.
            return "It's nothing";
        }

        @Override
        public void setEngineEnable(String engineName, boolean enable) throws RemoteException {
            LogUtils.log("d", TAG, "setEngineEnable engineName : " + engineName);
            AntivirusManager.getInstance().setEngineEnable(engineName, enable);
        }

        @Override
        public boolean getEngineEnable(String name) throws RemoteException {
            LogUtils.log("d", TAG, "getEngineEnable engineName : " + name);
            return AntivirusManager.getInstance().getEngineEnable(name);
        }

        @Override
        public boolean isSupportCloudScan(String engineNameStr) throws RemoteException {
            LogUtils.log("d", TAG, "isSupportCloudScan engineName : " + engineNameStr);
            return AntivirusManager.getInstance().isSupportCloudScan(engineNameStr);
        }

        @Override
        public String getNameString(String engineName) throws RemoteException {
            LogUtils.log("d", TAG, "getNameString : " + engineName);
            return AntivirusManager.getInstance().getEngineName(engineName);
        }

        @Override
        public String[] getEngineList() throws RemoteException {
            return AntivirusManager.getInstance().getEngineList();
        }

        // Wi-Fi checks go to WifiDetectManager, which returns a status code at once and reports
        // results through the callback.
        public int wifiDetectNetworkState(String nameString, IWifiDetectObserver callback)
                throws RemoteException{
            return WifiDetectManager.getInstance().wifiDetectNetworkState(nameString, callback);
        }

        public int wifiDetectDnsAndPhishing(String nameString, IWifiDetectObserver callback)
                throws RemoteException{
            return WifiDetectManager.getInstance().wifiDetectDnsAndPhishing(nameString, callback);
        }

        public int wifiDetectArp(String nameString, IWifiDetectObserver callback, String info)
                throws RemoteException{
            return WifiDetectManager.getInstance().wifiDetectArp(nameString, callback, info);
        }
        public int wifiDetectSecurity(String nameString, IWifiDetectObserver callback)
                throws RemoteException{
            return WifiDetectManager.getInstance().wifiDetectSecurity(nameString, callback);
        }
    };
    /**
     * Actions a client must set on its bind intent; they are compile-time constants, so declaring
     * them after the Binder fields has no effect on their values.
     */
    private static final String GP_SERVICE_ANTIVIRUS_ACTION = "com.miui.guardprovider.action.antivirusservice";
    private static final String GP_SERVICE_URL_ACTION = "com.miui.guardprovider.action.urlscan";

    /**
     * URL interface; both calls run synchronously on the calling Binder thread and return the
     * engine's integer result.
     */
    private final IURLScanServer.Stub mURLBinder = new IURLScanServer.Stub() {
        public int scanURL(String nameString, String url) {
            LogUtils.log("d", TAG, "GP AVL scanURL");
            return UrlScanManager.getInstance().scanURL(nameString, url);
        }
        public int updateURLRule(String nameString) {
            LogUtils.log("d", TAG, "GP AVL updateURLRule");
            return UrlScanManager.getInstance().updateURLRule(nameString);
        }
    };
}
