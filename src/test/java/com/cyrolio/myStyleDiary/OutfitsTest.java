/*
 * Robolectric tests of the outfit screens and of the data behind them, driven through the running
 * MainActivity and the content provider. Each test seeds outfits with the shared outfit helper,
 * starts the app, and waits for asynchronous loads before asserting. startWithOutfits creates
 * three outfits one day apart and likes the middle one, so list order, favourites, tags and
 * sharing can be checked against known rows. Two groups of tests skip the UI. One feeds
 * OutfitAdapter a MatrixCursor and a sponsored list to check where sponsored entries fall. The
 * other checks the sync status that liking and unliking leave in the like table.
 */
package com.cyrolio.myStyleDiary;

import static com.cyrolio.myStyleDiary.StartTest.background;
import static com.cyrolio.myStyleDiary.StartTest.content;
import static com.cyrolio.myStyleDiary.StartTest.list;
import static com.cyrolio.myStyleDiary.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.controller.OutfitAdapter;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.fragment.OutfitGridFragment;
import com.cyrolio.myStyleDiary.fragment.OutfitListFragment;
import com.cyrolio.myStyleDiary.fragment.SingleOutfitFragment;
import com.cyrolio.myStyleDiary.layout.FlowLayout;
import com.cyrolio.myStyleDiary.rest.model.Outfit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OutfitsTest extends AppTest {

	/**
	 * Milliseconds in 24 hours (24 * 3600 * 1000), used to space the outfits' creation times one
	 * calendar day apart.
	 */
	static final long DAY = 86400000L;
	/**
	 * Midnight UTC of the second day plus twelve hours: noon keeps the displayed calendar day the
	 * same in any zone within twelve hours of UTC, so the asserted date strings do not depend on
	 * the test machine's zone.
	 */
	static final long JAN_2 = 1357084800000L + 12 * 3600000L;

	/**
	 * Ids of the outfits made by startWithOutfits, oldest to newest; the list tests compare
	 * positions against them.
	 */
	private long first, second, third;

	/**
	 * Only second has tags (four) and a like, so it is the row whose tag truncation and ticked box
	 * can be told apart from the others.
	 */
	private MainActivity startWithOutfits() throws Exception {
		first = outfit("first", JAN_2, 1, 1);
		second = outfit("second", JAN_2 + DAY, 4, 3, "Party", "Date", "Kino", "Sport");
		third = outfit("third", JAN_2 + 2 * DAY, 7, 5, "Party");
		like(second);
		MainActivity main = start();
		// Rows are drawn asynchronously; three children mean every seeded outfit has a view to
		// inspect.
		waitFor(() -> list(main).getChildCount() >= 3);
		return main;
	}

	/**
	 * Posting to the outfit's like URI marks it as a favourite, the same path the like box takes.
	 */
	private void like(long id) {
		app.getContentResolver().insert(Uri.withAppendedPath(MSDProvider.Outfit.URI, id + "/like"), new ContentValues());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the label of each chip in the row's FlowLayout, in display order.
	 */
	private static List<String> tags(View row) {
		FlowLayout tags = row.findViewById(R.id.tags);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tags.getChildCount(); i++) names.add(((TextView) tags.getChildAt(i)).getText().toString());
		return names;
	}

	@Test
	public void listShowsTheNewestFirstWithItsImageDateIconsTagsAndButtons() throws Exception {
		MainActivity main = startWithOutfits();
		ListView list = list(main);
		// Newest first: third (JAN_2 + 2 days) leads and first (JAN_2) comes last.
		assertEquals(third, list.getItemIdAtPosition(0));
		assertEquals(second, list.getItemIdAtPosition(1));
		assertEquals(first, list.getItemIdAtPosition(2));

		View row = list.getChildAt(1);
		assertEquals("second", text(row, R.id.caption));
		assertEquals("03.01.2013", text(row, R.id.created_at));
		// Second was made with mood 4 and weather 3, which the row must show as the happy and
		// rainy drawables.
		assertEquals(R.drawable.happy, shadowOf(((ImageView) row.findViewById(R.id.mood)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.rainy, shadowOf(((ImageView) row.findViewById(R.id.weather)).getDrawable()).getCreatedFromResId());
		assertEquals(4, tags(row).size());
		// Four tags give four chips whose last reads "...", so the list row does not show every
		// tag by name.
		assertEquals("...", tags(row).get(3));
		assertTrue(((CheckBox) row.findViewById(R.id.favourite)).isChecked());
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.favourite)).isChecked());
		assertEquals(View.VISIBLE, row.findViewById(R.id.share).getVisibility());
		assertEquals(R.drawable.frame_border, background(row.findViewById(R.id.image)));
		// The image loads after the row is bound, so the test waits for a drawable instead of
		// asserting one at once.
		waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
	}

	@Test
	public void switchSwapsListAndGridKeepsTheFilterAndTabsReopenInTheLastLayout() throws Exception {
		MainActivity main = startWithOutfits();
		ImageView switchButton = main.findViewById(R.id.switchOutfitView);

		// Filtering to favourites first lets the test see that switching layout keeps the filter:
		// the grid then holds only the liked second outfit.
		click(main, R.id.favourite_button);
		click(main, R.id.switchOutfitView);
		assertTrue(content(main) instanceof OutfitGridFragment);
		assertEquals(R.drawable.ic_actionbar_list, shadowOf(switchButton.getDrawable()).getCreatedFromResId());
		GridView grid = content(main).getView().findViewById(R.id.gridView1);
		waitFor(() -> grid.getCount() > 0 && grid.getChildCount() > 0);
		assertEquals(second, grid.getItemIdAtPosition(0));
		assertEquals(1, StartTest.countLocal(grid));

		// Changing tab keeps the grid, the layout last chosen; the second switch goes back to the
		// list and a later tab change stays in the list.
		click(main, R.id.outfits_button);
		assertTrue(content(main) instanceof OutfitGridFragment);
		click(main, R.id.switchOutfitView);
		assertTrue(content(main) instanceof OutfitListFragment);
		assertEquals(R.drawable.settings_action_bar, shadowOf(switchButton.getDrawable()).getCreatedFromResId());
		click(main, R.id.favourite_button);
		assertTrue(content(main) instanceof OutfitListFragment);
	}

	@Test
	public void tickingTheLikeBoxLikesAndUntickingUnlikes() throws Exception {
		MainActivity main = startWithOutfits();
		// Row 0 is third, not yet liked; ticking it makes two favourites, second and third.
		CheckBox box = list(main).getChildAt(0).findViewById(R.id.favourite);
		box.performClick();
		click(main, R.id.favourite_button);
		waitFor(() -> list(main).getCount() > 0 && list(main).getChildCount() > 0);
		assertEquals(2, StartTest.countLocal(list(main)));
		// Third is newer than second, so it heads the favourites list.
		assertEquals(third, list(main).getItemIdAtPosition(0));

		((CheckBox) list(main).getChildAt(0).findViewById(R.id.favourite)).performClick();
		// Switching tabs away and back reloads the favourites, so the unliked third drops out and
		// only second is left.
		click(main, R.id.outfits_button);
		click(main, R.id.favourite_button);
		waitFor(() -> list(main).getCount() > 0);
		assertEquals(1, StartTest.countLocal(list(main)));
		assertEquals(second, list(main).getItemIdAtPosition(0));
	}

	/**
	 * Opens the outfit at a list position as the user would; the fragment fills its caption from
	 * an asynchronous load, so the wait on a non-empty caption marks its data as shown.
	 */
	private SingleOutfitFragment open(MainActivity main, int position) {
		ListView list = list(main);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
		SingleOutfitFragment single = (SingleOutfitFragment) content(main);
		waitFor(() -> text(single.getView(), R.id.caption).length() > 0);
		return single;
	}

	@Test
	public void singleOutfitShowsItsDataLikesEditsAndGoesBack() throws Exception {
		MainActivity main = startWithOutfits();
		SingleOutfitFragment single = open(main, 1);
		View view = single.getView();
		// The single view is pushed onto the back stack, which is what lets onBackPressed return
		// to the list further down.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("second", text(view, R.id.caption));
		assertEquals("03.01.2013", text(view, R.id.created_at));
		assertEquals(R.drawable.happy, shadowOf(((ImageView) view.findViewById(R.id.mood)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.rainy, shadowOf(((ImageView) view.findViewById(R.id.weather)).getDrawable()).getCreatedFromResId());
		// The single view shows all four tags by name, without the list's "..."; sorting makes the
		// check independent of chip order.
		assertEquals(Arrays.asList("Date", "Kino", "Party", "Sport"), sorted(tags(view)));
		CheckBox like = view.findViewById(R.id.favourite);
		assertTrue(like.isChecked());
		assertEquals(View.VISIBLE, main.findViewById(R.id.editOutfitButton).getVisibility());

		// Unticking writes through at once: the outfit's favourite column reads 0 straight after
		// the click.
		like.performClick();
		Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI, new String[]{"favourite"}, "outfit._id = " + second, null, null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();

		click(main, R.id.editOutfitButton);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditOutfitActivity.class.getName(), edit.getComponent().getClassName());
		// The edit screen is told which outfit to open through the "_id" extra.
		assertEquals(second, edit.getLongExtra("_id", -1));

		main.onBackPressed();
		idle();
		assertTrue(content(main) instanceof OutfitListFragment);
		assertEquals(View.GONE, main.findViewById(R.id.editOutfitButton).getVisibility());
	}

	/**
	 * Sorts in place and returns the same list so it can be compared inline.
	 */
	private static List<String> sorted(List<String> values) {
		Collections.sort(values);
		return values;
	}

	@Test
	public void anOutfitDeletedWhileOpenClosesTheView() throws Exception {
		MainActivity main = startWithOutfits();
		open(main, 0);
		// Deleting the outfit shown at position 0 (third) through the provider, outside the UI,
		// must close the single view and empty the back stack.
		app.getContentResolver().delete(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + third), null, null);
		waitFor(() -> content(main) instanceof OutfitListFragment);
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void shareSendsTheLocalImageWithItsCaption() throws Exception {
		MainActivity main = startWithOutfits();
		// Row 2 is first, whose image is a local file.
		list(main).getChildAt(2).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("first", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream must be a file that exists with content, not only a URI.
		assertTrue(new File(image.getPath()).length() > 0);
	}

	@Test
	public void aRemoteImageIsDownloadedPointedAtAndThenSharedOrNotWhenItFails() throws Exception {
		String base = System.getProperty("msd.base.url");
		// Missing is a day older, so it sits below remote: row 1 is missing and row 0 is remote.
		long remote = outfit("remote", JAN_2, 1, 1);
		long missing = outfit("missing", JAN_2 - DAY, 1, 1);
		ContentValues values = new ContentValues();
		// Points the outfits at images under the backend base URL; 999.jpg is the one whose
		// download this test expects to fail.
		values.put("image_uri", base + "/images/1.jpg");
		app.getContentResolver().update(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + remote), values, null, null);
		values.put("image_uri", base + "/images/999.jpg");
		app.getContentResolver().update(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + missing), values, null, null);
		MainActivity main = start();
		waitFor(() -> list(main).getChildCount() >= 2);

		list(main).getChildAt(1).findViewById(R.id.share).performClick();
		// For the failing download a dialog appears and closes, and no share chooser is started.
		android.app.Dialog failing = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		waitFor(() -> !failing.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		list(main).getChildAt(0).findViewById(R.id.share).performClick();
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The working download shows a ProgressDialog until the chooser opens with the fetched
		// file.
		assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("remote", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		Cursor c = app.getContentResolver().query(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + remote), new String[]{"image_uri"}, null, null, null);
		c.moveToFirst();
		// After the download the stored image_uri is rewritten to a file: URI of a file that
		// exists, so later shares need no network.
		assertTrue(c.getString(0).startsWith("file:"));
		assertTrue(new File(Uri.parse(c.getString(0)).getPath()).exists());
		c.close();
	}

	/** The adapter with nothing to draw, to read its positions. */
	static class Positions extends OutfitAdapter {
		Positions() {
			super(org.robolectric.RuntimeEnvironment.getApplication());
		}

		public void bindUserView(Cursor c, View view) {
		}

		public void bindSponsoredView(Outfit o, View view) {
		}

		public View getOutfitView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			return new View(org.robolectric.RuntimeEnvironment.getApplication());
		}
	}

	/**
	 * Builds an adapter from rows with ids 100, 101, … and sponsored outfits with ids 1, 2, …; the
	 * cursor is set before the sponsored list.
	 */
	private static Positions adapter(int rows, int interval, int sponsored) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
		for (int i = 0; i < rows; i++) cursor.addRow(new Object[]{100 + i});
		List<Outfit> outfits = new ArrayList<Outfit>();
		for (int i = 0; i < sponsored; i++) {
			Outfit o = new Outfit();
			o.id = 1 + i;
			outfits.add(o);
		}
		Positions adapter = new Positions();
		adapter.changeCursor(cursor);
		adapter.changeList(interval, outfits);
		return adapter;
	}

	/**
	 * Reads the id at every adapter position, which exposes where sponsored ids fall between row
	 * ids.
	 */
	private static List<Long> ids(OutfitAdapter adapter) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItemId(i));
		return ids;
	}

	@Test
	public void adapterPutsASponsoredOutfitAfterEveryIntervalRowsAsLongAsRowsLast() {
		// Five rows, interval two: 1 follows 100 and 101, 2 follows 102 and 103, and 104 ends the
		// list without the third sponsored outfit.
		assertEquals(Arrays.asList(100L, 101L, 1L, 102L, 103L, 2L, 104L), ids(adapter(5, 2, 3)));
		// Past the last row, the next sponsored outfit follows.
		assertEquals(Arrays.asList(100L, 101L, 102L, 1L, 103L, 104L, 105L, 2L), ids(adapter(6, 3, 3)));
		// An interval larger than the rows: one sponsored outfit after them.
		assertEquals(Arrays.asList(100L, 101L, 1L), ids(adapter(2, 5, 2)));
		// No sponsored outfits: only the rows.
		assertEquals(Arrays.asList(100L, 101L, 102L), ids(adapter(3, 1, 0)));
		// Without the sponsored list the adapter shows nothing yet.
		Positions waiting = adapter(3, 1, 0);
		// Replacing the sponsored list with null leaves the adapter empty even though its cursor
		// still holds three rows.
		waiting.changeList(1, null);
		assertEquals(0, waiting.getCount());
	}

	@Test
	public void likesAreMarkedForSyncAndUnlikesHiddenUntilTheSyncAdapterDeletesThem() throws Exception {
		long id = outfit("liked", JAN_2, 1, 1);
		Uri like = Uri.withAppendedPath(MSDProvider.Outfit.URI, id + "/like");
		// The same like URI with the sync-adapter flag set, to act as the sync adapter would.
		Uri syncLike = like.buildUpon().appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build();
		app.getContentResolver().insert(like, new ContentValues());
		// A like from the app is stored with status INSERT and sets the outfit's favourite to 1.
		assertEquals("INSERT", likeStatus());
		assertEquals(1, favourite(id));

		// Unliking from the app keeps the like row, now DELETE, while favourite reads 0 at once.
		app.getContentResolver().delete(like, null, null);
		assertEquals("DELETE", likeStatus());
		assertEquals(0, favourite(id));

		// Only a delete flagged as coming from the sync adapter removes the like row, leaving
		// likeStatus null.
		app.getContentResolver().delete(syncLike, null, null);
		assertNull(likeStatus());

		app.getContentResolver().insert(syncLike, new ContentValues());
		// A like written by the sync adapter is stored as NOSYNC rather than INSERT.
		assertEquals("NOSYNC", likeStatus());
	}

	/**
	 * Sync status of the first row in the like table, or null when the table is empty; the tests
	 * above keep at most one like.
	 */
	private String likeStatus() {
		Cursor c = app.getContentResolver().query(MSDProvider.Like.URI, new String[]{"like.sync_status"}, null, null, null);
		String status = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return status;
	}

	/**
	 * Assumes the outfit exists; moveToFirst is not checked.
	 */
	private int favourite(long id) {
		Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI, new String[]{"favourite"}, "outfit._id = " + id, null, null);
		c.moveToFirst();
		int favourite = c.getInt(0);
		c.close();
		return favourite;
	}
}
