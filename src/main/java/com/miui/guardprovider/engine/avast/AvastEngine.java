/*
 * Adapts the Avast ScanEngine to the engine framework. init creates the ScanEngine, and scans turn
 * each Detection into a VirusInfo through the two type tables below. checkUpdate calls the engine
 * on the caller's thread, while update calls it on a background thread with a snapshot of the
 * engine. Both report their outcome by posting to the main thread. Network permission is reread
 * before init, checkUpdate and update, and is handed to the engine's update calls.
 */
package com.miui.guardprovider.engine.avast;

import android.content.pm.PackageInfo;

import com.miui.guardprovider.R;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.utils.LogUtils;
import com.miui.guardprovider.utils.SysUtils;

import java.io.IOException;
import java.util.List;

import vscan.ScanEngine;

/**
 * Adapter between the engine framework and the Avast scan engine. init must run before scan,
 * update or checkUpdate, because mScanEngine is null until then and again after release. Cloud
 * scan is not supported.
 */
public class AvastEngine extends AbsEngine {
    public static final String ENGINE_NAME = "Avast";
    /**
     * Passed as the code with every failed update, whatever the engine actually returned.
     */
    protected static final int CAN_NOT_CONNECT = 1;
    private static final String TAG = AvastEngine.class.getSimpleName();

    /**
     * Created by init and set to null by release; isNeedInit tests exactly this.
     */
    private ScanEngine mScanEngine;
    /**
     * Refreshed from enableConnectNetwork before init, checkUpdate and update, then passed to the
     * engine's checkUpdate and update.
     */
    private boolean mIsEnableConnect = false;

    public AvastEngine(EngineDesc desc) {
        super(desc);
    }

    @Override
    public void scan(List<String> paths, OnVirusEngineScanListener listener) {
        scan(paths, listener, false);
    }

    @Override
    public void scan(final List<String> paths, final OnVirusEngineScanListener listener,
            boolean cloudScan) {
        // Read once, so a release() during the scan does not pull the engine from under it.
        final ScanEngine engine = mScanEngine;
        // The cloudScan flag is ignored, so every scan is local.
        scanEach(paths, listener, path -> getVirusInfo(engine, path));
    }

    /**
     * One VirusInfo per path. An APK's package name and version are filled in, so a clean result
     * can be found in the cache again. A file that cannot be read keeps virusLevel 0.
     */
    private VirusInfo getVirusInfo(ScanEngine engine, String path) {
        VirusInfo info = new VirusInfo();
        info.path = path;
        info.engineName = getEngineName();
        // Looked up before the scan, so the package name and version are set even when the scan
        // throws.
        PackageInfo packageInfo = SysUtils.getPackageInfo(getContext(), path);
        if (packageInfo != null) {
            info.packageName = packageInfo.packageName;
            info.versionCode = packageInfo.versionCode;
        }
        try {
            ScanEngine.Detection detection = engine.scan(path);
            // No detection means clean; virusName, virusType and the description keep their
            // defaults.
            if (detection == null) {
                info.virusLevel = RET_NOT_VIRUS;
            } else {
                info.virusName = detection.name;
                info.virusType = detection.type;
                // Level and description come from the same type: e.g. TYPE_TROJAN gives
                // RET_IS_VIRUS and TYPE_ADWARE gives RET_MAYBE_VIRUS.
                info.virusLevel = getAvastVirusLevel(detection.type);
                info.virusDescription = getContext().getString(getAvastVirusDescription(detection.type));
            }
        } catch (IOException e) {
            // The exception is logged and swallowed, so one unreadable file does not stop the
            // others.
            LogUtils.log("d", TAG, "scan failed: " + path + " " + e);
        }
        return info;
    }

    // Maps the engine's threat type to a VirusInfo level
    static int getAvastVirusLevel(int type) {
        // Seven types count as malicious and six as possibly unwanted; any other value becomes
        // RET_UNKNOWN_VIRUS rather than clean.
        switch (type) {
            case ScanEngine.TYPE_CRYPTOR:
            case ScanEngine.TYPE_DROPPER:
            case ScanEngine.TYPE_EXPLOIT:
            case ScanEngine.TYPE_ROOTKIT:
            case ScanEngine.TYPE_SPYWARE:
            case ScanEngine.TYPE_TROJAN:
            case ScanEngine.TYPE_WORM:
                return RET_IS_VIRUS;
            case ScanEngine.TYPE_ADWARE:
            case ScanEngine.TYPE_HEURISTIC:
            case ScanEngine.TYPE_JOKE:
            case ScanEngine.TYPE_PUP:
            case ScanEngine.TYPE_SUSPICIOUS:
            case ScanEngine.TYPE_TOOL:
                return RET_MAYBE_VIRUS;
            default:
                return RET_UNKNOWN_VIRUS;
        }
    }

