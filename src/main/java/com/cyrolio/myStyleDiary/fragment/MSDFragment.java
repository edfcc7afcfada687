/*
 * Base fragment that, while resumed, listens for REST result broadcasts with the
 * "com.cyrolio.myStyleDiary.RestActionResult" action and passes their success flag, method,
 * provider and full extras to onRestResult. The receiver is registered on the application context
 * and requires senders to hold MainActivity.RETURN_PERMISSION. Registration in onResume is paired
 * with removal in onPause, so results sent while paused are not delivered.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrolio.myStyleDiary.MainActivity;

abstract public class MSDFragment extends Fragment {

	private final IntentFilter mFilter = new IntentFilter("com.cyrolio.myStyleDiary.RestActionResult");
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// A missing RESULT_EXTRA reads as false, so such a broadcast is treated as a failure.
			boolean success = extras.getBoolean("RESULT_EXTRA");
			String method = extras.getString("METHOD_EXTRA");
			String provider = extras.getString("PROVIDER_EXTRA");
			onRestResult(success, method, provider, extras);			
		}
	};
	
	@Override
	public void onResume() {
		getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, mFilter, MainActivity.RETURN_PERMISSION, null);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
	
	public abstract void onRestResult(boolean success, String method, String provider, Bundle extras);

}
