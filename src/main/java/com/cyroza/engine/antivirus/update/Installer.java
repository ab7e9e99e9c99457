package com.cyroza.engine.antivirus.update;

/**
 * 安装接口
 */
public interface Installer {
    /**
     * 安装资源包
     *
     * @param packagePath 资源包全路径
     * @param keyPath     密钥文件全路径
     * @return 是否成功
     */
    int installPackage(String packagePath, String keyPath);

    /**
     * 安装资源包
     *
     * @param packagePath 资源包全路径
     * @param keyPath     密钥文件全路径
     * @param key         密钥
     * @return 是否成功
     */
    int installPackageWithKey(String packagePath, String keyPath, String key);
}
