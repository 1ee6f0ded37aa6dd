// Stand-in for Google Play services' Play Games Players API (Google Play services can't be had here).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    /** The signed-in player, or null when the client has signed out. */
    Player getCurrentPlayer(GoogleApiClient apiClient);
}
