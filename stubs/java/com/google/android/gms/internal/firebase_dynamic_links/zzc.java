// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: Parcel helpers.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.IInterface;
import android.os.Parcel;

public final class zzc {
    private zzc() {
    }

    /** Writes the interface's Binder, or null. */
    public static void zza(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
