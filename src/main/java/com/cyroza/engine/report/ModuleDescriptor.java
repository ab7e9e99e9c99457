package com.cyroza.engine.report;

import android.content.Context;

/**
 * A module whose records ReportManager keeps: its name, log directory (getPath), the most
 * records kept (getType) and the texts that head its log.
 */
public interface ModuleDescriptor {
    String getName();

    String getExtraData(Context context);

    String getVersion();

    String getVersionInfo(Context context);

    String getPath();

    int getType();

    ReportInfo getInfo();

    String getLabel();

    String getDescription();
}
