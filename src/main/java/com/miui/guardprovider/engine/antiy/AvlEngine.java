/*
 * Implements the engine lifecycle by delegating to the AvlScanner singleton. init calls it
 * directly and scan passes each path through the inherited scanEach. checkUpdate and update call
 * the scanner on a background thread and deliver results by posting to the main thread. Network
 * permission is reread from enableConnectNetwork at init and before every update call. isInited
 * and the updating flag guard against repeated init and overlapping updates.
 */
package com.miui.guardprovider.engine.antiy;

import com.cyroza.engine.antivirus.AvlScanner;
import com.cyroza.engine.content.AvAppInfo;
import com.cyroza.engine.urldetector.UrlDetector;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;

import java.util.List;

/**
 * Adapter between the engine framework and the AvlScanner singleton, which also checks URLs
 * through UrlDetector. Listener callbacks are posted to the main thread, except init's.
 */
public class AvlEngine extends AbsEngine {
    /**
     * Set only from init's result and cleared by release; the scanner itself is never released
     * here.
     */
    private boolean isInited = false;
    /**
     * stopUpdate sets it and the result runnable reads it on the main thread, possibly from
     * different threads.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Refreshed before init, checkUpdate and update; false makes both update paths fail at once.
     */
    private boolean mIsEnableConnect = false;

    public AvlEngine(EngineDesc desc) {
        super(desc);
    }

