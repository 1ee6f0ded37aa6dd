/*
 * Stores the referrer string from a received broadcast intent in private shared preferences and
 * reads it back on request. onReceive writes it under one fixed key and getReferrerUrl reads that
 * key, so a value exists only after a broadcast has arrived. Both methods log and swallow any
 * exception.
 */
package com.dravaren.spark.kernel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
  private static String TAG = "InstallReferrerReceiver";
  private static String preferencesId = "INSTALL_REFERRER_RECEIVER";

  /**
   * Returns an empty string when nothing was stored or when reading throws.
   */
  public static String getReferrerUrl(Context context) {
    try {
      final SharedPreferences sharedPref = context.getSharedPreferences(InstallReferrerReceiver.preferencesId,
      Context.MODE_PRIVATE);
      if (sharedPref != null) {
        final String referrerUrl = sharedPref.getString("referrerUrl", null);
        if (referrerUrl != null) {
            return referrerUrl;
        }
      }
      Log.e(InstallReferrerReceiver.TAG, "Failed to get Install Referral URL from shared preferences.");
    } catch (Exception e) {
      Log.e(InstallReferrerReceiver.TAG, String.format("Failed to get Install Referral URL: %s", e.getMessage()));
      e.printStackTrace();
    }

    return "";
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      final String referrerUrl = intent.getStringExtra("referrer");
      Log.i(InstallReferrerReceiver.TAG, String.format("Install Referral URL recived: %s", referrerUrl));
      final SharedPreferences sharedPref = context.getSharedPreferences(InstallReferrerReceiver.preferencesId,
        Context.MODE_PRIVATE);
      if (sharedPref != null) {
        // apply() writes asynchronously; a null extra removes the key, which getReferrerUrl then
        // reports as missing.
        sharedPref.edit().putString("referrerUrl", referrerUrl).apply();
        Log.i(InstallReferrerReceiver.TAG, "Install Referral URL saved.");
      }
    } catch (Exception e) {
      Log.e(InstallReferrerReceiver.TAG, String.format("Failed to correctly receive and save Install Referral URL: %s", e.getMessage()));
      e.printStackTrace();
    }
  }
}
