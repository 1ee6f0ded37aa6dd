// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: zzh's callback.
package com.google.android.gms.internal.firebase_dynamic_links;

final class zzi extends zzo {
    zzi(zzh call) {
        super(call);
    }
}
