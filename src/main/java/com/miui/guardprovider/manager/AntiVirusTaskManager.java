/*
 * Keeps one lazily built, process-wide pool of four worker threads; execute hands each Runnable to
 * it, so at most four submitted tasks run at a time while later ones wait in the pool's queue.
 */
package com.miui.guardprovider.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 杀毒任务线程池
 */
public class AntiVirusTaskManager {
    private static AntiVirusTaskManager antiVirusTaskManager = null;
    private ExecutorService pool;
    private static final int MAX_THREAD = 4;

    private AntiVirusTaskManager() {
        pool = Executors.newFixedThreadPool(MAX_THREAD);
    }

    public static synchronized AntiVirusTaskManager getInstance() {
        if (antiVirusTaskManager == null) {
            antiVirusTaskManager = new AntiVirusTaskManager();
        }
        return antiVirusTaskManager;
    }

    public void execute(Runnable command) {
        pool.execute(command);
    }
}
