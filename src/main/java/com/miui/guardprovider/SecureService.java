/*
 * Android service that returns no binder, so clients that bind to it get no interface.
 */
package com.miui.guardprovider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service class the scan SDK is given at init, to run its own background work in; it binds
 * to nothing.
 */
public class SecureService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
