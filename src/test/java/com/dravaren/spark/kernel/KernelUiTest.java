package com.dravaren.spark.kernel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.ActivityInfo.*;
import static android.view.KeyEvent.*;
import static android.view.View.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.view.inputmethod.*;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import com.dravaren.module.ActivityEventDispatcher;
import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KernelUiTest {
    /**
     * System UI flags the decor view is expected to hold whenever the game is in immersive mode.
     */
    private static final int IMMERSIVE = SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN
            | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs aTask on an engine thread while the UI thread works, as the engine calls Kernel. */
    private static void engine(final Runnable aTask) throws Exception {
        final Throwable[] error = new Throwable[1];
        Thread thread = new Thread(() -> { try { aTask.run(); } catch (Throwable e) { error[0] = e; } });
        thread.start();
        // Idles the main looper while the engine thread lives, so calls that wait for the UI
        // thread can finish. The 5 ms join keeps the polling short.
        while (thread.isAlive()) { idle(); thread.join(5); }
        // Runs whatever the engine thread posted just before it ended.
        idle();
        // A failed assertion on the engine thread becomes a failure of the test.
        if (error[0] != null) throw new AssertionError(error[0]);
    }

    /** The game activity behind the check, its window then shown and focused as after onResume. */
    private static Kernel start() {
        TheSecretOrder8Activity activity = GameActivityFixture.create();
        // Attaches the decor view so it gets a view root, which the focus change below needs.
        activity.getWindowManager().addView(activity.getWindow().getDecorView(), activity.getWindow().getAttributes());
        idle();
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle();
        // Clears the startup output so the checks see only what follows.
        ShadowLog.clear();
        return (Kernel)activity.findModuleInstance(Kernel.class);
    }

    private static void autoRotate(Activity aActivity, int aOn) {
        Settings.System.putInt(aActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, aOn);
    }

    /** The engine calls but the insets that each layout pass reports. */
    private static List<String> engineCallsButInsets() {
        List<String> calls = GameActivityFixture.engineCalls();
        calls.removeIf(call -> call.startsWith("Kernel.nativeSetWindowInsets"));
        return calls;
    }

    private static ViewGroup decor(Kernel aKernel) {
        return (ViewGroup)aKernel.getMainActivity().getWindow().getDecorView();
    }

    private static float[] splashMatrix() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ImageView image = popup.getContentView().findViewById(R.id.splashscreen);
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // Keeps only the scale and translation: scaleX, scaleY, transX, transY.
        return new float[] { values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
    }

    @Test
    public void splashScreenShowsTheImageScaledToTheScreenUntilRemoved() throws Exception {
        final Kernel kernel = start();
        // The 320x470 screen, taken as 470x320, is wider than the 64x48 image: stretched to fill it.
        assertArrayEquals(new float[] { 470f / 64, 320f / 48, 0, 0 }, splashMatrix(), 1e-3f);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        engine(() -> kernel.getSplashScreen().removeSplashScreen());
        assertFalse(popup.isShowing());
        // Removed before the UI thread ran its task, the splash never shows.
        kernel.getSplashScreen().showSplashScreen();
        kernel.getSplashScreen().removeSplashScreen();
        idle();
        // The same popup as before means the second show created none.
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void splashScreenOnANarrowerScreenFitsTheHeightAndCentres() {
        RuntimeEnvironment.setQualifiers("w480dp-h400dp");
        start();
        // At 480x400 the screen is narrower than the 64x48 image (1.2 against 1.33). A scale of
        // 400 / 48 ≈ 8.33 fills the height, so the image is about 533 wide. It moves left by about
        // 26.7 to stay centred.
        float scale = 400f / 48;
        assertArrayEquals(new float[] { scale, scale, 240 - 32 * scale, 0 }, splashMatrix(), 1e-3f);
    }

    @Test
    public void immersiveModeInsetsCutoutsAndKeepScreenOn() throws Exception {
        final Kernel kernel = start();
        ViewGroup decor = decor(kernel);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // Clearing the flags and reporting the change must bring immersive mode straight back.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // With no change reported, the engine can still ask for immersive mode again.
        engine(kernel::enterImmersiveMode);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        ShadowLog.clear();
        // On the 320x470 screen this frame leaves insets of 10 left, 24 top, 320 - 300 = 20 right
        // and 470 - 422 = 48 bottom.
        decor.layout(10, 24, 300, 422);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Only the cutout's top of 80 is set, and it is reported in left, top, right, bottom
        // order.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
        assertEquals(asList("Kernel.nativeSetWindowInsets(10, 24, 20, 48)", "Kernel.nativeSetWindowDisplayCutouts(0, 80, 0, 0)"),
                GameActivityFixture.engineCalls());

        engine(() -> kernel.setKeepScreenOn(true));
        assertNotEquals(0, kernel.getMainActivity().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        engine(() -> kernel.setKeepScreenOn(false));
        assertEquals(0, kernel.getMainActivity().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void noInsetsForAnEmptyRootOrOneBeyondTheScreenNorCutoutsWithoutCutout() {
        ViewGroup decor = decor(start());
        // No insets are reported for a frame wider than the 320 screen, nor for one of height
        // zero. Insets with no cutout report no cutouts.
        decor.layout(0, 0, 400, 470);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.layout(0, 0, 320, 0);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(asList(), GameActivityFixture.engineCalls());
    }

    @Test
    public void orientationIsPinnedWhileAutoRotateIsOffAndTheManifestsReturns() throws Exception {
        RuntimeEnvironment.setQualifiers("land");
        TheSecretOrder8Activity activity = GameActivityFixture.build();
        // The system requests the manifest's orientation before onCreate; Robolectric does not.
        activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        ((ActivityEventDispatcher)activity.findModuleInstance(ActivityEventDispatcher.class)).onCreate(activity, null);
        final Kernel kernel = (Kernel)activity.findModuleInstance(Kernel.class);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // With auto-rotate on, the lock widens to either landscape by sensor.
        autoRotate(activity, 1);
        engine(kernel::updateOrientationLock);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Rotation 2 is 180 degrees. Both orientation getters report it, and it counts as
        // reversed.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(2);
        assertEquals(asList(2, 2, true), asList(kernel.getInterfaceOrienatation(), kernel.getSurfaceOrienatation(), kernel.isOrientationReversed()));
    }

    @Test
    public void lockingPicksTheReverseVariantsByRotation() throws Exception {
        // By rotation 0, 90, 180, 270: portrait (1), reverse portrait (9); landscape (0), reverse landscape (8).
        int[][] expected = { { 1, 9, 9, 1 }, { 0, 0, 8, 8 } };
        for (int land = 0; land < 2; land++) {
            RuntimeEnvironment.setQualifiers(land == 0 ? "port" : "land");
            final Kernel kernel = (Kernel)GameActivityFixture.create().findModuleInstance(Kernel.class);
            Activity activity = kernel.getMainActivity();
            for (int rotation = 0; rotation < 4; rotation++) {
                shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
                // Unlocks first, on the UI thread, so each engine call below starts from the
                // unlocked state.
                autoRotate(activity, 1);
                kernel.updateOrientationLock();
                autoRotate(activity, 0);
                engine(kernel::updateOrientationLock);
                assertEquals(expected[land][rotation], activity.getRequestedOrientation());
                assertEquals(rotation >= 2, kernel.isOrientationReversed());
            }
        }
    }

    @Test
    public void textInputTypesIntoTheEngineUntilHidden() throws Exception {
        final Kernel before = start();
        engine(() -> before.showTextInput(0, 0, 10, 10));
        final Kernel kernel = start();
        InputMethodManager keyboard = (InputMethodManager)kernel.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        engine(() -> kernel.showTextInput(10, 20, 200, 40));
        // Showing text input focuses a DummyEdit placed at the given rectangle.
        DummyEdit edit = (DummyEdit)decor(kernel).findFocus();
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams)edit.getLayoutParams();
        assertEquals(asList(10, 20, 200, 55), asList(place.leftMargin, place.topMargin, place.width, place.height));
        assertTrue(shadowOf(keyboard).isSoftInputVisible() && kernel.isKeyboardVisible());

        ShadowLog.clear();
        InputConnection input = edit.onCreateInputConnection(new EditorInfo());
        input.commitText("hi", 1);
        input.setComposingText("h", 1);
        input.sendKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_ENTER));
        input.sendKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_ENTER));
        input.deleteSurroundingText(1, 0);
        edit.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_A));
        edit.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_A));
        edit.dispatchKeyEventPreIme(new KeyEvent(ACTION_UP, KEYCODE_BACK));
        decor(kernel).getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        // Enter goes as key 66, and deleting one character goes as key 67 down and up. A typed A
        // key is committed as text. Back before the IME and a layout pass each report focus lost.
        assertEquals(asList("Kernel.nativeCommitText(hi, 1)", "Kernel.nativeSetComposingText(h, 1)", "Kernel.onNativeKeyDown(66)",
                "Kernel.onNativeKeyUp(66)", "Kernel.onNativeKeyDown(67)", "Kernel.onNativeKeyUp(67)", "Kernel.nativeCommitText(a, 1)",
                "Kernel.onNativeKeyboardFocusLost()", "Kernel.onNativeKeyboardFocusLost()"), engineCallsButInsets());

        engine(kernel::hideTextInput);
        assertEquals(GONE, edit.getVisibility());
        assertFalse(shadowOf(keyboard).isSoftInputVisible() || kernel.isKeyboardVisible());
    }

    /**
     * Builds and shows a dialog from an engine thread, then returns the one that reached the
     * screen.
     */
    private static android.app.AlertDialog alert(final Kernel aKernel, final int aOrder, final String... aLabels) throws Exception {
        engine(() -> aKernel.createAlertDialog("Title", "Message", aOrder, aLabels).show());
        return (android.app.AlertDialog)ShadowDialog.getLatestDialog();
    }

    @Test
    public void alertDialogReportsThePressedLabelAndDismissal() throws Exception {
        final Kernel kernel = start();
        android.app.AlertDialog dialog = alert(kernel, 0, "Yes", "No");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The negative button holds the second label, index 1. Dismissal is reported after the
        // press.
        assertEquals(asList("AlertDialog.notifyButtonPressed(AlertDialog, 1)", "AlertDialog.notifyDismiss(AlertDialog)"), engineCallsButInsets());

        // Shown and dismissed on the engine thread before the UI thread ran anything, the dialog
        // never appears.
        Thread engine = new Thread(() -> { AlertDialog late = kernel.createAlertDialog(null, "Late", 0, new String[] { "OK" }); late.show(); late.dismiss(); });
        engine.start();
        engine.join();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Dismissed twice before the UI thread runs either task.
        final AlertDialog twice = kernel.createAlertDialog(null, "Twice", 0, new String[] { "OK" });
        twice.show();
        engine = new Thread(() -> { twice.dismiss(); twice.dismiss(); });
        engine.start();
        engine.join();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alertButtonsTakeTheProbedSlotsByOrder() throws Exception {
        final Kernel kernel = start();
        // Here the probe finds the positive slot left, then neutral, then negative; - marks an unused slot.
        String[] expected = { "a-b", "a-b", "b-a", "abc", "abc", "cba" };
        for (int i = 0; i < 6; i++) {
            // Orders 0 to 2 are tried first with two labels, then with three.
            android.app.AlertDialog dialog = i < 3 ? alert(kernel, i, "a", "b") : alert(kernel, i - 3, "a", "b", "c");
            ViewGroup bar = (ViewGroup)dialog.getButton(BUTTON_POSITIVE).getParent();
            String slots = "";
            for (int child = 0; child < bar.getChildCount(); child++)
                if (bar.getChildAt(child) instanceof Button)
                    slots += bar.getChildAt(child).getVisibility() == VISIBLE ? ((Button)bar.getChildAt(child)).getText() : "-";
            assertEquals(expected[i], slots);
            dialog.dismiss();
        }
    }

    @Test(timeout = 30000)
    public void webHostLoadsNavigatesAndReportsPagesUnderItsRoot() throws Exception {
        final Kernel kernel = start();
        final WebHost[] host = new WebHost[1];
        engine(() -> host[0] = kernel.createWebHost());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView view = (WebView)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The host is a fullscreen dialog with the WebView as the first child of its content.
        assertTrue(dialog.isShowing() && dialog.getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowFullscreen }).getBoolean(0, false));
        ShadowWebView web = shadowOf(view);
        // Finishes the first page load before the log is cleared, so only the loads below count.
        web.performSuccessfulPageLoadClientCallbacks();
        ShadowLog.clear();
        final String root = "http://127.0.0.1/game/";
        engine(() -> host[0].loadUrl(root));
        // A load from the engine is reported as a start, then a finish.
        assertEquals(asList("WebHost.onLoadStart(WebHost)", "WebHost.onLoadFinish(WebHost)"), GameActivityFixture.engineCalls());
        web.pushEntryToHistory(root);
        web.pushEntryToHistory(root + "next");
        engine(() -> { assertTrue(host[0].canGoBack()); host[0].goBack(); assertTrue(host[0].canGoForward());
            host[0].goForward(); assertFalse(host[0].canGoForward()); host[0].reload(); assertTrue(host[0].isLoading());
            host[0].stop(); assertFalse(host[0].isLoading()); });
        assertEquals(1, web.getReloadInvocations());

        ShadowLog.clear();
        WebViewClient client = web.getWebViewClient();
        // A URL outside the root is not overridden; it is put to the engine through shouldLoadUrl,
        // and its page start reports nothing. An error on a page under the root is reported with
        // its description.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/other"));
        client.onPageStarted(view, "http://127.0.0.1/other", null);
        client.onReceivedError(view, -2, "offline", root + "next");
        engine(() -> host[0].loadHtmlString("<p>hi</p>", null));
        assertEquals(asList("WebHost.shouldLoadUrl(WebHost, http://127.0.0.1/other)", "WebHost.onLoadError(WebHost, offline)",
                "WebHost.onLoadStart(WebHost)", "WebHost.onLoadFinish(WebHost)"), GameActivityFixture.engineCalls());
        // The HTML string reaches the WebView unchanged.
        assertEquals("<p>hi</p>", web.getLastLoadData().data);
        engine(() -> host[0].dismiss());
        assertFalse(dialog.isShowing());
        // From the UI thread itself the work runs at once, with no wait (the timeout would end one).
        long start = System.nanoTime();
        final WebHost inline = kernel.createWebHost();
        assertTrue(System.nanoTime() - start < 5_000_000_000L && ShadowDialog.getLatestDialog().isShowing());
        engine(inline::dismiss);
    }
}
