/*
 * Shows an OK dialog on the UI thread of the activity held by the SparkPromo singleton, and calls
 * the native notifyTestFinished once the user taps OK.
 */
package com.dravaren.sparkpromo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class SparkPromoTestJavaClass
{
	private native void notifyTestFinished( String a_Msg );

	public boolean someTestMethod( final String a_Msg )
	{
		try
		{
			// Returns true as soon as the dialog is posted, not when it is tapped; false if
			// posting throws, for example when getInstance is null after destroy.
			SparkPromo.getInstance().getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					AlertDialog dialog = new AlertDialog.Builder(SparkPromo.getInstance().getActivity()).create();
					// Back and outside taps do not close it, so OK is the only path to
					// notifyTestFinished.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setTitle( "Buuuuhaaaahahaahaa" );
					dialog.setMessage( a_Msg );
					dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( final DialogInterface a_DlgIface, int a_Which)
						{
							SparkPromo.getInstance().getActivity().runOnUiThread( new Runnable()
							{
								public void run()
								{
									a_DlgIface.dismiss();
									notifyTestFinished("Wow, this is working!");
								}
							});
						}
					});
					dialog.show();
				}
			});

			return true;
		}
		catch( Exception ex )
		{
			Log.e( "SparkPromoTestJavaClass", "Exception in someTestMethod: " + ex.getMessage(), ex );
			return false;
		}
	}
};
