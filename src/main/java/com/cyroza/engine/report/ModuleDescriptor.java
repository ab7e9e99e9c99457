/*
 * ReportManager reads this each time it writes a record: getPath and getName name the file,
 * getVersionInfo and getExtraData head a new file, and getMaxSize caps the records.
 */
package com.cyroza.engine.report;

import android.content.Context;

/**
 * A module whose records ReportManager keeps: its name, log directory (getPath), the most
 * records kept (getMaxSize) and the texts that head its log.
 */
public interface ModuleDescriptor {
    String getName();

    String getExtraData(Context context);

    String getExceptionName();

    String getVersionInfo(Context context);

    String getPath();

    int getMaxSize();

    ReportInfo getInfo();

    String getLabel();

    String getReportUrl();
}
