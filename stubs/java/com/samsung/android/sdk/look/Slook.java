// Stand-in for the Samsung Look SDK's com.samsung.android.sdk.look.Slook (the Samsung SDK
// can't be had here). A device stand-in: it answers from the device's state. The SDK supports
// only Samsung devices (Build.MANUFACTURER) that have the edge screen system feature; the edge
// screen feature (type 6) is enabled when the device has that feature.
package com.samsung.android.sdk.look;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Slook {
    public static final int COCKTAIL_PANEL = 6;
    static final String EDGE_FEATURE = "com.sec.feature.cocktailpanel";

    private Context mContext;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported.",
                    SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        if (!context.getPackageManager().hasSystemFeature(EDGE_FEATURE)) {
            throw new SsdkUnsupportedException(Build.MODEL + " is not supported.",
                    SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
        mContext = context;
    }

    public boolean isFeatureEnabled(int type) {
        if (mContext == null) {
            throw new IllegalStateException("Slook is not initialized.");
        }
        return type == COCKTAIL_PANEL && mContext.getPackageManager().hasSystemFeature(EDGE_FEATURE);
    }
}
