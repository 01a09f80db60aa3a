/*
 * Application subclass that adds nothing to start-up beyond calling the parent onCreate.
 */
package com.mm.appupdate;

import android.app.Application;
import android.content.Context;

/**
 * The sdk application level context
 * 
 */

public class MMSdkApplication extends Application {

	private static Context mAppContext;
 
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