    @Override
    public void init(OnInitCompleteListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());
        // Answered on the caller's thread before returning: UrlScanManager reads the result
        // right after init.
        int result = AvlScanner.getInstance().init(getContext());
        // Any non-negative scanner code counts as success; a negative one is passed to onInitFail
        // unchanged.
        isInited = result >= 0;
        if (listener != null) {
            if (isInited) {
                listener.onInitComplete(INIT_SUCCESS);
            } else {
                listener.onInitFail(result);
            }
        }
    }

    @Override
    public boolean isNeedInit() {
        return !isInited;
    }

    @Override
    public void scan(List<String> paths, OnVirusEngineScanListener listener) {
        scan(paths, listener, false);
    }

    @Override
    public void scan(final List<String> paths, final OnVirusEngineScanListener listener, boolean isCloud) {
        // The cloud flag is ignored: every path gets a local APK scan, mapped by getVirusInfo.
        scanEach(paths, listener, path -> getVirusInfo(AvlScanner.getInstance().scanApkFile(path), path));
    }

    /**
     * Danger level 1 (malicious) is RET_IS_VIRUS, 2 (risky) RET_MAYBE_VIRUS, anything else
     * RET_NOT_VIRUS.
     */
    private VirusInfo getVirusInfo(AvAppInfo appInfo, String path) {
        VirusInfo info = new VirusInfo();
        // Starts as not a virus, so a null scan result, or any danger level other than 1 or 2,
        // reports clean; a null result also leaves no package or virus name.
        info.virusLevel = RET_NOT_VIRUS;
        if (appInfo != null) {
            info.packageName = appInfo.getPackageName();
            info.virusName = appInfo.getVirusName();
            if (appInfo.getDangerLevel() == 1) {
                info.virusLevel = RET_IS_VIRUS;
            } else if (appInfo.getDangerLevel() == 2) {
                info.virusLevel = RET_MAYBE_VIRUS;
            }
        }
        info.path = path;
        info.engineName = getEngineName();
        return info;
    }

    @Override
    public int cloudScan(List<String> paths, OnVirusEngineScanListener listener) {
        // Falls back to a local scan of the same paths and still answers unsupported, so the
        // listener gets local results.
        scan(paths, listener, false);
        return CLOUD_SCAN_UNSUPPORT;
    }

    @Override
    public boolean isSupportCloudScan() {
        return false;
    }

    @Override
    public void cancelScan() {
        // Only clears the inherited mIsScanningEach flag; the scanner is not called.
        mIsScanningEach = false;
    }

    @Override
    public void clean() {
    }

    @Override
    public void release() {
        // Makes isNeedInit report true again.
        isInited = false;
    }

    @Override
    public String getEngineVersion() {
        return AvlScanner.getInstance().getEngineVersion();
    }

    /**
     * The scanner answers 1 when the server has a newer engine or signature library, 0 when not,
     * and a negative code when the check failed.
     */
    @Override
    public void checkUpdate(final OnUpdateCheckListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());
        if (!mIsEnableConnect) {
            // Without network the check fails with code 1 and the scanner is not called; the
            // answer is still posted rather than given inline.
            postToMainThread(() -> listener.onCheckFinished(CHECK_TYPE_FAILED, 1));
            return;
        }
        runInBackgroud(() -> {
            final int status = AvlScanner.getInstance().checkUpdate();
            // E.g. status 1 gives HAS_UPDATE, 0 gives NO_UPDATE, and -3 gives FAILED with -3
            // passed on as the code.
            postToMainThread(() -> listener.onCheckFinished(status == 1 ? CHECK_TYPE_HAS_UPDATE
                    : status == 0 ? CHECK_TYPE_NO_UPDATE : CHECK_TYPE_FAILED, status));
        });
    }

    /**
     * The scanner answers the bytes downloaded (0 when nothing was new) or a negative code.
     * Progress is read from the scanner every half second while the update runs.
     */
    @Override
    public void update(final OnUpdateListener listener) {
        setEnableConnectNetwork(enableConnectNetwork());
        if (!mIsEnableConnect) {
            // Without network the update fails with code 1, as checkUpdate does, and the updating
            // flag is left untouched.
            postToMainThread(() -> listener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED, 1));
        } else if (!isUpdating()) {
            // Set before the poller is posted, so its first run already sees the update as
            // running.
            setUpdating(true);
            // Reset so that a cancel from an earlier update cannot mark this one canceled.
            mIsCanceled = false;
            postToMainThread(listener::onUpdateStarted);
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    int progress = AvlScanner.getInstance().getUpdateProgress();
                    // The poller stops rescheduling once the result runnable clears the updating
                    // flag; a negative progress is skipped, but polling continues.
                    if (isUpdating()) {
                        if (progress >= 0) {
                            listener.onProgressChanged(progress);
                        }
                        mEngineHandler.postDelayed(this, 500);
                    }
                }
            });
            runInBackgroud(() -> {
                final int result = AvlScanner.getInstance().update();
                postToMainThread(() -> {
                    // Cleared before the listener is told, which also stops the progress poller
                    // from rescheduling.
                    setUpdating(false);
                    if (mIsCanceled) {
                        listener.onUpdateCanceled();
                    } else {
                        // E.g. 2048 bytes downloaded gives SUCCESS, 0 gives NO_UPDATE and -1 gives
                        // FAILED; a cancel overrides whatever the scanner returned.
                        listener.onUpdateFinished(result > 0 ? UPDATE_TYPE_SUCCESS
                                : result == 0 ? UPDATE_TYPE_NO_UPDATE : UPDATE_TYPE_UPDATE_FAILED, result);
                    }
                });
            });
        }
    }

    @Override
    public void stopUpdate() {
        // The scanner answers 0 when the cancel signal was sent; the update stops at its next step.
        if (isUpdating() && AvlScanner.getInstance().cancelUpdate() == 0) {
            mIsCanceled = true;
        }
    }

    @Override
    public void setEnableConnectNetwork(boolean enable) {
        mIsEnableConnect = enable;
    }

    /**
     * URL_METHOD_TYPE_SCAN checks the url (0 unlisted, 1 or 2 its verdict, -1 failure);
     * URL_METHOD_TYPE_UPDATE updates the URL rules (bytes downloaded, or a negative code).
     */
    @Override
    public int urlMethod(int method, String url) {
        switch (method) {
            case URL_METHOD_TYPE_SCAN:
                // Returns the detector's code unchanged for the caller to interpret.
                return UrlDetector.getInstance().checkUrl(url);
            case URL_METHOD_TYPE_UPDATE:
                return AvlScanner.getInstance().updateUrlData();
            default:
                // Any other method falls back to AbsEngine's handling.
                return super.urlMethod(method, url);
        }
    }
}
