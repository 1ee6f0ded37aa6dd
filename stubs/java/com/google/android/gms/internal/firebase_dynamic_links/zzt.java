// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the service side's proxy of a call's
// callback, which sends the call's Status back through the callback's Binder.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class zzt extends zza implements zzp {
    public zzt(IBinder binder) {
        super(binder, DESCRIPTOR);
    }

    @Override
    public final void zza(Status status) throws RemoteException {
        Parcel parcel = this.zza();
        parcel.writeInt(status.getStatusCode());
        parcel.writeString(status.getStatusMessage());
        this.zza(zzo.ON_STATUS, parcel);
    }
}
