package com.cyroza.engine.antivirus.update;

import com.cyroza.engine.notify.listener.UpdateListener;

/**
 * 更新回调接口类
 */
public interface UpdateCallback {
    /**
     * 设置更新监听器
     * @param listener 监听器
     */
    void setUpdateListener(UpdateListener listener);

    /**
     * 更新完成回调方法
     */
    void onUpdateFinished();
}
