/*
 * Handles the intent fired when a push notification carrying a link is tapped, and opens that link
 * in whichever activity can view it. If the keyguard is up, it polls every 100 ms until the screen
 * is unlocked before opening.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class NotificationClickedIntentService extends IntentService
{
	static final String TAG = "NotificationClicked";
	public NotificationClickedIntentService()
	{
		super( "NotificationClickedIntentService" );
	}

	private void openLink(String a_Link)
	{
		try
		{
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData( Uri.parse( a_Link ) );
			webIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			// resolveActivity avoids an ActivityNotFoundException when no app handles the URI;
			// NEW_TASK is required because a service has no task to start an activity into.
			if( webIntent.resolveActivity( getPackageManager() ) != null )
			{
				startActivity( webIntent );
			}
			else
			{
				Log.e(TAG, "SparkPromo Push Failed to open link. No activity found.");
			}
		}
		catch( Exception ex )
		{
			Log.e( TAG, "SparkPromo Push Failed to open link (" + a_Link + "): " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent( Intent a_Intent )
	{
		Bundle extras = a_Intent.getExtras();
		// Intents whose click extra is missing or 0 are ignored; the messaging service sets it to
		// 1.
		if( !extras.isEmpty() )
		{
			int click = extras.getInt( "click", 0 );
			if( click != 0)
			{
				Log.i(TAG, "SparkPromo Push notification clicked.");

				String webUrl = extras.getString("link");
				KeyguardManager km = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );
				if( km == null )
				{
					Log.e( TAG, "No KeyguardManager." );
				}

				if( km != null && km.inKeyguardRestrictedInputMode() )
				{
					// Screen is locked. Need to wait for unlocked
					Log.i( TAG, "Wait for screen unlock." );
					try
					{
						// This loop runs on the IntentService worker thread, so sleeping delays
						// only later intents, not the UI. An interrupt ends the wait, and the link
						// is still opened below.
						while( km.inKeyguardRestrictedInputMode() )
						{
							Log.i( TAG, "Screen is still locked. Wait with opening link." );
							Thread.sleep( 100 );
						}
						Log.i( TAG, "Screen is now unlocked. Open link (" + webUrl + ")." );						
					}
					catch( Exception ex )
					{
						Log.e( TAG, "Error in waiting for screen unlock: " + ex.getMessage() );
					}
					openLink(webUrl);
				}
				else
				{
					// Can open link now
					Log.i( TAG, "Screen is unlocked. Open link (" + webUrl + ")." );
					openLink(webUrl);
				}
			}
		}
	}
};
