/*
 * Shows EditTagFragment as the whole content of the screen by putting it in place of whatever
 * fills android.R.id.content.
 */
package com.cyrolio.myStyleDiary;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.cyrolio.myStyleDiary.fragment.EditTagFragment;

/**
 * Hosts EditTagFragment, where tags are added and deleted.
 */
public class EditTagActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This also runs when savedInstanceState is not null, so a restored fragment is swapped
		// for a fresh one.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, new EditTagFragment());
		ft.commit();
	}
}
