// Stand-in for Google Play services' AppInviteInvitation (Google Play services can't be had here):
// builds the intent of Play services' invite screen and reads the ids of the invitations that the
// screen answers with.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    static final String EXTRA_RESULT_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final Intent m_Intent = new Intent(ACTION_APP_INVITE).setPackage("com.google.android.gms");

        public IntentBuilder(CharSequence title) {
            m_Intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        /**
         * There is no length check here; the Play services builder rejects messages over 100
         * characters.
         */
        public IntentBuilder setMessage(CharSequence message) {
            m_Intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            m_Intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            m_Intent.putExtra("com.google.android.gms.appinvite.CUSTOM_IMAGE", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            m_Intent.putExtra("com.google.android.gms.appinvite.CALL_TO_ACTION_TEXT", callToActionText);
            return this;
        }

        public Intent build() {
            return new Intent(m_Intent);
        }
    }

    /** The ids of the invitations sent, or none when the invite screen did not finish with RESULT_OK. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = (resultCode == Activity.RESULT_OK && result != null) ? result.getStringArrayExtra(EXTRA_RESULT_INVITATION_IDS) : null;
        return (ids != null) ? ids : new String[0];
    }
}
