package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * An app-invite module that SparkPromo loads by class name; it sees every activity result and is
 * destroyed with SparkPromo.
 */
public interface IAppInviteEventListener
{
	void destroy();

	void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Intent );
};
