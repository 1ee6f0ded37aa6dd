package com.dravaren.downloader;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.dravaren.downloader.google.GoogleExpansionPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** The launcher behind its signature check (NOTES.md): built, then the steps onCreate runs after the check. */
final class Launcher {
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Follows the expansion file naming main.<version code>.<package>.obb.
     */
    static final String MAIN = "main.1.com.dravaren.tso8.gp.full.obb";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * get() runs no lifecycle callbacks, so the fields and calls that onCreate makes after its
     * signature check are supplied here.
     */
    static DownloaderActivity create() {
        DownloaderActivity a = Robolectric.buildActivity(DownloaderActivity.class).get();
        setField(a, "m_SharedPreferences", a.getSharedPreferences("Launcher", Context.MODE_PRIVATE));
        callInstanceMethod(a, "initializeDownloadUI");
        a.onDownloadStateChanged(1);
        state(a, "CheckLicense");
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The nested enum is loaded through the activity's class loader, so the value matches the
     * class the sandbox instrumented.
     */
    static void state(DownloaderActivity a, String name) {
        Class<?> c = loadClass(a.getClass().getClassLoader(), DownloaderActivity.class.getName() + "$LaunchState");
        callInstanceMethod(a, "setLaunchState", from(c, callStaticMethod(c, "valueOf", from(String.class, name))));
    }

    static String state(DownloaderActivity a) {
        return getField(a, "m_LaunchState").toString();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** A permission request's answer, as the system delivers it. */
    static void answer(DownloaderActivity a, int code, String permission, int result) {
        // These are the extras that Activity.dispatchRequestPermissionsResult reads. The method is
        // hidden, so it is called by reflection.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult", from(int.class, code), from(Intent.class, data));
    }

    /** A licensed answer, as the licence check passes a verified one to the policy. */
    static void licensed(String extra) {
        // The fields before the colon are response code, nonce, package, version code, user id and
        // timestamp. The extras follow the colon.
        new GoogleExpansionPolicy(app(), true).processServerResponse(Policy.LICENSED, ResponseData.parse("0|7|p|1|u|0:" + extra));
    }

    /** Clicks a button of the latest dialog; returns the dialog's message. */
    static String click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle();
        // The message is read after the click, from the dialog's view, which still holds it.
        return ((TextView)d.findViewById(android.R.id.message)).getText().toString();
    }

    static File obb(long size) throws Exception {
        File f = new File(ExpansionDownloader.getSaveFilePath(app()), MAIN);
        f.getParentFile().mkdirs();
        // setLength gives the file exactly `size` bytes without writing any data.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        return f;
    }
}
