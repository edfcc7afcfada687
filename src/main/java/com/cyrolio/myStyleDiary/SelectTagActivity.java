/*
 * Hosts a tag-selection fragment built from the intent extras and hands the fragment's result back
 * to the caller. The fragment is added only on a fresh start, and onResult sets the result and
 * closes the screen.
 */
package com.cyrolio.myStyleDiary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cyrolio.myStyleDiary.fragment.SelectTagFragment;

public class SelectTagActivity extends MSDFragmentActivity implements
		SelectTagFragment.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen keeps the fragment restored with its state.
		if (savedInstanceState != null) return;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		SelectTagFragment fragment = new SelectTagFragment();
        fragment.setArguments(getIntent().getExtras());
		ft.replace(android.R.id.content, fragment);
		ft.commit();

	}

	@Override
	public void onResult(int resultCode, Intent result) {
		setResult(resultCode, result);
		finish();
	}

	@Override
	public void onRestResult(boolean result, String method, String provider,
			Bundle extras) {
		
	}
}
