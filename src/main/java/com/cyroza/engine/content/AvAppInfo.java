/*
 * Plain mutable record of one scanned app or APK. Most fields can only be written here; getters
 * exist only for the package name, path, virus name and danger level.
 */
package com.cyroza.engine.content;

/**
 * An app or APK file and its scan result. The danger level is ScanResultUtils.getThreatLevel of
 * the virus name: 0 none, 1 malicious, 2 risky.
 */
public final class AvAppInfo {
    private String packageName;
    private String path;
    private String appName;
    private String versionName;
    private int versionCode;
    private long installTime;
    private long updateTime;
    private boolean systemApp;
    /**
     * Null until set, like every object field here. The int and long fields start at 0, and
     * systemApp starts at false.
     */
    private String virusName;
    /**
     * Set separately from virusName. This class does not derive one from the other.
     */
    private int dangerLevel;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public String getVirusName() {
        return virusName;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    public int getDangerLevel() {
        return dangerLevel;
    }

    public void setDangerLevel(int dangerLevel) {
        this.dangerLevel = dangerLevel;
    }
}
