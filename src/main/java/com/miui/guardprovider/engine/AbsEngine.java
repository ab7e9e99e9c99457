/*
 * Serves as the common base of the antivirus engines, defining the shared result codes, the
 * listener callbacks and the abstract lifecycle of init, scan, update and release. Subclasses do
 * their work off the main thread through runInBackgroud, which hands tasks to the
 * AntiVirusTaskManager pool. They report back through postToMainThread, which uses a Handler on
 * the main looper. scanEach ties both together for engines that scan one path at a time, and
 * mIsScanningEach is the state that the worker loop and cancellation share. compareVirusLevel
 * ranks per-engine results so the strongest verdict can be chosen.
 */
package com.miui.guardprovider.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.aidl.IWifiDetectObserver;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.manager.AntiVirusTaskManager;

import java.util.List;
import java.util.function.Function;

public abstract class AbsEngine {
    // virus Level
    public static final int RET_IS_VIRUS = 2;
    public static final int RET_MAYBE_VIRUS = 3;
    public static final int RET_NOT_VIRUS = 1;
    public static final int RET_UNKNOWN_VIRUS = 4;
    public static final int RET_NOT_OFFICAL = 5;

    // scan support
    public static final int CLOUD_SCAN_UNSUPPORT = 1;
    public static final int CLOUD_SCAN_SUPPORT = 2;

    // check update
    public static final int CHECK_TYPE_HAS_UPDATE = 0;
    public static final int CHECK_TYPE_FAILED = 1;
    public static final int CHECK_TYPE_NO_UPDATE = 2;
    public static final int CHECK_TYPE_NO_SUPPORT = 3;

    // on update finished
    public static final int UPDATE_TYPE_SUCCESS = 0;
    public static final int UPDATE_TYPE_CHECK_FAILED = 1;
    public static final int UPDATE_TYPE_UPDATE_FAILED = 2;
    public static final int UPDATE_TYPE_NO_UPDATE = 3;

    public static final int INIT_SUCCESS = 0;
    public static final int INIT_FAILED = -1;

    // url method type
    public static final int URL_METHOD_TYPE_SCAN = 1;
    public static final int URL_METHOD_TYPE_UPDATE = 2;

    // url method result
    public static final int URL_CHECK_PENDING = -1;
    public static final int URL_CHECK_FAILED = -2;

    // wifi detect result
    public static final int WIFI_DETECT_UNSUPPORT = 0;
    public static final int WIFI_DETECT_PENDING = -1;
    public static final int WIFI_DETECT_INVALID_PARAM = -2;

    // engine scope type
    public static final int SCOPE_TYPE_OVERSEA = 1;
    public static final int SCOPE_TYPE_MAINLAND = 2;
    public static final int SCOPE_TYPE_GLOBAL = 3;

    // weight type
    public static final int WEIGHT_DEFAULT = 0;

    public static final int ERROR_DEFAULT = -2146769239;

    /**
     * Both constructors bind this Handler to the main looper, so every posted listener callback
     * runs on the main thread in posting order.
     */
    protected Handler mEngineHandler;
    /** Set while scanEach runs; clearing it stops the scan before the next path. */
    protected volatile boolean mIsScanningEach = false;
    private boolean mIsUpdating = false;

    /**
     * Stay at 0 and null under the no-argument constructor; the EngineDesc constructor overwrites
     * both.
     */
    private int mWeight = WEIGHT_DEFAULT;
    private String mName = null;

