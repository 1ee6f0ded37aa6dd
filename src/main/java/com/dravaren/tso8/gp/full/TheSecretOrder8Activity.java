/*
 * Hosts the game in a NativeActivity. The static block loads the native libraries listed in
 * BuildConfig, and onCreate checks the package signature before anything else runs. Input events
 * go to AndroidXInput first, and lifecycle, intent, state, permission and activity results go to
 * an ActivityEventDispatcher built from BuildConfig.MODULES. The dispatcher runs after super on
 * start, restart, resume, pause and stop, but before super on new intent, destroy, state saving
 * and activity results.
 */
package com.dravaren.tso8.gp.full;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravaren.axinput.AndroidXInput;
import com.dravaren.module.ActivityEventDispatcher;

public class TheSecretOrder8Activity extends NativeActivity {
    private static String TAG = TheSecretOrder8Activity.class.getSimpleName();
    private final ActivityEventDispatcher m_Dispatcher = new ActivityEventDispatcher(BuildConfig.MODULES);

    static {
        Log.d(TAG, "Loading Spark CE libraries...");
        // Libraries load once, in array order, when the class initializes; a failed load throws
        // and the activity class cannot be used.
        for(String lib: BuildConfig.NATIVE_LIBRARIES)
        {
            Log.d(TAG, lib);
            System.loadLibrary(lib);
        }
        Log.d(TAG, "Spark CE libraries loaded.");
    }

    /**
     * Compares the hashCode of the first package signature with a fixed constant and ends the
     * process on a mismatch. Any Throwable, including the checked lookup exception, is rethrown
     * unchanged.
     */
    private void verifySignature(){
        try
        {
            // check appliaction signature
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if( 1961694519 != info.signatures[0].hashCode())
            {
                // kill the application in case of invalid signature of the package
                android.os.Process.killProcess(android.os.Process.myPid());
                // force crash
                int crash = 0 / 0;
            }
        }
        catch (Throwable t) {
            // rethrow is declared to return RuntimeException only so that "throw" here compiles;
            // it always throws and never returns.
            throw rethrow(t);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // AndroidXInput gets the event first; true means it consumed it and the default handling
        // is skipped.
        if (AndroidXInput.dispatchGenericMotionEvent(event))
            return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (AndroidXInput.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }


    /**
     * Looks up a module instance of the given class or interface.
     *
     * @param argClass - the class or interface used
     * @return The module instance found by the dispatcher
     */
    public Object findModuleInstance(Class argClass) {
        return m_Dispatcher.findInstance(argClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The check runs before super.onCreate, so a failed check stops the activity before the
        // native activity is set up.
        verifySignature();
        super.onCreate(savedInstanceState);

        m_Dispatcher.onCreate(this, savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        m_Dispatcher.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_Dispatcher.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        m_Dispatcher.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_Dispatcher.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_Dispatcher.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_Dispatcher.onStop();
    }

    @Override
    protected void onDestroy() {
        // Modules are torn down while the activity is still intact, before super destroys it.
        m_Dispatcher.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        m_Dispatcher.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_Dispatcher.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The empty body keeps the back key from finishing the activity, which is the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // super is not called, so the dispatcher alone handles permission results.
        m_Dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
