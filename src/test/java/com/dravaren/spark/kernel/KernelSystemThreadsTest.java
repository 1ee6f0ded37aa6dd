package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravaren.module.ActivityEventDispatcher;
import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class KernelSystemThreadsTest {

    private static boolean logged(String aCall) {
        return GameActivityFixture.engineCalls().contains(aCall);
    }

    /**
     * Counts every frame callback logged so far. The log keeps earlier frames, so callers take
     * differences.
     */
    private static int frames() {
        int lCount = 0;
        for (String lCall : GameActivityFixture.engineCalls())
            if (lCall.startsWith("Kernel.nativeChoreographerFrameCallback("))
                lCount++;
        return lCount;
    }

    /**
     * Moves the main looper clock on in 10 ms steps and returns how many frames arrived meanwhile.
     * An aMillis of 100 gives ten steps.
     */
    private static int framesDuring(long aMillis) {
        int lBefore = frames();
        for (long lTime = 0; lTime < aMillis; lTime += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return frames() - lBefore;
    }

    @Test
    public void gameThreadCallsRunOnTheUiThread() throws Exception {
        TheSecretOrder8Activity lActivity = GameActivityFixture.create();
        final Kernel lKernel = (Kernel)lActivity.findModuleInstance(Kernel.class);
        // The async call is made first and returns at once. The blocking call then holds the game
        // thread until the main looper is idled.
        FutureTask<Boolean> lSync = new FutureTask<Boolean>(() -> lKernel.runOnUiThread(5L));
        Thread lGameThread = new Thread(() -> { lKernel.runOnUiThreadAsync(6L); lSync.run(); });
        lGameThread.start();
        // This is a bounded wait. The thread stays blocked because nothing idles the main looper
        // yet.
        lGameThread.join(200);
        // the game thread waits for the UI thread, which has run nothing yet
        assertFalse(lSync.isDone());
        assertFalse(logged("Kernel.nativeInvokeOnUIThread(6)"));
        // One idle may come before the blocking call has posted its task, so keep idling until it
        // completes.
        while (!lSync.isDone())
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lSync.get());
        assertTrue(logged("Kernel.nativeInvokeOnUIThread(6)"));
        assertTrue(logged("Kernel.nativeInvokeOnUIThread(5)"));
    }

    @Test
    public void choreographerSendsFramesUntilStoppedOrPaused() {
        TheSecretOrder8Activity lActivity = GameActivityFixture.create();
        Kernel lKernel = (Kernel)lActivity.findModuleInstance(Kernel.class);
        ActivityEventDispatcher lDispatcher = (ActivityEventDispatcher)lActivity.findModuleInstance(ActivityEventDispatcher.class);
        // frames come only as the clock moves on, one each 10 ms
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        lKernel.startChoreographer();
        assertTrue(framesDuring(100) > 3);
        lDispatcher.onPause();
        // Lets a frame posted before the pause come through, so the zero below counts only frames
        // after it.
        framesDuring(20);
        assertEquals(0, framesDuring(100));
        lDispatcher.onResume();
        assertTrue(framesDuring(100) > 3);
        // stopping ends the frames at once, and onResume does not post the callback again
        lKernel.stopChoreographer();
        framesDuring(20);
        assertEquals(0, framesDuring(100));
        lDispatcher.onPause();
        lDispatcher.onResume();
        assertEquals(0, framesDuring(100));
        // started again, one frame each 10 ms
        lKernel.startChoreographer();
        // Exactly 100 / 10 = 10 frames, so a restart posts one callback, not two.
        assertEquals(10, framesDuring(100));
    }

    @Test
    public void frameListenerPassesItsTwoValues() {
        GameActivityFixture.build();
        // A null surface is passed on as null, with both numbers unchanged.
        new FrameListener(3L, 4L).onFrameAvailable(null);
        assertTrue(logged("FrameListener.notifyOnFrameAvailable(null, 3, 4)"));
    }
}
