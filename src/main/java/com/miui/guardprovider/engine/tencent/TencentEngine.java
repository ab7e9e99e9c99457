/*
 * Adapts the pelmelix SDK to the AbsEngine contract: it sets up the SDK context once per process,
 * scans a list of paths for uninstalled APKs, checks for and downloads updates, and runs Wi-Fi
 * detection. Work is handed to runInBackgroud, and the scan and update listeners are called back
 * through postToMainThread. init() calls its listener on the calling thread, and Wi-Fi results
 * reach the observer on the worker thread. The inner listener classes turn SDK callbacks and error
 * codes into AbsEngine result constants. The static updateManager is shared by update(),
 * stopUpdate() and the update callbacks, and each of them clears it when a run ends.
 */
package com.miui.guardprovider.engine.tencent;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import com.miui.guardprovider.SecureService;
import com.miui.guardprovider.aidl.IWifiDetectObserver;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.os.Build;
import miui.util.Log;

import pelmelix.bg.creator.ManagerCreatorB;
import pelmelix.bg.module.wifidetect.IWifiDetectListener;
import pelmelix.bg.module.wifidetect.WifiDetectManager;
import pelmelix.common.ITMSApplicaionConfig;
import pelmelix.common.PELMELIXContext;
import pelmelix.common.creator.ManagerCreatorC;
import pelmelix.common.module.qscanner.QScanListener;
import pelmelix.common.module.qscanner.QScanResultEntity;
import pelmelix.common.module.qscanner.QScannerManagerV2;
import pelmelix.common.module.update.CheckResult;
import pelmelix.common.module.update.ICheckListener;
import pelmelix.common.module.update.IUpdateListener;
import pelmelix.common.module.update.UpdateInfo;
import pelmelix.common.module.update.UpdateManager;
import pelmelix.fg.creator.ManagerCreatorF;

/**
 * Engine backed by the pelmelix scanner. SDK setup is shared by every instance through static state,
 * while each instance owns its own scanner manager.
 */
public class TencentEngine extends AbsEngine {
    public static final String ENGINE_NAME = "TENCENT";

    private static final String TAG = TencentEngine.class.getSimpleName();

    /**
     * Guarded by mInitLock. It is set only after PELMELIXContext.init succeeds, so a failed init is
     * retried on the next call.
     */
    private static boolean sGlobalInited = false;
    /**
     * Serialises the check-and-set of sGlobalInited in init(). Because it is static, every engine
     * instance shares it.
     */
    private static Object mInitLock = new Object();
    /**
     * Serialises whole Wi-Fi detection runs across all instances, so only one run at a time gets
     * and initialises a WifiDetectManager.
     */
    private static final Object mWifiDetectLock = new Object();
    // Update flags passed to UpdateManager.check
    private static final long UPDATE_FLAG = 0x240000000L;
    /**
     * Shared by all instances. update() sets it, and stopUpdate() and the QCheckAndUpdateLister
     * callbacks read it. It is reset to null when a run ends or is canceled, so the next update()
     * asks ManagerCreatorC again. checkUpdate() uses its own local manager instead.
     */
    private static UpdateManager updateManager = null;

    /**
     * Put into the SDK config only on international builds; see init().
     */
    private static final String INTERNATIONAL_CON_HOST_URL = "http://scan-cloud.example";
    private static final String INTERNATIONAL_TCP_SERVER_ADDRESS = "scan-tcp.example";

    /**
     * Forwards an update check's callbacks to an OnUpdateCheckListener on the main thread. Any SDK
     * error code that onCheckEvent records is folded into the final result.
     */
    class QCheckLister implements ICheckListener {
        private AbsEngine.OnUpdateCheckListener listener;
        // Keeps this value unless the SDK reports an error code
        private int errCode = ERROR_DEFAULT;

