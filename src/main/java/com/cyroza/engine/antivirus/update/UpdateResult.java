package com.cyroza.engine.antivirus.update;

/**
 * the result of check-update
 */
public final class UpdateResult {
    public  int engineStatus = 0;
    public  long engineSize = 0L;
    /**
     * The two versions default to the string "0", not null, until a check fills them.
     */
    public  String engineVersion = "0";
    public  int siglibStatus = 0;
    public  long siglibSize = 0L;
    public  String siglibVersion = "0";
}
