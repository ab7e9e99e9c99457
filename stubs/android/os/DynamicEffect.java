/*
 * Stand-in for the MIUI framework's android.os.DynamicEffect (a device's haptic effect, outside code
 * that cannot be had): parses the effect's JSON pattern and keeps its events' length.
 */
package android.os;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicEffect {
    private final long durationMs;

    private DynamicEffect(long durationMs) {
        this.durationMs = durationMs;
    }

    /** Returns null for a pattern that does not parse, as a device rejects it. */
    public static DynamicEffect create(String json) {
        try {
            JSONArray pattern = new JSONObject(json).getJSONArray("Pattern");
            long end = 0;
            for (int i = 0; i < pattern.length(); i++) {
                JSONObject event = pattern.getJSONObject(i).getJSONObject("Event");
                end = Math.max(end, event.getLong("RelativeTime") + event.optLong("Duration", 0));
            }
            return new DynamicEffect(end);
        } catch (JSONException e) {
            return null;
        }
    }

    public long getDuration() {
        return durationMs;
    }
}
