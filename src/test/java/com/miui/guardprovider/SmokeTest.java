package com.miui.guardprovider;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.manager.SecurityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void bindsAntivirusService() throws Exception {
        Intent intent = new Intent("com.miui.guardprovider.action.antivirusservice");
        IBinder binder = Robolectric.buildService(SecurityService.class, intent).create().get().onBind(intent);
        IAntiVirusServer server = IAntiVirusServer.Stub.asInterface(binder);
        System.out.println(java.util.Arrays.toString(server.getEngineList()) + " " + server.getNameString("AVL"));
        assertEquals("AVL", server.getNameString("AVL"));
    }
}
