/*
 * Stand-in for the MIUI framework's miui.os.Build (outside code that cannot be had): the build flags
 * the app reads. This host is a mainland, non-CTS build; tests may flip the flags.
 */
package miui.os;

public class Build extends android.os.Build {
    public static boolean IS_INTERNATIONAL_BUILD = false;
    public static boolean IS_CTS_BUILD = false;
}
