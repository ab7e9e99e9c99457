/*
 * Bound service whose binder is the process-wide FileProxy singleton, so every client that binds
 * shares one FileProxy built with this service as its context.
 */
package com.miui.guardprovider.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miui.guardprovider.service.impl.FileProxy;
import com.tencent.tmsecure.utils.Log;

public class FileProxyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FileProxyService", "FileProxyService binded");
        return FileProxy.getInstantce(this).asBinder();
    }

}
