// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the base of the Binder proxies: it
// makes a call's Parcel, headed by the interface's descriptor, and sends it, raising the
// exception that the other side answers with.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final IBinder zza;
    private final String zzb;

    protected zza(IBinder binder, String descriptor) {
        this.zza = binder;
        this.zzb = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.zza;
    }

    protected final Parcel zza() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.zzb);
        return parcel;
    }

    protected final void zza(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.zza.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
