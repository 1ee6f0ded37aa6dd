package com.dravaren.downloader.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.dravaren.downloader.IExpansionPolicy;
import com.dravaren.security.Security;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Play licence policy. It keeps the last verified answer of the licence service (licensed or
 * not, with its extras: the expansion files' URLs, names and sizes, and the licensing URL) in the
 * application's preferences, obfuscated with Security's salt, so that every policy of the application
 * sees the answer that the last check got.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy, Policy
{
	private static final String PREFERENCES = "com.dravaren.downloader.google.GoogleExpansionPolicy";
	private static final String KEY_RESPONSE = "lastResponse";
	private static final String KEY_EXTRA = "lastExtra";

	private final Context				m_Context;
	// True for the licence check; false for the download, which also needs the expansion files.
	private final boolean				m_LicenseCheck;
	private final SharedPreferences		m_Preferences;
	private final AESObfuscator			m_Obfuscator;
	private int							m_LastResponse;
	private Map<String, String>			m_Extras;

	public GoogleExpansionPolicy( Context context, boolean licenseCheck )
	{
		m_Context = context;
		m_LicenseCheck = licenseCheck;
		m_Preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
		String deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		m_Obfuscator = new AESObfuscator( Security.getSalt(), context.getPackageName(), null == deviceId ? "" : deviceId );
		String response = read( KEY_RESPONSE );
		String extra = read( KEY_EXTRA );
		m_LastResponse = null == response ? RETRY : Integer.parseInt( response );
		m_Extras = parseExtras( null == extra ? "" : extra );
	}

	@Override
	public void checkAccess( LicenseCheckerCallback callback )
	{
		new LicenseChecker( m_Context, this, Security.getEncodedPublicKey() ).checkAccess( callback );
	}

	@Override
	public void processServerResponse( int response, ResponseData data )
	{
		String extra = null == data ? "" : data.extra;
		m_LastResponse = response;
		m_Extras = parseExtras( extra );
		m_Preferences.edit()
			.putString( KEY_RESPONSE, m_Obfuscator.obfuscate( String.valueOf( response ), KEY_RESPONSE ) )
			.putString( KEY_EXTRA, m_Obfuscator.obfuscate( extra, KEY_EXTRA ) )
			.commit();
	}

	@Override
	public boolean allowAccess()
	{
		return LICENSED == m_LastResponse && ( m_LicenseCheck || 0 < getExpansionURLCount() );
	}

	@Override
	public void followLastLicensingUrl( Context context )
	{
		String url = m_Extras.get( "LU" );
		if ( null == url )
			url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
	}

	@Override
	public int getExpansionURLCount()
	{
		int count = 0;
		while ( m_Extras.containsKey( "FILE_URL" + ( count + 1 ) ) )
			++count;
		return count;
	}

	@Override
	public String getExpansionURL( int index )
	{
		return m_Extras.get( "FILE_URL" + ( index + 1 ) );
	}

	@Override
	public String getExpansionFileName( int index )
	{
		return m_Extras.get( "FILE_NAME" + ( index + 1 ) );
	}

	@Override
	public long getExpansionFileSize( int index )
	{
		try
		{
			return Long.parseLong( m_Extras.get( "FILE_SIZE" + ( index + 1 ) ) );
		}
		catch ( NumberFormatException xxx ) { }
		return -1;
	}

	/**
	 * Returns the stored value of the given key, null when there is none or it isn't ours.
	 */
	private String read( String key )
	{
		String value = m_Preferences.getString( key, null );
		return null == value ? null : m_Obfuscator.unobfuscate( value, key );
	}

	/**
	 * Splits an answer's extras ("NAME=value&...", URL-encoded) into names and values.
	 */
	private static Map<String, String> parseExtras( String extra )
	{
		Map<String, String> extras = new HashMap<String, String>();
		for ( String pair : extra.split( "&" ) )
		{
			int equals = pair.indexOf( '=' );
			if ( 0 < equals )
				extras.put( URLDecoder.decode( pair.substring( 0, equals ), StandardCharsets.UTF_8 ), URLDecoder.decode( pair.substring( equals + 1 ), StandardCharsets.UTF_8 ) );
		}
		return extras;
	}
}
