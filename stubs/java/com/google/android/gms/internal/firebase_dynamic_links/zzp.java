// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the callback that a service call
// carries, answered with the call's Status.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public interface zzp extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.appinvite.internal.IAppInviteCallbacks";

    void zza(Status status) throws RemoteException;
}
