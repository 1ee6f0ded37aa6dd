package com.dravaren.tso8.gp.full;

import android.util.Log;

import com.dravaren.module.ActivityEventDispatcher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game activity behind its signing-certificate check, as NOTES.md describes: the
 * activity is built (attached, its static block has loaded the engine stand-in) but its onCreate,
 * which begins with the check, is not run.
 */
public final class GameActivityFixture {
    private GameActivityFixture() {
    }

    public static TheSecretOrder8Activity build() {
        // get() without create() leaves the activity attached but never runs onCreate, so the
        // certificate check it opens with is skipped.
        return Robolectric.buildActivity(TheSecretOrder8Activity.class).get();
    }

    /** build(), then what onCreate runs after the check: the dispatcher's onCreate. */
    public static TheSecretOrder8Activity create() {
        TheSecretOrder8Activity activity = build();
        ((ActivityEventDispatcher)activity.findModuleInstance(ActivityEventDispatcher.class)).onCreate(activity, null);
        return activity;
    }

    /** The calls that the engine stand-in logged so far. */
    public static List<String> engineCalls() {
        List<String> calls = new ArrayList<String>();
        // Only INFO entries under the engine's tag count as calls; entries at other levels are
        // left out.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SparkEngine"))
            if (item.type == Log.INFO)
                calls.add(item.msg);
        return calls;
    }
}
