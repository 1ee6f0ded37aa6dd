/*
 * Same pattern as zzh, but doExecute calls zzb on the service with a new zzk callback and the
 * stored string. On a zzs proxy, that zzb sends transaction 2 instead of 1.
 */
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzj extends zzg {
    private final String zzj;

    public zzj(zze api, GoogleApiClient client, String argument) {
        super(client);
        this.zzj = argument;
    }

    @Override
    protected final Result createFailedResult(Status status) {
        // On failure the Status itself is returned as the result.
        return status;
    }

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        zzn appInviteClient = (zzn)client;
        zzk callback = new zzk(this);
        String argument = this.zzj;

        try {
            ((zzr)appInviteClient.getService()).zzb(callback, argument);
        } catch (RemoteException e) {
            // Passed on like in zzh, so the caller fails the pending result.
            throw e;
        }
    }
}
