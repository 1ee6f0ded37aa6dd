/*
 * Turns Firebase data messages into a system notification. A message is shown only when its data
 * has both recipient and msg. The title falls back to the app name, an optional icon URL is
 * downloaded synchronously for the large icon, and a link sends the tap to
 * NotificationClickedIntentService instead of launching the app.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravaren.sparkpromo.interfaces.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class SparkPromoFirebaseMessagingService extends FirebaseMessagingService
{
	final String TAG = "SP_FCM_Service";
	/**
	 * Every notify call uses this one ID, so each new message replaces the previous notification
	 * rather than stacking.
	 */
	public final static int NOTIFICATION_ID = 1;

	@Override
	public void onMessageReceived(RemoteMessage a_Msg)
	{
		Map<String, String> data = a_Msg.getData();
		// A message with an empty data map, such as a notification-only one, posts nothing here.
		if( data.size() > 0 )
		{
			// Actual content
			String recipient = data.get( "recipient" );
			String title = data.get( "title" );
			String message = data.get( "msg" );
			String icon = data.get( "icon" );
			String link = data.get( "link" );

			if( recipient != null && message != null )
				sendNotification( message, title, icon, link );
		}

		a_Msg.getNotification();
	}

	private void sendNotification( String a_Message, final String a_Title, final String a_IconUrl, String a_Link )
	{
		final Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
		NotificationCompat.Builder notificationBuilder =
			new NotificationCompat.Builder( this, "default" )
			.setSmallIcon( R.mipmap.notif_icon )
			.setColor( Color.argb( 255, 37, 135, 154) )
			.setStyle( new NotificationCompat.BigTextStyle().bigText( a_Message ) )
			.setContentText( a_Message )
			.setSound(defaultSoundUri)
			.setAutoCancel(true);

		// A null or empty title both fall back to the app_name string.
		if( a_Title != null && !a_Title.isEmpty() )
			notificationBuilder.setContentTitle( a_Title );
		else
			notificationBuilder.setContentTitle( getString( R.string.app_name ) );

		// Blocks until the whole icon is downloaded. A null or unreachable URL gives null, and the
		// notification goes out without a large icon.
		InputStream is = DownloadFromUrl( a_IconUrl );
		if( is != null )
		{
			notificationBuilder.setLargeIcon( BitmapFactory.decodeStream(is) );
		}

		PendingIntent pending = null;
		try
		{
			if( a_Link != null && !a_Link.isEmpty() )
			{
				Intent clickIntent = new Intent( this, NotificationClickedIntentService.class );
				clickIntent.putExtra( "link", a_Link );
				clickIntent.putExtra( "click", 1 );
				// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent gets the
				// new extras, so tapping any shown notification opens the newest link.
				pending = PendingIntent.getService( this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			}
			else
			{
				// Without a link, the tap starts the app's launch activity.
				pending = PendingIntent.getActivity( this, 0, getPackageManager().getLaunchIntentForPackage( getPackageName() ), 0 );
			}
		}
		catch( Exception ex )
		{
			Log.e( TAG, "SparkPromo Push creating pending intent failed" );
			ex.printStackTrace();
			// If the pending intent cannot be built, no notification is posted at all.
			return;
		}

		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from Android O. The builder was given channel id "default", so that
		// channel is created before notify, and the call is repeated for every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel("default", "Notifications" /*TODO: localize*/, importance);
			notificationManager.createNotificationChannel( notificationChannel );
		}

		notificationBuilder.setContentIntent( pending );
		notificationManager.notify( NOTIFICATION_ID, notificationBuilder.build() );
	}

	/**
	 * Copies the whole response byte by byte into memory, closes the connection stream, and
	 * returns a ByteArrayInputStream over the copied bytes. Any IOException, including a malformed
	 * URL, returns null.
	 */
	public InputStream DownloadFromUrl( String a_Url )
	{
		InputStream inputStream = null;
		try
		{
			URL url = new URL( a_Url );
			URLConnection ucon = url.openConnection();
			inputStream = ucon.getInputStream();

			BufferedInputStream bufferinstream = new BufferedInputStream(inputStream);

			ByteArrayOutputStream baf = new ByteArrayOutputStream( 1024 );
			while(true)
			{
				int i = bufferinstream.read();
				if( i != -1 )
				{
					baf.write(i);
				}
				else {
					break;
				}
			}
			bufferinstream.close();

			inputStream = new ByteArrayInputStream( baf.toByteArray() );
		}
		catch(IOException e)
		{
			// A malformed or null URL throws before any connection; its message may be null, which
			// Log.e does not take.
			Log.e(TAG, String.valueOf(e.getMessage()));
			return null;
		}
		
		return inputStream;
	}
};
