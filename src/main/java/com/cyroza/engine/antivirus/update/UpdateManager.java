/*
 * Runs update checks and update installs for one engine, and keeps calls of the same kind from
 * overlapping. Each call first tests the engine's key and then the network. It then claims its own
 * AtomicBoolean with compareAndSet, and it also skips if the EngineUpdater reports that it is
 * already busy. So at most one check and one update run through a given manager at a time. Results
 * are the small status codes listed on each method. Progress and cancel requests go straight to
 * the updater.
 */
package com.cyroza.engine.antivirus.update;

import com.cyroza.engine.common.thread.TaskExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 病毒库更新管理器
 */
public final class UpdateManager {
    private final TaskExecutor executor = new TaskExecutor(2, "update-manager-thread");

    private final BaseEngine engine;
    /**
     * Created once in the constructor from the same engine and used by every method. All of the
     * real check, download and progress work happens there.
     */
    private EngineUpdater updater;
    /**
     * 是否正在检索更新
     */
    private final AtomicBoolean checking;
    /**
     * 是否正在升级
     */
    private final AtomicBoolean updating;


    /**
     * 构造方法
     *
     * @param engine 引擎对象
     */
    public UpdateManager(BaseEngine engine) {
        this.engine = engine;
        this.updater = new EngineUpdater(this.engine);
        this.checking = new AtomicBoolean(false);
        this.updating = new AtomicBoolean(false);
    }

    /**
     * 检测是否有新版本
     * -4 网络不可用
     * -3 检查异常
     * -2 key无效
     * -1 正在检查中
     * 0 或 1 检查结果
     *
     * @return int 检查结果
     */
    public final int checkUpdate() {
        // -1 is returned unchanged whenever the check is skipped because one is already running,
        // here or in the updater.
        int result = -1;
        // This plain read only short-circuits. The compareAndSet below is what actually claims the
        // flag when two threads get past this point together.
        if (!this.checking.get())
        {
            // The key is tested before the network, so an invalid key reports -2 even when
            // offline.
            if (!this.engine.isKeyValid())
            {
                result = -2;
            }
            else if (!this.engine.isNetworkAvailable())
            {
                result = -4;
            }
            else if (this.checking.compareAndSet(false, true))
            {
                try
                {
                    if (!this.updater.isChecking())
                    {
                        UpdateResult updateResult = this.updater.checkForUpdate();
                        // Returns 0 only when both the engine and siglib statuses are 0. Any other
                        // status in either gives 1; for example, engineStatus 0 with siglibStatus
                        // 2 returns 1. A null result counts as a failed check and gives -3.
                        if (updateResult != null)
                            result = updateResult.engineStatus == 0 && updateResult.siglibStatus == 0 ? 0 : 1;
                        else result = -3;
                        // Reached only when the updater actually ran the check, whether that check
                        // found updates or failed.
                        this.engine.onUpdateFinished();
                    }
                }
                finally
                {
                    // The flag is cleared even if checkForUpdate throws, so later calls are not
                    // locked out.
                    this.checking.set(false);
                }
            }
        }
        return result;
    }

    /**
     * 开始更新
     * -4 网络不可用
     * -3 更新异常
     * -2 key无效
     * -1 正在更新中
     * 0 成功
     *
     * @return 返回0代表成功，否则则异常
     */
    public final int startUpdate() {
        // Stays -1 when an update is already running, either here or in the updater.
        int result = -1;
        if (!this.updating.get())
            if (!this.engine.isKeyValid())
            {
                result = -2;
            }
            else if (!this.engine.isNetworkAvailable())
            {
                result = -4;
            }
            else if (this.updating.compareAndSet(false, true))
            {
                try
                {
                    // If the updater is already updating, result keeps -1, but onUpdateFinished
                    // below still runs.
                    if (!this.updater.isUpdating())
                    {
                        result = this.updater.update();
                        // Negative updater results collapse to -3; positive results are returned
                        // unchanged.
                        if (result < 0)
                            result = -3;
                        else if (result == 0)
                            result = 0;
                    }
                    this.engine.onUpdateFinished();
                }
                finally
                {
                    // The flag is cleared in finally so that a thrown update does not block later
                    // updates.
                    this.updating.set(false);
                }
            }
        return result;
    }

    public final int getProgress() {

        return this.updater.getProgress();
    }

    public final int requestCancel() {

        return this.updater.requestCancel();
    }
}
