package com.dravaren.sparkpromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dravaren.module.ActivityEventDispatcher;
import com.dravaren.sparkpromo.google.push.Push;
import com.dravaren.sparkpromo.google.services.GoogleAppInvite;
import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;
import com.google.android.gms.appinvite.internal.AppInviteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SparkPromoTest {
    /**
     * Registers a package under the Play services name. Without it, the push check fails with
     * SERVICE_MISSING and shows a dialog.
     */
    private static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String call : GameActivityFixture.engineCalls())
            if (call.startsWith(prefix))
                found.add(call);
        return found;
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(message))
                return true;
        return false;
    }

    @Test
    public void loadsPushAndInviteModulesRelaysResultsAndReleasesThemOnDestroy() {
        installPlayServices();
        TheSecretOrder8Activity activity = GameActivityFixture.create();
        // The activity creates the single SparkPromo. Here only the Google push and invite modules
        // load.
        SparkPromo promo = SparkPromo.getInstance();
        assertTrue(promo.getPush() instanceof Push);
        assertTrue(promo.getAppInvite() instanceof GoogleAppInvite);
        assertNull(promo.getGooglePlayStore());
        assertNull(promo.getAmazonStore());

        ActivityEventDispatcher dispatcher = (ActivityEventDispatcher)activity.findModuleInstance(ActivityEventDispatcher.class);
        // Request code 2001 goes to the invite module. RESULT_CANCELED (0) with no data reports an
        // empty id list.
        dispatcher.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("GoogleAppInvite.invitationResult(0, )"), calls("GoogleAppInvite."));

        dispatcher.onDestroy();
        // Destroy drops the singleton and the modules it held.
        assertNull(SparkPromo.getInstance());
        assertNull(promo.getAppInvite());
    }

    @Test
    public void pushThatFailsToConstructFallsBackToTheAbsentAmazonPush() {
        // Without an activity Google's Push throws while checking Play services; Amazon's is absent.
        SparkPromo promo = new SparkPromo(null, null);
        assertNull(promo.getPush());
        assertTrue(promo.getAppInvite() instanceof GoogleAppInvite);
    }

    @Test
    public void testDialogShowsMessageAndOkReportsTestFinished() {
        GameActivityFixture.create();
        // The call returns at once; the dialog appears only once the main looper runs.
        assertTrue(SparkPromo.getInstance().getSparkPromoTestJavaObj().someTestMethod("Hello engine"));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello engine", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // OK closes the dialog and reports a fixed message.
        assertEquals(List.of("SparkPromoTestJavaClass.notifyTestFinished(Wow, this is working!)"), calls("SparkPromoTestJavaClass."));
    }

    @Test
    public void registrationHandsTheKeptInstanceTokenToTheEngine() {
        installPlayServices();
        GameActivityFixture.create();
        Push push = (Push)SparkPromo.getInstance().getPush();
        // Each request is idled to completion before the next, so the second is not dropped. Both
        // get the same kept token.
        push.requestRegistrationId("sender");
        idle();
        push.requestRegistrationId("sender");
        idle();
        List<String> tokens = calls("Push.setRegistrationId(");
        assertEquals(2, tokens.size());
        // The token between the parentheses is not empty.
        assertTrue(tokens.get(0).length() > "Push.setRegistrationId()".length());
        assertEquals(tokens.get(0), tokens.get(1));
    }

    @Test
    public void oneRequestAtATimeAndAFailedRequestLetsTheNextOneThrough() {
        installPlayServices();
        GameActivityFixture.create();
        Push push = (Push)SparkPromo.getInstance().getPush();
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)app.getSystemService(Application.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();

        // No active network makes getInstanceId fail, and the failure is logged under the Push
        // tag.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        push.requestRegistrationId("sender");
        idle();
        assertTrue(logged("Push", "getInstanceId failed"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Two requests come before any idle, so the second is dropped while the first is in
        // flight. The earlier failure does not block the first.
        push.requestRegistrationId("sender");
        push.requestRegistrationId("sender");
        idle();
        assertEquals(1, calls("Push.setRegistrationId(").size());
    }

    @Test
    public void missingPlayServicesShowTheErrorDialogAndMakeNoRequest() {
        GameActivityFixture.create();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Without the Play services package, startup shows the error by its status name.
        assertEquals("SERVICE_MISSING", shadowOf(dialog).getMessage().toString());

        ((Push)SparkPromo.getInstance().getPush()).requestRegistrationId("sender");
        idle();
        // No request goes out, and nothing reaches the engine.
        assertTrue(calls("Push.").isEmpty());
    }

    @Test
    public void invitesAreReceivedSentAndConverted() {
        installPlayServices();
        TheSecretOrder8Activity activity = GameActivityFixture.create();
        // These are the extras an invite leaves on the launch intent.
        activity.setIntent(new Intent()
            .putExtra("com.google.android.gms.appinvite.INVITATION_ID", "inv-1")
            .putExtra("com.google.android.gms.appinvite.DEEP_LINK", "https://example.com/promo")
            .putExtra("com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE", true));
        GoogleAppInvite invite = (GoogleAppInvite)SparkPromo.getInstance().getAppInvite();
        invite.checkInvitation();
        idle();
        assertEquals(List.of("GoogleAppInvite.invitationAccepted(inv-1, https://example.com/promo, true)"), calls("GoogleAppInvite."));

        invite.sendInvite("Join", "Play with me", "https://example.com/join", "https://example.com/i.png", "Install");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", started.getAction());
        assertEquals("Play with me", started.getStringExtra("com.google.android.gms.appinvite.MESSAGE"));

        // RESULT_OK (-1) with two ids reports them joined by a comma.
        Intent answer = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[] { "a1", "b2" });
        ((ActivityEventDispatcher)activity.findModuleInstance(ActivityEventDispatcher.class)).onActivityResult(2001, Activity.RESULT_OK, answer);
        assertTrue(calls("GoogleAppInvite.").contains("GoogleAppInvite.invitationResult(-1, a1,b2)"));

        invite.convertInvitation("inv-1");
        idle();
        // The conversion is recorded by the invite service.
        assertTrue(AppInviteService.getInstance().isConverted("inv-1"));
    }

    @Test
    public void failedConnectionReleasesTheClientSoConvertOnlyLogs() {
        // Without Play services the connection fails and the client is released. Converting is
        // then skipped with a log line.
        GameActivityFixture.create();
        GoogleAppInvite invite = (GoogleAppInvite)SparkPromo.getInstance().getAppInvite();
        invite.checkInvitation();
        idle();
        invite.convertInvitation("inv-2");
        idle();
        assertTrue(logged("GoogleAppInvite", "updating invitation was skipped"));
        assertFalse(AppInviteService.getInstance().isConverted("inv-2"));
    }
}