    // Maps the engine's threat type to its description; unknown types get the unknown one
    static int getAvastVirusDescription(int type) {
        // Returns a string resource id, which getVirusInfo resolves through the context; each
        // listed type has its own string.
        switch (type) {
            case ScanEngine.TYPE_ADWARE:
                return R.string.avast_virus_type_adware_description;
            case ScanEngine.TYPE_CRYPTOR:
                return R.string.avast_virus_type_cryportor_description;
            case ScanEngine.TYPE_DROPPER:
                return R.string.avast_virus_type_dropper_description;
            case ScanEngine.TYPE_EXPLOIT:
                return R.string.avast_virus_type_exploit_description;
            case ScanEngine.TYPE_HEURISTIC:
                return R.string.avast_virus_type_heuristic_description;
            case ScanEngine.TYPE_JOKE:
                return R.string.avast_virus_type_joke_description;
            case ScanEngine.TYPE_PUP:
                return R.string.avast_virus_type_pup_description;
            case ScanEngine.TYPE_ROOTKIT:
                return R.string.avast_virus_type_rootkit_description;
            case ScanEngine.TYPE_SPYWARE:
                return R.string.avast_virus_type_spyware_description;
            case ScanEngine.TYPE_SUSPICIOUS:
                return R.string.avast_virus_type_suspicious_description;
            case ScanEngine.TYPE_TOOL:
                return R.string.avast_virus_type_tool_description;
            case ScanEngine.TYPE_TROJAN:
                return R.string.avast_virus_type_trjan_description;
            case ScanEngine.TYPE_WORM:
                return R.string.avast_virus_type_worm_description;
            default:
                return R.string.avast_virus_type_unknown_description;
        }
    }

    @Override
    public int cloudScan(List<String> paths, OnVirusEngineScanListener listener) {
        // Returns at once without calling the listener, unlike AvlEngine, which falls back to a
        // local scan.
        return CLOUD_SCAN_UNSUPPORT;
    }

    @Override
    public void cancelScan() {
        // Clears only the inherited scanning flag; no ScanEngine call is made.
        mIsScanningEach = false;
    }

    @Override
    public void init(final OnInitCompleteListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());
        // A fresh ScanEngine on each call replaces any earlier one; scans already running keep
        // their own reference.
        mScanEngine = new ScanEngine();
        if (listener != null) {
            // Success is always reported, and it is posted to the main thread rather than given
            // inside init.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitComplete(INIT_SUCCESS);
                }
            });
        }
    }

    @Override
    public boolean isNeedInit() {
        return mScanEngine == null;
    }

    @Override
    public void release() {
        // Update work started before this keeps its own snapshot of the engine and finishes.
        mScanEngine = null;
    }

    @Override
    public void clean() {
        // no-op
    }

    @Override
    public void checkUpdate(final OnUpdateCheckListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());
        // Runs on the caller's thread; only the listener call is posted.
        final int result = mScanEngine.checkUpdate(mIsEnableConnect);
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Only UPDATE_UP_TO_DATE maps to NO_UPDATE; every other result is FAILED with
                    // the raw engine code, so HAS_UPDATE is never reported.
                    listener.onCheckFinished(result == ScanEngine.UPDATE_UP_TO_DATE
                            ? CHECK_TYPE_NO_UPDATE : CHECK_TYPE_FAILED, result);
                }
            }
        });
    }

    @Override
    public void update(final OnUpdateListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());
        // While an update runs, the call returns without calling the listener.
        if (isUpdating()) {
            return;
        }
        // The snapshot is taken on the caller's thread, so a release() before the background task
        // starts does not affect it.
        final ScanEngine engine = mScanEngine;
        runInBackgroud(new Runnable() {
            @Override
            public void run() {
                // The flag is set inside the background task, so isUpdating turns true only once
                // the task starts.
                setUpdating(true);
                final int result = engine.update(mIsEnableConnect);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the listener runs.
                        setUpdating(false);
                        if (listener != null) {
                            // Up to date reports NO_UPDATE with 0; any other engine result is
                            // FAILED with CAN_NOT_CONNECT, so the engine's own code is not passed
                            // on.
                            if (result == ScanEngine.UPDATE_UP_TO_DATE) {
                                listener.onUpdateFinished(UPDATE_TYPE_NO_UPDATE, 0);
                            } else {
                                listener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED, CAN_NOT_CONNECT);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void stopUpdate() {
        // Only clears the flag; an engine update already running is not interrupted.
        if (isUpdating()) {
            setUpdating(false);
        }
    }

    @Override
    public String getEngineVersion() {
        // Static call, so it answers even before init.
        return ScanEngine.getVersion();
    }

    @Override
    public void setEnableConnectNetwork(boolean enable) {
        mIsEnableConnect = enable;
    }

    @Override
    public boolean isSupportCloudScan() {
        return false;
    }
}
