package com.cyroza.engine.antivirus.update;

/**
 * 引擎信息获取接口
 */
public interface EngineInfo {
    /**
     * @return 返回引擎的版本号
     */
    String getEngineVersion();

    /**
     * @return 返回病毒库版本号
     */
     String getSigLibVersion();

    /**
     * @param volDesc 卷特征值
     * @return 返回病毒库配置文件路径
     */
    String getSigConfigPath(String volDesc);

    /**
     * 获取引擎配置完整路径
     *
     * @param volDesc 卷描述
     * @return 返回引擎配置文件路径
     */
    String getEngineConfigPath(String volDesc);

    /**
     * @return 返回存放引擎的路径
     */
    String getEngineDir();

    /**
     * @return 验证key是否有效
     */
    boolean isKeyValid();

    /**
     * @return 返回网络状态
     */
    boolean isNetworkAvailable();

    /**
     * @return 返回网络的链接类型
     */
    int getConnectionType();
}