    public AbsEngine() {
        mEngineHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Copies only the descriptor's name and weight, e.g. AVL gives name "AVL" and weight 11.
     */
    public AbsEngine(EngineDesc engineDesc) {
        mName = engineDesc.name;
        mWeight = engineDesc.weight;
        mEngineHandler = new Handler(Looper.getMainLooper());
    }

    public interface OnUpdateCheckListener {
        void onCheckStarted();
        void onCheckFinished(int checkType, int checkCode);
        void onCheckCanceled();
    }

    public interface OnUpdateListener {
        void onCheckStarted();
        void onUpdateStarted();
        void onProgressChanged(int updateProgress);
        void onUpdateFinished(int updateType, int stateCode);
        void onUpdateCanceled();
    }

    public interface OnInitCompleteListener {
        void onInitComplete(int result);
        void onInitFail(int errorCode);
    }

    public interface OnVirusEngineScanListener {
        void onScanStarted();
        void onScanProgress(int scanned, int totalNum, int virusCount, VirusInfo[] virusList);
        void onScanFinished(boolean isAuthoritative);
        void onScanCanceled();
        void onCloudScanError(int errorCode, int errorType);
    }

    /**
     * The kinds of wifi detection
     */
    public enum WifiDetectType {
        UNKNOWN,
        NETWORKSTATE,
        DNSANDPHISHING,
        ARP,
        SECURITY
    }


    public abstract void scan(List<String> paths, OnVirusEngineScanListener listener);

    public abstract void cancelScan();

    public abstract void clean();

    public abstract void release();

    public abstract void init(OnInitCompleteListener listener);

    public abstract boolean isNeedInit();

    public abstract String getEngineVersion();

    public abstract void checkUpdate(OnUpdateCheckListener listener);

    public abstract void update(OnUpdateListener listener);

    public abstract void stopUpdate();

    /*
    * compare two virus level
    * if the virusInfo1's level is lower than virusInfo2's, return negative number
    * if the virusInfo1's level is higher than virusInfo2's, return positive number
    * if level of virusInfo1 is equal to level of virusInfo2, return 0
    * */
    public static int compareVirusLevel(VirusInfo virusInfo1, VirusInfo virusInfo2) {
        // Because authoritative results rank 100, an authoritative RET_NOT_VIRUS against a
        // non-authoritative RET_IS_VIRUS gives 100 - 4 = 96, a positive result.
        return getVirusLevel(virusInfo1) - getVirusLevel(virusInfo2);
    }

    private static int getVirusLevel(VirusInfo virusInfo) {
        // authoritative results always rank highest
        int level = virusInfo.isAuthoritative ? 100 : -1;
        if (level == -1) {
            // Ranks non-authoritative verdicts IS_VIRUS 4 > MAYBE_VIRUS 3 > UNKNOWN_VIRUS 2 >
            // NOT_OFFICAL 1 > NOT_VIRUS 0; any other virusLevel keeps -1 and ranks below them all.
            switch(virusInfo.virusLevel) {
                case AbsEngine.RET_MAYBE_VIRUS:
                    level = 3; break;
                case AbsEngine.RET_IS_VIRUS:
                    level = 4; break;
                case AbsEngine.RET_UNKNOWN_VIRUS:
                    level = 2; break;
                case AbsEngine.RET_NOT_OFFICAL:
                    level = 1; break;
                case AbsEngine.RET_NOT_VIRUS:
                    level = 0; break;
            }
        }
        return level;
    }

    /**
     * Scans the paths one by one on the task pool, as MiEngine does: onScanStarted, one
     * onScanProgress per path, then onScanFinished (never authoritative) or, after a cancel,
     * onScanCanceled. The file being scanned when cancel arrives still finishes. All callbacks are
     * posted to the main thread.
     */
    protected void scanEach(final List<String> paths, final OnVirusEngineScanListener listener,
            final Function<String, VirusInfo> scanOne) {
        if (listener != null) {
            // Posted from the calling thread before the background task is queued, so on the main
            // thread it precedes every progress callback.
            postToMainThread(listener::onScanStarted);
        }
        runInBackgroud(() -> {
            mIsScanningEach = true;
            final int total = paths.size();
            int finish = 0;
            // With an empty list the loop does nothing and the scan goes straight to
            // onScanFinished(false).
            for (String path : paths) {
                if (!mIsScanningEach) {
                    break;
                }
                final VirusInfo info = scanOne.apply(path);
                // A final copy of the count is needed for the lambda; for the third of five paths
                // the call is onScanProgress(0, 3, 5, [info]).
                final int current = ++finish;
                if (listener != null) {
                    postToMainThread(() -> listener.onScanProgress(0, current, total, new VirusInfo[]{info}));
                }
            }
            if (listener != null) {
                postToMainThread(() -> {
                    // Evaluated when the runnable runs on the main thread, so a cancel that clears
                    // the flag after the loop ends but before delivery still produces
                    // onScanCanceled; clearing the flag here leaves the engine ready for the next
                    // scanEach.
                    if (mIsScanningEach) {
                        mIsScanningEach = false;
                        listener.onScanFinished(false);
                    } else {
                        listener.onScanCanceled();
                    }
                });
            }
        });
    }

    protected Context getContext() {
        // Returns the application-wide context held statically by GuardApplication, not a
        // per-engine one.
        return GuardApplication.application;
    }

    public void postToMainThread(Runnable runnable) {
        // If a subclass sets the protected handler to null, runnables are dropped without running.
        if (mEngineHandler != null) {
            mEngineHandler.post(runnable);
        }
    }

    public void runInBackgroud(Runnable runnable) {
        AntiVirusTaskManager.getInstance().execute(runnable);
    }

    public String getEngineName() {
        return mName;
    }

    public int getWeight() {
        return mWeight;
    }

    public abstract boolean isSupportCloudScan();

    public abstract int cloudScan(List<String> apkfiles, OnVirusEngineScanListener engineScanListener);

    public void setUpdating(boolean updating) {
        mIsUpdating = updating;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public boolean enableConnectNetwork() {
        // Reads the application-wide setting, so it gives the same answer for every engine
        // regardless of setEnableConnectNetwork.
        return GuardApplication.isAllowConnectNetwork();
    }

    public abstract void setEnableConnectNetwork(boolean enable);

    public abstract void scan(List<String> apkfiles, OnVirusEngineScanListener listener, boolean isCloud);

    public int wifiDetect(IWifiDetectObserver observer, WifiDetectType type, Object extra) {
        // Default for engines without wifi detection. It returns WIFI_DETECT_UNSUPPORT and never
        // calls the observer.
        return WIFI_DETECT_UNSUPPORT;
    }

    public int urlMethod(int menthod, String url) {
        // The default ignores both arguments; its -1 equals URL_CHECK_PENDING, so callers
        // comparing against that constant read it as pending.
        return -1;
    }
}
