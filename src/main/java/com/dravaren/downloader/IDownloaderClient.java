package com.dravaren.downloader;

import android.content.Context;

/**
 * What an ExpansionDownloader needs of the one it downloads for.
 */
public interface IDownloaderClient
{
	/**
	 * Returns the context the files are downloaded for.
	 */
	Context getContext();

	/**
	 * Returns the policy that checks the licence and names the expansion files.
	 */
	IExpansionPolicy getExpansionPolicy();

	/**
	 * Called on the UI thread with the bytes downloaded so far.
	 * 
	 * @param totalBytes Size of all expansion files.
	 * @param progressBytes Bytes done.
	 */
	void onDownloadProgress( long totalBytes, long progressBytes );

	/**
	 * Called on the UI thread when the download state changes.
	 * 
	 * @param newState New download state (ExpansionDownloader.STATE_...).
	 */
	void onDownloadStateChanged( int newState );
}
