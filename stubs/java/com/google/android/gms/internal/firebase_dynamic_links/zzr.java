// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the app-invite service's interface,
// whose proxy is zzs.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzr extends IInterface {
    void zza(zzp callback) throws RemoteException;

    void zza(zzp callback, String value) throws RemoteException;

    void zzb(zzp callback, String value) throws RemoteException;
}
