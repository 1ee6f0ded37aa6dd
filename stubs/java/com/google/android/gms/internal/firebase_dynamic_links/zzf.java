// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the result of getInvitation.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.api.Status;

final class zzf implements AppInviteInvitationResult {
    private final Status zza;
    private final Intent zzb;

    zzf(Status status, Intent intent) {
        this.zza = status;
        this.zzb = intent;
    }

    @Override
    public Status getStatus() {
        return this.zza;
    }

    @Override
    public Intent getInvitationIntent() {
        return this.zzb;
    }
}
