// Stand-in for Google Play services' GoogleApiClient (Google Play services can't be had here).
// connect() connects every added Api's in-memory client on the main thread, then tells the
// connection callbacks, or the failure listeners with the first failed ConnectionResult.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls it, unlike the real client when its service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context m_Context;
        private final List<Api> m_Apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> m_ConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> m_FailedListeners = new ArrayList<OnConnectionFailedListener>();
        private String m_AccountName;

        public Builder(Context context) {
            m_Context = context;
        }

        public Builder addApi(Api api) {
            m_Apis.add(api);
            return this;
        }

        /**
         * The scope is dropped, unlike the real builder, which adds it to what the connection asks
         * for.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_ConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            m_FailedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            m_AccountName = accountName;
            return this;
        }

        /**
         * An empty Api list builds here; the real builder throws IllegalArgumentException when
         * addApi was never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private enum State { DISCONNECTED, CONNECTING, CONNECTED }

    private final Context m_Context;
    private final List<Api> m_Apis;
    private final String m_AccountName;
    private final List<ConnectionCallbacks> m_ConnectionCallbacks;
    private final List<OnConnectionFailedListener> m_FailedListeners;
    private final Map<Api, Api.AnyClient> m_Clients = new LinkedHashMap<Api, Api.AnyClient>();
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private State m_State = State.DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        m_Context = builder.m_Context;
        m_Apis = new ArrayList<Api>(builder.m_Apis);
        m_AccountName = builder.m_AccountName;
        m_ConnectionCallbacks = new CopyOnWriteArrayList<ConnectionCallbacks>(builder.m_ConnectionCallbacks);
        m_FailedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>(builder.m_FailedListeners);
    }

    public Context getContext() {
        return m_Context;
    }

    /** The account that was asked for with Builder.setAccountName, or null. */
    public String getAccountName() {
        return m_AccountName;
    }

    /** The connected client of the given Api, or null when not connected to it. */
    @SuppressWarnings("unchecked")
    public synchronized <C extends Api.AnyClient> C getClient(Api api) {
        return (C)m_Clients.get(api);
    }

    public void connect() {
        synchronized (this) {
            if (m_State != State.DISCONNECTED)
                return;
            m_State = State.CONNECTING;
        }
        m_MainHandler.post(new Runnable() {
            @Override
            public void run() {
                completeConnect();
            }
        });
    }

    private void completeConnect() {
        ConnectionResult failure = null;
        synchronized (this) {
            if (m_State != State.CONNECTING)
                return;
            for (Api api : m_Apis) {
                Api.AnyClient client = api.buildClient(m_Context, this);
                ConnectionResult result = client.connect();
                if (!result.isSuccess()) {
                    failure = result;
                    break;
                }
                m_Clients.put(api, client);
            }
            if (failure != null)
                disconnectClients();
            m_State = (failure == null) ? State.CONNECTED : State.DISCONNECTED;
        }
        if (failure != null) {
            for (OnConnectionFailedListener listener : m_FailedListeners)
                listener.onConnectionFailed(failure);
        } else {
            for (ConnectionCallbacks callbacks : m_ConnectionCallbacks)
                callbacks.onConnected(null);
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public synchronized void disconnect() {
        disconnectClients();
        m_State = State.DISCONNECTED;
    }

    private void disconnectClients() {
        for (Api.AnyClient client : m_Clients.values())
            client.disconnect();
        m_Clients.clear();
    }

    public synchronized boolean isConnected() {
        return m_State == State.CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return m_State == State.CONNECTING;
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        m_FailedListeners.remove(listener);
    }
}
