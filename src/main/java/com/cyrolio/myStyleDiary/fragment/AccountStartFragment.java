/*
 * Shows the first login screen with a themed header and the skip button hidden, and passes "log
 * in" and "create account" taps to the host LoginActivity. onRestResult is empty because this
 * screen starts no REST requests.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrolio.myStyleDiary.LoginActivity;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;

public class AccountStartFragment extends MSDFragment implements View.OnClickListener {
	private LoginActivity mCallbacks;

	@Override
	public void onRestResult(boolean success, String method, String provider, Bundle extras) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host activity fails at attach time with IllegalStateException, because the
		// click handlers call LoginActivity methods directly.
		if (activity instanceof LoginActivity) {
			mCallbacks = (LoginActivity) activity;
		} else {
			throw new IllegalStateException("Activity must be instance of LoginActivity.");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.account_start, container, false);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE);
		String backgroundResource = prefs.getString("BACKGROUND", "theme_cyan");
		v.findViewById(R.id.header).setBackgroundResource(Utils.getResourceId(backgroundResource));
		
		// The layout's skip button is never offered on this screen.
		v.findViewById(R.id.skip).setVisibility(View.GONE);
		v.findViewById(R.id.log_in).setOnClickListener(this);
		v.findViewById(R.id.create_account).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onClick(View view) {
		// Taps on any other view id fall through and do nothing.
		switch(view.getId()) {
			case R.id.create_account:
				mCallbacks.create_account();
				break;
			case R.id.log_in:
				mCallbacks.login();
				break;
		}
	}
}
