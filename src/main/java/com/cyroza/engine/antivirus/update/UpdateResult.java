package com.cyroza.engine.antivirus.update;

/**
 * the result of check-update
 */
public final class UpdateResult {
    public  int status = 0;
    public  long lastCheckTime = 0L;
    /**
     * Version and checksum default to the string "0", not null, until a check fills them.
     */
    public  String version = "0";
    public  int errorCode = 0;
    public  long fileSize = 0L;
    public  String checksum = "0";
}
