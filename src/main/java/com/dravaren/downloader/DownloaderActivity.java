package com.dravaren.downloader;

import guard.ActivityGuard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.downloader.google.GoogleExpansionPolicy;
import com.protection.ProtectionInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloaderActivity extends Activity implements IDownloaderClient
{
	// Log tag.
	private static final String TAG = "SparkLauncher";

	/*
	 * Launcher states.
	 */
	private enum LaunchState
	{
		CheckLicense,
		CheckExpansionFiles,
		Launch,
		Download,
		RequestRead,
		RequestWrite,
		WaitForResponse,
		WaitForResume,
		Failed,
		Exit
	}
	
	/** Expansion file description. */
	private static class ExpansionFile
	{
		// Filename.
		public final String		File;
		// Total file size.
		public final long		FileSize;

		ExpansionFile( String file, long fileSize )
		{
			File = file;
			FileSize = fileSize;
		}
	};
	
	/*
	 * State variables.
	 */
	private LaunchState				m_LaunchState		= LaunchState.CheckLicense;
	// No download state yet.
	private int						m_State				= -1;
	private ExpansionDownloader		m_Downloader;
	private SharedPreferences		m_SharedPreferences;
	
	/*
	 * UI variables.
	 */
    private ProgressBar				m_ProgressBar;
    private ProgressBar				m_ErrorProgressBar;
    private TextView				m_StatusText;
    private View					m_Dashboard;
    private View					m_RetryDashboard;
    private Button					m_CancelButton;
    private Button					m_RetryButton;

    /** Implements IDownloaderClient.getContext() */
    @Override
    public Context getContext()
    {
    	return this;
    }

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
        verifySignature();
		ActivityGuard.install( this );
		ProtectionInitializer.init( this );
		super.onCreate( savedInstanceState );
		m_SharedPreferences = getSharedPreferences( "Launcher", Context.MODE_PRIVATE );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().setFormat( PixelFormat.RGBA_8888 );
		// Create our download screen.
		initializeDownloadUI();
		onDownloadStateChanged( ExpansionDownloader.STATE_IDLE );
		// Switch to first state.
		setLaunchState( LaunchState.CheckLicense );
	}

	@Override
	protected void onDestroy()
	{
		if ( null != m_Downloader )
			m_Downloader.interrupt();
		super.onDestroy();
	}

	/**
	 * Verify the application signature.
	 */
    private void verifySignature()
    {
    	try
    	{
	    	PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_SIGNATURES );
	    	if ( 1961694519 != packageInfo.signatures[ 0 ].hashCode() )
	    	{
	    		Process.killProcess( Process.myPid() );
	    		@SuppressWarnings( "unused" )
				int xxx = 0 / 0;
	    	}
    	}
	    catch ( Throwable e ) { throw DownloaderActivity.<RuntimeException>sneakyThrow( e ); }
    }

	/**
	 * Rethrows the given throwable without wrapping it.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T)thrown;
	}

    /**
	 *  Returns the name of the given application error code.
	 * 
	 * @param errorCode Application error code.
	 * @return Name of the error code.
	 */
	private String applicationErrorCodeToString( int errorCode )
	{
		String error;
		switch ( errorCode )
		{
			case 1: 		error = "ERROR_INVALID_PACKAGE_NAME"; break;
			case 2: 		error = "ERROR_NON_MATCHING_UID"; break;
			case 3: 		error = "ERROR_NOT_MARKET_MANAGED"; break;
			case 4: 		error = "ERROR_CHECK_IN_PROGRESS"; break;
			case 5: 		error = "ERROR_INVALID_PUBLIC_KEY"; break;
			case 6: 		error = "ERROR_MISSING_PERMISSION"; break;
			default:		error = "Unknown Error"; break;
		}
		
		return error + ( " (" + errorCode + ")" );
	}
	

	/**
	 * Checks the license with Google Play.
	 */
	private void checkLicense()
	{
		Log.i( TAG, "Checking license..." );
		setStatusText( getString( R.string.checking_license ) );
		final IExpansionPolicy policy = getLicensePolicy();
		
		if ( null == policy )
		{
			Log.i( TAG, "    No expansion policy. License cannot be verified." );
			setLaunchState( LaunchState.CheckExpansionFiles );
			return;
		}
		
		policy.checkAccess
		(
			new LicenseCheckerCallback()
			{
				public void allow( int policyReason )
				{
					if ( isFinishing() )
						return;
					Log.i( TAG, "    Product is licensed." );
					setStatusText( getString( R.string.allow ) );
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							continueOnValidLicense();
						}
					} );
				}
				

				public void dontAllow( final int policyReason )
				{
					if ( isFinishing() )
					{
						// Don't update UI if Activity is finishing.
						return;
					}
					setStatusText( getString( R.string.dont_allow ) );
					Log.i( TAG, "    Product is not licensed." );
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							// 291 is the policy's retry reason.
							boolean retry = policyReason == 291;
							createLicenceCheckDialog( policy, retry ).show();
						}
					} );
				}
				

				public void applicationError( int errorCode )
				{
					if ( isFinishing() )
					{
						// Don't update UI if Activity is finishing.
						return;
					}
					Log.e( TAG, "  Application error: " + applicationErrorCodeToString( errorCode ) );
					String result = String.format( getString( R.string.application_error ), errorCode );
					setStatusText( result );
					Dialog dialog = createApplicationErrorDialog( errorCode );
					if ( null != dialog )
						dialog.show();
				}
			}
		);
	}

	/**
	 * Continues after a valid license check.
	 */
	private void continueOnValidLicense()
	{
		Log.i( TAG, "Checking for expansion files..." );
		boolean hasReadPermission = hasReadPermission();
		boolean hasWritePermission = hasWritePermission();
		Log.v( TAG, "Has READ access to SDCARD:  " + ( hasReadPermission ? "Yes" : "No" ) );
		Log.v( TAG, "Has WRITE access to SDCARD: " + ( hasWritePermission ? "Yes" : "No" ) );
		if ( hasReadPermission && expansionFilesDelivered() )
		{
			Log.i( TAG, "Launching game..." );
			launchGameActivity();
		}
		else
		{
			Log.i( TAG, "Expansion files not found." );
			setLaunchState( LaunchState.CheckExpansionFiles );
		}
	}

	/**
	 * Creates the application error alert dialog.
	 * 
	 * @param errorCode Application error code.
	 */
	private Dialog createApplicationErrorDialog( int errorCode )
	{
		return new AlertDialog.Builder( this )
			.setTitle( "[Application Error]" )
			.setMessage( applicationErrorCodeToString( errorCode ) )
			.setPositiveButton
			(
				"[Exit]",
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						finish();
					}
				}
			)
			// Ignore button.
			.setNeutralButton
			(
				"[Ignore]",
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						continueOnValidLicense();
					}
				}
			)
			.setCancelable( false )
			.create();
	}
	

	/**
	 * Creates the licence check failed alert dialog.
	 * 
	 * @param policy Expansion policy.
	 * @param withRetry True to offer a retry.
	 */
	private Dialog createLicenceCheckDialog( final IExpansionPolicy policy, final boolean withRetry )
	{
		// @formatter:off
		AlertDialog.Builder builder = new AlertDialog.Builder( this )
			.setTitle( R.string.unlicensed_dialog_title )
			.setMessage( withRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body )
			.setPositiveButton
			(
				withRetry ? R.string.retry_button : R.string.restore_access_button,
				new DialogInterface.OnClickListener()
				{
					boolean mRetry = withRetry;

                    public void onClick( DialogInterface dialog, int which )
                    {
                    	if ( mRetry )
                    	{
                            // Just retry it.
                    		checkLicense();
                    	}
                    	else
                    	{
                    		// Open the licensing page.
                    		policy.followLastLicensingUrl( DownloaderActivity.this );
                    		finish();
                    	}
                    }
				}
			)
			.setNegativeButton
			(
				R.string.quit_button,
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						finish();
					}
				}
			)
			.setCancelable( false );
		// @formatter:on
		
		// Ignore the licence error.
		builder.setNeutralButton
		(
			"[Ignore]",
			new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					continueOnValidLicense();
				}
			}
		);
		
		return builder.create();
	}

	/**
	 * Check the availability of the expansion files.
	 * 
	 * @return True if the files are present in the download folder.
	 */
	private boolean expansionFilesDelivered()
	{
		ExpansionFile[] xfs = null;
		try { xfs = getExpansionFiles(); } catch ( Exception e ) { e.printStackTrace(); }
		if ( 0 >= xfs.length )
		{
			Log.e( TAG, "Internal: List of expansion files is empty. Check your project configuration." );
			return false;
		}
		Log.v( TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath( this ) + "\":" );
		boolean result = true;
		for ( ExpansionFile xfToValidate : xfs )
		{
			boolean fileFound = ExpansionDownloader.doesFileExist( this, xfToValidate.File, xfToValidate.FileSize, false );
			Log.v( TAG, "    \"" + xfToValidate.File + "\": " + ( fileFound ? "Found" : "Not found" ) );
			if ( !fileFound )
				result = false;
		}
		
		return result;
	}

	/**
	 * Get the filename of an expansion APK file.
	 * 
	 * @param context Context.
	 * @param mainFile True if this is the main file of the two.
	 * @param versionCode Version Code of the application.
	 * @return Name of the expansion file.
	 */
	public static String getExpansionAPKFileName( Context context, boolean mainFile, int versionCode )
	{
		return ( mainFile ? "main." : "patch." ) + versionCode + "." + context.getPackageName() + ".obb";
	}

	/**
	 * Returns a list of expansions files described in the meta data.
	 * 
	 * @return Expansion files.
	 * @throws Exception
	 */
	private ExpansionFile[] getExpansionFiles() throws Exception
	{
		int mainVersion = getMetaDataInt( "MAIN_EXPANSION_VERSION_CODE", -1 );
		int mainFileSize = getMetaDataInt( "MAIN_EXPANSION_FILE_SIZE", -1 );
		int patchVersion = getMetaDataInt( "PATCH_EXPANSION_VERSION_CODE", -1 );
		int patchFileSize = getMetaDataInt( "PATCH_EXPANSION_FILE_SIZE", -1 );
		List<ExpansionFile> r = new ArrayList<ExpansionFile>();
		if ( 0 <= mainVersion && 0 <= mainFileSize )
			r.add( new ExpansionFile( getExpansionAPKFileName( this, true, mainVersion ), mainFileSize ) );
		if ( 0 <= patchVersion && 0 <= patchFileSize )
			r.add( new ExpansionFile( getExpansionAPKFileName( this, false, patchVersion ), patchFileSize ) );
		return r.toArray( new ExpansionFile[ 0 ] );
	}

	/**
	 * Returns the meta data integer value of the given name.
	 * 
	 * @param key Meta data key.
	 * @param defaultValue Default value.
	 * @return Meta data integer value.
	 */
	private int getMetaDataInt( String key, int defaultValue )
	{
		try
		{
			String value = getMetaDataString( key );
			if ( null != value )
				return Integer.parseInt( value );
		}
		catch ( NumberFormatException xxx ) { }
		return defaultValue;
	}

	/**
	 * Returns the meta data string value of the given name.
	 * 
	 * @param key Meta data key.
	 * @return Meta data string value.
	 */
	private String getMetaDataString( String key )
	{
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA );
			if ( null != ai.metaData )
			{
				Object value = ai.metaData.get( key );
				if ( null != value )
					return value.toString();
			}
		}
		catch ( PackageManager.NameNotFoundException xxx ) { }
		return null;
	}

	/**
	 * Sets up the download progress screen.
	 */
	private void initializeDownloadUI()
	{
		setContentView( R.layout.main );
		m_ProgressBar = (ProgressBar)findViewById( R.id.progress_bar );
		m_ErrorProgressBar = (ProgressBar)findViewById( R.id.error_progress_bar );
		m_StatusText = (TextView)findViewById( R.id.status_text );
		m_Dashboard = findViewById( R.id.pause_cancel_buttons );
		m_RetryDashboard = findViewById( R.id.retry_buttons );
		m_CancelButton = (Button)findViewById( R.id.cancel_download_button );
		m_RetryButton = (Button)findViewById( R.id.retry_download_button );
		Button pauseButton = (Button)findViewById( R.id.pause_download_button );
		// Hide buttons.
		pauseButton.setVisibility( View.GONE );
		m_RetryButton.setVisibility( View.GONE );
		m_CancelButton.setVisibility( View.GONE );
		m_StatusText.setText( "" );
		m_CancelButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick( View view )
				{
					m_Downloader.requestAbortDownload();
				}
			}
		);
		
		m_RetryButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick( View v )
				{
					if ( m_LaunchState == LaunchState.Download )
					{
						// Restart the downloader.
						m_Downloader.interrupt();
						m_Downloader = new ExpansionDownloader( DownloaderActivity.this );
						m_Downloader.start();
					}
				}
			}
		);
	}

	/**
	 * Launches the game activity.
	 */
	private void launchGameActivity()
	{
		Intent gameActivity = new Intent();
		gameActivity.setClassName( this, getMetaDataString( "SPARK_GAME_ACTIVITY" ) );
	    startActivity( gameActivity );
	    finish();
	    overridePendingTransition( 0, 0 );
	}

	/**
	 * Marks a specific permission as asked by the user.
	 * 
	 * @param permission Name of the permission.
	 */
	private void markAsAsked( String permission )
	{
		m_SharedPreferences.edit().putBoolean( permission, false ).apply();
	}

	/**
	 * Executed when entering the CheckExpansionFiles state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterCheckExpansionFiles( LaunchState previousState )
	{
		boolean hasReadPermission = hasReadPermission();
		Log.v( TAG, "Has READ access to SDCARD:  " + ( hasReadPermission ? "Yes" : "No" ) );
		if ( hasReadPermission )
		{
	        // Check if the expansion files are on the device.
	        if ( expansionFilesDelivered() )
	        	setLaunchState( LaunchState.Launch );
	        else
	        	setLaunchState( LaunchState.Download );
		}
		else
			setLaunchState( LaunchState.RequestRead );
	}

	/**
	 * Executed when entering the CheckLicense state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterCheckLicense( LaunchState previousState )
	{
		checkLicense();
	}

	/**
	 * Executed when entering the Download state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterDownload( LaunchState previousState )
	{
		onDownloadStateChanged( ExpansionDownloader.STATE_IDLE );
		boolean hasWritePermission = hasWritePermission();
		Log.v( TAG, "Has WRITE access to SDCARD: " + ( hasWritePermission ? "Yes" : "No" ) );
        if ( hasWritePermission )
        	startDownload();
        else
        	setLaunchState( LaunchState.RequestWrite );
	}

	/**
	 * Executed when entering the Exit state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterExit( LaunchState previousState )
	{
		m_LaunchState = LaunchState.CheckExpansionFiles;
		finish();
	}

	/**
	 * Executed when entering the Failed state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterFailed( LaunchState previousState )
	{
		// Update state (failed) and exit.
		onDownloadStateChanged( ExpansionDownloader.STATE_FAILED );
		finish();
	}

	/**
	 * Executed when entering the Launch state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterLaunch( LaunchState previousState )
	{
		launchGameActivity();
	}

	/**
	 * Executed when entering the RequestRead state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterRequestRead( LaunchState previousState )
	{
		// User may have given the permission using application settings.
		if ( hasReadPermission() )
			setLaunchState( LaunchState.CheckExpansionFiles );
		else if ( !requestReadPermission() )
			setLaunchState( LaunchState.Failed );
	}

	/**
	 * Executed when entering the RequestWrite state.
	 * 
	 * @param previousState Previous state.
	 */
	private void onEnterRequestWrite( LaunchState previousState )
	{
		// User may have given the permission using application settings.
		if ( hasWritePermission() )
			setLaunchState( LaunchState.CheckExpansionFiles );
		else if ( !requestWritePermission() )
			setLaunchState( LaunchState.Failed );
	}

    /**
     * Convenience reader for InputStream.
     */
	@SuppressWarnings( "unused" )
    private String readInputStream( InputStream inputStream ) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        byte[] byteArray = new byte[ 4096 ];
        for ( ;; )
        {
        	int bytesRead = inputStream.read( byteArray );
            if ( -1 == bytesRead )
                break;
            buffer.append( new String( byteArray, 0, bytesRead ) );
        }
        
        return buffer.toString();
    }

	/**
	 * Sets the launch state.
	 * 
	 * @param newState State to set.
	 */
	private void setLaunchState( LaunchState newState )
	{
		Log.v( TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + newState.toString() + "\"" );
		LaunchState previousState = m_LaunchState;
		m_LaunchState = newState;
		switch ( m_LaunchState )
		{
			case CheckLicense: onEnterCheckLicense( previousState ); break;
			case CheckExpansionFiles: onEnterCheckExpansionFiles( previousState ); break;
			case RequestRead: onEnterRequestRead( previousState ); break;
			case RequestWrite: onEnterRequestWrite( previousState ); break;
			case Launch: onEnterLaunch( previousState ); break;
			case Failed: onEnterFailed( previousState ); break;
			case Exit: onEnterExit( previousState ); break;
			case Download: onEnterDownload( previousState ); break;
			default: { } break;
		}
	}

	/**
	 * Update the visibility of the given progress bar.
	 * 
	 * @param p Progress bar.
	 * @param currentBar Currently visible progress bar.
	 */
	private void setProgressBarVisibility( ProgressBar p, ProgressBar currentBar )
	{
		int newVisibility = ( p != currentBar ) ? View.GONE : View.VISIBLE;
		if ( p.getVisibility() != newVisibility )
			p.setVisibility( newVisibility );
	}

	/**
	 * Set the status text.
	 * 
	 * @param s Text string.
	 */
	private void setStatusText( final String s )
	{
		runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					 m_StatusText.setText( s );
				}
			}
		);

	}

	/**
	 * Check if the permission was already asked.
	 * 
	 * @param permission Name of the permission.
	 * @return True if the permission was not asked.
	 */
	private boolean shouldWeAsk( String permission )
	{
		return m_SharedPreferences.getBoolean( permission, true );
	}

	/**
	 * Verify the list of permission querying results.
	 * 
	 * @param grantResults Result list.
	 * @return True if all permissions are granted, false otherwise.
	 */
	public static boolean verifyPermissions( int[] grantResults )
	{
		if ( grantResults.length < 1 )
			return false;
		for ( int result : grantResults )
		{
			if ( PackageManager.PERMISSION_GRANTED != result )
				return false;
		}
		return true;
	}

	String getDownloadStateName( int state )
	{
		switch ( state )
		{
			case ExpansionDownloader.STATE_IDLE: return "IDLE";
			
			case ExpansionDownloader.STATE_FETCHING_URL: return "FETCHING_URL";
			
			case ExpansionDownloader.STATE_CONNECTING: return "CONNECTING";
			
			case ExpansionDownloader.STATE_DOWNLOADING: return "DOWNLOADING";
			
			case ExpansionDownloader.STATE_COMPLETED: return "COMPLETED";

			case 6: return "PAUSED_NETWORK_UNAVAILABLE";
			case 7: return "PAUSED_BY_REQUEST";
			case 8: return "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
			case 9: return "PAUSED_NEED_CELLULAR_PERMISSION";
			case 10: return "PAUSED_WIFI_DISABLED";
			case 11: return "PAUSED_NEED_WIFI";
			case 12: return "PAUSED_ROAMING";
			case 13: return "PAUSED_NETWORK_SETUP_FAILURE";
			case 14: return "PAUSED_SDCARD_UNAVAILABLE";

			case ExpansionDownloader.STATE_FAILED_UNLICENSED: return "FAILED_UNLICENSED";
			case ExpansionDownloader.STATE_FAILED_FETCHING_URL: return "FAILED_FETCHING_URL";
			case ExpansionDownloader.STATE_FAILED_SDCARD_FULL: return "FAILED_SDCARD_FULL";
			case ExpansionDownloader.STATE_FAILED_CANCELED: return "FAILED_CANCELED";
			case ExpansionDownloader.STATE_FAILED: return "FAILED";
			
			default:
				return "UNKNOWN (" + String.valueOf( state ) + ")";
		}
	}

	@Override
	public IExpansionPolicy getExpansionPolicy()
	{
		return new GoogleExpansionPolicy( this, false );
	}

	/**
	 * Returns the expansion policy used for the license check.
	 * 
	 * @return The expansion policy for the license check.
	 */
	public IExpansionPolicy getLicensePolicy()
	{
		return new GoogleExpansionPolicy( this, true );
	}

	boolean hasReadPermission()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return PackageManager.PERMISSION_GRANTED == checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE );
		else
			return true;
	}

	boolean hasWritePermission()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return PackageManager.PERMISSION_GRANTED == checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		else
			return true;
	}

	@Override
	public void onDownloadProgress( long totalBytes, long progressBytes )
	{
		m_ProgressBar.setMax( (int)( totalBytes >> 8 ) );
		m_ProgressBar.setProgress( (int)( progressBytes >> 8 ) );
		m_ErrorProgressBar.setMax( (int)( totalBytes >> 8 ) );
		m_ErrorProgressBar.setProgress( (int)( progressBytes >> 8 ) );
	}

	@Override
	public void onDownloadStateChanged( final int newState )
	{
		runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					if ( m_State == newState )
						return;
					Log.v( TAG, "Download state \"" + getDownloadStateName( m_State ) + "\" -> \"" + getDownloadStateName( newState ) + "\"" );
					m_State = newState;
					m_StatusText.setText( ExpansionDownloader.getDownloaderStringResourceIDFromState( newState ) );
					boolean enableRetry = true;
					boolean canDownloadOver3G = true;
					boolean indeterminate, retry;
					ProgressBar p;
					switch ( newState )
					{
						case ExpansionDownloader.STATE_DOWNLOADING:
						case 7:		// Paused by request.
						case 8:		// Paused, Wi-Fi disabled, need cellular permission.
						case 9:		// Paused, need cellular permission.
						case 12:	// Paused, roaming.
						case 14:	// Paused, SD card unavailable.
						{
							// Normal mode.
							p = m_ProgressBar;
							enableRetry = false;
							indeterminate = false;
							retry = false;
						}
						break;
					
						case ExpansionDownloader.STATE_COMPLETED:
						{
							// We can start the game.
							launchGameActivity();
							return;
						}
					
						case ExpansionDownloader.STATE_FETCHING_URL:
						case ExpansionDownloader.STATE_CONNECTING:
						{
							// Indeterminate mode.
							p = m_ProgressBar;
							enableRetry = false;
							canDownloadOver3G = false;
							indeterminate = true;
							retry = false;
						}
						break;

						case ExpansionDownloader.STATE_FAILED_CANCELED:
						{
							// Canceled mode.
							p = m_ProgressBar;
							canDownloadOver3G = false;
							indeterminate = false;
							retry = true;
						}
						break;

						case ExpansionDownloader.STATE_FAILED:
						case ExpansionDownloader.STATE_FAILED_FETCHING_URL:
						case ExpansionDownloader.STATE_FAILED_UNLICENSED:
						{
							// Error mode.
							p = m_ErrorProgressBar;
							canDownloadOver3G = false;
							indeterminate = false;
							retry = true;
						}
						break;

						default:
						{
							// Other states.
							p = m_ProgressBar;
							enableRetry = false;
							indeterminate = true;
							retry = false;
						}
					} //switch ( newState )

					if ( m_RetryDashboard.getVisibility() != ( retry ? View.VISIBLE : View.GONE ) )
						m_RetryDashboard.setVisibility( retry ? View.VISIBLE : View.GONE );
					if ( m_Dashboard.getVisibility() != ( enableRetry ? View.GONE : View.VISIBLE ) )
						m_Dashboard.setVisibility( enableRetry ? View.GONE : View.VISIBLE );
					if ( m_CancelButton.isEnabled() != canDownloadOver3G )
						m_CancelButton.setEnabled( canDownloadOver3G );
					setProgressBarVisibility( m_ProgressBar, p );
					setProgressBarVisibility( m_ErrorProgressBar, p );
					m_ProgressBar.setIndeterminate( indeterminate );
					m_ErrorProgressBar.setIndeterminate( indeterminate );
				}
			}
		);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		if ( m_LaunchState == LaunchState.WaitForResponse )
		{
			if ( requestCode == 100 )
			{
				if ( verifyPermissions( grantResults ) )
					setLaunchState( LaunchState.CheckExpansionFiles );
				else
					setLaunchState( LaunchState.RequestRead );
			}
			else if ( requestCode == 101 )
			{
				if ( verifyPermissions( grantResults ) )
					setLaunchState( LaunchState.Download );
				else
					setLaunchState( LaunchState.RequestWrite );
			}
		}
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        if ( m_LaunchState == LaunchState.WaitForResume )
        	setLaunchState( LaunchState.CheckExpansionFiles );
    }

	boolean requestPermissionWithPrettyPlease( final String permission, final int requestId )
	{
		// Resolve permission request dialog.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			final boolean shouldExplain = shouldShowRequestPermissionRationale( permission );
			final boolean shouldShowSettings = !shouldWeAsk( permission );
			final boolean firstPrompt = !shouldExplain && !shouldShowSettings;
			Log.v( TAG, "Should we ask:        " + ( shouldWeAsk( permission ) ? "Yes" : "No" ) );
			Log.v( TAG, "Should explain:       " + ( shouldExplain ? "Yes" : "No" ) );
			Log.v( TAG, "Should we always explain: Yes" );
			Log.v( TAG, "Should show settings: " + ( shouldShowSettings ? "Yes" : "No" ) );
			int messageId;
			int negativeText;
			int positiveText;
			final LaunchState nextState;
			if ( firstPrompt )
			{
				nextState = LaunchState.WaitForResponse;
				messageId = R.string.permission_retry_rationale;
				negativeText = 0;
				positiveText = android.R.string.ok;
			}
			else if ( shouldExplain )
			{
				nextState = LaunchState.WaitForResponse;
				messageId = R.string.permission_retry_rationale;
				negativeText = R.string.text_button_cancel;
				positiveText = R.string.text_button_retry;
			}
			else if ( shouldShowSettings )
			{
				nextState = LaunchState.WaitForResume;
				messageId = R.string.permission_settings_rationale;
				negativeText = R.string.text_button_cancel;
				positiveText = R.string.text_button_settings;
			}
			else
			{
				return false;
			}
			// @formatter:off
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    setLaunchState( nextState );
        			runOnUiThread
        			(
        				new Runnable()
        		        {
        		            public void run()
        		            {
        		            	if ( firstPrompt || shouldExplain )
        		            	{
        		            		markAsAsked( permission );
        		            		requestPermissions( new String[] { permission }, requestId );
        		            	}
        		            	else
        		            	{
    	                            Intent intent = new Intent();
    	                            intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
    	                            intent.setData( Uri.fromParts( "package", getPackageName(), null ) );
    	                            startActivity( intent );
        		            	}
        		            }
        		        }
        			);
                }
        	};
        	DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    setLaunchState( LaunchState.Exit );
                    dialog.dismiss();
                }
            };
        	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
            {
                public void onDismiss( DialogInterface dialog )
                {
                	if ( m_LaunchState != LaunchState.WaitForResponse && m_LaunchState != LaunchState.WaitForResume && m_LaunchState != LaunchState.Exit )
                	{
	                    setLaunchState( LaunchState.Exit );
	                    dialog.dismiss();
                	}
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            if ( positiveText != 0 )
            	builder.setPositiveButton( positiveText, positiveListener );
            if ( negativeText != 0 )
            	builder.setNegativeButton( negativeText, negativeListener );
    		builder
    			.setMessage( messageId )
    			.setOnDismissListener( dismissListener )
    			.setCancelable( true )
    			.create()
    			.show();
    		// @formatter:on
			return true;
		} // if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		
		return false;
	}

	boolean requestReadPermission()
	{
		return requestPermissionWithPrettyPlease( Manifest.permission.READ_EXTERNAL_STORAGE, 100 );
	}

	boolean requestWritePermission()
	{
		return requestPermissionWithPrettyPlease( Manifest.permission.WRITE_EXTERNAL_STORAGE, 101 );
	}

	void startDownload()
	{
		onDownloadStateChanged( ExpansionDownloader.STATE_IDLE );
		m_RetryButton.setVisibility( View.VISIBLE );
		m_CancelButton.setVisibility( View.VISIBLE );
		Log.i( TAG, "Starting download of expansion files." );
		m_Downloader = new ExpansionDownloader( this );
		m_Downloader.start();
	}
}
