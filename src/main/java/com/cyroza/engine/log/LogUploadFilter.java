/*
 * Extends ReportInfo with a yes/no check for each file and a record call for each file.
 */
package com.cyroza.engine.log;

import com.cyroza.engine.report.ReportInfo;

import java.io.File;

/**
 * Decides which log files may be sent.
 */
public interface LogUploadFilter extends ReportInfo {
    boolean canWrite(File logFile);

    void recordWritten(File logFile);
}
