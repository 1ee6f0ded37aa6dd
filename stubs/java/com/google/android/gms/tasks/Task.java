// Stand-in for Google Play services' Task (Google Play services can't be had here): the outcome of
// an asynchronous call, a result or an exception; listeners are told on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult m_Result;
    private final Exception m_Exception;

    Task(TResult result, Exception exception) {
        m_Result = result;
        m_Exception = exception;
    }

    public boolean isSuccessful() {
        return m_Exception == null;
    }

    public TResult getResult() {
        if (m_Exception != null)
            throw new IllegalStateException("The task failed", m_Exception);
        return m_Result;
    }

    public Exception getException() {
        return m_Exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
