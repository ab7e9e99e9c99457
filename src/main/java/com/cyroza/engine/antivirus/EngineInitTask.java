/*
 * Runs on the thread that init starts after success. It points the shared PackageFilter at
 * avl/sdk/conf/pkg and then loads it, so scan filtering uses that config once the load completes.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;

import com.cyroza.engine.pkg.PackageFilter;

import java.io.File;

final class EngineInitTask implements Runnable {
    final AvlScanner owner;
    final Context context;

    EngineInitTask(AvlScanner avlScanner, Context context) {
        this.owner = avlScanner;
        this.context = context;
    }

    @Override
    public final void run() {
        PackageFilter packageFilter = PackageFilter.getInstance();
        File file = this.context.getDir("avl", Context.MODE_PRIVATE);
        packageFilter.setConfigPath(new File(file, "sdk/conf/pkg").getAbsolutePath());
        PackageFilter.getInstance().load();
    }
}
