/*
 * Binder base that attaches itself as the local interface for the given descriptor. onTransact
 * passes codes above LAST_CALL_TRANSACTION to Binder. For lower codes it checks the interface
 * token and then calls dispatchTransaction, which returns false here unless a subclass overrides
 * it.
 */
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {
    private static zzd zzc_2;

    protected zzb(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        if(code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws when the caller's interface token does not match this
            // descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        // Short-circuit: a transaction that Binder already handled never reaches
        // dispatchTransaction.
        return handled || this.dispatchTransaction(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
