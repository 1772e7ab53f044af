/*
 * Application-wide state kept in public fields: the SDK connection, its connected flag and
 * timeouts, activity and handler references, and static launch data.
 */
package com.prinotra.motion;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.prinotra.sdk.Connection;

public class MyApp extends Application {
	public Connection connection = null;

	public boolean isConnected = false;
	public int writeTimeout = 0;
	public int readTimeout = 0;
	
	/**
	 * These static fields are filled by DirectlyLoadActivity from its launch intent.
	 */
	public static class DirectlyLoad {
		public static boolean NewOrOpen;
		public static String PackageName;
		public static String Path;
	}

	public Activity lanuncherActivity = null;
	public Activity viewActivity = null;
	public Handler handler = null;
}
