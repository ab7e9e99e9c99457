/*
 * Stand-in for the Tencent scan SDK's log utility (outside code that cannot be had): writes to
 * android.util.Log.
 */
package com.tencent.tmsecure.utils;

public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
