/*
 * Adapter that passes each lifecycle callback it receives as an activity module on to a
 * com.dravaren.sparkpromo.SparkPromo object built in onCreate. For pause, resume, start, stop and
 * save-state, the base class runs first and the wrapped object second. onActivityResult reverses
 * that order. onDestroy skips the base class and releases the object. onCreate must come before
 * any other callback, because every other method dereferences the instance without a null check.
 */
package com.dravaren.featurepack.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.module.ActivityModule;

public class SparkPromo extends ActivityModule
{
  /**
   * Null before onCreate and again after onDestroy. Any callback arriving in those windows throws
   * a NullPointerException.
   */
  com.dravaren.sparkpromo.SparkPromo m_Instance = null;
/****************************************************************************************************/
  @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The wrapped object's own return is ignored, so whether the result counts as handled comes
    // only from the base class.
    m_Instance.onActivityResult(requestCode, resultCode, data);
    return super.onActivityResult(requestCode, resultCode, data);
  }
/****************************************************************************************************/
  @Override public void onCreate(Activity activity, Bundle savedInstanceState)
  {
    super.onCreate(activity, savedInstanceState);
    // Built after the base class so that it sees the same activity and saved state the module was
    // created with.
    m_Instance = new com.dravaren.sparkpromo.SparkPromo(activity, savedInstanceState);
  }
/****************************************************************************************************/
  @Override public void onDestroy()
  {
    m_Instance.destroy();
    // Drops the reference so the destroyed object can be collected. A later onCreate builds a
    // fresh one.
    m_Instance = null;
  }
/****************************************************************************************************/
  @Override public void onPause()
  {
    super.onPause();
    m_Instance.pause();
  }
/****************************************************************************************************/
  @Override public void onResume()
  {
    super.onResume();
    m_Instance.resume();
  }
/****************************************************************************************************/
  @Override public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    m_Instance.onSaveInstanceState(outState);
  }
/****************************************************************************************************/
  @Override public void onStart()
  {
    super.onStart();
    m_Instance.start();
  }
/****************************************************************************************************/
  @Override public void onStop()
  {
    super.onStop();
    m_Instance.stop();
  }
}
