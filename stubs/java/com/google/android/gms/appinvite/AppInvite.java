// Stand-in for Google Play services' AppInvite (Google Play services can't be had here): the
// app-invite Api, whose client reaches the in-memory app-invite service, and its calls.
package com.google.android.gms.appinvite;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.firebase_dynamic_links.zze;
import com.google.android.gms.internal.firebase_dynamic_links.zzn;

public final class AppInvite {
    public static final Api API = new Api("AppInvite.API", new Api.ClientBuilder() {
        @Override
        public Api.AnyClient buildClient(Context context, GoogleApiClient apiClient) {
            return new zzn(context);
        }
    });

    public static final AppInviteApi AppInviteApi = new zze();

    private AppInvite() {
    }
}
