/*
 * Static, class-locked log writer. init stores the context and module, start enables writing only
 * if a module was already set, and submit rewrites the whole file for each record. The calls must
 * come in that order, because an init after start does not enable writing.
 */
package com.cyroza.engine.report;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Keeps the SDK's records (updates, skipped packages) in the log file "<name>.log" in the module's
 * directory, one record a line, at most getMaxSize() records. A new file starts with the module's
 * version and extra data. Records submitted before init and start are dropped.
 */
public final class ReportManager {
    private static Context context;
    private static ModuleDescriptor module;
    private static boolean started;

    public static synchronized void init(Context appContext, ModuleDescriptor descriptor) {
        context = appContext;
        module = descriptor;
    }

    public static synchronized void start() {
        started = module != null;
    }

    public static synchronized void submit(Object record) {
        if (!started) {
            return;
        }
        File file = new File(module.getPath(), module.getName() + ".log");
        // Creates the module directory on first use; the header line is written only when the file
        // does not exist yet.
        file.getParentFile().mkdirs();
        try {
            if (!file.exists()) {
                try (FileWriter w = new FileWriter(file)) {
                    w.write(module.getVersionInfo(context) + " " + module.getExtraData(context) + "\n");
                }
            }
            List<String> lines = Files.readAllLines(file.toPath());
            lines.add(String.valueOf(record));
            // At least one record is always kept, even when getMaxSize is 0 or negative.
            int keep = Math.max(module.getMaxSize(), 1);
            if (lines.size() - 1 > keep) {
                lines.subList(1, lines.size() - keep).clear();
            }
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            // A failed read or write is only printed; the record is lost and the caller never sees
            // the error.
            e.printStackTrace();
        }
    }
}
