// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the type of the hook that zzb keeps
// (never set here, so it has no members).
package com.google.android.gms.internal.firebase_dynamic_links;

public interface zzd {
}
