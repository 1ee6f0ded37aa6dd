// Stand-in for a class of Google Play services' app-invite client (Google Play services can't be had here),
// written from the calls of this package's zzb, zzh, zzj and zzs: the base of the calls answered with
// a Status. zza() runs the call on the main thread, after the connection that the client's
// connect() has posted, with the connected app-invite client; without one it fails.
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

abstract class zzg extends BasePendingResult<Status> {
    static final Status NOT_CONNECTED = new Status(Status.INTERNAL_ERROR, "GoogleApiClient is not connected");

    private final GoogleApiClient zza;

    zzg(GoogleApiClient client) {
        this.zza = client;
    }

    protected abstract Result createFailedResult(Status status);

    protected abstract void doExecute(Api.AnyClient client) throws RemoteException;

    final zzg zza() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Api.AnyClient client = zza.getClient(AppInvite.API);
                try {
                    if (client == null)
                        setResult((Status)createFailedResult(NOT_CONNECTED));
                    else
                        doExecute(client);
                } catch (RemoteException e) {
                    setResult((Status)createFailedResult(Status.RESULT_INTERNAL_ERROR));
                }
            }
        });
        return this;
    }
}
