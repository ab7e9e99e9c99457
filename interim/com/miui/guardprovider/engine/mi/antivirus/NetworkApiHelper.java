// INTERIM placeholder so the rest compiles while its issue is open; removed when the real class lands.
package com.miui.guardprovider.engine.mi.antivirus;

import android.content.Context;

import java.util.Map;

public class NetworkApiHelper {
    public static String doPost(Context context, String url, Map<String, String> params, String salt) { return null; }
}
