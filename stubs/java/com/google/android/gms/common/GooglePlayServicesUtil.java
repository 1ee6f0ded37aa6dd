// Stand-in for Google Play services' GooglePlayServicesUtil (Google Play services can't be had
// here): hands on to GoogleApiAvailability and names the ConnectionResult codes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode, cancelListener);
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ConnectionResult.INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case ConnectionResult.RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
            case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
            case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
            case ConnectionResult.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case ConnectionResult.LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            case ConnectionResult.CANCELED: return "CANCELED";
            case ConnectionResult.TIMEOUT: return "TIMEOUT";
            case ConnectionResult.INTERRUPTED: return "INTERRUPTED";
            case ConnectionResult.API_UNAVAILABLE: return "API_UNAVAILABLE";
            case ConnectionResult.SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case ConnectionResult.SERVICE_UPDATING: return "SERVICE_UPDATING";
            case ConnectionResult.SERVICE_MISSING_PERMISSION: return "SERVICE_MISSING_PERMISSION";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
