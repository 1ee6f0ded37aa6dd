// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the app-invite client that a
// GoogleApiClient connects. It connects when Play services are on the device (as
// GoogleApiAvailability answers) and then reaches the app-invite service through the proxy zzs.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.content.Context;

import com.google.android.gms.appinvite.internal.AppInviteService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;

public final class zzn implements Api.AnyClient {
    private final Context zza;
    private zzr zzb;

    public zzn(Context context) {
        this.zza = context;
    }

    @Override
    public ConnectionResult connect() {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.zza);
        if (availability != ConnectionResult.SUCCESS)
            return new ConnectionResult(availability);
        this.zzb = new zzs(AppInviteService.getInstance().asBinder());
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    @Override
    public void disconnect() {
        this.zzb = null;
    }

    public zzr getService() {
        return this.zzb;
    }
}
