/*
 * Acts as a per-activity hub that tries to build optional store, push and app-invite back ends by
 * reflection, then relays activity callbacks to whichever ones were built. The constructor stores
 * itself in a static slot read by getInstance, and other classes, such as the test object, reach
 * the activity through it; destroy clears that slot. Each back end is loaded by class name, so a
 * missing class or a failing constructor leaves its field null. Every relay checks for null before
 * calling.
 */
package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Constructor;

public class SparkPromo
{
	/**
	 * The most recently constructed instance is the one getInstance returns until destroy sets
	 * this back to null.
	 */
	private static SparkPromo m_Instance;
	
	private final String TAG = "SparkPromo";

	private IStoreEventListener m_GooglePlayStore = null;
	private IStoreEventListener m_AmazonStore = null;
	private IPushEventListener m_Push = null;
	private IAppInviteEventListener m_AppInvite = null;
	private final int REQUEST_INVITE = 999;
	private final Activity m_Activity;

	private SparkPromoTestJavaClass m_TestJavaObj;

	public SparkPromo(Activity a_Activity, Bundle a_Extras)
	{
		m_Instance = this;
		m_Activity = a_Activity;

		// Both stores are tried independently, so both fields can be non-null at once.
		m_GooglePlayStore = trySpawnStore( a_Activity, "com.dravaren.sparkpromo.google.store.GooglePlayStore");
		m_AmazonStore = trySpawnStore( a_Activity, "com.dravaren.sparkpromo.amazon.AmazonStore");
		m_TestJavaObj = new SparkPromoTestJavaClass();

		// The Amazon push class is loaded only when the Google one yields null, so at most one
		// push back end is held.
		m_Push = trySpawnPush( a_Activity, a_Extras, "com.dravaren.sparkpromo.google.push.Push" );
		if( m_Push == null )
			m_Push = trySpawnPush( a_Activity, a_Extras, "com.dravaren.sparkpromo.amazon.push.Push" );

		m_AppInvite = trySpawnAppInvite( a_Activity, "com.dravaren.sparkpromo.google.services.GoogleAppInvite" );
	}

	public static SparkPromo getInstance()
	{
		return m_Instance;
	}

	/**
	 * A class-not-found error, a missing public constructor taking an Activity, or a constructor
	 * that throws is caught and gives null, as does an object of the wrong type.
	 */
	private IAppInviteEventListener trySpawnAppInvite( Activity a_Activity, String a_ClassName )
	{
		try
		{
			ClassLoader cLoader = getClass().getClassLoader();
			Class<?> inviteClass = cLoader.loadClass( a_ClassName );
			Constructor<?> cons = inviteClass.getConstructor( Activity.class );
			Object obj = cons.newInstance( a_Activity );
			return obj instanceof IAppInviteEventListener ? (IAppInviteEventListener)obj : null;
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * Same as trySpawnAppInvite, but the constructor must take (Activity, Bundle) and receives the
	 * launch extras.
	 */
	private IPushEventListener trySpawnPush( Activity a_Activity, Bundle a_Extras, String a_ClassName )
	{
		try
		{
			ClassLoader cLoader = getClass().getClassLoader();
			Class<?> pushClass = cLoader.loadClass( a_ClassName );
			Constructor<?> cons = pushClass.getConstructor( Activity.class, Bundle.class );
			Object obj = cons.newInstance( a_Activity, a_Extras);
			return obj instanceof IPushEventListener ? (IPushEventListener)obj : null;
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * Same pattern as the other spawners, with a constructor taking only the Activity.
	 */
	private IStoreEventListener trySpawnStore( Activity a_Activity, String a_ClassName )
	{
		try
		{
			ClassLoader cLoader = getClass().getClassLoader();
			Class<?> storeClass = cLoader.loadClass( a_ClassName );
			Constructor<?> cons = storeClass.getConstructor( Activity.class );
			Object obj = cons.newInstance( a_Activity );
			return obj instanceof IStoreEventListener ? (IStoreEventListener)obj : null;
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	/**
	 * Push is destroyed last, after the static instance is cleared, so getInstance already returns
	 * null while its destroy runs.
	 */
	public void destroy()
	{
		if( m_AppInvite != null )
		{
			m_AppInvite.destroy();
			m_AppInvite = null;
		}

		if( m_GooglePlayStore != null )
			m_GooglePlayStore.destroy();
		if( m_AmazonStore != null )
			m_AmazonStore.destroy();

		m_GooglePlayStore = null;
		m_AmazonStore = null;
		m_Instance = null;
		m_TestJavaObj = null;
		
		if( m_Push != null )
			m_Push.destroy();
	}

	public Activity getActivity()
	{
		return m_Activity;
	}

	public IStoreEventListener getAmazonStore()
	{
		return m_AmazonStore;
	}

	public IAppInviteEventListener getAppInvite()
	{
		return m_AppInvite;
	}

	public IStoreEventListener getGooglePlayStore()
	{
		return m_GooglePlayStore;
	}

	public IPushEventListener getPush()
	{
		return m_Push;
	}

	public SparkPromoTestJavaClass getSparkPromoTestJavaObj()
	{
		return m_TestJavaObj;
	}

	/**
	 * Every request code goes to each store and to app invite, and each must ignore codes that are
	 * not its own; push is not given results.
	 */
	public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Intent)
	{
		if( m_GooglePlayStore != null )
			m_GooglePlayStore.onActivityResult( a_RequestCode, a_ResultCode, a_Intent );
		if( m_AmazonStore != null )
			m_AmazonStore.onActivityResult( a_RequestCode, a_ResultCode, a_Intent );
		if( m_AppInvite != null )
			m_AppInvite.onActivityResult( a_RequestCode, a_ResultCode, a_Intent );
	}

	public void onNewIntent( Intent a_Intent )
	{
	}

	public void onSaveInstanceState( Bundle a_Bundle )
	{
	}

	/**
	 * Pause and resume reach only the push back end; stores and app invite get no lifecycle calls
	 * besides destroy.
	 */
	public void pause()
	{
		if( m_Push != null )
			m_Push.pause();
	}

	public void resume()
	{
		if( m_Push != null )
			m_Push.resume();
	}

	public void start()
	{
	}

	public void stop()
	{
	}
};
