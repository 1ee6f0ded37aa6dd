package com.dravaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dravaren.downloader.DownloaderActivity;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches DownloaderActivity through the manifest's launcher intent, then
 * TheSecretOrder8Activity, and prints how each ends. Here both end at the signing-certificate
 * check, which only the maker's key passes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @SuppressWarnings("unchecked")
    private static String start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        String name = activityClass.getSimpleName();
        try {
            Robolectric.buildActivity(activityClass, intent).setup();
            return name + " started";
        } catch (Throwable t) {
            String step = "onCreate";
            for (StackTraceElement element : t.getStackTrace())
                if (element.getClassName().equals(activityClass.getName())) {
                    step = element.getMethodName();
                    break;
                }
            return name + " ended at " + step + ": " + t;
        }
    }

    @Test
    public void bothActivitiesEndAtTheSignatureCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest declares a launcher activity", launcher);
        assertEquals(DownloaderActivity.class.getName(), launcher.getComponent().getClassName());

        String launcherEnd = start(launcher);
        String gameEnd = start(new Intent(context, TheSecretOrder8Activity.class));
        System.out.println(launcherEnd);
        System.out.println(gameEnd);

        assertEquals("verifySignature", launcherEnd.replaceAll(".* ended at (\\w+):.*", "$1"));
        assertEquals("verifySignature", gameEnd.replaceAll(".* ended at (\\w+):.*", "$1"));
    }
}
