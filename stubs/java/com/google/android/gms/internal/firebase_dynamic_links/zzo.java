// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the callback's Binder (built on zzb):
// the Status that the service sends completes the call's pending result.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

abstract class zzo extends zzb implements zzp {
    static final int ON_STATUS = 1;

    private final BasePendingResult<Status> zza;

    zzo(BasePendingResult<Status> call) {
        super(DESCRIPTOR);
        this.zza = call;
    }

    @Override
    public final void zza(Status status) {
        this.zza.setResult(status);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ON_STATUS)
            return false;
        zza(new Status(data.readInt(), data.readString()));
        reply.writeNoException();
        return true;
    }
}
