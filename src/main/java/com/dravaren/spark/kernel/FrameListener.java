/*
 * Forwards SurfaceTexture frame-available events to native code, passing the two long values
 * captured at construction along with each surface.
 */
package com.dravaren.spark.kernel;

import android.graphics.SurfaceTexture;

public class FrameListener implements SurfaceTexture.OnFrameAvailableListener
{
    private final long m_Callback;
    private final long m_UserData;

    public FrameListener(final long callback, final long userToken)
    {
        m_Callback = callback;
        m_UserData = userToken;
    }

    public native void notifyOnFrameAvailable(final SurfaceTexture surface, final long callback, final long userToken);

    @Override
    public void onFrameAvailable(final SurfaceTexture surface) { notifyOnFrameAvailable( surface, m_Callback, m_UserData ); }
}
