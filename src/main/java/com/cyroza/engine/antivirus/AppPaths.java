package com.cyroza.engine.antivirus;

/**
 * 描述：应用程序的内部路径。
 */
public final class AppPaths {
    /**
     * 存储杀毒引擎和病毒库数据的目录。
     */
    public static String dataDir;
}
