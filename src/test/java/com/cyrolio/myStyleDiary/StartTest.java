/*
 * Robolectric tests for the main screen and the static helpers other tests reuse to start it and
 * reach its content fragment, list and backgrounds. They check the first screen, the splash shown
 * only on a first start, the tab contents, and the settings that change and store theme and frame.
 * They also test TabBar and FlowRadioGroup listener calls and Utils resource lookup by name.
 */
package com.cyrolio.myStyleDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.controller.OutfitAdapter;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.fragment.InfoFragment;
import com.cyrolio.myStyleDiary.fragment.OutfitListFragment;
import com.cyrolio.myStyleDiary.fragment.SettingsFragment;
import com.cyrolio.myStyleDiary.layout.FlowRadioGroup;
import com.cyrolio.myStyleDiary.layout.TabBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	static MainActivity start() {
		// setup() takes the activity through create, start and resume, and idle() then runs the
		// work it posted to the main thread.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	static Fragment content(MainActivity main) {
		// The screen's current fragment is the one held in the R.id.scrollView container.
		return main.getSupportFragmentManager().findFragmentById(R.id.scrollView);
	}

	static int background(View view) {
		// Gives the drawable resource the view's background was inflated from, as recorded by
		// Robolectric.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static ListView list(MainActivity main) {
		// Works only while the content fragment shows an android.R.id.list ListView.
		return (ListView) content(main).getView().findViewById(android.R.id.list);
	}

	/** Waits for the list's outfits and then its sponsored ones; before both it shows no rows. */
	static void loaded(MainActivity main) {
		waitFor(() -> ((OutfitAdapter) list(main).getAdapter()).hasSponsored());
	}

	@Test
	public void startShowsTheOutfitListUnderTheThemeAndTheSplashOnlyOnce() throws Exception {
		MainActivity main = start();
		// Without a stored theme the header uses the cyan one.
		assertEquals(R.drawable.theme_cyan, background(main.findViewById(R.id.header)));
		assertTrue(main.findViewById(R.id.outfits_button).isSelected());
		assertTrue(content(main) instanceof OutfitListFragment);
		loaded(main);
		// Only after the sponsored answer arrives does the empty list show its empty view and
		// text.
		assertEquals(View.VISIBLE, list(main).getEmptyView().getVisibility());
		assertEquals(app.getString(R.string.empty_outfits_list), ((TextView) list(main).getEmptyView()).getText().toString());
		// Another app's result broadcast, without the app's permission, reaches no screen.
		PackageInfo other = new PackageInfo();
		other.packageName = "other.app";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = "other.app";
		shadowOf(app.getPackageManager()).installPackage(other);
		// Sent from the other package's context, so the broadcast does not carry the app's
		// permission.
		app.createPackageContext("other.app", 0).sendBroadcast(new Intent(MainActivity.RETURN_ACTION));
		idle();

		assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
		// The splash stays up until three seconds of main-looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.splash).getVisibility());

		// A later start of the app reads the flag kept on the first one.
		app.onCreate();
		assertEquals(View.INVISIBLE, start().findViewById(R.id.splash).getVisibility());
	}

	@Test
	public void tabsShowLikedOutfitsSettingsAndInfoAndNewStartsTheEditor() throws Exception {
		// The liked outfit's id is kept so the favourites list can be checked against it.
		long liked = outfit("liked one", 2000, 1, 1);
		outfit("plain one", 1000, 2, 2);
		// Inserting at "<id>/like" likes that outfit.
		app.getContentResolver().insert(Uri.withAppendedPath(MSDProvider.Outfit.URI, liked + "/like"), new android.content.ContentValues());
		MainActivity main = start();

		click(main, R.id.favourite_button);
		assertTrue(main.findViewById(R.id.favourite_button).isSelected());
		waitFor(() -> list(main).getCount() > 0);
		// Only the liked outfit shows as a local row on the favourites tab.
		assertEquals(1, countLocal(list(main)));
		assertEquals(liked, list(main).getItemIdAtPosition(0));

		click(main, R.id.settings_button);
		assertTrue(content(main) instanceof SettingsFragment);
		TextView title = main.findViewById(R.id.titleSettings);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(app.getString(R.string.settingsTitle), title.getText().toString());
		// The settings screen shows its title and hides the action-bar buttons.
		assertEquals(View.GONE, main.findViewById(R.id.actionBarButtons).getVisibility());

		click(main, R.id.info_button);
		assertTrue(content(main) instanceof InfoFragment);
		WebView info = content(main).getView().findViewById(R.id.info_webview);
		// The info page is loaded into the WebView, and the info.html asset must exist.
		assertEquals(InfoFragment.INFO_PAGE, shadowOf(info).getLastLoadedUrl());
		assertNotNull(app.getAssets().open("info.html"));

		// The new tab only starts the editor. Selection stays on the info tab, which was current
		// before.
		click(main, R.id.new_button);
		assertEquals(EditOutfitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.findViewById(R.id.info_button).isSelected());
		assertFalse(main.findViewById(R.id.new_button).isSelected());
	}

	/**
	 * Counts the Cursor items, which are local outfits, and skips the sponsored Outfit models.
	 */
	static int countLocal(android.widget.AdapterView<?> list) {
		int local = 0;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof android.database.Cursor) local++;
		}
		return local;
	}

	@Test
	public void settingsChangeTheThemeAndTheFrameAndOpenTheAccount() throws Exception {
		outfit("framed", 1000, 1, 1);
		MainActivity main = start();
		click(main, R.id.settings_button);
		View settings = content(main).getView();
		// Without a stored frame, the border frame is checked.
		assertTrue(((RadioButton) settings.findViewById(R.id.radioFrameBorder)).isChecked());

		// Choosing the gold theme recolours the header at once and stores "theme_gold" under
		// BACKGROUND in msd_config. The frame is stored under BORDER in the same way.
		settings.findViewById(R.id.radioThemeGold).performClick();
		assertEquals(R.drawable.theme_gold, background(main.findViewById(R.id.header)));
		assertEquals("theme_gold", app.getSharedPreferences("msd_config", Context.MODE_PRIVATE).getString("BACKGROUND", null));

		settings.findViewById(R.id.radioFrameGold).performClick();
		assertEquals("frame_gold", app.getSharedPreferences("msd_config", Context.MODE_PRIVATE).getString("BORDER", null));

		settings.findViewById(R.id.myAccount).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		click(main, R.id.outfits_button);
		waitFor(() -> list(main).getChildCount() > 0);
		// Outfit images in the list take the chosen frame as their background.
		assertEquals(R.drawable.frame_gold, background(list(main).getChildAt(0).findViewById(R.id.image)));

		// A new start reads the stored theme.
		MainActivity next = start();
		assertEquals(R.drawable.theme_gold, background(next.findViewById(R.id.header)));
	}

	@Test
	public void tabBarSelectsOnlyWhatTheListenerAccepts() {
		MainActivity main = start();
		TabBar bar = main.findViewById(R.id.tabBar);
		final List<String> calls = new ArrayList<String>();
		// The listener records index, clicked flag and view id for each call, and rejects index 1
		// by returning false.
		bar.setOnTabSelectionListener((index, clicked, view) -> {
			calls.add(index + " " + clicked + " " + view.getId());
			return index != 1;
		});
		// Setting the tab from code reports clicked as false; a user click reports true.
		bar.setCurrentTab(0);
		bar.getChildAt(1).performClick();
		assertEquals("0 false " + R.id.favourite_button, calls.get(0));
		assertEquals("1 true " + R.id.new_button, calls.get(1));
		// The click on index 1 was refused, so tab 0 stays selected.
		assertTrue(bar.getChildAt(0).isSelected());
		assertFalse(bar.getChildAt(1).isSelected());
	}

	@Test
	public void flowRadioGroupReportsTheUncheckedButtonBeforeTheCheckedOne() {
		FlowRadioGroup group = new FlowRadioGroup(app);
		RadioButton first = new RadioButton(app);
		RadioButton second = new RadioButton(app);
		group.addView(first);
		group.addView(second);
		// addView gives each button without an id its own id, which the listener uses to tell them
		// apart.
		assertTrue(first.getId() != View.NO_ID && first.getId() != second.getId());
		final List<String> calls = new ArrayList<String>();
		group.setOnCheckedChangeListener((g, id, checked) -> calls.add((id == first.getId() ? "first " : "second ") + checked));

		first.performClick();
		second.setChecked(true);
		// Checking the second button first reports the first as unchecked and then the second as
		// checked.
		assertEquals(List.of("first true", "first false", "second true"), calls);
		assertFalse(first.isChecked());
	}

	@Test
	public void resourceIdsByName() {
		// Finds a drawable id by resource name and returns 0 for an unknown name or null.
		assertEquals(R.drawable.theme_skull, Utils.getResourceId("theme_skull"));
		assertEquals(R.drawable.frame_pastel, Utils.getResourceId("frame_pastel"));
		assertEquals(R.drawable.radio_rainy, Utils.getResourceId("radio_rainy"));
		assertEquals(R.drawable.veryhappy, Utils.getResourceId("veryhappy"));
		assertEquals(0, Utils.getResourceId("theme_unknown"));
		assertEquals(0, Utils.getResourceId(null));
	}
}
