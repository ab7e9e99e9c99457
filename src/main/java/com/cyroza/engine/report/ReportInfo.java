package com.cyroza.engine.report;

/**
 * What a module tells the reporter about sending its records; LogUploadFilter is one.
 */
public interface ReportInfo {
}
