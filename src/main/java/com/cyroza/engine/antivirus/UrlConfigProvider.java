/*
 * Tells the unpack step in AvlScanner.init which directories to list. It decides by comparing the
 * URL data version installed in avl_bank with the one bundled in the APK's avlbank assets.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.common.config.FileUtils;
import com.cyroza.engine.common.config.UnzipDirProvider;
import com.cyroza.engine.util.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class UrlConfigProvider implements UnzipDirProvider {
    final AvlScanner owner;
    final File dir;
    final Context context;

    UrlConfigProvider(AvlScanner avlScanner, File file, Context context) {
        this.owner = avlScanner;
        this.dir = file;
        this.context = context;
    }

    @Override
    public final List getUnzipDirs() {
        List arrayList = new ArrayList();
        File file = new File(this.dir, "url/conf/avllib.conf");
        if (file.exists()) {
            String localVersion;
            String path = file.getPath();
            try {
                localVersion = FileUtils.readString(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
                localVersion = null;
            }
            String bundledVersion = this.owner.readAssetsFile(this.context.getPackageCodePath(), "avlbank", "url/conf/avllib.conf");
            // Adds "url/" only when both versions are readable and the bundled one is not newer.
            // For example, bundled 1.2 against local 1.3 adds it, while bundled 1.4 against local
            // 1.3 leaves the list empty. A missing or unreadable local file also leaves it empty.
            if (!(TextUtils.isEmpty(bundledVersion) || TextUtils.isEmpty(localVersion) || VersionUtils.compare(bundledVersion, localVersion) > 0)) {
                arrayList.add("url/");
            }
        }
        return arrayList;
    }
}
