// Stand-in for Google Play services' Play Games Leaderboards API (Google Play services can't be had here).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Leaderboards {
    interface SubmitScoreResult extends Result {
    }

    /** The intent of the screen that lists the game's leaderboards. */
    Intent getAllLeaderboardsIntent(GoogleApiClient apiClient);

    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient apiClient, String leaderboardId, long score);
}
