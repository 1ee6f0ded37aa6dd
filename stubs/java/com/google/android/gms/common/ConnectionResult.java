// Stand-in for Google Play services' ConnectionResult (Google Play services can't be had here):
// the outcome of a GoogleApiClient connection, with an optional resolution to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;
    public static final int CANCELED = 13;
    public static final int TIMEOUT = 14;
    public static final int INTERRUPTED = 15;
    public static final int API_UNAVAILABLE = 16;
    public static final int SIGN_IN_FAILED = 17;
    public static final int SERVICE_UPDATING = 18;
    public static final int SERVICE_MISSING_PERMISSION = 19;

    private final int m_ErrorCode;
    private final PendingIntent m_Resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        m_ErrorCode = errorCode;
        m_Resolution = resolution;
    }

    public int getErrorCode() {
        return m_ErrorCode;
    }

    public String getErrorMessage() {
        // Play services' getErrorMessage returns null when no message was given; this one derives
        // text from the code.
        return GooglePlayServicesUtil.getErrorString(m_ErrorCode);
    }

    public boolean isSuccess() {
        return m_ErrorCode == SUCCESS;
    }

    public boolean hasResolution() {
        return m_Resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution())
            activity.startIntentSenderForResult(m_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + getErrorMessage() + "}";
    }
}
