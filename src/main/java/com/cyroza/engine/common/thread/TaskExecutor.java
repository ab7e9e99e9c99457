/*
 * Fixed-size pool whose core threads may time out after 30 seconds idle. Tasks beyond the thread
 * count wait in an unbounded queue, and every thread gets the same name.
 */
package com.cyroza.engine.common.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of at most the given number of named threads, started on demand and ended when idle.
 */
public final class TaskExecutor extends ThreadPoolExecutor {
    public TaskExecutor(int threads, String name) {
        super(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> new Thread(r, name));
        allowCoreThreadTimeOut(true);
    }
}