        QCheckLister(AbsEngine.OnUpdateCheckListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCheckCanceled() {
            if (listener != null) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCheckCanceled();
                    }
                });
            }
        }

        @Override
        public void onCheckEvent(int code) {
            // Only the latest code is kept, so a later event overwrites an earlier one.
            errCode = code;
            LogUtils.log("d", TAG, "check error:" + code);
        }

        @Override
        public void onCheckFinished(final CheckResult result) {
            // With no listener there is no one to report to, so the result is dropped.
            if (listener == null) {
                return;
            }

            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty update list wins over an error. For example, an event code other
                    // than ERROR_DEFAULT followed by a result holding one UpdateInfo still gives
                    // CHECK_TYPE_HAS_UPDATE and passes that code along. errCode is read when this
                    // runnable runs, not when the SDK called back.
                    if (result != null && result.mUpdateInfoList != null && result.mUpdateInfoList.size() > 0) {
                        listener.onCheckFinished(CHECK_TYPE_HAS_UPDATE,
                                errCode);
                    } else {
                        // A null or empty result counts as failed only if an event changed
                        // errCode. Otherwise it means there is nothing to update.
                        if (errCode == ERROR_DEFAULT) {
                            listener.onCheckFinished(CHECK_TYPE_NO_UPDATE,
                                    errCode);
                        } else {
                            listener.onCheckFinished(CHECK_TYPE_FAILED,
                                    errCode);
                        }
                    }
                }
            });
        }

        @Override
        public void onCheckStarted() {
            if (listener != null) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCheckStarted();
                    }
                });
            }
        }

    }

    /**
     * Runs an update as a check followed by a download. When the check finds updates, it hands
     * them to the shared updateManager. Every stage is reported to an OnUpdateListener on the main
     * thread.
     */
    class QCheckAndUpdateLister implements ICheckListener {
        private AbsEngine.OnUpdateListener updateListener;
        // Keeps this value unless the SDK reports an error code
        private int errCode = ERROR_DEFAULT;

        QCheckAndUpdateLister(AbsEngine.OnUpdateListener updateListener) {
            this.updateListener = updateListener;
        }

        @Override
        public void onCheckCanceled() {
            if (updateListener != null)
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateListener.onUpdateCanceled();
                    }
                });

            // Clearing the shared field lets the next update() obtain a new manager.
            if (updateManager != null) {
                updateManager = null;
            }
        }

        @Override
        public void onCheckEvent(int code) {
            errCode = code;
            LogUtils.log("d", TAG, "check error:" + code);
        }

        @Override
        public void onCheckFinished(final CheckResult result) {
            // Copied to a local, so a stopUpdate() that clears the field cannot null it between
            // the test and the update() call.
            final UpdateManager lupdateManager = updateManager;
            // If the field is already null, for example after stopUpdate(), found updates are not
            // downloaded. The run then falls through to the failed or no-update report.
            if (lupdateManager != null && result != null && result.mUpdateInfoList != null
                    && result.mUpdateInfoList.size() > 0) {

                lupdateManager.update(result.mUpdateInfoList, new IUpdateListener() {

                    @Override
                    public void onUpdateStarted() {
                        if (updateListener != null) {
                            Log.d(TAG, "TencentEngine onUpdateStarted");
                            postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    updateListener.onUpdateStarted();
                                }

                            });
                        }
                    }

                    @Override
                    public void onUpdateFinished() {
                        if (updateListener != null) {
                            postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    // errCode is shared by the check and download phases, and each
                                    // onUpdateEvent overwrites it. A non-default code from either
                                    // phase, when no later event resets it, marks the update
                                    // failed.
                                    if (errCode != ERROR_DEFAULT) {
                                        Log.d(TAG, "TencentEngine onUpdateFinished failed:" + errCode);
                                        updateListener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED,
                                                errCode);
                                    } else {
                                        Log.d(TAG, "TencentEngine onUpdateFinished success:" + errCode);
                                        // Progress is set to 100 before success, so the listener
                                        // sees completion even if the last reported progress was
                                        // lower.
                                        updateListener.onProgressChanged(100);
                                        updateListener.onUpdateFinished(UPDATE_TYPE_SUCCESS,
                                                errCode);
                                    }
                                }

                            });
                        }
                        // The field is cleared right after scheduling the callback, so the
                        // listener may run when the field is already null.
                        if (updateManager != null) {
                            updateManager = null;
                        }
                    }

                    @Override
                    public void onUpdateEvent(UpdateInfo info, int code) {
                        // Every event code is stored with no check against ERROR_DEFAULT, so the
                        // last event decides success in onUpdateFinished.
                        errCode = code;
                    }

                    @Override
                    public void onUpdateCanceled() {
                        if (updateListener != null) {
                            postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    updateListener.onUpdateCanceled();
                                }

                            });
                        }
                        if (updateManager != null) {
                            updateManager = null;
                        }
                    }

                    @Override
                    public void onProgressChanged(UpdateInfo info, final int progress) {
                        if (updateListener != null) {
                            postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    updateListener.onProgressChanged(progress);
                                }

                            });
                        }
                    }
                });
            } else if (errCode != ERROR_DEFAULT) {
                // Reached when nothing was downloaded and the check reported an error code, so the
                // run ends as failed.
                if (updateListener != null) {
                    postToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.d(TAG, "TencentEngine onUpdateFinished failed:" + errCode);
                            updateListener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED, errCode);
                        }

                    });
                }
                if (updateManager != null) {
                    updateManager = null;
                }
            } else {
                // No update list and no error code, so the run ends as no-update.
                if (updateListener != null) {
                    postToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.d(TAG, "TencentEngine onUpdateFinished noupdate:" + errCode);
                            updateListener.onUpdateFinished(UPDATE_TYPE_NO_UPDATE, errCode);
                        }

                    });
                }
                if (updateManager != null) {
                    updateManager = null;
                }
            }

        }

        @Override
        public void onCheckStarted() {
            if (updateListener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        updateListener.onCheckStarted();
                    }

                });
            }
        }

    }

    /**
     * Relays scan callbacks to an OnVirusEngineScanListener on the main thread. Each progress
     * result becomes a one-element VirusInfo array.
     */
    class QScanListenerUI extends QScanListener {
        private AbsEngine.OnVirusEngineScanListener listener;

        QScanListenerUI(AbsEngine.OnVirusEngineScanListener listener) {
            this.listener = listener;
        }

        @Override
        public void onScanStarted(int scanType) {
            LogUtils.log("d", TAG, "onScanStarted,scanType:" + scanType);
            if (listener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onScanStarted();
                    }

                });
            }
        }

        @Override
        public void onScanProgress(int scanType, final int current, final int total, final QScanResultEntity result) {
            // The log reads result.scanResult before the listener check, so each progress callback
            // is expected to carry a non-null result.
            LogUtils.log("d", TAG, "onScanProgress:scanType: " + scanType + "current:" + current
                    + " result:" + result.scanResult);
            if (listener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // Conversion to VirusInfo happens on the main thread, inside the posted
                        // runnable.
                        listener.onScanProgress(scanType, current, total,
                                new VirusInfo[] {getVirusInfo(result)});
                    }

                });
            }

        }

        @Override
        public void onScanCanceled(int scanType) {
            LogUtils.log("d", TAG, "onScanCanceled");
            if (listener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onScanCanceled();
                    }

                });
            }
        }

        @Override
        public void onScanFinished(int scanType, List<QScanResultEntity> results) {
            LogUtils.log("d", TAG, "onScanFinished");
            if (listener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // The results list is not forwarded, and this class always passes false.
                        // Per-file findings reach the listener only through onScanProgress.
                        listener.onScanFinished(false);
                    }

                });
            }
        }

    }

    /**
     * Per-instance scanner. scan() creates it lazily, release() frees it, and cancelScan() acts on
     * it.
     */
    private QScannerManagerV2 mQScannerManager;

    public TencentEngine() {
    }

    public TencentEngine(EngineDesc engineDesc) {
        super(engineDesc);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.miui.guardprovider.engine.AbsEngine#scan(java.util.List,com.miui.guardprovider
     * .engine.AbsEngine.OnVirusEngineScanListener )
     */
    @Override
    public void scan(final List<String> paths, final OnVirusEngineScanListener listener) {
        // Local-only scan, because useCloudScan is false.
        scan(paths, listener, false);
    }

    @Override
    public void scan(final List<String> paths, final OnVirusEngineScanListener listener,
            final boolean useCloudScan) {
        // Reuses the manager from an earlier call. Only when none is cached does it ask
        // ManagerCreatorF, and a null answer leaves the field null so the next call asks again.
        QScannerManagerV2 scannerManager = mQScannerManager;
        if (scannerManager == null) {
            scannerManager = ManagerCreatorF.getManager(QScannerManagerV2.class);
            mQScannerManager = scannerManager;
        }

        // A non-zero initScanner() result ends the call with no callback to the listener.
        if (scannerManager != null && scannerManager.initScanner() != 0) {
            return;
        }

        // A null manager here means ManagerCreatorF returned none. The caller still gets
        // onScanFinished(false).
        if (mQScannerManager == null) {
            if (listener != null) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanFinished(false);
                    }
                });
            }
            return;
        } else {
            final QScannerManagerV2 initedManager = scannerManager;
            runInBackgroud(new Runnable() {
                @Override
                public void run() {
                    // The network switch is pushed to the SDK again on the worker thread, just
                    // before the scan starts.
                    setEnableConnectNetwork(enableConnectNetwork());
                    LogUtils.log("i", TAG, " is cloud scan ; " + enableConnectNetwork());
                    QScanListener scanlistener = new QScanListenerUI(listener);
                    // scene starts at 2. When cloud scan is both requested and allowed it becomes
                    // 2 | 4 = 6; otherwise it stays 2.
                    int scene = 2;
                    // Cloud scanning needs network access to be enabled
                    if (enableConnectNetwork() & useCloudScan) {
                        scene |= 4;
                    }
                    // Uses the manager initialised above, which a release() after scheduling
                    // clears from the field.
                    initedManager.scanUninstallApks(scene, paths, scanlistener, 0L);
                }
            });
        }
    }

    @Override
    public int cloudScan(final List<String> paths, final OnVirusEngineScanListener listener) {
        // Always returns CLOUD_SCAN_SUPPORT right away. The scan runs asynchronously and its
        // outcome reaches only the listener.
        scan(paths, listener, true);
        return CLOUD_SCAN_SUPPORT;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.miui.guardprovider.engine.AbsEngine#init(com.miui.guardprovider.engine.AbsEngine
     * .OnInitCompleteListener)
     */
    @Override
    public void init(final AbsEngine.OnInitCompleteListener listener) {
        // Applies the network setting on every call, before the SDK context is set up and also
        // when setup was done earlier.
        setEnableConnectNetwork(enableConnectNetwork());

        boolean initSucess;
        // Makes sure PELMELIXContext.init runs at most once successfully per process, even with
        // several engine instances initialising in parallel.
        synchronized (mInitLock) {
            if (!sGlobalInited) {
                // The config callback copies the map the SDK passes in. On international builds
                // only, it replaces the host URL, the TCP server address and the IP-list setting;
                // other builds get the map unchanged.
                initSucess = PELMELIXContext.init(getContext(), SecureService.class, new ITMSApplicaionConfig() {

                    @Override
                    public HashMap<String, String> config(Map<String, String> ret) {
                        HashMap<String, String> configMap = new HashMap<String, String>(ret);
                        if (Build.IS_INTERNATIONAL_BUILD) {
                            configMap.put("host_url", INTERNATIONAL_CON_HOST_URL);
                            configMap.put("tcp_server_address", INTERNATIONAL_TCP_SERVER_ADDRESS);
                            configMap.put("use_ip_list", "false");
                        }
                        return configMap;
                    }
                });


                if (initSucess) {
                    sGlobalInited = true;
                }
            } else {

                // Once an earlier init succeeded, later calls skip the SDK and report success.
                initSucess = true;
            }
        }

        // The listener is called synchronously on the calling thread, unlike the posted callbacks
        // elsewhere in the class.
        if (initSucess) {
            if (listener != null) {
                listener.onInitComplete(INIT_SUCCESS);
            }
        } else {
            if (listener != null) {
                listener.onInitFail(INIT_FAILED);
            }
        }

    }

    @Override
    public boolean isNeedInit() {
        // Read without mInitLock. It only reports whether some earlier init() call succeeded.
        return !sGlobalInited;
    }

    /*
     * (non-Javadoc)
     * @see com.miui.guardprovider.engine.AbsEngine#release()
     */
    @Override
    public void release() {
        // freeScanner() pairs with initScanner() from scan(). Nulling the field makes the next
        // scan() fetch a new manager and makes cancelScan() do nothing until then.
        if (mQScannerManager != null) {
            mQScannerManager.freeScanner();
            mQScannerManager = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.miui.guardprovider.engine.AbsEngine#checkUpdate(com.miui.guardprovider.engine.AbsEngine
     * .OnUpdateCheckListener)
     */
    @Override
    public void checkUpdate(final AbsEngine.OnUpdateCheckListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());

        // Takes a manager for this check only and keeps it local, so checks never touch the shared
        // updateManager used by update() and stopUpdate().
        final UpdateManager updateManager = ManagerCreatorC.getManager(UpdateManager.class);

        // Without a manager the check reports CHECK_TYPE_NO_UPDATE with ERROR_DEFAULT rather than
        // a failure.
        if (updateManager == null) {
            if (listener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onCheckFinished(CHECK_TYPE_NO_UPDATE,
                                ERROR_DEFAULT);
                    }

                });
            }
        } else {
            runInBackgroud(new Runnable() {
                @Override
                public void run() {
                    updateManager.check(UPDATE_FLAG, new QCheckLister(listener));
                }
            });
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.miui.guardprovider.engine.AbsEngine#update(com.miui.guardprovider.engine.AbsEngine
     * .OnUpdateListener)
     */
    @Override
    public void update(final AbsEngine.OnUpdateListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());

        // Reuses the shared manager if an earlier update left it set; otherwise asks
        // ManagerCreatorC.
        if (updateManager == null) {
            updateManager = ManagerCreatorC.getManager(UpdateManager.class);
        }

        // If no manager can be had, the update fails with ERROR_DEFAULT and setUpdating(true) is
        // not called.
        if (updateManager == null) {

            if (listener != null) {
                postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED,
                                ERROR_DEFAULT);
                    }

                });
            }
        } else {
            // Marked before scheduling, because stopUpdate() cancels only while isUpdating() is
            // true.
            setUpdating(true);
            runInBackgroud(new Runnable() {
                @Override
                public void run() {
                    // Read again on the background thread, because stopUpdate() or an update
                    // callback may have cleared the field after scheduling; then the update ends
                    // as canceled.
                    final UpdateManager lupdateManager = updateManager;
                    if (lupdateManager != null) {
                        lupdateManager.check(UPDATE_FLAG, new QCheckAndUpdateLister(listener));
                    } else if (listener != null) {
                        postToMainThread(listener::onUpdateCanceled);
                    }
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see com.miui.guardprovider.engine.AbsEngine#stopUpdate()
     */
    @Override
    public void stopUpdate() {

        // Both conditions are needed. With no shared manager, or with isUpdating() false, the call
        // does nothing.
        final UpdateManager lupdateManager = updateManager;
        if (lupdateManager != null && isUpdating()) {
            // The canceled callbacks also null the field. Since each of them only sets null, the
            // order in which they run does not matter.
            lupdateManager.cancel();
            updateManager = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.miui.guardprovider.engine.AbsEngine#getEngineVersion()
     */
    @Override
    public String getEngineVersion() {
        // Returns the SDK's version string, not a version of this adapter.
        return PELMELIXContext.getSDKVersionInfo();
    }

    /*
     * (non-Javadoc)
     * @see com.miui.guardprovider.engine.AbsEngine#clean()
     */
    @Override
    public void clean() {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.miui.guardprovider.engine.AbsEngine#setEnableConnectNetwork(boolean)
     */
    @Override
    public void setEnableConnectNetwork(boolean enableConnectNetwork) {
        // A static call on PELMELIXContext, so the setting is not tied to this instance.
        PELMELIXContext.setAutoConnectionSwitch(enableConnectNetwork);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.miui.guardprovider.engine.AbsEngine#isSupportCloudScan()
     */
    @Override
    public boolean isSupportCloudScan() {
        // Unconditionally true, matching cloudScan(), which always returns CLOUD_SCAN_SUPPORT.
        return true;
    }

    @Override
    public void cancelScan() {
        // Does nothing before the first scan() or after release(), since both leave the field
        // null.
        if (mQScannerManager != null) {
            mQScannerManager.cancelScan();
        }
    }

    @Override
    public int wifiDetect(final IWifiDetectObserver observer, final WifiDetectType type, final Object arg) {

        Log.i(TAG, "wifiDetect:observer=" + observer + "; type=" + type + "; arg" + arg);

        // The method returns WIFI_DETECT_PENDING at once. The result reaches the observer later
        // from the worker thread, not the main thread.
        runInBackgroud(new Runnable() {

            @Override
            public void run() {
                // The lock is held for the whole synchronous part of a run, so a later request
                // waits here until the earlier one has started its detection and, except for DNS
                // checks, reported.
                synchronized (mWifiDetectLock) {
                    final WifiDetectManager wifiDetectManager = ManagerCreatorB
                            .getManager(WifiDetectManager.class);
                    // Each onResult call frees the manager in finally, so every path that reports
                    // a result also releases the manager, whether the observer call succeeds or
                    // throws RemoteException.
                    final IWifiDetectListener wifiDetectListener = new IWifiDetectListener() {

                        @Override
                        public void onResult(int ret) {
                            try {
                                Log.i(TAG, "wifiDetect:onResult type = " + String.valueOf(type) + "; ret = "+ ret);
                                if (observer != null) {
                                    observer.onResult(ret);
                                }
                            } catch (RemoteException e) {
                                // A failed binder call is only printed, and the observer is not
                                // called again.
                                e.printStackTrace();
                            }finally {
                                wifiDetectManager.free();
                            }
                        }
                    };

                    // With no manager nothing is reported, and the observer hears nothing for this
                    // request.
                    if (wifiDetectManager != null) {
                        wifiDetectManager.init();

                        int ret;
                        switch (type) {
                            case NETWORKSTATE:
                                // Network state is detected synchronously, and its return value is
                                // the result.
                                ret = wifiDetectManager.detectNetworkState();
                                wifiDetectListener.onResult(ret);
                                break;
                            case DNSANDPHISHING:
                                ret = wifiDetectManager.detectDnsAndPhishing(wifiDetectListener);
                                // Only failures are reported here; results arrive through the listener
                                if (ret < 0) {
                                    wifiDetectListener.onResult(ret);
                                }
                                break;
                            case ARP:
                                // arg must be a String. Anything else, including null, gives
                                // WIFI_DETECT_INVALID_PARAM without calling the SDK, and the
                                // manager is still freed through onResult.
                                if (arg != null && arg instanceof String) {
                                    ret = wifiDetectManager.detectARP((String) arg);
                                } else {
                                    ret = WIFI_DETECT_INVALID_PARAM;
                                }
                                wifiDetectListener.onResult(ret);
                                break;
                            case SECURITY:
                                // Finds the scan result whose BSSID equals the current
                                // connection's. When none matches, for example because the
                                // connected network is not in the last scan list,
                                // WIFI_DETECT_INVALID_PARAM is reported.
                                WifiManager wm = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo currWifiInfo = wm.getConnectionInfo();
                                List<ScanResult> scanList = wm.getScanResults();
                                ScanResult target = null;
                                for (ScanResult item : scanList) {
                                    if (item.BSSID.equals(currWifiInfo.getBSSID())) {
                                        target = item;
                                        break;
                                    }
                                }
                                if (target == null) {
                                    ret = WIFI_DETECT_INVALID_PARAM;
                                } else {
                                    ret = wifiDetectManager.detectSecurity(target);
                                }
                                wifiDetectListener.onResult(ret);
                                break;
                        }
                    }
                }
            }
        });

        return WIFI_DETECT_PENDING;
    }

    private VirusInfo getVirusInfo(QScanResultEntity info) {
        // Copies fields one by one. virusType is 1 for every result, and engineName comes from
        // this engine rather than from the SDK entity.
        VirusInfo qInfo = new VirusInfo();
        qInfo.versionCode = info.versionCode;
        qInfo.virusDescription = info.virusDiscription;
        qInfo.packageName = info.packageName;
        qInfo.path = info.path;
        qInfo.virusName = info.virusName;
        qInfo.virusLevel = getTencentVirusLevel(info.scanResult);
        qInfo.virusType = 1;
        qInfo.engineName = getEngineName();
        return qInfo;
    }

    // Maps the SDK scan result to a virus level
    private int getTencentVirusLevel(int type) {
        // Codes not listed below keep RET_NOT_VIRUS. For example, 261 maps to RET_MAYBE_VIRUS, 260
        // to RET_IS_VIRUS, and 263 to RET_NOT_VIRUS.
        int virusLevel = RET_NOT_VIRUS;

        switch (type) {
            case 258:
                virusLevel = RET_NOT_OFFICAL;
                break;
            case 259:
            case 261:
            case 262:
                virusLevel = RET_MAYBE_VIRUS;
                break;
            case 260:
                virusLevel = RET_IS_VIRUS;
                break;
            default:
                break;
        }

        return virusLevel;
    }

}
