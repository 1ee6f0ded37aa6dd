package com.dravaren.axinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidXInputTest {

    private static KeyEvent key(int aAction, int aKeyCode, int aSource) {
        return new KeyEvent(0, 0, aAction, aKeyCode, 0, 0, 5, 0, 0, aSource);
    }

    private static MotionEvent motion(int aAction, int aSource) {
        MotionEvent.PointerProperties lProperties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords lCoords = new MotionEvent.PointerCoords();
        lCoords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        lCoords.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        lCoords.setAxisValue(MotionEvent.AXIS_BRAKE, 0.25f);
        lCoords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.75f);
        lCoords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
        return MotionEvent.obtain(0, 0, aAction, 1, new MotionEvent.PointerProperties[] { lProperties },
            new MotionEvent.PointerCoords[] { lCoords }, 0, 0, 1f, 1f, 5, 0, aSource, 0);
    }

    private static List<String> inputCalls() {
        List<String> lCalls = new ArrayList<String>();
        for (String lCall : GameActivityFixture.engineCalls())
            if (lCall.startsWith("AndroidXInput."))
                lCalls.add(lCall);
        return lCalls;
    }

    @Test
    public void gameActivityHandsControllerEventsToTheEngine() {
        TheSecretOrder8Activity lActivity = GameActivityFixture.create();
        assertTrue(lActivity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)));
        assertTrue(lActivity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)));
        assertTrue(lActivity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK)));
        lActivity.onBackPressed();
        assertFalse(lActivity.isFinishing());
        assertEquals("[AndroidXInput.onNativeButton(5, 96, true), AndroidXInput.onNativeButton(5, 96, false), "
            + "AndroidXInput.onNativeAxes(5, 0.5, 0, 0, -1, 0.25, 0.75, 0, 1)]", inputCalls().toString());
    }

    @Test
    public void onlyGameControllerEventsAreConsumed() {
        GameActivityFixture.build();
        assertFalse(AndroidXInput.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(AndroidXInput.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_DPAD)));
        assertFalse(AndroidXInput.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE)));
        assertFalse(AndroidXInput.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHPAD)));
        assertTrue(AndroidXInput.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_JOYSTICK)));
        assertEquals("[AndroidXInput.onNativeButton(5, 19, true)]", inputCalls().toString());
    }
}
