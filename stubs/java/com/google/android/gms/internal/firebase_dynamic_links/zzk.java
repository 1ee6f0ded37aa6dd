// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: zzj's callback.
package com.google.android.gms.internal.firebase_dynamic_links;

final class zzk extends zzo {
    zzk(zzj call) {
        super(call);
    }
}
