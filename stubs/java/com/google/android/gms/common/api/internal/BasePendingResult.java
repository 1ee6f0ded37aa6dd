// Stand-in for Google Play services' BasePendingResult (Google Play services can't be had here):
// a PendingResult that its call completes with setResult; callbacks run on the main thread.
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.CountDownLatch;

public class BasePendingResult<R extends Result> extends PendingResult<R> {
    private final CountDownLatch m_Ready = new CountDownLatch(1);
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private R m_Result;
    private ResultCallback<? super R> m_Callback;

    public final void setResult(R result) {
        ResultCallback<? super R> callback;
        synchronized (this) {
            // A second result is ignored here; the real class throws IllegalStateException
            // instead.
            if (m_Result != null)
                return;
            m_Result = result;
            callback = m_Callback;
            m_Callback = null;
        }
        m_Ready.countDown();
        if (callback != null)
            deliver(callback, result);
    }

    @Override
    public R await() {
        boolean interrupted = false;
        while (true) {
            try {
                // An interrupt does not end the wait here, unlike the real class, which ends it
                // with RESULT_INTERRUPTED.
                m_Ready.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        return m_Result;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        R result;
        synchronized (this) {
            if (m_Result == null) {
                m_Callback = callback;
                return;
            }
            result = m_Result;
        }
        deliver(callback, result);
    }

    private void deliver(final ResultCallback<? super R> callback, final R result) {
        m_MainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
