package com.dravaren.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Downloads the expansion files that the client's expansion policy names, after a licence check,
 * reporting the download's state and progress to the client on the UI thread.
 */
public class ExpansionDownloader extends Thread
{
	// Log tag.
	private static final String TAG = "ExpansionDownloader";

	/*
	 * Download states reported to the client.
	 */
	public static final int STATE_IDLE					= 1;
	public static final int STATE_FETCHING_URL			= 2;
	public static final int STATE_CONNECTING			= 3;
	public static final int STATE_DOWNLOADING			= 4;
	public static final int STATE_COMPLETED				= 5;
	public static final int STATE_FAILED_UNLICENSED		= 15;
	public static final int STATE_FAILED_FETCHING_URL	= 16;
	public static final int STATE_FAILED_SDCARD_FULL	= 17;
	public static final int STATE_FAILED_CANCELED		= 18;
	public static final int STATE_FAILED				= 19;

	private final IDownloaderClient		m_Client;
	private final Handler				m_Handler			= new Handler( Looper.getMainLooper() );
	private volatile boolean			m_AbortRequested;

	public ExpansionDownloader( IDownloaderClient client )
	{
		m_Client = client;
	}

	/**
	 * Cancels the download; the client is told STATE_FAILED_CANCELED.
	 */
	public void requestAbortDownload()
	{
		m_AbortRequested = true;
	}

	@Override
	public void run()
	{
		reportState( STATE_FETCHING_URL );
		IExpansionPolicy policy = m_Client.getExpansionPolicy();
		// 0 once the licence allows the download, else the state it failed with.
		final BlockingQueue<Integer> answer = new ArrayBlockingQueue<Integer>( 1 );
		policy.checkAccess
		(
			new LicenseCheckerCallback()
			{
				public void allow( int policyReason )
				{
					answer.offer( 0 );
				}

				public void dontAllow( int policyReason )
				{
					answer.offer( Policy.NOT_LICENSED == policyReason ? STATE_FAILED_UNLICENSED : STATE_FAILED_FETCHING_URL );
				}

				public void applicationError( int errorCode )
				{
					answer.offer( STATE_FAILED_FETCHING_URL );
				}
			}
		);
		try
		{
			int state = answer.take();
			reportState( 0 != state ? state : downloadFiles( policy ) );
		}
		catch ( InterruptedException e )
		{
			// Interrupted: stop without a report.
			Log.i( TAG, "Download interrupted." );
		}
	}

	/**
	 * Downloads each expansion file of the policy that is not there yet.
	 * 
	 * @return The state the download ended in.
	 */
	private int downloadFiles( IExpansionPolicy policy ) throws InterruptedException
	{
		Context context = m_Client.getContext();
		int count = policy.getExpansionURLCount();
		long totalBytes = 0;
		for ( int i = 0; i < count; ++i )
			totalBytes += policy.getExpansionFileSize( i );
		long doneBytes = 0;
		for ( int i = 0; i < count; ++i )
		{
			String name = policy.getExpansionFileName( i );
			long size = policy.getExpansionFileSize( i );
			if ( !doesFileExist( context, name, size, true ) )
			{
				int state = downloadFile( policy.getExpansionURL( i ), new File( getSaveFilePath( context ), name ), size, doneBytes, totalBytes );
				if ( 0 != state )
					return state;
			}
			doneBytes += size;
			reportProgress( totalBytes, doneBytes );
		}
		return STATE_COMPLETED;
	}

	/**
	 * Downloads one file; a partial file is never left under the file's name.
	 * 
	 * @return 0 when done, else the state the download failed with.
	 */
	private int downloadFile( String url, File file, long size, long doneBytes, long totalBytes ) throws InterruptedException
	{
		file.getParentFile().mkdirs();
		if ( file.getParentFile().getUsableSpace() < size )
			return STATE_FAILED_SDCARD_FULL;
		File temp = new File( file.getPath() + ".tmp" );
		HttpURLConnection connection = null;
		reportState( STATE_CONNECTING );
		try
		{
			connection = (HttpURLConnection)new URL( url ).openConnection();
			if ( HttpURLConnection.HTTP_OK != connection.getResponseCode() )
				return STATE_FAILED;
			reportState( STATE_DOWNLOADING );
			long written = 0;
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( temp ) )
			{
				byte[] buffer = new byte[ 8192 ];
				for ( int read; -1 != ( read = in.read( buffer ) ); )
				{
					if ( isInterrupted() )
						throw new InterruptedException();
					if ( m_AbortRequested )
						return STATE_FAILED_CANCELED;
					out.write( buffer, 0, read );
					written += read;
					reportProgress( totalBytes, doneBytes + written );
				}
			}
			if ( written != size || !temp.renameTo( file ) )
			{
				Log.e( TAG, "\"" + file.getName() + "\": " + written + " bytes, " + size + " expected." );
				return STATE_FAILED;
			}
			return 0;
		}
		catch ( IOException e )
		{
			Log.e( TAG, "Download of \"" + url + "\" failed: " + e );
			return STATE_FAILED;
		}
		finally
		{
			temp.delete();
			if ( null != connection )
				connection.disconnect();
		}
	}

	private void reportState( final int state )
	{
		m_Handler.post
		(
			new Runnable()
			{
				public void run()
				{
					m_Client.onDownloadStateChanged( state );
				}
			}
		);
	}

	private void reportProgress( final long totalBytes, final long progressBytes )
	{
		m_Handler.post
		(
			new Runnable()
			{
				public void run()
				{
					m_Client.onDownloadProgress( totalBytes, progressBytes );
				}
			}
		);
	}

	/**
	 * Returns the folder the expansion files are kept in.
	 * 
	 * @param context Context.
	 */
	public static String getSaveFilePath( Context context )
	{
		return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + context.getPackageName();
	}

	/**
	 * Checks that an expansion file is there with the given size.
	 * 
	 * @param context Context.
	 * @param fileName Name of the file in getSaveFilePath.
	 * @param fileSize Size it must have.
	 * @param deleteFileOnMismatch True to delete the file when its size is wrong.
	 * @return True if the file is there with that size.
	 */
	public static boolean doesFileExist( Context context, String fileName, long fileSize, boolean deleteFileOnMismatch )
	{
		File file = new File( getSaveFilePath( context ), fileName );
		if ( !file.exists() )
			return false;
		if ( file.length() == fileSize )
			return true;
		if ( deleteFileOnMismatch )
			file.delete();
		return false;
	}

	/**
	 * Returns the string that tells the given download state.
	 * 
	 * @param state Download state.
	 * @return String resource ID.
	 */
	public static int getDownloaderStringResourceIDFromState( int state )
	{
		switch ( state )
		{
			case STATE_IDLE:					return R.string.state_idle;
			case STATE_FETCHING_URL:			return R.string.state_fetching_url;
			case STATE_CONNECTING:				return R.string.state_connecting;
			case STATE_DOWNLOADING:				return R.string.state_downloading;
			case STATE_COMPLETED:				return R.string.state_completed;
			case STATE_FAILED_UNLICENSED:		return R.string.state_failed_unlicensed;
			case STATE_FAILED_FETCHING_URL:		return R.string.state_failed_fetching_url;
			case STATE_FAILED_SDCARD_FULL:		return R.string.state_failed_sdcard_full;
			case STATE_FAILED_CANCELED:			return R.string.state_failed_canceled;
			case STATE_FAILED:					return R.string.state_failed;
			default:							return R.string.state_unknown;
		}
	}
}
