// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the app-invite Api's calls.
// getInvitation reads the invitation from the activity's intent once the client's pending
// connection has been made; convertInvitation goes to the service through zzh.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteApi;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class zze implements AppInviteApi {
    @Override
    public PendingResult<AppInviteInvitationResult> getInvitation(final GoogleApiClient client, final Activity activity, final boolean autoLaunchDeepLink) {
        final BasePendingResult<AppInviteInvitationResult> result = new BasePendingResult<AppInviteInvitationResult>();
        // Posted after the connection that connect() has posted, as the real client queues calls.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = activity.getIntent();
                if (client.getClient(AppInvite.API) == null) {
                    result.setResult(new zzf(zzg.NOT_CONNECTED, null));
                } else if (AppInviteReferral.hasReferral(intent)) {
                    if (autoLaunchDeepLink && AppInviteReferral.getDeepLink(intent) != null)
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppInviteReferral.getDeepLink(intent))).setPackage(activity.getPackageName()));
                    result.setResult(new zzf(Status.RESULT_SUCCESS, intent));
                } else {
                    result.setResult(new zzf(Status.RESULT_CANCELED, null));
                }
            }
        });
        return result;
    }

    @Override
    public PendingResult<Status> convertInvitation(GoogleApiClient client, String invitationId) {
        return new zzh(this, client, invitationId).zza();
    }
}
