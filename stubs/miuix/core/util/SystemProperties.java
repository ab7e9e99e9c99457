/*
 * Stand-in for the MIUI core library's miuix.core.util.SystemProperties (outside code that cannot
 * be had): reads the device's system properties.
 */
package miuix.core.util;

public class SystemProperties {
    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
