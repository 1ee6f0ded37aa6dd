/*
 * Acts as the Google push back end: it checks Play services once at construction, and on request
 * fetches the Firebase instance-ID token asynchronously and passes it to native code through
 * setRegistrationId. The m_RequestInProgress flag allows only one outstanding fetch and is cleared
 * in the completion callback on both success and failure. The lifecycle methods do nothing.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dravaren.sparkpromo.IPushEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class Push implements IPushEventListener
{
	/**
	 * Request code passed to the Play services resolution dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String TAG = "Push";

	private final Activity m_Activity;

	private final boolean m_HaveGoogleServices;
	private boolean m_RequestInProgress;
	
	public Push( Activity a_Activity, Bundle a_Extras )
	{
		m_RequestInProgress = false;
		m_Activity = a_Activity;
		// Computed once and final, so if the user installs Play services from the dialog this
		// object still reports false.
		m_HaveGoogleServices = checkPlayServices();
	}

	// Check the device to make sure it has the Google Play Services APK. If
	// it doesn't, display a dialog that allows users to download the APK.
	private boolean checkPlayServices()
	{
		// Any result other than SUCCESS returns false, whether a dialog was shown or the device is
		// unsupported.
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable( m_Activity );
		if( result != ConnectionResult.SUCCESS )
		{
			if( googleAPI.isUserResolvableError( result ) )
			{
				googleAPI.getErrorDialog( m_Activity, result, PLAY_SERVICES_RESOLUTION_REQUEST ).show();
			}
			else
			{
				Log.i( TAG, "This device is not supported." );
			}
			return false;
		}
		return true;
	}

	@Override
	public void destroy()
	{
	}

	public void onNewIntent( Intent a_Intent )
	{
	}

	@Override
	public void pause()
	{
	}

	/**
	 * a_SenderID is not read; the token comes from the default Firebase instance. A call made
	 * during an outstanding fetch, or without Play services, only logs and returns.
	 */
	public void requestRegistrationId( String a_SenderID )
	{
		if( !m_RequestInProgress && m_HaveGoogleServices )
		{
			m_RequestInProgress = true;
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener( new OnCompleteListener<InstanceIdResult>()
			{
				@Override
				public void onComplete( Task<InstanceIdResult> task )
				{
					if( !task.isSuccessful() )
					{
						Log.w( TAG, "getInstanceId failed", task.getException() );
						m_RequestInProgress = false;
						return;
					}

					// Get new Instance ID token
					String token = task.getResult().getToken();

					setRegistrationId( token );

					// Log
					Log.d( TAG, "device token received" );
					m_RequestInProgress = false;
				}
			} );
			return;
		}

		if( !m_HaveGoogleServices )
		{
			Log.e( TAG, "Error: GoogleServices not available in requestRegistrationId" );
		}
		Log.e( TAG, "Info: Skipping requestRegistrationId " );
	}
	/**
	 * Implemented in native code and called from the completion listener, which Task runs on the
	 * main thread.
	 */
	public native void setRegistrationId( String a_Str );

	@Override
	public void resume()
	{
	}
}
