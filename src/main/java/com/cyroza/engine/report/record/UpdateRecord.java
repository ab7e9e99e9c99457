/*
 * Collects update fields in an insertion-ordered map that toString prints, e.g. "update {status=1,
 * step=3, result=00000}". Only the connection type, the step and the result code are also kept in
 * typed fields for the getters.
 */
package com.cyroza.engine.report.record;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One engine update or check, as the update log keeps it. The result code is "00000" on success,
 * else an UpdateException code.
 */
public final class UpdateRecord {
    /**
     * The LinkedHashMap keeps keys in the order they were first set; setting a key again replaces
     * its value but not its place.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private int connectionType;
    private int step;
    private String resultCode;

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
        // The connection type is stored under the key "status", not under its own name.
        fields.put("status", connectionType);
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
        fields.put("step", step);
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String code) {
        resultCode = code;
        fields.put("result", code);
    }

    /**
     * Setters without a getter write only to the map, so a field that was never set is absent from
     * the printed text, while one set to null shows as null.
     */
    public void setErrorMessage(String message) {
        fields.put("error", message);
    }

    public void setStartTime(long time) {
        fields.put("start", time);
    }

    public void setSession(String session) {
        fields.put("session", session);
    }

    public void setEngineVersion(String version) {
        fields.put("engine", version);
    }

    public void setConfigUrl(String url) {
        fields.put("url", url);
    }

    /**
     * Costs and times are stored as passed; the map adds no units.
     */
    public void setFetchCost(long millis) {
        fields.put("fetchCost", millis);
    }

    public void setEngineCost(long millis) {
        fields.put("engineCost", millis);
    }

    public void setSiglibQuery(String version) {
        fields.put("siglibQuery", version);
    }

    public void setEnginePath(String path) {
        fields.put("enginePath", path);
    }

    public void setInstallCost(long millis) {
        fields.put("installCost", millis);
    }

    public void setSiglibVersion(String version) {
        fields.put("siglib", version);
    }

    public void setSiglibInstallCost(long millis) {
        fields.put("siglibCost", millis);
    }

    @Override
    public String toString() {
        return "update " + fields;
    }
}
