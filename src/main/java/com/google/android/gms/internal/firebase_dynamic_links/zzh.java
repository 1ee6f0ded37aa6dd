/*
 * Call that runs on a GoogleApiClient: doExecute casts the client to zzn, then calls zza on its
 * service with a new zzi callback that wraps this call and the stored string. On a zzs proxy, that
 * zza sends transaction 1.
 */
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzh extends zzg {
    private final String zzj;

    /**
     * The api parameter is not stored; only the client and the string are kept.
     */
    public zzh(zze api, GoogleApiClient client, String argument) {
        super(client);
        this.zzj = argument;
    }

    @Override
    protected final Result createFailedResult(Status status) {
        // On failure the Status itself is the result, since Status implements Result.
        return status;
    }

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        zzn appInviteClient = (zzn)client;
        zzi callback = new zzi(this);
        String argument = this.zzj;

        try {
            ((zzr)appInviteClient.getService()).zza(callback, argument);
        } catch (RemoteException e) {
            // Passed on, so the caller fails the pending result.
            throw e;
        }
    }
}
