/*
 * Runs as one process-wide scanner that ties the native scanning engine, its data files and the
 * URL detector together, then scans APKs and drives data updates. init must succeed first. It
 * loads the native library, unpacks engine and URL data, obtains a token, and starts the engine
 * and URL detector. Only after that does it create the two update managers that the update methods
 * read. Both scan methods share one flow: collect package info, ask PackageFilter whether to scan,
 * call the inherited scan with fixed options, and rate any hit with ScanResultUtils.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.cyroza.engine.antivirus.update.UpdateManager;
import com.cyroza.engine.build.BuildInfo;
import com.cyroza.engine.common.config.DataInstaller;
import com.cyroza.engine.common.config.NativeBridge;
import com.cyroza.engine.common.config.PathBuilder;
import com.cyroza.engine.config.ScanResultUtils;
import com.cyroza.engine.common.config.SdkPreferences;
import com.cyroza.engine.common.config.UnpackTask;
import com.cyroza.engine.content.AvAppInfo;
import com.cyroza.engine.content.ContextHolder;
import com.cyroza.engine.pkg.PackageConfigLoader;
import com.cyroza.engine.pkg.PackageFilter;
import com.cyroza.engine.pkg.SkippedPackage;
import com.cyroza.engine.report.ReportManager;
import com.cyroza.engine.security.AVLA;
import com.cyroza.engine.security.AVLScanOption;
import com.cyroza.engine.urldetector.UrlDetector;
import com.cyroza.engine.util.VersionUtils;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton scanner. Until init succeeds, the update handlers stay null, so the update calls
 * return -5 and getUpdateProgress returns -1.
 */
public final class AvlScanner extends AVLA implements NativeBridge {
    /**
     * Assigned only in the last step of a successful init, after the URL detector has loaded.
     * update, checkUpdate, cancelUpdate and getUpdateProgress all read this one manager.
     */
    private UpdateManager updateManager;
    /**
     * Updater for URL detector data, created together with updateManager; only updateUrlData reads
     * it.
     */
    private UpdateManager urlUpdateManager;
    /**
     * Static and volatile, so a repeat init after success returns 0 at once without redoing any
     * work. It is set false again whenever init ends with a negative result.
     */
    private static volatile boolean initialized = false;

    private AvlScanner() {
    }

    /**
     * Package-private entry that EngineHolder uses to build the single instance; the byte value is
     * ignored.
     */
    AvlScanner(byte b) {
        this();
    }

    /**
     * Every caller shares the instance EngineHolder creates on its first class initialization, and
     * with it the same update managers.
     */
    public static final AvlScanner getInstance() {
        return EngineHolder.instance;
    }

    private static String readAppKey(Context context) {
        String appKey = null;
        try {
            // Flag 128 asks the package manager to fill in the manifest meta-data bundle that is
            // read below.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            // Without any meta-data there is no key either.
            if (applicationInfo.metaData == null) {
                return null;
            }
            // AVL_OPENSDK_APPKEY takes precedence, and AVL_SDK_APPKEY is read only when it is
            // missing. If the package lookup fails, the key is null.
            appKey = applicationInfo.metaData.getString("AVL_OPENSDK_APPKEY");
            if (appKey == null) {
                return applicationInfo.metaData.getString("AVL_SDK_APPKEY");
            }
            return appKey;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return appKey;
        }
    }

