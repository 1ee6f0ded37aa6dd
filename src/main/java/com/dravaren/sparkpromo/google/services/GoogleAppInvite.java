/*
 * Bridges Google App Invites to native code. checkInvitation builds and connects a GoogleApiClient
 * with the AppInvite API, then asks for a pending invitation; a result that carries a referral is
 * passed to native invitationAccepted. sendInvite opens the invite screen under request code 2001,
 * and onActivityResult hands that request's outcome and the joined invitation ids to native
 * invitationResult. The client field is shared state: convertInvitation works only while it is
 * non-null, and a new check, a connection failure or destroy releases it.
 */
package com.dravaren.sparkpromo.google.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravaren.sparkpromo.IAppInviteEventListener;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

public class GoogleAppInvite implements GoogleApiClient.OnConnectionFailedListener, IAppInviteEventListener {
    private final Activity m_Activity;
    private final String TAG = "GoogleAppInvite";
    /**
     * onActivityResult answers only results carrying this code, so the invite screen's result is
     * told apart from other requests of the activity.
     */
    private final int REQUEST_INVITE = 2001;
    /**
     * Null before the first checkInvitation and again after every release.
     */
    private GoogleApiClient m_GoogleApiClient;

    public GoogleAppInvite(Activity activity){
        this.m_Activity = activity;
    }

    /**
     * Unregistering before disconnecting stops the dropped client from reporting failures here.
     * Setting the field to null makes convertInvitation skip, and calling this twice does nothing
     * the second time.
     */
    private void ReleaseGoogleApiClient(){
        if( m_GoogleApiClient != null ){
            m_GoogleApiClient.unregisterConnectionFailedListener(this);
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;
        }
    }

    public void checkInvitation(){

        // The client of an earlier call is released first.
        ReleaseGoogleApiClient();

        // Create and connect GoogleApiClient
        try {
            m_GoogleApiClient = new GoogleApiClient.Builder(m_Activity)
                    .addApi(AppInvite.API)
                    .addOnConnectionFailedListener(this)
                    .build();

            // If building throws, the field stays null and the check below is skipped.
            if (m_GoogleApiClient != null) {
                // connect() returns without waiting for the connection, so getInvitation below is
                // issued on a client that may still be connecting.
                m_GoogleApiClient.connect();
            }
        } catch(Exception e) {
            Log.e(TAG, "Creating of GoogleApiClient failed: " + e.getMessage());
        }

        if( m_GoogleApiClient != null ) {
            // Check for App Invite invitations
            Log.i(TAG, "Checking invitation");

            // With false the library does not open the deep link itself; native code gets it
            // through invitationAccepted instead.
            boolean autoLaunchDeepLink = false;

            try {
                PendingResult<AppInviteInvitationResult> result = AppInvite.AppInviteApi.getInvitation(
                        m_GoogleApiClient, m_Activity, autoLaunchDeepLink);

                // The callback runs later, after checkInvitation has returned; when the intent is
                // null or has no referral, nothing reaches native code.
                result.setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(AppInviteInvitationResult result) {

                        Log.i(TAG, "getInvitation:onResult:" + result.getStatus());
                        Intent intent = result.getInvitationIntent();

                        // Check if this can be handled as a deep link
                        if (intent != null && AppInviteReferral.hasReferral(intent)) {
                            String deepLink = AppInviteReferral.getDeepLink(intent);
                            String invitationId = AppInviteReferral.getInvitationId(intent);
                            boolean isOpenFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);

                            // call native logic to handle the app invitation
                            invitationAccepted(invitationId, deepLink, isOpenFromPlayStore);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Checking invitation failed: " + e.getMessage());
            }

        } else {
            // skip invitation
            Log.i(TAG, "Checking invitation skipped");
        }
    }

    public native void invitationAccepted(String id, String deeplink, boolean isFromPlayStore);
    public native void invitationResult(int result, String invitationIds);

    /**
     * Works only with a live client, so after a connection failure or destroy the conversion is
     * logged and skipped; an exception from the API is logged and not rethrown.
     */
    public void convertInvitation(String id){
        if( m_GoogleApiClient != null ) {
            Log.i(TAG, "Invited user converted. Updating invitation.");

            // Convert invitation
            try {
                AppInvite.AppInviteApi.convertInvitation(m_GoogleApiClient, id);
            } catch (Exception e) {
                Log.e(TAG, "Updating invitation failed: " + e.getMessage());
            }
        } else {
            // skip convert
            Log.i(TAG, "Invited user converted, but updating invitation was skipped.");
        }
    }

    public void sendInvite(String title, String message, String uri, String imageUri, String actionButton){
        // The intent is built before the activity check, so parsing runs even when nothing is
        // shown.
        Intent intent = new AppInviteInvitation.IntentBuilder(title)
                .setMessage(message)
                .setDeepLink(Uri.parse(uri))
                .setCustomImage(Uri.parse(imageUri))
                .setCallToActionText(actionButton)
                .build();
        if ( m_Activity != null ) {
            Log.d(TAG, "Show App Invite screen.");
            m_Activity.startActivityForResult(intent, REQUEST_INVITE);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Dropping the client makes later convertInvitation calls skip until checkInvitation
        // builds a new one.
        Log.e(TAG, "GoogleApiClient connection failed: " + connectionResult.getErrorMessage());
        ReleaseGoogleApiClient();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored here, so the activity can pass every
        // result through.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String ids = TextUtils.join(",", AppInviteInvitation.getInvitationIds(resultCode, data));
                Log.d(TAG, "Invitation sent to" + ids);

                // call native logic to handle result
                invitationResult(resultCode, ids);
            } else {
                // Any result code other than RESULT_OK, such as a cancel, reaches native code with
                // an empty id string.
                Log.d(TAG, "Invitation send failed");
                // call native logic to handle result
                invitationResult(resultCode, "");
            }
        }
    }

    @Override
    public void destroy() {
        ReleaseGoogleApiClient();
    }
}
