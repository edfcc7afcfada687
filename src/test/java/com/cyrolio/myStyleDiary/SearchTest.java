/*
 * Robolectric tests of the search menu in MainActivity and of SearchActivity, which lists the
 * matches. The form counts matching outfits with a background task whose result appears as the
 * search button's text, and expect waits for that task before reading it. Pressing the button
 * either shows a toast when nothing matches or starts SearchActivity. That activity is built by
 * hand from the started intent, and search keeps its controller so a test can recreate it. The
 * seeded outfits differ in caption, tags, mood, weather and like state, so each filter change
 * moves the count by a known amount.
 */
package com.cyrolio.myStyleDiary;

import static com.cyrolio.myStyleDiary.StartTest.background;
import static com.cyrolio.myStyleDiary.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTest {

	/**
	 * Outfits seeded newest to oldest by creation time: red, then blue, then coat.
	 */
	private long red, blue, coat;

	private MainActivity startWithOutfits() throws Exception {
		// Mood and weather ids (the third and fourth arguments) match the tags of the
		// radioEmoticons and radioWeather buttons: red 1/1, blue 4/3, coat 4/1.
		red = outfit("Red dress", 3000, 1, 1, "Party");
		blue = outfit("Blue jeans", 2000, 4, 3, "Kino", "Date");
		coat = outfit("Anna's coat", 1000, 4, 1, "Sport");
		app.getContentResolver().insert(Uri.withAppendedPath(MSDProvider.Outfit.URI, blue + "/like"), new ContentValues());
		// Sets the stored background theme, which the results header must show later as
		// R.drawable.theme_jeans.
		app.getSharedPreferences("msd_config", Context.MODE_PRIVATE).edit().putString("BACKGROUND", "theme_jeans").commit();
		MainActivity main = start();
		// The weather and mood radio groups are filled asynchronously; five and seven buttons mean
		// they are ready to be clicked.
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.radioWeather)).getChildCount() == 5
				&& ((ViewGroup) main.findViewById(R.id.radioEmoticons)).getChildCount() == 7);
		return main;
	}

	@Test
	public void theSearchButtonOpensAndClosesTheMenuAndHidesTheKeyboard() throws Exception {
		MainActivity main = startWithOutfits();
		SlidingMenu menu = main.findViewById(R.id.slidingmenulayout);
		assertFalse(menu.isBehindShowing());
		// Clearing the log first makes sure the tracker line found below comes from this click.
		ShadowLog.clear();
		click(main, R.id.search);
		assertTrue(menu.isBehindShowing());
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.equals("view Search screen")));

		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the keyboard on the text field so that closing the menu can be shown to hide it.
		imm.showSoftInput(main.findViewById(R.id.searchTag), 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		click(main, R.id.search);
		assertFalse(menu.isBehindShowing());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/**
	 * The search button carries the current match count as its label, e.g. "1 outfit".
	 */
	private static String count(MainActivity main) {
		return ((Button) main.findViewById(R.id.search_button)).getText().toString();
	}

	/**
	 * Waits for the count of the latest change, as the same text may stand there from before; the
	 * count's cursor is closed by then.
	 */
	static void expect(MainActivity main, String text) throws Exception {
		Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
		// The field is read anew on each poll, so a task started by a later change is the one
		// waited on.
		waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(fragment, "mSearchTask")).getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(text, count(main));
		assertTrue(((Cursor) ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(fragment, "mSearchTask")).get()).isClosed());
	}

	private static RadioButton radio(MainActivity main, int group, long id) {
		// Radio buttons are tagged with the Long id of their mood or weather, so a lookup by tag
		// needs a long.
		return (RadioButton) main.findViewById(group).findViewWithTag(id);
	}

	@Test
	public void theFormCountsMatchesAfterEachChange() throws Exception {
		MainActivity main = startWithOutfits();
		click(main, R.id.search);
		expect(main, "3 outfits");
		EditText text = main.findViewById(R.id.searchTag);

		// Matching ignores case: "dRESS" finds "Red dress".
		text.setText("dRESS");
		expect(main, "1 outfit");
		// Tags are searched too: "kino" matches only blue's Kino tag.
		text.setText("kino");
		expect(main, "1 outfit");
		// A quote in the text still matches: "anna's" finds only the coat.
		text.setText("anna's");
		expect(main, "1 outfit");
		// "a" matches all three through "Party", "jeans" and "Anna's".
		text.setText("a");
		expect(main, "3 outfits");
		radio(main, R.id.radioEmoticons, 4L).performClick();
		// Mood 4 keeps blue and coat; weather 1 then leaves only coat.
		expect(main, "2 outfits");
		radio(main, R.id.radioWeather, 1L).performClick();
		expect(main, "1 outfit");
		((CheckBox) main.findViewById(R.id.searchFragment).findViewById(R.id.favourite)).performClick();
		// Only blue is liked, and coat is the sole match, so the favourite box drops the count to
		// 0.
		expect(main, "0 outfits");
		radio(main, R.id.radioWeather, 3L).performClick();
		// Weather 3 swaps coat for blue, which is liked and has mood 4.
		expect(main, "1 outfit");
		text.setText("");
		radio(main, R.id.radioEmoticons, 1L).performClick();
		// With the text cleared, mood 1 plus weather 3 plus favourite match nothing.
		expect(main, "0 outfits");
	}

	/**
	 * Controller of the last results screen built by search, kept so a test can recreate it.
	 */
	private ActivityController<SearchActivity> resultsScreen;

	/**
	 * Presses the count button, checks that it closes the menu and starts SearchActivity, then
	 * builds that activity from the intent and waits until its loading dialog is gone and its list
	 * has rows.
	 */
	private SearchActivity search(MainActivity main) {
		click(main, R.id.search_button);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(((SlidingMenu) main.findViewById(R.id.slidingmenulayout)).isBehindShowing());
		Dialog before = ShadowDialog.getLatestDialog();
		resultsScreen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		SearchActivity results = resultsScreen.get();
		// The loading dialog was shown, and closes when the results are in.
		Dialog loading = ShadowDialog.getLatestDialog();
		// Comparing with the dialog from before the build proves this ProgressDialog was opened by
		// the results screen.
		assertTrue(loading != before && loading instanceof ProgressDialog);
		assertEquals(app.getString(R.string.loading), shadowOf((ProgressDialog) loading).getMessage().toString());
		waitFor(() -> !loading.isShowing());
		waitFor(() -> ((ListView) results.findViewById(R.id.searchlist)).getChildCount() > 0);
		return results;
	}

	private static int loaders(SearchActivity results) {
		// Reads the size of the loader manager's private loader map by reflection.
		return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(results.getSupportLoaderManager(), "mLoaders"), "size");
	}

	/**
	 * Ids of the list items that are Cursor rows; items of other kinds are skipped.
	 */
	private static List<Long> localIds(SearchActivity results) {
		ListView list = results.findViewById(R.id.searchlist);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof android.database.Cursor) ids.add(list.getItemIdAtPosition(i));
		}
		return ids;
	}

	@Test
	public void searchingOpensTheResultsOrSaysThereAreNone() throws Exception {
		MainActivity main = startWithOutfits();
		click(main, R.id.search);
		((EditText) main.findViewById(R.id.searchTag)).setText("nothing like this");
		expect(main, "0 outfits");
		click(main, R.id.search_button);
		// With no matches the button only shows a toast and starts no activity.
		assertEquals(app.getString(R.string.empty_outfits_list), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		((EditText) main.findViewById(R.id.searchTag)).setText("'S");
		radio(main, R.id.radioEmoticons, 4L).performClick();
		expect(main, "1 outfit");
		SearchActivity results = search(main);
		assertEquals(Arrays.asList(coat), localIds(results));
		assertEquals(R.drawable.theme_jeans, background(results.findViewById(R.id.header)));
		// The screen made anew, as on a rotation, takes its loaders over and starts none.
		int loaders = loaders(results);
		resultsScreen.recreate();
		results = resultsScreen.get();
		assertEquals(loaders, loaders(results));
		assertEquals(Arrays.asList(coat), localIds(results));

		results.finish();
		((EditText) main.findViewById(R.id.searchTag)).setText("A");
		click(main, R.id.search);
		expect(main, "2 outfits");
		assertEquals(Arrays.asList(blue, coat), localIds(search(main)));
	}

	@Test
	public void aResultOpensItsOutfitToEditAndLikesAndSharesFromTheList() throws Exception {
		MainActivity main = startWithOutfits();
		click(main, R.id.search);
		((EditText) main.findViewById(R.id.searchTag)).setText("Date");
		expect(main, "1 outfit");
		SearchActivity results = search(main);
		ListView list = results.findViewById(R.id.searchlist);
		View row = list.getChildAt(0);
		assertEquals("Blue jeans", ((TextView) row.findViewById(R.id.caption)).getText().toString());

		((CheckBox) row.findViewById(R.id.favourite)).performClick();
		android.database.Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI, new String[]{"favourite"}, "outfit._id = " + blue, null, null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();

		Uri blueRow = Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + blue);
		// Observers on the outfit's row URI before sharing, as the baseline for the check that
		// follows.
		int cursors = shadowOf(app.getContentResolver()).getContentObservers(blueRow).size();
		row.findViewById(R.id.share).performClick();
		// The row read for sharing is closed again.
		assertEquals(cursors, shadowOf(app.getContentResolver()).getContentObservers(blueRow).size());
		Intent send = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Blue jeans", send.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping a result starts SingleOutfitActivity, built here from that intent; its edit
		// button appears once the outfit is loaded.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent open = shadowOf(results).getNextStartedActivity();
		assertEquals(SingleOutfitActivity.class.getName(), open.getComponent().getClassName());
		SingleOutfitActivity single = Robolectric.buildActivity(SingleOutfitActivity.class, open).setup().get();
		waitFor(() -> single.findViewById(R.id.editOutfitButton).getVisibility() == View.VISIBLE);
		assertEquals("Blue jeans", ((TextView) single.findViewById(R.id.caption)).getText().toString());
		click(single, R.id.editOutfitButton);
		Intent edit = shadowOf(single).getNextStartedActivity();
		assertEquals(EditOutfitActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(blue, edit.getLongExtra("_id", -1));
	}
}
