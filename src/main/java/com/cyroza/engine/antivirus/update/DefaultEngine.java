/*
 * Implements the engine contract by passing install, version and key checks to the AVLA singleton.
 * It builds config file paths from the app's package and config directories, and reads network
 * state from the Android connectivity service. The static path helpers join a directory from
 * PathUtils with a file name derived from a volume string, adding a separator only when the
 * directory lacks a trailing one. Listener registration and release both go through static
 * UpdateNotifier calls, not through fields of this instance.
 */
package com.cyroza.engine.antivirus.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cyroza.engine.common.file.PathUtils;
import com.cyroza.engine.common.net.NetworkUtils;
import com.cyroza.engine.notify.UpdateNotifier;
import com.cyroza.engine.notify.listener.UpdateListener;
import com.cyroza.engine.sdk.SdkStorage;
import com.cyroza.engine.security.AVLA;

import java.io.File;

/**
 * AvlEngine实现类
 */
public class DefaultEngine extends BaseEngine {
    public DefaultEngine(Context context) {
        super(context);

    }

    /**
     * 获取引擎配置文件路径
     *
     * @param packageDir 顶层包存放路径
     * @param volDesc    卷描述
     * @return 存放路径
     */
    protected static String getBuildConfigPath(String packageDir, String volDesc) {
        String configFilePath = null;
        // A null or empty packageDir or volDesc yields null instead of a path.
        if ((!TextUtils.isEmpty(packageDir)) &&
                (!TextUtils.isEmpty(volDesc))) {
            // Takes the text that starts one character after "Build" and ends before the first
            // ")". For "v1 (Build 2001)", begin is 4+6=10 and end is 14, which gives "2001.conf".
            // volDesc must contain both markers in that order.
            String fileName = volDesc.substring(volDesc.indexOf("Build") + 6, volDesc.indexOf(")")) + ".conf";

            configFilePath = packageDir.endsWith(File.separator) ? (packageDir + fileName) : (packageDir + File.separator + fileName);
        }
        return configFilePath;

    }

    /**
     * 获取病毒库配置文件路径
     *
     * @param configDir  配置文件存放路径
     * @param volFeature 卷特征值
     * @return 存放路径
     */
    protected static String getConfigPath(String configDir, String volFeature) {
        String configFilePath = null;
        if (!TextUtils.isEmpty(configDir)) {
            String configFileName;
            // A null or empty feature falls back to "total.conf", while "abc" gives "abc.conf". A
            // null or empty configDir returns null.
            if (!TextUtils.isEmpty(volFeature))
                configFileName = volFeature + ".conf";
            else configFileName = "total.conf";
            configFilePath = configDir.endsWith(File.separator) ? (configDir + configFileName) : (configDir + File.separator + configFileName);
        }
        return configFilePath;
    }

    /**
     * 获取应用程序内cpu架构路径
     *
     * @return 应用程序内cpu架构路径
     */
    protected static String getCpuArchDir() {
        String cpuPlatform = AVLA.getInstance().getCpuPlatform();

        // Exact names are tested first, then prefixes. "arm64" and "armeabi-v7a" must be checked
        // before the bare "arm" prefix, otherwise "arm64-v8a" would map to "" instead of "64". Any
        // platform that matches nothing yields "unkown".
        return cpuPlatform.equals("x86") ? "x86" :
                (cpuPlatform.equals("x86_64") ? "x86/64" :
                        (cpuPlatform.equals("mips") ? "mips" :
                                (cpuPlatform.equals("mips64") ? "mips/64" :
                                        (cpuPlatform.startsWith("arm64") ? "64" :
                                                (cpuPlatform.startsWith("armeabi-v7a") ? "v7a" :
                                                        (cpuPlatform.startsWith("arm") ? "" : "unkown"))))));
    }

    @Override
    public int installPackage(String packagePath, String keyFilePath) {
        // Passes mode 0 with a null key. Only an AVLA result of exactly 1 counts as success; every
        // other value is returned as -1.
        return AVLA.getInstance().installPackage(packagePath, 0, keyFilePath, null) != 1 ? -1 : 1;
    }

    @Override
    public int installPackageWithKey(String packagePath, String keyFilePath, String key) {
        // Same result mapping as installPackage, but with mode 1 and the caller's key.
        return AVLA.getInstance().installPackage(packagePath, 1, keyFilePath, key) != 1 ? -1 : 1;
    }

    @Override
    public String getEngineVersion() {
        return AVLA.getInstance().getEngineVersion();
    }

    @Override
    public String getEngineConfigPath(String volDesc) {
        // The package directory depends on the CPU arch subdirectory, so the same volDesc resolves
        // under a different directory on each architecture.
        return getBuildConfigPath(PathUtils.getPackageDir(context, getCpuArchDir()), volDesc);
    }

    @Override
    public void setUpdateListener(UpdateListener listener) {
        UpdateNotifier.setListener(listener);
    }

    @Override
    public String getSigLibVersion() {
        return AVLA.getInstance().getSigLibVersion();
    }

    @Override
    public String getSigConfigPath(String feature) {
        return getConfigPath(PathUtils.getConfigDir(context),feature);
    }

    @Override
    public String getEngineDir() {
        return PathUtils.getEngineDir(context);
    }

    @Override
    public void onUpdateFinished() {
        // UpdateManager calls this after each check or update that it actually runs.
        UpdateNotifier.release();
    }

    /**
     * 获取SDK内部存储数据路径
     *
     * @return 路径
     */
    public final String getSdkDataDir() {
        return SdkStorage.getDataDir(context);
    }

    /**
     * 验证key是否有效
     *
     * @return 是否有效 true 有效，反之false
     */
    @Override
    public final boolean isKeyValid() {
        // Only a checkKey result of exactly 1 counts as valid.
        return AVLA.getInstance().checkKey() == 1;
    }

    /**
     * 判断网络是否可用
     *
     * @return 是否可用 true 可用,反之不可用
     */
    @Override
    public final boolean isNetworkAvailable() {
        if (context != null) {
            // A null context skips this lookup and returns false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null) {
                // The network must be both available and connected; a null active network falls
                // through to false.
                return network.isAvailable() && network.isConnected();
            }
        }
        return false;
    }

    /**
     * 获取网络环境
     *
     * @return 网络环境
     */
    @Override
    public final int getConnectionType() {
        return NetworkUtils.getConnectionType(context);
    }

}
