package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * A store module that SparkPromo loads by class name; it sees every activity result and is
 * destroyed with SparkPromo.
 */
public interface IStoreEventListener
{
	void destroy();

	void onActivityResult( int a_RequestCode, int a_ResultCode, Intent a_Intent );
};
