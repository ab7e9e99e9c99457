package com.cyroza.engine.antivirus.update;

import android.content.Context;

import com.cyroza.engine.report.ReportManager;
import com.cyroza.engine.report.record.UpdateRecord;

/**
 * AvlEngine基类封装
 */
public abstract  class BaseEngine implements Installer, EngineInfo, UpdateCallback {
    /**
     * Shared with subclasses; DefaultEngine.isNetworkAvailable returns false when this is null.
     */
    protected final Context context;

    public BaseEngine(Context context) {
        this.context = context;
    }

    /**
     * Keeps the record of a finished check or update in the SDK's report log.
     */
    public void logRecord(UpdateRecord record) {
        ReportManager.submit(record);
    }
}
