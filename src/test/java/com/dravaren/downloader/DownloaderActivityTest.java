package com.dravaren.downloader;

import static android.content.DialogInterface.*;
import static com.dravaren.downloader.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    @Test
    public void refusedLicenceRestoresAccessOnTheStorePage() {
        DownloaderActivity a = create();
        assertEquals(app().getString(R.string.unlicensed_dialog_body), click(BUTTON_POSITIVE));
        assertEquals("https://play.google.com/store/apps/details?id=com.dravaren.tso8.gp.full", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void licenceDialogsRetryIgnoreQuitAndApplicationError() {
        DownloaderActivity a = create();
        ((AlertDialog)callInstanceMethod(a, "createLicenceCheckDialog", from(IExpansionPolicy.class, a.getLicensePolicy()), from(boolean.class, true))).show();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.unlicensed_dialog_retry_body), click(BUTTON_POSITIVE));
        assertNotSame(retry, ShadowAlertDialog.getLatestAlertDialog()); // checked again, refused again
        click(BUTTON_NEUTRAL); // [Ignore]
        assertEquals("RequestRead", state(a));
        ((AlertDialog)callInstanceMethod(a, "createApplicationErrorDialog", from(int.class, 5))).show();
        assertEquals("ERROR_INVALID_PUBLIC_KEY (5)", click(BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
        DownloaderActivity b = create();
        click(BUTTON_NEGATIVE); // Quit
        assertTrue(b.isFinishing());
    }

    @Test
    public void deliveredFilesLaunchTheGame() throws Exception {
        grant(READ, WRITE);
        licensed("");
        obb(4096);
        DownloaderActivity a = create();
        assertEquals("com.dravaren.tso8.gp.full.TheSecretOrder8Activity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void expansionFilesFromMetaDataMustHaveTheirSize() throws Exception {
        DownloaderActivity a = create();
        assertEquals(1, ((Object[])callInstanceMethod(a, "getExpansionFiles")).length);
        assertEquals("patch.2.com.dravaren.tso8.gp.full.obb", DownloaderActivity.getExpansionAPKFileName(app(), false, 2));
        File f = obb(100);
        assertFalse((Boolean)callInstanceMethod(a, "expansionFilesDelivered"));
        assertTrue(f.exists());
        assertFalse(ExpansionDownloader.doesFileExist(app(), MAIN, 4096, true));
        assertFalse(f.exists());
    }

    @Test
    public void storagePermissionsAskedThenDownloadStarts() throws Exception {
        licensed("");
        DownloaderActivity a = create();
        assertEquals(app().getString(R.string.permission_retry_rationale), click(BUTTON_POSITIVE));
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        grant(READ);
        answer(a, 100, READ, 0);
        click(BUTTON_POSITIVE);
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        grant(WRITE);
        answer(a, 101, WRITE, 0);
        assertEquals("Download", state(a));
        ((Thread)getField(a, "m_Downloader")).join(10000);
    }

    @Test
    public void launchStateBranches() {
        licensed("");
        DownloaderActivity a = create();
        click(BUTTON_POSITIVE);
        answer(a, 100, READ, -1); // asked before, no rationale: settings
        assertEquals(app().getString(R.string.permission_settings_rationale), click(BUTTON_POSITIVE));
        assertEquals("WaitForResume", state(a));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        grant(READ);
        callInstanceMethod(a, "onResume");
        assertEquals("RequestWrite", state(a));
        click(BUTTON_POSITIVE);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        answer(a, 101, WRITE, -1);
        assertEquals(app().getString(R.string.permission_retry_rationale), click(BUTTON_NEGATIVE)); // Cancel: Exit
        assertTrue(a.isFinishing());
        DownloaderActivity b = create();
        state(b, "Failed");
        assertEquals(19, (int)getField(b, "m_State"));
        assertTrue(b.isFinishing());
        assertFalse(DownloaderActivity.verifyPermissions(new int[0]));
        assertFalse(DownloaderActivity.verifyPermissions(new int[] { 0, -1 }));
    }
}
