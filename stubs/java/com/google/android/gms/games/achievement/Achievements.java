// Stand-in for Google Play services' Play Games Achievements API (Google Play services can't be had here).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Achievements {
    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    interface UpdateAchievementResult extends Result {
    }

    /** The intent of the achievements screen. */
    Intent getAchievementsIntent(GoogleApiClient apiClient);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload);

    PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient apiClient, String id, int numSteps);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id);
}
