// Stand-in for Google Play services' Scope (Google Play services can't be had here): an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
    private final String m_ScopeUri;

    public Scope(String scopeUri) {
        m_ScopeUri = scopeUri;
    }

    public String getScopeUri() {
        return m_ScopeUri;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Scope) && m_ScopeUri.equals(((Scope)other).m_ScopeUri);
    }

    @Override
    public int hashCode() {
        return m_ScopeUri.hashCode();
    }

    @Override
    public String toString() {
        return m_ScopeUri;
    }
}