    /**
     * Returns 1 when avlasys loads and -2 otherwise; init hands any value other than 1 straight
     * back as its result.
     */
    private static int loadNativeLibrary() {
        int result = -2;
        try {
            System.loadLibrary("avlasys");
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 on success or when already initialized. Returns -2 when the library or the engine
     * fails to start, and -1 when engine data or bank data cannot be unpacked or installed.
     * Returns -3 when computeToken gives 0, and -5 when the URL detector rejects its data.
     */
    public final synchronized int init(Context context) {
        int result = 0;
        synchronized (this) {
            if (!initialized) {
                // This context is stored globally, and scanApkFile and update later read it back
                // through ContextHolder.
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                ContextHolder.setContext(appContext);
                String packageName = context.getPackageName();
                // Stored with a trailing slash. update and EngineInitTask reach the same private
                // "avl" directory through getDir.
                AppPaths.dataDir = context.getDir("avl", Context.MODE_PRIVATE).getAbsolutePath() + "/";
                SdkPreferences config = new SdkPreferences(appContext);
                String data_version = config.getString("AVLA_DATA_VERSION", "2.1.1");
                boolean lastInitOk = config.getBoolean("AVLA_LAST_INIT_STATE");
                // Stale or half-installed data is wiped before anything is unpacked. For example,
                // a stored "2.1.1" compared with a newer SDK version, or a false flag left by an
                // earlier run, both clear the data directory.
                if (VersionUtils.compare(data_version, BuildInfo.getSdkVersion()) < 0 || !lastInitOk) {
                    DataInstaller.clear(AppPaths.dataDir);
                }
                // Cleared up front and set true only at the end of a successful init, so a failure
                // or crash in between forces a clean reinstall on the next init.
                config.putBoolean("AVLA_LAST_INIT_STATE", false);
                int libState = loadNativeLibrary();
                if (libState == 1) {
                    String appKey = readAppKey(appContext);
                    // Looks for an avlm library in the app's native library dir. When findLibrary
                    // finds none the path is empty, and the overload without a library path is
                    // used.
                    String download_lib_file = appContext == null ? null : TextUtils.isEmpty("avlm") ? null : new PathClassLoader(appContext.getPackageCodePath(), appContext.getApplicationInfo().nativeLibraryDir, ClassLoader.getSystemClassLoader()).findLibrary("avlm");
                    if (TextUtils.isEmpty(download_lib_file)) {
                        setAVLLibPath(AppPaths.dataDir, appKey, Build.VERSION.SDK_INT);
                    } else {
                        setAVLLibPath(AppPaths.dataDir, download_lib_file, appKey, Build.VERSION.SDK_INT);
                    }
                    // 释放引擎数据，版本未变且授权文件存在时跳过
                    String dataDir = AppPaths.dataDir;
                    SdkPreferences unzipPrefs = new SdkPreferences(appContext);
                    String sdkVersion = BuildInfo.getSdkVersion();
                    String unzippedVersion = unzipPrefs.getString("unzip_avllib_version", "");
                    String licensePath = new PathBuilder(dataDir).append("avl/conf/liscense.conf").toString();
                    boolean unzipped;
                    // The native unzip is skipped only when the license file exists and the
                    // recorded unzip version equals the current SDK version. After an SDK upgrade
                    // the two versions differ, so the data is unpacked again.
                    if (new File(licensePath).exists() && sdkVersion.equals(unzippedVersion)) {
                        unzipped = true;
                    } else {
                        String packageCodePath = appContext.getPackageCodePath();
                        File dataFolder = new File(dataDir);
                        if (!dataFolder.exists()) {
                            dataFolder.mkdirs();
                        }
                        // The native call reports failure as -1; every other value counts as
                        // success.
                        if (nativeUnzipAvllib(packageCodePath, dataDir) != -1) {
                            unzipped = true;
                        } else {
                            new Exception("unzip sdk data failed!").printStackTrace();
                            unzipped = false;
                        }
                        if (unzipped) {
                            // Recorded only after a successful unzip, so a failed one is retried
                            // on the next init.
                            unzipPrefs.putString("unzip_avllib_version", sdkVersion);
                        }
                    }
                    if (unzipped) {
                        File file = appContext.getDir("avl_bank", Context.MODE_PRIVATE);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Unpacks the bundled "avlbank" assets into the private avl_bank dir, with
                        // the URL license file as the file to check. The provider supplies the
                        // unzip dir list from a comparison of bundled and installed URL data
                        // versions. This scanner is passed as the NativeBridge.
                        UrlConfigProvider configProvider = new UrlConfigProvider(this, file, appContext);
                        UnpackTask unpackTask = new UnpackTask();
                        unpackTask.setAssetsDir("avlbank");
                        unpackTask.setTargetDir(file.getAbsolutePath());
                        List arrayList = new ArrayList();
                        arrayList.add("url/conf/liscense.conf");
                        unpackTask.setCheckFiles(arrayList);
                        unpackTask.setDirProvider(configProvider);
                        boolean installed = DataInstaller.install(appContext, this, unpackTask);
                        if (installed) {
                            // The token step runs before initEngine. A zero result ends init with
                            // -3, and the engine is never started.
                            if (computeToken(context.getPackageCodePath(), packageName, appKey) == 0) {
                                result = -3;
                            } else if (super.initEngine() < 0) {
                                new Exception("init engine failed!").printStackTrace();
                                result = -2;
                            } else {
                                File bankDir = context.getDir("avl_bank", Context.MODE_PRIVATE);
                                // URL data is read from avl_bank/url as unpacked above. A url_log
                                // dir beside it is created before the detector is pointed at it.
                                String urlDataPath = new File(bankDir, "url").getPath();
                                int init = UrlDetector.getInstance().initWithUrlData(urlDataPath);
                                File logDir = new File(bankDir, "url_log");
                                if (!logDir.exists()) {
                                    logDir.mkdirs();
                                }
                                UrlDetector.getInstance().setLogDirectory(logDir.getAbsolutePath());
                                // A negative detector result fails init with -5, even though the
                                // scan engine itself has already started.
                                if (init < 0) {
                                    result = -5;
                                } else {
                                    // Reporting is set up with DefaultVersionProvider as its
                                    // handler class and then started. The URL log manager is
                                    // initialized and then stopped.
                                    LogConfigBuilder builder = LogConfigBuilder.create(appContext);
                                    builder.setHandlerClass(DefaultVersionProvider.class);
                                    ReportManager.init(appContext, builder.build());
                                    ReportManager.start();
                                    UrlLogManager.init(appContext);
                                    UrlLogManager.stop();
                                    // Created last, so the update methods see non-null managers
                                    // only after every earlier step has passed.
                                    this.urlUpdateManager = new UpdateManager(new UrlProvider(appContext));
                                    this.updateManager = new UpdateManager(new ScanProvider(appContext));
                                }
                            }
                        } else {
                            result = -1;
                        }
                    } else {
                        result = -1;
                    }
                } else {
                    result = libState;
                }
                // On success the stored data version and flag are updated. EngineInitTask then
                // loads the package filter config on a separate thread, so scans started right
                // after init may run before that load finishes.
                if (result < 0) {
                    initialized = false;
                } else {
                    initialized = true;
                    config.putString("AVLA_DATA_VERSION", BuildInfo.getSdkVersion());
                    config.putBoolean("AVLA_LAST_INIT_STATE", true);
                    new Thread(new EngineInitTask(this, context)).start();
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the package is not installed. Packages the filter rejects by name and APK
     * size are not scanned; they are reported as a SkippedPackage instead. A null virus name means
     * no hit, and the danger level is set only for a hit.
     */
    public final AvAppInfo scanInstalledApp(Context context, String packageName) {
        AvAppInfo info = AppInfoLoader.getAppInfo(context, packageName);
        if (info != null) {
            if (PackageFilter.getInstance().shouldScan(packageName, new File(info.getPath()).length())) {
                AVLScanOption option = new AVLScanOption();
                // Same fixed mode and category values as in scanApkFile.
                option.setScanMode(16785523);
                option.setScanCategoryOption(4287);
                String virusName = scan(info.getPath(), option);
                info.setVirusName(virusName);
                if (virusName != null) {
                    info.setDangerLevel(ScanResultUtils.getThreatLevel(virusName));
                }
            } else {
                ReportManager.submit(new SkippedPackage(info.getPath(), packageName));
            }
        }
        return info;
    }

    /**
     * Returns null for a null path. An archive the package manager cannot parse still yields an
     * AvAppInfo, with a null package name that is passed on to the filter. Here the virus name is
     * set only on a hit.
     */
    public final AvAppInfo scanApkFile(String apkPath) {
        AvAppInfo ai = null;
        String pkgName = null;
        if (apkPath != null) {
            ai = new AvAppInfo();
            AvAppInfo appInfo = ai;
            appInfo.setPath(apkPath);
            // Reads the archive through the context that init stored in ContextHolder.
            PackageInfo packageInfo = ContextHolder.getContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (packageInfo != null) {
                ai = appInfo;
                pkgName = packageInfo.packageName;
            }
            appInfo.setPackageName(pkgName);
            File apkFile = new File(apkPath);
            if (PackageFilter.getInstance().shouldScan(pkgName, apkFile.length())) {
                AVLScanOption option = new AVLScanOption();
                option.setScanMode(16785523);
                option.setScanCategoryOption(4287);
                String virusName = scan(apkPath, option);
                if (virusName != null) {
                    int level = ScanResultUtils.getThreatLevel(virusName);
                    appInfo.setVirusName(virusName);
                    appInfo.setDangerLevel(level);
                }
            } else {
                ReportManager.submit(new SkippedPackage(ai.getPath(), pkgName));
            }
        }
        return ai;
    }

    /**
     * Loads the package config, then starts the scan engine's update. -4 and -3 become -1, -2 stays
     * -2, and -1 becomes -3. 0 and positive values pass through, and other negatives become -1.
     */
    public final int update() {
        if (this.updateManager == null) {
            return -5;
        }
        Context context = ContextHolder.getContext();
        File file = context.getDir("avl", Context.MODE_PRIVATE);
        // The package config under avl/sdk/conf/pkg is reloaded before each update; EngineInitTask
        // hands the same path to PackageFilter.
        PackageConfigLoader configLoader = new PackageConfigLoader(context, new File(file, "sdk/conf/pkg").getAbsolutePath());
        configLoader.load();
        int status = this.updateManager.startUpdate();
        // For example, a manager status of -1 is returned as -3, and 7 is returned as 7.
        switch (status) {
            case -4:
                return -1;
            case -3:
                return -1;
            case -2:
                return -2;
            case -1:
                return -3;
            case 0:
                return 0;
            default:
                if (status > 0) {
                    return status;
                }
                return -1;
        }
    }

    /**
     * Maps the manager's check result: -2, 0 and 1 pass unchanged, -1 becomes -3, and anything
     * else, including 2, becomes -1.
     */
    public final int checkUpdate() {
        if (this.updateManager == null) {
            return -5;
        }
        switch (this.updateManager.checkUpdate()) {
            case -2:
                return -2;
            case -1:
                return -3;
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Starts an update of the URL engine's data. Mapping is as in update, except -4 and -3 fall to
     * the default -1.
     */
    public final int updateUrlData() {
        if (this.urlUpdateManager == null) {
            return -5;
        }
        int startUpdate = this.urlUpdateManager.startUpdate();
        // For example, -4 here falls to the default and becomes -1, where update would also give
        // -1 through its explicit case.
        switch (startUpdate) {
            case -2:
                return -2;
            case -1:
                return -3;
            case 0:
                return 0;
            default:
                if (startUpdate > 0) {
                    return startUpdate;
                }
                return -1;
        }
    }

    /**
     * The update manager's answer to a cancel request, or -5 before init.
     */
    public final int cancelUpdate() {
        if (this.updateManager == null) {
            return -5;
        }
        return this.updateManager.requestCancel();
    }

    /**
     * The update manager's progress, or -1 before init.
     */
    public final int getUpdateProgress() {
        if (this.updateManager == null) {
            return -1;
        }
        return this.updateManager.getProgress();
    }

    /**
     * These three NativeBridge methods forward to helpers inherited through AVLA and return their
     * results unchanged.
     */
    @Override
    public final String nativeGetCpuABI() {
        return getCpuPlatform();
    }

    @Override
    public final int nativeUnzipAvllib(String packageCodePath, String dataDir) {
        return unzipAvllib(packageCodePath, dataDir);
    }

    @Override
    public final int nativeUnzipAssetsFile(String packageCodePath, String assetsDir, String targetDir, List skipDirs) {
        return unzipAssetsFile(packageCodePath, assetsDir, targetDir, skipDirs);
    }
}
