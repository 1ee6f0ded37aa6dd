// Stand-in for Google Play services' Play Games Player (Google Play services can't be had here).
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();

    String getPlayerId();
}
