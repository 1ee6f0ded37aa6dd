/*
 * Client proxy for the remote service with descriptor
 * "com.google.android.gms.appinvite.internal.IAppInviteService". Each method takes a Parcel from
 * zza(), writes the callback into it through zzc.zza, and sends it with zza(code, parcel): code 3
 * with no string, or codes 1 and 2 with the string written after the callback.
 */
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzs extends zza implements zzr {
    zzs(IBinder binder) {
        super(binder, "com.google.android.gms.appinvite.internal.IAppInviteService");
    }

    @Override
    public final void zza(zzp callback) throws RemoteException {
        Parcel parcel = this.zza();
        zzc.zza(parcel, callback);
        this.zza(3, parcel);
    }

    @Override
    public final void zza(zzp callback, String value) throws RemoteException {
        Parcel parcel = this.zza();
        zzc.zza(parcel, callback);
        // The string goes after the callback, the order the receiving side reads them in.
        parcel.writeString(value);
        this.zza(1, parcel);
    }

    @Override
    public final void zzb(zzp callback, String value) throws RemoteException {
        Parcel parcel = this.zza();
        zzc.zza(parcel, callback);
        parcel.writeString(value);
        this.zza(2, parcel);
    }
}
