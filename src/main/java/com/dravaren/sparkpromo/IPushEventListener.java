package com.dravaren.sparkpromo;

/**
 * A push module that SparkPromo loads by class name and relays pause, resume and destroy to.
 */
public interface IPushEventListener
{
	void destroy();

	void pause();

	void resume();
};
