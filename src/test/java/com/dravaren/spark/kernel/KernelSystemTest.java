package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.security.cert.CertificateFactory;

@RunWith(RobolectricTestRunner.class)
public class KernelSystemTest {
    /**
     * The int product fits; declaring MIB long makes 300 * MIB a long product.
     */
    private static final long MIB = 1024 * 1024;
    private TheSecretOrder8Activity m_Activity;
    private Kernel m_Kernel;

    @Before
    public void setUp() {
        m_Activity = GameActivityFixture.create();
        m_Kernel = (Kernel)m_Activity.findModuleInstance(Kernel.class);
    }

    private void setTotalMemory(long aBytes) {
        ActivityManager.MemoryInfo lInfo = new ActivityManager.MemoryInfo();
        lInfo.totalMem = aBytes;
        shadowOf((ActivityManager)m_Activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(lInfo);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowMemoryWarningFinishesTheActivityHoweverItIsClosed() {
        // 200 MiB is under the 300 MiB threshold.
        setTotalMemory(200 * MIB);
        m_Kernel.showLowMemoryWarningIfApplicable();
        idle();
        android.app.AlertDialog lDialog = (android.app.AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("This device does not have enough memory to run Spark Game.", shadowOf(lDialog).getMessage().toString());
        // Cancelling rather than pressing a button must still finish the activity.
        lDialog.cancel();
        idle();
        assertTrue(m_Activity.isFinishing());
    }

    @Test
    public void lowMemoryIsUnder300MiBAndProcMeminfoIsTheFallback() throws Exception {
        // The bound is strict: one byte under 300 MiB is low, exactly 300 MiB is not.
        setTotalMemory(300 * MIB - 1);
        assertTrue(m_Kernel.isLowMemoryDevice());
        setTotalMemory(300 * MIB);
        assertFalse(m_Kernel.isLowMemoryDevice());
        // A total of 0 forces the fallback. That reads the first /proc/meminfo line, MemTotal in
        // KiB, from the machine running the test; ×1024 gives bytes.
        setTotalMemory(0);
        BufferedReader lReader = new BufferedReader(new FileReader("/proc/meminfo"));
        long lKiB = Long.parseLong(lReader.readLine().replaceAll("[^0-9]", ""));
        lReader.close();
        assertEquals(lKiB * 1024, m_Kernel.getTotalMemorySize());
    }

    @Test
    public void deviceFacts() throws Exception {
        // At least the processor count the JVM sees.
        assertTrue(m_Kernel.getNumCores() >= Runtime.getRuntime().availableProcessors());
        assertTrue(m_Kernel.isNetworkAvailable());
        shadowOf((ConnectivityManager)m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(m_Kernel.isNetworkAvailable());
        // Reading the call state needs READ_PHONE_STATE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager lTelephony = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(lTelephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(m_Kernel.isUserInCall());
        shadowOf(lTelephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(m_Kernel.isUserInCall());
        // 2001-09-09 12:00 UTC, in seconds
        assertEquals("9/9/01", m_Kernel.getFormatedDateWithSystemLocale(1000036800L));
        assertTrue(m_Kernel.hasImmersiveMode());
        String lBundle = Kernel.getRootCertificatesBundle();
        // The limit -1 keeps trailing empty parts, so the marker count is always parts minus 1;
        // two certificates split into three parts.
        int lCount = lBundle.split("-----BEGIN CERTIFICATE-----\n", -1).length - 1;
        assertTrue(lCount > 0);
        // Every block must parse as X.509, so the counts match only when none is malformed.
        assertEquals(lCount, CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(lBundle.getBytes())).size());
    }

    @Test
    public void galaxyNoteEdgeOnlyOnSamsungDevicesWithTheEdgeFeature() {
        // Neither the manufacturer nor the feature alone is enough.
        assertFalse(m_Kernel.hasGalaxyNoteEdge());
        ShadowBuild.setManufacturer("samsung");
        assertFalse(m_Kernel.hasGalaxyNoteEdge());
        shadowOf(m_Activity.getPackageManager()).setSystemFeature("com.sec.feature.cocktailpanel", true);
        assertTrue(m_Kernel.hasGalaxyNoteEdge());
    }

    @Test
    public void uniqueDeviceIdIsUnpaddedMd5OfAndroidIdSerialAndSuffix() {
        Settings.Secure.putString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Build.SERIAL is "unknown" here; md5("abc.unknown") = 0277c029...: bytes under 0x10 lose their 0
        assertEquals("277c0293ab8be1a1ba19686aac01fc5", m_Kernel.getUniqueDeviceId());
        assertEquals("405cb3342b5a2f863730acf8ac4eb44", m_Kernel.getUniqueDeviceId("x"));
    }

    @Test
    public void permissionsAreAskedOfTheSystemAndTheAnswerReachesTheEngine() {
        String lCamera = android.Manifest.permission.CAMERA;
        assertFalse(m_Kernel.hasPermission(lCamera));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(lCamera);
        assertTrue(m_Kernel.hasPermission(lCamera));
        m_Kernel.requestPermissions(7, new String[] { lCamera });
        // The request code is passed to the system unchanged.
        assertEquals(7, shadowOf(m_Activity).getLastRequestedPermission().requestCode);
        m_Activity.onRequestPermissionsResult(7, new String[] { lCamera }, new int[] { 0 });
        // The result reaches the engine with the same code, permissions and grant results.
        assertTrue(GameActivityFixture.engineCalls().contains("Kernel.nativeOnPermissionsRequestResult(7, [android.permission.CAMERA], [0])"));
        assertFalse(m_Kernel.shouldShowRequestPermissionRationale(lCamera));
        shadowOf(m_Activity.getPackageManager()).setShouldShowRequestPermissionRationale(lCamera, true);
        assertTrue(m_Kernel.shouldShowRequestPermissionRationale(lCamera));
    }

    @Test
    public void sendEmailOpensAChooserOfAMailtoIntent() {
        assertTrue(m_Kernel.sendEmail("a@b.c", "Subject", "Text", "Send"));
        Intent lMail = shadowOf(m_Activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, lMail.getAction());
        assertEquals("mailto:a@b.c", lMail.getDataString());
        assertEquals("Subject", lMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", lMail.getStringExtra(Intent.EXTRA_TEXT));
        // With activity checking on, a start that no activity resolves fails, and sendEmail
        // answers false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(m_Kernel.sendEmail("a@b.c", "Subject", "Text", "Send"));
    }

    @Test
    public void vibrationPatternSplitsRoundedFramesByIntensity() {
        // 0.06 s = 3.75 frames of 16 ms, rounded to 4; 75 % of each frame on
        m_Kernel.startVibrate(0.06f, 0.75f);
        // No initial delay, then 12 ms on and 4 ms off for each of the 4 frames: 16 × 0.75 = 12.
        long[] lExpected = { 0, 12, 4, 12, 4, 12, 4, 12, 4 };
        assertEquals(java.util.Arrays.toString(lExpected),
            java.util.Arrays.toString(shadowOf((Vibrator)m_Activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));
    }

    @Test
    public void installReferrerIsStoredFromTheBroadcast() {
        // Empty before any referrer broadcast arrives.
        assertEquals("", InstallReferrerReceiver.getReferrerUrl(m_Activity));
        m_Activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        idle();
        assertEquals("utm_source=test", InstallReferrerReceiver.getReferrerUrl(m_Activity));
    }
}
