// Stand-in for Google Play services' AppInviteReferral (Google Play services can't be had here):
// reads the invitation that an intent carries in its extras.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    static final String EXTRA_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    private AppInviteReferral() {
    }

    public static boolean hasReferral(Intent intent) {
        return intent != null && (intent.hasExtra(EXTRA_INVITATION_ID) || intent.hasExtra(EXTRA_DEEP_LINK));
    }

    public static String getInvitationId(Intent intent) {
        return hasReferral(intent) ? intent.getStringExtra(EXTRA_INVITATION_ID) : null;
    }

    public static String getDeepLink(Intent intent) {
        return hasReferral(intent) ? intent.getStringExtra(EXTRA_DEEP_LINK) : null;
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return hasReferral(intent) && intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }
}
