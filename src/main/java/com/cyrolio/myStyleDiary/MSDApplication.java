package com.cyrolio.myStyleDiary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Holds the values the whole app reads: the first-run flag, the REST token and the user agent
 * parts.
 */
public class MSDApplication extends Application {

	/** True on the first start after install; kept in the "msd_config" preferences. */
	public static boolean firstRun;
	/** Null until a token arrives from the authenticator. */
	public static String MSD_TOKEN = null;
	public static String PACKAGE_NAME;
	public static String VERSION;

	@Override
	public void onCreate() {
		super.onCreate();
		PACKAGE_NAME = getPackageName();
		try {
			// VERSION stays null if the package info lookup fails.
			VERSION = getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences preferences = getSharedPreferences("msd_config", Context.MODE_PRIVATE);
		// Defaults to true only while the key has never been written.
		firstRun = preferences.getBoolean("firstRun", true);
		if (firstRun) {
			// Written back at once, so only the first process after install sees true. The static
			// field keeps the value for this process.
			preferences.edit().putBoolean("firstRun", false).commit();
		}
	}
}
