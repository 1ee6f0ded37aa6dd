// Stand-in for the Google Play licensing client's com.android.vending.licensing.LicenseCheckerCallback
// (the licensing library can't be had here): how a licence check answers its caller.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    /** Application error codes given to applicationError. */
    int ERROR_INVALID_PACKAGE_NAME = 1;
    int ERROR_NON_MATCHING_UID = 2;
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_CHECK_IN_PROGRESS = 4;
    int ERROR_INVALID_PUBLIC_KEY = 5;
    int ERROR_MISSING_PERMISSION = 6;

    /** The policy allows access; policyReason is the answer the policy got (Policy.LICENSED, ...). */
    void allow(int policyReason);

    /** The policy refuses access; policyReason is Policy.NOT_LICENSED or Policy.RETRY. */
    void dontAllow(int policyReason);

    /** The check could not be made. */
    void applicationError(int errorCode);
}
