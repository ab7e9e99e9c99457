/*
 * Gives every callback of the AIDL observer interface an empty body, so a subclass overrides only
 * the scan or update events it needs and inherits no-ops for the rest. Because it extends the
 * generated Stub, each instance is also a Binder object.
 */
package com.miui.guardprovider.obsever;

import android.os.RemoteException;

import com.miui.guardprovider.aidl.IVirusObserver;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;

/**
 * An in-process IVirusObserver whose callbacks do nothing; callers override the ones they need.
 */
public class VirusObsever extends IVirusObserver.Stub {
    @Override
    public void onScanStart(int taskId) throws RemoteException {
    }

    @Override
    public void onScanStartItem(int taskId, String path) throws RemoteException {
    }

    @Override
    public void onScanProgress(int index, int total, VirusInfo[] infos) throws RemoteException {
    }

    @Override
    public void onScanFinish(int taskId, VirusInfo[] infos) throws RemoteException {
    }

    @Override
    public void onCheckStarted(int taskId) throws RemoteException {
    }

    @Override
    public void onUpdateItemFinished(UpdateInfo info) throws RemoteException {
    }

    @Override
    public void onUpdateFinished(int taskId) throws RemoteException {
    }

    @Override
    public void onUpdateCanceled(int taskId) throws RemoteException {
    }
}
