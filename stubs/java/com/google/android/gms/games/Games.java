// Stand-in for Google Play services' Play Games entry point, com.google.android.gms.games.Games
// (Google Play services can't be had here). Games.API connects a GoogleApiClient with the device's
// Google account (AccountManager, type "com.google"): the one the client asked for, else the first.
// With none the connection fails as SIGN_IN_REQUIRED with an account-picker resolution. The calls
// work on GamesServer's memory on the main thread; one whose client was disconnected before it ran
// completes as STATUS_INTERRUPTED.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    static final String ACCOUNT_TYPE = "com.google";

    public static final Api API = new Api("Games.API", (context, apiClient) -> new GamesClient(context, apiClient));
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Players Players = apiClient -> {
        final String account = client(apiClient).m_AccountName;
        if (account == null)
            return null;
        // Name and id come from the account name (the display name is the part before the first
        // @), not from a loaded player profile as in the real API.
        return new Player() {
            @Override public String getDisplayName() { return account.split("@")[0]; }
            @Override public String getPlayerId() { return "g" + Integer.toHexString(account.hashCode()); }
        };
    };

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            return screen(apiClient, "com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
            // forceReload is ignored: every load reads GamesServer afresh, where the real API may
            // answer from a cache.
            return call(apiClient, account -> new GamesResult(GamesServer.STATUS_OK, new AchievementBuffer(GamesServer.loadAchievements(account))));
        }

        @Override
        public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient apiClient, String id, int numSteps) {
            return call(apiClient, account -> new GamesResult(GamesServer.setSteps(account, id, numSteps), null));
        }

        @Override
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id) {
            return call(apiClient, account -> new GamesResult(GamesServer.unlock(account, id), null));
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
            return screen(apiClient, "com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        @Override
        public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient apiClient, String leaderboardId, long score) {
            return call(apiClient, account -> new GamesResult(GamesServer.submitScore(account, leaderboardId, score), null));
        }
    };

    private Games() {
    }

    public static String getCurrentAccountName(GoogleApiClient apiClient) {
        return client(apiClient).m_AccountName;
    }

    /** Where the games popups would be shown. */
    public static void setViewForPopups(GoogleApiClient apiClient, View view) {
        // Only checks the connection; no popup is ever shown, unlike the real call.
        client(apiClient);
    }

    /** Signs the player out at once: the client keeps no player. */
    public static PendingResult<Status> signOut(GoogleApiClient apiClient) {
        client(apiClient).m_AccountName = null;
        // Completes before returning, not later on the service's answer as the real call does.
        BasePendingResult<Status> result = new BasePendingResult<Status>();
        result.setResult(Status.RESULT_SUCCESS);
        return result;
    }

    private static GamesClient client(GoogleApiClient apiClient) {
        GamesClient client = apiClient.getClient(API);
        if (client == null)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return client;
    }

    private static Intent screen(GoogleApiClient apiClient, String action) {
        return new Intent(action).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, client(apiClient).m_AccountName);
    }

    private interface Call {
        GamesResult run(String account);
    }

    @SuppressWarnings("unchecked")
    private static <R extends Result> PendingResult<R> call(GoogleApiClient apiClient, final Call call) {
        final GamesClient client = client(apiClient);
        final BasePendingResult<R> result = new BasePendingResult<R>();
        new Handler(Looper.getMainLooper()).post(() -> result.setResult((R)(client.m_Connected
            ? call.run(client.m_AccountName) : new GamesResult(GamesServer.STATUS_INTERRUPTED, null))));
        return result;
    }

    private static final class GamesResult implements Achievements.LoadAchievementsResult,
            Achievements.UpdateAchievementResult, Leaderboards.SubmitScoreResult {
        private final Status m_Status;
        private final AchievementBuffer m_Achievements;

        GamesResult(int statusCode, AchievementBuffer achievements) {
            m_Status = new Status(statusCode);
            m_Achievements = achievements;
        }

        @Override public Status getStatus() { return m_Status; }
        @Override public AchievementBuffer getAchievements() { return m_Achievements; }
    }

    /** The connection of one GoogleApiClient to the games service. */
    private static final class GamesClient implements Api.AnyClient {
        private final Context m_Context;
        private final GoogleApiClient m_ApiClient;
        volatile String m_AccountName;
        volatile boolean m_Connected;

        GamesClient(Context context, GoogleApiClient apiClient) {
            m_Context = context;
            m_ApiClient = apiClient;
        }

        @Override
        public ConnectionResult connect() {
            int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_Context);
            if (available != ConnectionResult.SUCCESS)
                return new ConnectionResult(available);
            String wanted = m_ApiClient.getAccountName();
            for (Account account : AccountManager.get(m_Context).getAccountsByType(ACCOUNT_TYPE)) {
                if (wanted == null || wanted.equals(account.name)) {
                    m_AccountName = account.name;
                    m_Connected = true;
                    return new ConnectionResult(ConnectionResult.SUCCESS);
                }
            }
            if (wanted != null)
                return new ConnectionResult(ConnectionResult.INVALID_ACCOUNT);
            Intent picker = AccountManager.newChooseAccountIntent(null, null, new String[] { ACCOUNT_TYPE }, null, null, null, null);
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(m_Context, 0, picker, PendingIntent.FLAG_IMMUTABLE));
        }

        @Override
        public void disconnect() {
            m_Connected = false;
        }
    }
}
