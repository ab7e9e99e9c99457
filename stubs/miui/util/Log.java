/*
 * Stand-in for the MIUI framework's miui.util.Log (outside code that cannot be had): writes to
 * android.util.Log.
 */
package miui.util;

public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
