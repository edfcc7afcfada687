/*
 * Subclasses implement onRestResult. The receiver is registered on the application context in
 * onResume and removed in onPause, so results that arrive while paused are not delivered to this
 * activity.
 */
package com.cyrolio.myStyleDiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Receives the REST result broadcast while resumed and hands it to onRestResult, as MSDFragment
 * does for fragments.
 */
abstract public class MSDFragmentActivity extends FragmentActivity {

	private final IntentFilter mFilter = new IntentFilter(MainActivity.RETURN_ACTION);
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// A missing RESULT_EXTRA reads as false.
			boolean success = extras.getBoolean("RESULT_EXTRA");
			String method = extras.getString("METHOD_EXTRA");
			String provider = extras.getString("PROVIDER_EXTRA");
			onRestResult(success, method, provider, extras);
		}
	};

	@Override
	protected void onResume() {
		// Only senders holding RETURN_PERMISSION reach this receiver; onPause must unregister it
		// from the same application context.
		getApplicationContext().registerReceiver(mBroadcastReceiver, mFilter, MainActivity.RETURN_PERMISSION, null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	public abstract void onRestResult(boolean success, String method, String provider, Bundle extras);
}
