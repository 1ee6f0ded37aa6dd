package com.dravaren.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.firebase.Firebase;
import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.featurepack.sparkpromo.SparkPromo;
import com.dravaren.spark.kernel.Kernel;
import com.dravaren.tso8.gp.full.BuildConfig;
import com.dravaren.tso8.gp.full.GameActivityFixture;
import com.dravaren.tso8.gp.full.TheSecretOrder8Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventDispatcherTest {

    /** Stands in a module's place in BuildConfig.MODULES and records the hooks that reach it. */
    private static class RecordingModule extends ActivityModule {
        /**
         * Every recorder appends to one shared list, so the assertions read the order across
         * modules.
         */
        private final String m_Name;
        private final List<String> m_Calls;
        /**
         * The answer onActivityResult gives; it decides whether dispatch stops at this module.
         */
        boolean m_HandlesResult;

        RecordingModule(String name, List<String> calls) {
            m_Name = name;
            m_Calls = calls;
        }

        @Override public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
            m_Calls.add(m_Name + ".onActivityResult");
            return m_HandlesResult;
        }
        @Override public void onCreate(Activity activity, Bundle savedInstanceState) { m_Calls.add(m_Name + ".onCreate"); }
        @Override public void onStart() { m_Calls.add(m_Name + ".onStart"); }
        @Override public void onResume() { m_Calls.add(m_Name + ".onResume"); }
        @Override public void onPause() { m_Calls.add(m_Name + ".onPause"); }
        @Override public void onStop() { m_Calls.add(m_Name + ".onStop"); }
        @Override public void onDestroy() { m_Calls.add(m_Name + ".onDestroy"); }
    }

    @Test
    public void findModuleInstanceFindsEachModuleByItsExactClassAndTheDispatcher() {
        TheSecretOrder8Activity activity = GameActivityFixture.build();
        IActivityModule[] modules = BuildConfig.MODULES;

        // The modules are Kernel, GooglePlay, Firebase and SparkPromo, in that order.
        assertEquals(4, modules.length);
        assertSame(modules[0], activity.findModuleInstance(Kernel.class));
        assertSame(modules[1], activity.findModuleInstance(GooglePlay.class));
        assertSame(modules[2], activity.findModuleInstance(Firebase.class));
        assertSame(modules[3], activity.findModuleInstance(SparkPromo.class));
        // The dispatcher isn't in MODULES, yet it is still found.
        assertTrue(activity.findModuleInstance(ActivityEventDispatcher.class) instanceof ActivityEventDispatcher);
        // Only the exact class matches: the base class and the interface find nothing.
        assertNull(activity.findModuleInstance(ActivityModule.class));
        assertNull(activity.findModuleInstance(IActivityModule.class));
    }

    @Test
    public void lifecycleFansOutInModuleOrderAndTearsDownInReverse() {
        TheSecretOrder8Activity activity = GameActivityFixture.build();
        ActivityEventDispatcher dispatcher = (ActivityEventDispatcher)activity.findModuleInstance(ActivityEventDispatcher.class);
        // MODULES is shared static state, so it is saved first and restored in the finally block.
        // Otherwise the recorders would leak into later tests.
        IActivityModule[] saved = BuildConfig.MODULES.clone();
        List<String> calls = new ArrayList<String>();
        RecordingModule[] recorders = new RecordingModule[saved.length];
        try {
            // Every slot holds a recorder, so the dispatcher reaches only these.
            for (int i = 0; i < saved.length; i++)
                BuildConfig.MODULES[i] = recorders[i] = new RecordingModule("m" + i, calls);

            dispatcher.onCreate(activity, null);
            dispatcher.onStart();
            dispatcher.onResume();
            dispatcher.onPause();
            dispatcher.onStop();
            dispatcher.onDestroy();
            // Create, start and resume run in module order. Pause, stop and destroy run in
            // reverse, so the last module set up is the first torn down.
            assertEquals(List.of(
                "m0.onCreate", "m1.onCreate", "m2.onCreate", "m3.onCreate",
                "m0.onStart", "m1.onStart", "m2.onStart", "m3.onStart",
                "m0.onResume", "m1.onResume", "m2.onResume", "m3.onResume",
                "m3.onPause", "m2.onPause", "m1.onPause", "m0.onPause",
                "m3.onStop", "m2.onStop", "m1.onStop", "m0.onStop",
                "m3.onDestroy", "m2.onDestroy", "m1.onDestroy", "m0.onDestroy"), calls);

            // A result stops at the first module that handles it.
            calls.clear();
            recorders[1].m_HandlesResult = true;
            assertTrue(dispatcher.onActivityResult(1, Activity.RESULT_OK, null));
            assertEquals(List.of("m0.onActivityResult", "m1.onActivityResult"), calls);

            // Unhandled by all, it reaches every module and answers false.
            calls.clear();
            recorders[1].m_HandlesResult = false;
            assertFalse(dispatcher.onActivityResult(1, Activity.RESULT_OK, null));
            assertEquals(4, calls.size());
        } finally {
            // Restored element by element into the same array, which other code keeps referencing.
            System.arraycopy(saved, 0, BuildConfig.MODULES, 0, saved.length);
        }
    }
}
