// Stand-in for Google Play services' Api (Google Play services can't be had here): names a service
// and builds the in-memory client that a GoogleApiClient connects to it.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class Api {
    /** A connection to one service, made by the Api for one GoogleApiClient. */
    public interface AnyClient {
        /** Connects on the calling thread and answers the outcome. */
        ConnectionResult connect();

        void disconnect();
    }

    public interface ClientBuilder {
        AnyClient buildClient(Context context, GoogleApiClient apiClient);
    }

    private final String m_Name;
    private final ClientBuilder m_ClientBuilder;

    public Api(String name, ClientBuilder clientBuilder) {
        m_Name = name;
        m_ClientBuilder = clientBuilder;
    }

    public String getName() {
        return m_Name;
    }

    AnyClient buildClient(Context context, GoogleApiClient apiClient) {
        return m_ClientBuilder.buildClient(context, apiClient);
    }
}
