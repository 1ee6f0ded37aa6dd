/*
 * Activity module that joins the activity lifecycle but does no work of its own. onCreate passes
 * the call to the base class and then keeps the activity, and onActivityResult returns whatever
 * the base class reports. onSaveInstanceState has an empty body and does not call the base class,
 * and the other public methods are empty as well.
 */
package com.dravaren.featurepack.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.module.ActivityModule;

public class Firebase extends ActivityModule
{
  /**
   * Set only in onCreate, so it stays null until the framework has created the module.
   */
  private Activity m_Activity;

/****************************************************************************************************/
  @Override public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Synchronized, so concurrent result deliveries to this module run one at a time. The handled
    // flag is decided entirely by the base class.
    return super.onActivityResult(requestCode, resultCode, intent);
  }
/****************************************************************************************************/
  @Override public void onCreate(Activity activity, Bundle bundle)
  {
    super.onCreate(activity, bundle);
    // Stored after the base class has run its own onCreate with the same activity.
    m_Activity = activity;
  }
/****************************************************************************************************/
  public void destroy()
  {
  }
/****************************************************************************************************/
  public void pause()
  {
  }
/****************************************************************************************************/
  public void resume()
  {
  }
/****************************************************************************************************/
  public void start()
  {
  }
/****************************************************************************************************/
  public void stop()
  {
  }
/****************************************************************************************************/
  @Override public void onSaveInstanceState(Bundle bundle)
  {
  }
}
