/*
 * Composite activity module that fans each lifecycle callback out to a fixed array of child
 * modules, which may themselves be dispatchers. Setup-style callbacks go to the children in array
 * order. onPause, onStop and onDestroy go in reverse, so a module set up later is torn down
 * earlier. onActivityResult stops at the first child that handles it. findInstance lets callers
 * fetch a child by its exact class, searching nested dispatchers and caching hits by class name.
 */
package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.utilities.Reversed;

import java.util.HashMap;

public class ActivityEventDispatcher implements IActivityModule
{
  /**
   * Cache from class name to the matching module. Only successful lookups are stored, so a type
   * that is never found is searched for again on every call.
   */
  private final HashMap<String, Object> m_InstanceMap = new HashMap<String, Object>();
  /**
   * The caller's array is kept as passed in, so its order sets the order in which callbacks are
   * dispatched.
   */
  private final IActivityModule[] m_Modules;
/****************************************************************************************************/
  public ActivityEventDispatcher(IActivityModule[] modules)
  {
    m_Modules = modules;
  }
/****************************************************************************************************/
  public Object findInstance(Class<?> type)
  {
    // A cache hit returns at once without walking the modules.
    Object modulePointer = m_InstanceMap.get(type.getName());
    if(modulePointer == null)
    {
      for(IActivityModule module : m_Modules)
      {
        // Matches only the exact runtime class, so a subclass of the requested type is not
        // returned.
        if(module.getClass().equals(type) == true)
        {
          modulePointer = module;
          break;
        }
        else if(module instanceof ActivityEventDispatcher)
        {
          ActivityEventDispatcher dispatcher = (ActivityEventDispatcher)module;
          // Depth-first search of nested dispatchers. For example, if this dispatcher holds [X, D]
          // and D holds [SparkPromo], looking up SparkPromo.class checks X, then recurses into D,
          // and the result is cached here as well as in D.
          modulePointer = dispatcher.findInstance(type);
          if(modulePointer != null)
            break;
        }
      }
      // The dispatcher itself matches only when no child matched first.
      if((modulePointer == null) && (this.getClass().equals(type) == true))
        modulePointer = this;
      if(modulePointer != null)
        m_InstanceMap.put(type.getName(), modulePointer);
    }
    return(modulePointer);
  }
/****************************************************************************************************/
  @Override public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // With an empty module array this stays false, so an unhandled result is reported.
    boolean handled = false;
    for(IActivityModule module : m_Modules)
    {
      // Once a module returns true, the modules after it never see this result.
      handled = module.onActivityResult(requestCode, resultCode, intent);
      if(handled)
        break;
    }
    return(handled);
  }
/****************************************************************************************************/
  @Override public void onCreate(Activity activity, Bundle savedInstanceState)
  {
    // Forward order, so earlier modules are created before the later ones they may depend on.
    for(IActivityModule module : m_Modules)
      module.onCreate(activity, savedInstanceState);
  }
/****************************************************************************************************/
  @Override public void onDestroy()
  {
    // Reverse of onCreate, so the module created last is destroyed first.
    for(IActivityModule module : Reversed.reversed(m_Modules))
      module.onDestroy();
  }
/****************************************************************************************************/
  @Override public void onNewIntent(Intent intent)
  {
    for(IActivityModule module : m_Modules)
      module.onNewIntent(intent);
  }
/****************************************************************************************************/
  @Override public void onPause()
  {
    // Reverse of onResume, as onStop is of onStart.
    for(IActivityModule module : Reversed.reversed(m_Modules))
      module.onPause();
  }
/****************************************************************************************************/
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Every module receives every permission result. There is no handled flag to stop the loop.
    for(IActivityModule module : m_Modules)
      module.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
/****************************************************************************************************/
  @Override public void onRestart()
  {
    for(IActivityModule module : m_Modules)
      module.onRestart();
  }
/****************************************************************************************************/
  @Override public void onResume()
  {
    for(IActivityModule module : m_Modules)
      module.onResume();
  }
/****************************************************************************************************/
  @Override public void onSaveInstanceState(Bundle outState)
  {
    // All modules write into the same Bundle, so their keys must not collide.
    for(IActivityModule module : m_Modules)
      module.onSaveInstanceState(outState);
  }
/****************************************************************************************************/
  @Override public void onStart()
  {
    for(IActivityModule module : m_Modules)
      module.onStart();
  }
/****************************************************************************************************/
  @Override public void onStop()
  {
    // Reverse of onStart, so the first module started is the last one stopped.
    for(IActivityModule module : Reversed.reversed(m_Modules))
      module.onStop();
  }
}
