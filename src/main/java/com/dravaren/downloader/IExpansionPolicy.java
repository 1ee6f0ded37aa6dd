package com.dravaren.downloader;

import android.content.Context;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * Licence check and the expansion files that the last licence answer names.
 */
public interface IExpansionPolicy
{
	/**
	 * Checks the licence and answers the callback.
	 * 
	 * @param callback Callback.
	 */
	void checkAccess( LicenseCheckerCallback callback );

	/**
	 * Opens the licensing URL of the last answer, or the application's store page when it gave none.
	 * 
	 * @param context Context to start the page from.
	 */
	void followLastLicensingUrl( Context context );

	/**
	 * Returns the number of expansion files the last answer names.
	 */
	int getExpansionURLCount();

	/**
	 * Returns the URL of the given expansion file.
	 */
	String getExpansionURL( int index );

	/**
	 * Returns the file name of the given expansion file.
	 */
	String getExpansionFileName( int index );

	/**
	 * Returns the size of the given expansion file, -1 if unknown.
	 */
	long getExpansionFileSize( int index );
}
