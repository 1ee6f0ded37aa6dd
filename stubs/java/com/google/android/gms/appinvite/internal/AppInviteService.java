// Stand-in for Google Play services' app-invite service (Google Play services can't be had here):
// an in-memory service in the app's own process, reached through a Binder as the real one is
// across processes. It serves convertInvitation (call 1) by keeping the ids of the invitations
// whose users have converted, and answers each call through the caller's callback Binder.
package com.google.android.gms.appinvite.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_dynamic_links.zzb;
import com.google.android.gms.internal.firebase_dynamic_links.zzt;

import java.util.HashSet;
import java.util.Set;

public final class AppInviteService extends zzb {
    public static final String DESCRIPTOR = "com.google.android.gms.appinvite.internal.IAppInviteService";
    private static final int CONVERT_INVITATION = 1;

    private static final AppInviteService INSTANCE = new AppInviteService();

    private final Set<String> m_Converted = new HashSet<String>();

    private AppInviteService() {
        super(DESCRIPTOR);
    }

    public static AppInviteService getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isConverted(String invitationId) {
        return m_Converted.contains(invitationId);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != CONVERT_INVITATION)
            return false;
        zzt callback = new zzt(data.readStrongBinder());
        String invitationId = data.readString();
        synchronized (this) {
            m_Converted.add(invitationId);
        }
        reply.writeNoException();
        callback.zza(Status.RESULT_SUCCESS);
        return true;
    }
}
