/*
 * Robolectric tests for sponsored outfits from the backend and for the data a server account
 * brings. They cover where sponsored outfits sit among local outfits in the main list and grid,
 * their detail screen and search matches, and the cached answer used when the server is down. They
 * also cover the one-time download of a server user's outfits and the rule by which a sync-adapter
 * insert may overwrite a stored copy. Local outfits come from the outfit helper, the backend runs
 * beside the app, and screens are opened through StartTest's static helpers.
 */
package com.cyrolio.myStyleDiary;

import static com.cyrolio.myStyleDiary.StartTest.content;
import static com.cyrolio.myStyleDiary.StartTest.list;
import static com.cyrolio.myStyleDiary.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.fragment.SingleOutfitFragment;
import com.cyrolio.myStyleDiary.rest.method.OutfitMethod;
import com.cyrolio.myStyleDiary.rest.method.SponsoredOutfitMethod;
import com.cyrolio.myStyleDiary.rest.method.TokenMethod;
import com.cyrolio.myStyleDiary.rest.method.UserMethod;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.TokenResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SponsoredTest extends AppTest {

	/**
	 * Inserts count local outfits with created times 1000, 1001 and so on, then starts the main
	 * screen. It waits until the list holds more items and child views than count, so at least one
	 * sponsored row has been merged in and laid out.
	 */
	private MainActivity startWithOutfits(int count) throws Exception {
		for (int i = 0; i < count; i++) outfit("own " + i, 1000 + i, 2, 2);
		MainActivity main = start();
		waitFor(() -> list(main).getCount() > count && list(main).getChildCount() > count);
		return main;
	}

	/**
	 * Local rows come back from the adapter as Cursors and sponsored ones as Outfit models, so an
	 * Outfit item marks a sponsored position.
	 */
	private static List<Integer> sponsoredPositions(android.widget.AdapterView<?> list) {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Outfit) positions.add(i);
		}
		return positions;
	}

	@Test
	public void sponsoredOutfitsStandAfterEveryIntervalRowsInTheListAndGrid() throws Exception {
		MainActivity main = startWithOutfits(6);
		ListView list = list(main);
		// With six local outfits, positions 0 to 2 are local, 3 is sponsored, 4 to 6 are local and
		// 7 is sponsored: one sponsored row follows each three local ones.
		assertEquals(List.of(3, 7), sponsoredPositions(list));
		View row = list.getChildAt(3);
		assertEquals("Summer dress", ((TextView) row.findViewById(R.id.caption)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.sponsored).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.favourite).getVisibility());
		assertEquals(R.drawable.smile, shadowOf(((ImageView) row.findViewById(R.id.mood)).getDrawable()).getCreatedFromResId());
		assertEquals("Party", ((TextView) ((android.view.ViewGroup) row.findViewById(R.id.tags)).getChildAt(0)).getText().toString());
		// The date is written as two digits, a dot, two digits, a dot and four digits.
		assertTrue(((TextView) row.findViewById(R.id.created_at)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
		// The image arrives after the row is bound, so the test polls for the drawable.
		waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
		// Only more than six children are awaited, so position 7 may not be laid out; the adapter
		// builds that row directly.
		View last = list.getAdapter().getView(7, null, list);
		assertEquals("Rain coat", ((TextView) last.findViewById(R.id.caption)).getText().toString());

		// Shared with no account too.
		row.findViewById(R.id.share).performClick();
		// Sharing finishes asynchronously. The started activity is a chooser whose EXTRA_INTENT
		// holds the send intent carrying the caption.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Summer dress", send.getStringExtra(Intent.EXTRA_TEXT));

		click(main, R.id.switchOutfitView);
		GridView grid = content(main).getView().findViewById(R.id.gridView1);
		waitFor(() -> grid.getChildCount() > 3);
		// The grid shows the same order as the list, with sponsored cells at 3 and 7.
		assertEquals(List.of(3, 7), sponsoredPositions(grid));
		assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.sponsored).getVisibility());
		// A local cell hides the sponsored badge as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.sponsored).getVisibility());
	}

	@Test
	public void anUnreachableServerShowsTheLastGoodAnswerOrNone() throws Exception {
		startWithOutfits(3);
		// The first start, made while the backend was up, stored the sponsored answer under the
		// SponsoredLoader preferences. With the server stopped, the next start shows three local
		// rows plus the cached sponsored one: four rows, sponsored at 3.
		stopBackend();
		MainActivity offline = start();
		waitFor(() -> list(offline).getCount() == 4);
		assertEquals(List.of(3), sponsoredPositions(list(offline)));

		// Once the cache is cleared, the offline start has nothing to add, so only the three local
		// rows remain.
		app.getSharedPreferences("SponsoredLoader", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity empty = start();
		waitFor(() -> list(empty).getCount() == 3);
		assertTrue(sponsoredPositions(list(empty)).isEmpty());
	}

	@Test
	public void aSponsoredOutfitOpensWithItsLinkAndSharesItsImage() throws Exception {
		MainActivity main = startWithOutfits(3);
		ListView list = list(main);
		// Position 3 is the first sponsored row after three local outfits. Clicking it swaps the
		// single-outfit fragment into the content container.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		idle();
		SingleOutfitFragment single = (SingleOutfitFragment) content(main);
		View view = single.getView();
		assertEquals("Summer dress", ((TextView) view.findViewById(R.id.caption)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.sponsored).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.favourite).getVisibility());
		// A sponsored outfit is not the user's own, so the edit button stays hidden along with the
		// favourite box.
		assertEquals(View.GONE, main.findViewById(R.id.editOutfitButton).getVisibility());

		// Tapping the image starts an ACTION_VIEW intent for the outfit's shop link.
		view.findViewById(R.id.image).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://shop.example/smile", link.getDataString());

		view.findViewById(R.id.share).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Summer dress", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Collects the captions of the Outfit items in the result list, which are the sponsored
	 * matches.
	 */
	private List<String> sponsoredCaptions(SearchActivity results) {
		ListView list = results.findViewById(R.id.searchlist);
		List<String> captions = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Outfit) captions.add(((Outfit) list.getItemAtPosition(i)).caption);
		}
		return captions;
	}

	/**
	 * Opens the results screen directly with the extras the search form would send, with weather 0
	 * and favourites off. It waits until the list holds more than one row.
	 */
	private SearchActivity search(String text, long mood) {
		Bundle extras = new Bundle();
		extras.putString("caption", text);
		extras.putLong("mood", mood);
		extras.putLong("weather", 0);
		extras.putBoolean("favourite", false);
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class).putExtras(extras)).setup().get();
		waitFor(() -> ((ListView) results.findViewById(R.id.searchlist)).getCount() > 1);
		return results;
	}

	@Test
	public void searchShowsTheSponsoredOutfitsThatMatch() throws Exception {
		outfit("Red dress", 3000, 3, 1);
		MainActivity main = start();
		click(main, R.id.search);
		((EditText) main.findViewById(R.id.searchTag)).setText("DRESS");
		SearchTest.expect(main, "1 outfit");
		click(main, R.id.search_button);
		// The results screen is built from the intent the search button started, so it gets
		// exactly the extras the form assembled.
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ListView) results.findViewById(R.id.searchlist)).getCount() > 1);
		assertEquals(List.of("Summer dress"), sponsoredCaptions(results));

		// A search with no caption and mood 3 matches only the sponsored "Rain coat".
		assertEquals(List.of("Rain coat"), sponsoredCaptions(search(null, 3)));
	}

	/** A user on the server with one outfit there, and the account and token the host hands out. */
	private Account serverUser(String login) throws Exception {
		// The user, its token and one liked, tagged outfit with an image are created straight on
		// the backend.
		UserMethod.post("{\"login\":\"" + login + "\",\"password\":\"secret\"}");
		TokenResponse token = new Gson().fromJson(TokenMethod.get(login, "secret").body, TokenResponse.class);
		// OutfitMethod authenticates through this static token. It is reset afterwards so the app
		// itself must get its token from AccountManager.
		MSDApplication.MSD_TOKEN = token.token;
		Outfit outfit = new Outfit();
		outfit.caption = "From the server";
		outfit.createdAt = 5000;
		outfit.moodId = 4L;
		outfit.weatherId = 1L;
		outfit.tags = List.of(new com.cyrolio.myStyleDiary.rest.model.Tag("Party"));
		outfit.isLikedByCurrentUser = true;
		OutfitMethod.post(new Gson().toJson(outfit), jpeg("upload.jpg", 32, 32));
		MSDApplication.MSD_TOKEN = null;

		AccountManager am = AccountManager.get(app);
		Account account = new Account(login, AccountTest.TYPE);
		am.addAccountExplicitly(account, "secret", null);
		am.setUserData(account, "_id", "" + token.user.id);
		// Registering the authenticator in the shadow lets AccountManager hand out the token
		// stored on the next line.
		shadowOf(am).addAuthenticator(AccountTest.TYPE);
		am.setAuthToken(account, AccountTest.TYPE, token.token);
		return account;
	}

	@Test
	public void startingWithAnAccountDownloadsTheUsersOutfitsOnce() throws Exception {
		serverUser("jana@example.com");
		outfit("local", 1000, 1, 1);
		MainActivity main = start();
		// Starting with an account launches a service; the test waits for it and runs it by hand.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
		// The downloaded outfit was liked on the server, so row 0 counts as loaded only once its
		// favourite box is checked.
		waitFor(() -> list(main).getChildCount() > 2
				&& ((android.widget.CheckBox) list(main).getChildAt(0).findViewById(R.id.favourite)).isChecked());
		View row = list(main).getChildAt(0);
		assertEquals("From the server", ((TextView) row.findViewById(R.id.caption)).getText().toString());
		waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);

		// A second start runs the download service again. The query must still find exactly one
		// copy, marked NOSYNC and joined to its "Party" tag name.
		start();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
		Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI, new String[]{"_id", "sync_status", "name"}, "caption = ?", new String[]{"From the server"}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("NOSYNC", c.getString(1));
		assertEquals("Party", c.getString(2));
		c.close();
	}

	/**
	 * Inserts as the sync adapter would, with the CALLER_IS_SYNC_ADAPTER flag, a server id and the
	 * server's update time.
	 */
	private Uri syncInsert(long serverId, long updatedAt, String caption) {
		ContentValues values = new ContentValues();
		values.put("serverid", serverId);
		values.put("updated_at", updatedAt);
		values.put("caption", caption);
		return app.getContentResolver().insert(MSDProvider.Outfit.URI.buildUpon().appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build(), values);
	}

	private String caption(long serverId) {
		// The caption of the single row stored for that server id.
		Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI, new String[]{"caption"}, "serverid = " + serverId, null, null);
		c.moveToFirst();
		String caption = c.getString(0);
		c.close();
		return caption;
	}

	@Test
	public void theSyncAdaptersInsertReplacesOnlyAChangedOlderCopy() {
		// A second copy of server id 500 with a later time leaves the first copy in place, because
		// the stored row has not been changed.
		Uri row = syncInsert(500, 10, "first");
		syncInsert(500, 20, "newer, row unchanged");
		assertEquals("first", caption(500));

		ContentValues edit = new ContentValues();
		edit.put("caption", "edited");
		// Editing through the plain URI changes the stored row. An incoming copy with time 5 is
		// still older, so the edit stays.
		app.getContentResolver().update(MSDProvider.Outfit.URI.buildUpon().appendPath(row.getLastPathSegment()).build(), edit, null, null);
		syncInsert(500, 5, "older");
		assertEquals("edited", caption(500));
		// A time one minute ahead of the clock is later than anything stamped during the test, so
		// this copy replaces the edited row.
		syncInsert(500, System.currentTimeMillis() + 60000, "newer");
		assertEquals("newer", caption(500));
	}

	@Test
	public void sponsoredRequestsNeedElementsAndTheLoaderFallsBackToItsCache() throws Exception {
		try {
			// A request without ELEMENTS fails with a RuntimeException.
			SponsoredOutfitMethod.getList(new Bundle());
			fail();
		} catch (RuntimeException expected) {
		}
		com.cyrolio.myStyleDiary.data.loader.SponsoredOutfitsLoader loader =
				new com.cyrolio.myStyleDiary.data.loader.SponsoredOutfitsLoader(app, new Bundle());
		final List<com.cyrolio.myStyleDiary.rest.model.SponsoredOutfitResponse> delivered = new ArrayList<>();
		// Listener id 0 records each result the loader passes on, in order.
		loader.registerListener(0, (l, data) -> delivered.add(data));
		loader.startLoading();
		// A null delivery with no cached answer passes on interval 1 and no outfits.
		loader.deliverResult(null);
		assertEquals(1, delivered.get(0).interval);
		assertTrue(delivered.get(0).outfits.isEmpty());

		Bundle params = new Bundle();
		params.putInt(SponsoredOutfitMethod.ELEMENTS, 3);
		// A real answer with three elements is passed on and kept. The following null delivery,
		// the third entry, falls back to that kept answer: interval 3, first caption "Summer
		// dress".
		loader.deliverResult(SponsoredOutfitMethod.getList(params));
		loader.deliverResult(null);
		assertEquals(3, delivered.get(2).interval);
		assertEquals("Summer dress", delivered.get(2).outfits.get(0).caption);
	}
}
