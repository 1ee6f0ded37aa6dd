package com.dravaren.downloader;

import static android.content.DialogInterface.*;
import static com.dravaren.downloader.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String MAIN = "main.1." + app().getPackageName() + ".obb";
    static final int[] GRANTED = { 0 }, DENIED = { -1 };

    /** Clicks a button of the latest dialog; returns the dialog's message. */
    static String click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView)d.findViewById(android.R.id.message)).getText().toString();
    }

    static void show(DownloaderActivity a, String method, ClassParameter<?>... args) {
        ((AlertDialog)ReflectionHelpers.callInstanceMethod(a, method, args)).show();
    }

    static File obb(long size) throws Exception {
        File f = new File(ExpansionDownloader.getSaveFilePath(app()), MAIN);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        return f;
    }

    @Test
    public void refusedLicenceRestoresAccessOnTheStorePage() {
        DownloaderActivity a = create();
        assertEquals(app().getString(R.string.unlicensed_dialog_body), click(BUTTON_POSITIVE));
        assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void licenceDialogsRetryIgnoreQuitAndApplicationError() {
        DownloaderActivity a = create();
        show(a, "createLicenceCheckDialog", ClassParameter.from(IExpansionPolicy.class, a.getLicensePolicy()), ClassParameter.from(boolean.class, true));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.unlicensed_dialog_retry_body), click(BUTTON_POSITIVE));
        assertNotSame(retry, ShadowAlertDialog.getLatestAlertDialog()); // checked again, refused again
        click(BUTTON_NEUTRAL); // [Ignore]
        assertEquals("RequestRead", state(a));
        DownloaderActivity b = create();
        click(BUTTON_NEGATIVE); // Quit
        assertTrue(b.isFinishing());
        DownloaderActivity c = create();
        show(c, "createApplicationErrorDialog", ClassParameter.from(int.class, 5));
        assertEquals("ERROR_INVALID_PUBLIC_KEY (5)", click(BUTTON_POSITIVE));
        assertTrue(c.isFinishing());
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
        Object[] files = ReflectionHelpers.callInstanceMethod(a, "getExpansionFiles");
        assertEquals(1, files.length);
        assertEquals(MAIN, ReflectionHelpers.getField(files[0], "File"));
        assertEquals(4096L, (long)ReflectionHelpers.getField(files[0], "FileSize"));
        assertEquals("patch.2." + app().getPackageName() + ".obb", DownloaderActivity.getExpansionAPKFileName(app(), false, 2));
        File f = obb(100);
        assertFalse((Boolean)ReflectionHelpers.callInstanceMethod(a, "expansionFilesDelivered"));
        assertTrue(f.exists());
        assertFalse(ExpansionDownloader.doesFileExist(app(), MAIN, 4096, true));
        assertFalse(f.exists());
    }

    @Test
    public void storagePermissionsAskedThenDownloadStarts() throws Exception {
        licensed("");
        DownloaderActivity a = create();
        assertEquals(app().getString(R.string.permission_retry_rationale), click(BUTTON_POSITIVE));
        assertEquals("WaitForResponse", state(a));
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        grant(READ);
        a.onRequestPermissionsResult(100, new String[] { READ }, GRANTED);
        click(BUTTON_POSITIVE);
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        grant(WRITE);
        a.onRequestPermissionsResult(101, new String[] { WRITE }, GRANTED);
        assertEquals("Download", state(a));
        ReflectionHelpers.<Thread>getField(a, "m_Downloader").join(10000);
    }

    @Test
    public void launchStateBranches() {
        licensed("");
        DownloaderActivity a = create();
        click(BUTTON_POSITIVE);
        a.onRequestPermissionsResult(100, new String[] { READ }, DENIED); // asked before, no rationale: settings
        assertEquals(app().getString(R.string.permission_settings_rationale), click(BUTTON_POSITIVE));
        assertEquals("WaitForResume", state(a));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        grant(READ);
        ReflectionHelpers.callInstanceMethod(a, "onResume");
        assertEquals("RequestWrite", state(a));
        click(BUTTON_POSITIVE);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        a.onRequestPermissionsResult(101, new String[] { WRITE }, DENIED);
        assertEquals(app().getString(R.string.permission_retry_rationale), click(BUTTON_NEGATIVE)); // Cancel: Exit
        assertTrue(a.isFinishing());
        DownloaderActivity b = create();
        state(b, "Failed");
        assertEquals(19, (int)ReflectionHelpers.getField(b, "m_State"));
        assertTrue(b.isFinishing());
        assertFalse(DownloaderActivity.verifyPermissions(new int[0]));
        assertFalse(DownloaderActivity.verifyPermissions(new int[] { 0, -1 }));
    }
}
