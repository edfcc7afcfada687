package com.cyrolio.myStyleDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheOutfitList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(main.findViewById(R.id.outfits_button).isSelected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
	}
}
