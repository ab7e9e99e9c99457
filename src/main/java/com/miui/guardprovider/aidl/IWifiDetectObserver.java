/*
 * Implements the Binder plumbing for a single one-way callback that reports a wifi detection
 * result as an int. Stub is the receiving end: it unpacks each incoming transaction and dispatches
 * it to onResult. asInterface gives callers an IWifiDetectObserver for an IBinder, either the
 * local Stub itself or a Proxy. Proxy is the sending end: it writes the descriptor token and the
 * int into a Parcel and transmits it without waiting for a reply.
 */
package com.miui.guardprovider.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IWifiDetectObserver declares the interface for anti virus engine to inform the result of a wifi detection
 */
public interface IWifiDetectObserver extends IInterface {
    /**
     * Called by the anti virus engine to report the result of a wifi detection.
     * @param type the detection result
     * @throws android.os.RemoteException if the remote call fails
     */
    void onResult(int type) throws RemoteException;

    /**
     * Receivers subclass Stub and implement onResult; attachInterface in the constructor lets
     * queryLocalInterface return this object when caller and receiver share a process.
     */
    public static abstract class Stub extends Binder implements IWifiDetectObserver {
        private static final String DESCRIPTOR = "com.miui.guardprovider.aidl.IWifiDetectObserver";
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query so the other side can confirm which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    // Checks the token that Proxy.onResult writes first, then reads the int in the
                    // same order it was written; reordering either side breaks decoding.
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    onResult(type);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flag);
            }
        }

        /**
         * A null binder yields null; a same-process Stub is returned directly so calls skip
         * marshalling; any other binder is wrapped in a Proxy.
         */
        public static IWifiDetectObserver asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iInterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null) {
                return (iInterface instanceof IWifiDetectObserver) ? (IWifiDetectObserver) iInterface : new Proxy(ibinder);
            }
            return new Proxy(ibinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IWifiDetectObserver {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onResult(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting, so
                    // nothing the receiver's onResult throws reaches this caller.
                    mRemote.transact(TRANSACTION_onResult, _data, null, FLAG_ONEWAY);
                } finally {
                    // Runs in finally so the pooled Parcel goes back even when transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
