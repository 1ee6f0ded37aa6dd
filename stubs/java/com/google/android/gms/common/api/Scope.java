// Stand-in for Google Play services' Scope (Google Play services can't be had here): an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
    private final String m_ScopeUri;

    public Scope(String scopeUri) {
        m_ScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return m_ScopeUri;
    }
}
