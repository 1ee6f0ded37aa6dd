// Stand-in for the Samsung SDK's com.samsung.android.sdk.SsdkUnsupportedException
// (the Samsung SDK can't be had here): thrown when the device does not support the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public static final int VENDOR_NOT_SUPPORTED = 0;
    public static final int DEVICE_NOT_SUPPORTED = 1;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
