// Stand-in for Google Play services' PendingResult (Google Play services can't be had here):
// a result that a call delivers later, to await() or to a callback on the main thread.
package com.google.android.gms.common.api;

/**
 * Lacks the real class's cancel and timed await.
 */
public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
