// Stand-in for Google Play services' AppInviteApi (Google Play services can't be had here).
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface AppInviteApi {
    /** The invitation that opened the activity, found in its intent once the client is connected. */
    PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink);

    /** Tells the app-invite service that the invited user has converted. */
    PendingResult<Status> convertInvitation(GoogleApiClient client, String invitationId);
}
