// Stand-in for Google Play services' AppInviteInvitationResult (Google Play services can't be had
// here): the status of getInvitation and the intent holding the invitation, or null.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result {
    Intent getInvitationIntent();
}
