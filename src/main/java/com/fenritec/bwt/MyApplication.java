/*
 * Keeps the application context in a static field for static code such as getJsonServices; it
 * reads null before onCreate.
 */
package com.fenritec.bwt;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();
	}

	public static Context getAppContext() {
		return MyApplication.context;
	}
}
