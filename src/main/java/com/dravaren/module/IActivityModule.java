package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle hooks that ActivityEventDispatcher fans out to each module of the game activity.
 */
public interface IActivityModule
{
  boolean onActivityResult(int requestCode, int resultCode, Intent intent);
  void onCreate(Activity activity, Bundle savedInstanceState);
  void onDestroy();
  void onNewIntent(Intent intent);
  void onPause();
  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  void onRestart();
  void onResume();
  void onSaveInstanceState(Bundle outState);
  void onStart();
  void onStop();
}
