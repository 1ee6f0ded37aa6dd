package com.dravaren.featurepack.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dravaren.tso8.gp.full.BuildConfig;
import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String ADA = "ada@example.com";
    private static final String GMS = "com.google.android.gms";
    private TheSecretOrder8Activity m_Activity;
    private GooglePlay m_Play;

    @Before
    public void setUp() {
        // "inc" has 4 steps, so progress 0.5 is 2 steps and 0.75 is 3. "std" has none and is
        // expected to be hidden.
        GamesServer.reset();
        GamesServer.defineAchievement("inc", 4, false);
        GamesServer.defineAchievement("std", 0, true);
        // An installed package with this name is what makes the service available. Removing it
        // later yields SERVICE_MISSING.
        PackageInfo gms = new PackageInfo();
        gms.packageName = GMS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        restart();
    }

    /** A new process: a fresh module in the activity's place, created by the dispatcher. */
    private void restart() {
        // MODULES is static, so the old instance is replaced in place. The next activity then gets
        // a module without in-memory state.
        for (int i = 0; i < BuildConfig.MODULES.length; i++)
            if (BuildConfig.MODULES[i] instanceof GooglePlay)
                BuildConfig.MODULES[i] = new GooglePlay();
        m_Activity = GameActivityFixture.create();
        m_Play = (GooglePlay)m_Activity.findModuleInstance(GooglePlay.class);
    }

    private static Account addAccount(String name) {
        Account account = new Account(name, "com.google");
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
        return account;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        m_Play.connect();
        idle();
    }

    private static List<String> playCalls() {
        List<String> calls = new ArrayList<String>();
        for (String call : GameActivityFixture.engineCalls())
            if (call.startsWith("GooglePlay."))
                calls.add(call.substring(11));
        return calls;
    }

    private static String lastPlayCall() {
        List<String> calls = playCalls();
        return calls.get(calls.size() - 1);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Spark-GooglePlay"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    private boolean signInCancelledPreference() {
        return m_Activity.getSharedPreferences("GOOGLEPLAYGAMES_PREFERENCES", 0).getBoolean("sign_in_cancelled", false);
    }

    @Test
    public void connectSignsInWithTheDeviceAccountAfterLoadingAchievements() {
        addAccount(ADA);
        assertTrue(m_Play.isServiceAvailable());
        m_Play.connect();
        assertTrue(m_Play.isConnecting());
        idle();
        assertEquals(Arrays.asList("notifyServiceConnected()"), playCalls());
        assertTrue(m_Play.isAchievementHidden("std"));
        assertEquals("ada", m_Play.getPlayerName());
        assertFalse(m_Play.getPlayerID().isEmpty());
        // Stopping drops the connection and resuming restores it. Only an explicit disconnect
        // counts as a cancelled sign-in.
        m_Play.onStop();
        assertFalse(m_Play.isConnected());
        m_Play.onResume();
        idle();
        assertTrue(m_Play.isConnected());
        m_Play.disconnect();
        assertFalse(m_Play.isConnected());
        assertTrue(m_Play.wasSignInCancelled());
    }

    @Test
    public void achievementsAreReadFromTheLoadedOnesAndReportsSent() {
        addAccount(ADA);
        // Nothing is shown before connecting.
        assertFalse(m_Play.showAchievements());
        connect();
        m_Play.reportAchievementProgress("inc", 0.5f);
        m_Play.reportAchievementProgress("std", 1f);
        idle();
        m_Play.onStop();
        m_Play.onResume();
        idle();
        assertEquals(0.5f, m_Play.getAchievementProgress("inc"), 0f);
        assertTrue(m_Play.isAchievementCompleted("std"));
        assertEquals(1f, m_Play.getAchievementProgress("std"), 0f);
        assertTrue(m_Play.showAchievements());
        // The achievements screen is started with request code 1 and the leaderboards with 2.
        assertEquals(1, shadowOf(m_Activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void scoresAreQueuedUntilConnected() {
        addAccount(ADA);
        assertFalse(m_Play.showLeaderboards());
        // Accepted while disconnected; the score reaches the server only after connecting.
        assertTrue(m_Play.submitScore("lb1", 120));
        assertNull(GamesServer.getScore(ADA, "lb1"));
        connect();
        assertEquals(Long.valueOf(120), GamesServer.getScore(ADA, "lb1"));
        assertTrue(m_Play.showLeaderboards());
        assertEquals(2, shadowOf(m_Activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void queueSurvivesARestartAndResendsWhatWasBeingSent() {
        addAccount(ADA);
        connect();
        m_Play.reportAchievementProgress("inc", 0.5f);
        // The in-flight progress is interrupted, and the score is queued while stopped. Both must
        // survive the restart.
        m_Play.onStop();
        m_Play.submitScore("lb1", 7);
        restart();
        connect();
        assertTrue(logged("inc: Resending request."));
        // 0.5 of 4 steps is 2.
        assertEquals(2, GamesServer.getAchievement(ADA, "inc").getCurrentSteps());
        assertEquals(Long.valueOf(7), GamesServer.getScore(ADA, "lb1"));
    }

    @Test
    public void resetsCallTheManagementApiWithTheAccountsToken() throws Exception {
        Account ada = addAccount(ADA);
        connect();
        GamesApiServer.start();
        m_Play.resetAchievements();
        // The resets run off the main looper, so this polls up to 100 × 100 ms = 10 s for all five
        // requests.
        for (int i = 0; i < 100 && GamesApiServer.REQUESTS.size() < 5; i++)
            Thread.sleep(100);
        String token = "?access_token=" + AccountManager.get(m_Activity).peekAuthToken(ada, "oauth2:https://www.googleapis.com/auth/games");
        List<String> expected = Arrays.asList("GET /games/v1/leaderboards" + token, "GET /games/v1/leaderboards" + token + "&pageToken=p2",
            "POST /games/v1management/achievements/reset" + token, "POST /games/v1management/leaderboards/lb1/scores/reset" + token,
            "POST /games/v1management/leaderboards/lb2/scores/reset" + token);
        List<String> requests = new ArrayList<String>(GamesApiServer.REQUESTS);
        // The order across requests isn't fixed, so both lists are compared sorted: GET before
        // POST, achievements before leaderboards, lb1 before lb2.
        Collections.sort(requests);
        assertEquals(expected, requests);
    }

    @Test
    public void queueKeepsTheGreatestProgressAndTheNewestScore() {
        addAccount(ADA);
        m_Play.reportAchievementProgress("inc", 0.25f);
        m_Play.reportAchievementProgress("inc", 0.75f);
        m_Play.reportAchievementProgress("inc", 0.5f);
        m_Play.submitScore("lb1", 50);
        m_Play.submitScore("lb1", 20);
        connect();
        // The greatest progress, 0.75 of 4 steps, is 3, even though 0.5 came last.
        assertEquals(3, GamesServer.getAchievement(ADA, "inc").getCurrentSteps());
        // The newest score wins even though it is lower.
        assertEquals(Long.valueOf(20), GamesServer.getScore(ADA, "lb1"));
    }

    @Test
    public void sendOutcomesRemoveFailuresAndKeepInterruptedOnesForRetry() {
        addAccount(ADA);
        connect();
        // An unknown achievement is dropped, not retried.
        m_Play.reportAchievementProgress("gone", 1f);
        assertTrue(logged("gone: Response: Failed with status: STATUS_ACHIEVEMENT_UNKNOWN"));
        assertTrue(logged("gone: Removing failed request."));
        m_Play.reportAchievementProgress("inc", 0.5f);
        // Stopping while "inc" is in flight interrupts it, and it stays queued until resume.
        m_Play.onStop();
        idle();
        assertTrue(logged("inc: Response: Failed. Will retry later. Status: STATUS_INTERRUPTED"));
        m_Play.onResume();
        idle();
        assertTrue(logged("inc: Response: Completed."));
        m_Play.submitScore("lb1", 1);
        assertTrue(logged("inc: Removing completed request."));
    }

    @Test
    public void activityResultsRetryFailCancelAndReconnect() {
        // With no account, connecting asks for a resolution with request code 1001.
        m_Play.connect();
        idle();
        assertEquals(1001, shadowOf(m_Activity).getLastIntentSenderRequest().requestCode);
        m_Play.onActivityResult(1001, 10003, null);
        assertEquals("notifyServiceConnectionFailed(RESULT_LICENSE_FAILED)", lastPlayCall());
        // That resolution has ended: asking again opens a new one.
        Object failed = shadowOf(m_Activity).getLastIntentSenderRequest();
        connect();
        assertNotSame(failed, shadowOf(m_Activity).getLastIntentSenderRequest());
        addAccount(ADA);
        addAccount("bob@example.com");
        m_Play.onActivityResult(1001, Activity.RESULT_OK, null);
        idle();
        assertEquals("notifyServiceConnected()", lastPlayCall());
        // "authAccount" is the account manager's account-name extra; the account it names becomes
        // the player.
        m_Play.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("authAccount", "bob@example.com"));
        idle();
        assertEquals("bob", m_Play.getPlayerName());
        // Cancelling the account pick is kept in preferences.
        m_Play.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertEquals("notifyServiceConnectionCancel()", lastPlayCall());
        assertTrue(signInCancelledPreference());
        m_Play.showAchievements();
        // This result on the achievements screen reconnects and reopens it, so two starts with
        // code 1 follow.
        m_Play.onActivityResult(1, 10001, null);
        idle();
        assertEquals(1, shadowOf(m_Activity).getNextStartedActivityForResult().requestCode);
        assertEquals(1, shadowOf(m_Activity).getNextStartedActivityForResult().requestCode);
        assertEquals(4, playCalls().size());
    }

    @Test
    public void connectionFailuresEndCancelledUnlessAskedForOrShowTheErrorDialog() {
        Account ada = addAccount(ADA);
        connect();
        // A failure on a connect the user didn't ask for reports SIGN_IN_REQUIRED without opening
        // a resolution, and counts as cancelled.
        AccountManager.get(m_Activity).removeAccountExplicitly(ada);
        m_Play.onStop();
        m_Play.onResume();
        idle();
        assertEquals("notifyServiceConnectionFailed(SIGN_IN_REQUIRED)", lastPlayCall());
        assertNull(shadowOf(m_Activity).getLastIntentSenderRequest());
        assertTrue(m_Play.wasSignInCancelled());
        shadowOf(m_Activity.getPackageManager()).removePackage(GMS);
        assertFalse(m_Play.isServiceAvailable());
        connect();
        assertEquals("notifyServiceConnectionFailed(SERVICE_MISSING)", lastPlayCall());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Connecting again reports the failure again but reuses the dialog already showing.
        connect();
        assertEquals(4, playCalls().size());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // A suspension is reported as a failure named by its cause.
        m_Play.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        assertEquals("notifyServiceConnectionFailed(CAUSE_NETWORK_LOST)", lastPlayCall());
    }
}
