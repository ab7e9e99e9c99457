/*
 * Stand-in for the scan SDK's context (outside code that cannot be had): keeps the application
 * context and the config the host returns at init, and the network switch the SDK's managers read.
 * It connects nowhere.
 */
package pelmelix.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import pelmelix.common.module.update.UpdateManager;

public class PELMELIXContext {
    private static final String SDK_VERSION = "1.0";

    private static Context sContext;
    private static Map<String, String> sConfig;
    private static volatile boolean sAutoConnection;

    public static boolean init(Context context, Class<?> serviceClass, ITMSApplicaionConfig config) {
        if (context == null || config == null) {
            return false;
        }
        sConfig = config.config(new HashMap<String, String>());
        sContext = context.getApplicationContext();
        return sConfig != null;
    }

    /** The SDK version and the signature version installed by UpdateManager. */
    public static String getSDKVersionInfo() {
        return SDK_VERSION + "." + UpdateManager.getSignatureVersion();
    }

    public static void setAutoConnectionSwitch(boolean enable) {
        sAutoConnection = enable;
    }

    public static boolean isAutoConnection() {
        return sAutoConnection;
    }

    public static Context getContext() {
        return sContext;
    }
}
