/*
 * Stand-in for the MIUI framework's android.os.DynamicEffect (a device's haptic effect, outside code
 * that cannot be had): parses the effect's JSON pattern.
 */
package android.os;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicEffect {
    private DynamicEffect() {
    }

    /** Returns null for a pattern that does not parse, as a device rejects it. */
    public static DynamicEffect create(String json) {
        try {
            new JSONObject(json).getJSONArray("Pattern");
            return new DynamicEffect();
        } catch (JSONException e) {
            return null;
        }
    }
}
