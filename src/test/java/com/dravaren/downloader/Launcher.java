package com.dravaren.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.Window;

import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.dravaren.downloader.google.GoogleExpansionPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The launcher behind its signature check (NOTES.md): built, then the steps onCreate runs after the check. */
final class Launcher {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DownloaderActivity create() {
        DownloaderActivity a = Robolectric.buildActivity(DownloaderActivity.class).get();
        ReflectionHelpers.setField(a, "m_SharedPreferences", a.getSharedPreferences("Launcher", Context.MODE_PRIVATE));
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ReflectionHelpers.callInstanceMethod(a, "initializeDownloadUI");
        a.onDownloadStateChanged(1);
        state(a, "CheckLicense");
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** setLaunchState(LaunchState.name). */
    static void state(DownloaderActivity a, String name) {
        Class<?> c = ReflectionHelpers.loadClass(a.getClass().getClassLoader(), DownloaderActivity.class.getName() + "$LaunchState");
        ReflectionHelpers.callInstanceMethod(a, "setLaunchState", ClassParameter.from(c, ReflectionHelpers.callStaticMethod(c, "valueOf", ClassParameter.from(String.class, name))));
    }

    static String state(DownloaderActivity a) {
        return ReflectionHelpers.getField(a, "m_LaunchState").toString();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** A licensed answer with the given extras, as the licence check passes a verified one to the policy. */
    static void licensed(String extra) {
        new GoogleExpansionPolicy(app(), true).processServerResponse(Policy.LICENSED, ResponseData.parse("0|7|" + app().getPackageName() + "|1|u|0:" + extra));
    }
}
