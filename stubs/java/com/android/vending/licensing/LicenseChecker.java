// Stand-in for the Google Play licensing client's com.android.vending.licensing.LicenseChecker (the
// licensing library and the Play Store's licence service can't be had here). It asks a stand-in of the
// licence service, which always refuses; an answer counts only once com.dravaren.security.Security has
// verified its signature against the app's key, and the policy then decides the callback's answer.
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dravaren.security.Security;

import java.security.PublicKey;
import java.security.SecureRandom;

public class LicenseChecker {
    // The service's response codes.
    private static final int SERVER_LICENSED = 0;
    private static final int SERVER_NOT_LICENSED = 1;
    private static final int SERVER_LICENSED_OLD_KEY = 2;

    private final Context mContext;
    private final Policy mPolicy;
    private final String mEncodedPublicKey;
    private final SecureRandom mRandom = new SecureRandom();

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        mEncodedPublicKey = encodedPublicKey;
    }

    /** Answers the callback: from the policy's earlier answers when they allow access, else asks the service. */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (mPolicy.allowAccess()) {
            callback.allow(Policy.LICENSED);
            return;
        }
        PublicKey key;
        try {
            // A bad key reaches the callback here; the library's constructor throws
            // IllegalArgumentException instead.
            key = Security.generatePublicKey(mEncodedPublicKey);
        } catch (IllegalArgumentException e) {
            callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
            return;
        }
        int nonce = mRandom.nextInt();
        String packageName = mContext.getPackageName();
        Answer answer = LicensingService.checkLicense(nonce, packageName, versionCode(packageName));
        // Only a verified answer for this request counts; anything else is a refusal.
        ResponseData data = Security.verify(key, answer.signedData, answer.signature) ? ResponseData.parse(answer.signedData) : null;
        if (null != data && (data.responseCode != answer.responseCode || data.nonce != nonce || !packageName.equals(data.packageName)))
            data = null;
        boolean licensed = null != data && (SERVER_LICENSED == data.responseCode || SERVER_LICENSED_OLD_KEY == data.responseCode);
        int response = licensed ? Policy.LICENSED : Policy.NOT_LICENSED;
        mPolicy.processServerResponse(response, data);
        if (mPolicy.allowAccess())
            callback.allow(response);
        else
            callback.dontAllow(response);
    }

    private int versionCode(String packageName) {
        try {
            return mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** An answer of the licence service. */
    static class Answer {
        final int responseCode;
        final String signedData;
        final String signature;

        Answer(int responseCode, String signedData, String signature) {
            this.responseCode = responseCode;
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    /**
     * Stand-in for the Play Store's licence service: it always refuses. It answers NOT_LICENSED for the
     * request, and, holding no key of the app's maker, cannot sign its answer.
     */
    static class LicensingService {
        static Answer checkLicense(int nonce, String packageName, int versionCode) {
            ResponseData data = new ResponseData();
            data.responseCode = SERVER_NOT_LICENSED;
            data.nonce = nonce;
            data.packageName = packageName;
            data.versionCode = String.valueOf(versionCode);
            data.userId = "";
            data.timestamp = System.currentTimeMillis();
            data.extra = "";
            return new Answer(SERVER_NOT_LICENSED, data.toString(), "");
        }
    }
}
