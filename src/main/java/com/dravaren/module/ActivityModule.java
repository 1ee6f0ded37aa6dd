package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the activity modules: every hook does nothing and no activity result is handled.
 */
public class ActivityModule implements IActivityModule
{
/****************************************************************************************************/
  @Override public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    return(false);
  }
/****************************************************************************************************/
  @Override public void onCreate(Activity activity, Bundle savedInstanceState)
  {
  }
/****************************************************************************************************/
  @Override public void onDestroy()
  {
  }
/****************************************************************************************************/
  @Override public void onNewIntent(Intent intent)
  {
  }
/****************************************************************************************************/
  @Override public void onPause()
  {
  }
/****************************************************************************************************/
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
  }
/****************************************************************************************************/
  @Override public void onRestart()
  {
  }
/****************************************************************************************************/
  @Override public void onResume()
  {
  }
/****************************************************************************************************/
  @Override public void onSaveInstanceState(Bundle outState)
  {
  }
/****************************************************************************************************/
  @Override public void onStart()
  {
  }
/****************************************************************************************************/
  @Override public void onStop()
  {
  }
}
