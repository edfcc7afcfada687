/*
 * Robolectric tests that drive SyncAdapter against the running backend. signIn registers a server
 * user and stores its account and token, and sync binds the adapter as the system sync manager
 * would and waits for its result. Local rows are read through the sync-adapter URI, and server
 * state through OutfitMethod with the account's token. Each test changes outfits or likes locally
 * and checks that sync moves the row's status between INSERT, UPDATE, DELETE and NOSYNC, and that
 * the server agrees. Failures must keep the pending status for a later sync.
 */
package com.cyrolio.myStyleDiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.rest.method.OutfitMethod;
import com.cyrolio.myStyleDiary.rest.method.TokenMethod;
import com.cyrolio.myStyleDiary.rest.method.UserMethod;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.Tag;
import com.cyrolio.myStyleDiary.rest.model.TokenResponse;
import com.cyrolio.myStyleDiary.sync.SyncAdapter;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

public class SyncTest extends AppTest {

	/**
	 * Created on the first signIn and reused by later calls. userId is taken from the latest
	 * token.
	 */
	private Account account;
	private String userId;

	/** A user on the server and its account here, whose token AccountManager hands out. */
	private void signIn() throws Exception {
		// nanoTime makes each login unique, so registrations on the shared backend do not clash.
		String login = "sync" + System.nanoTime() + "@example.com";
		UserMethod.post("{\"login\":\"" + login + "\",\"password\":\"secret\"}");
		TokenResponse token = new Gson().fromJson(TokenMethod.get(login, "secret").body, TokenResponse.class);
		AccountManager am = AccountManager.get(app);
		if (account == null) {
			account = new Account(login, AccountTest.TYPE);
			am.addAccountExplicitly(account, "secret", null);
		}
		userId = "" + token.user.id;
		am.setUserData(account, "_id", userId);
		// Stored under "authtoken", the token type the onServer helpers read back.
		am.setAuthToken(account, "authtoken", token.token);
	}

	/** The host's part: the sync manager binds the adapter and starts a sync for the account. */
	private SyncResult sync() throws Exception {
		// Binds the service with the sync adapter action and wraps the returned binder in the
		// ISyncAdapter interface, as a remote caller would.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncAdapter.class).create().get()
				.onBind(new Intent("android.content.SyncAdapter")));
		// Set on the adapter's own thread.
		final AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
		// The sync manager calls as the system.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		// The sync runs on the adapter's thread. onFinished stores its result, and waitFor polls
		// until that result appears; heartbeats are ignored.
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished.set(result);
			}
		}, MSDProvider.AUTHORITY, account, new Bundle());
		waitFor(() -> finished.get() != null);
		return finished.get();
	}

	private Cursor row(long id) {
		// Reads columns in the order serverid, public_url, userid, sync_status and image_uri,
		// which the helpers below index by position. It returns null when no row matches, and the
		// caller must close the cursor otherwise.
		Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI.buildUpon().appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build(),
				new String[]{"serverid", "public_url", "userid", "sync_status", "image_uri"}, "outfit._id = " + id, null, null);
		return c.moveToFirst() ? c : null;
	}

	private long serverId(long id) {
		Cursor c = row(id);
		long serverId = c.getLong(0);
		c.close();
		return serverId;
	}

	private String status(long id) {
		Cursor c = row(id);
		String status = c.getString(3);
		c.close();
		return status;
	}

	private List<Outfit> onServer() throws Exception {
		// Sets the static token from the account so the backend calls run as the signed-in user.
		MSDApplication.MSD_TOKEN = AccountManager.get(app).peekAuthToken(account, "authtoken");
		return OutfitMethod.getList(null);
	}

	private Outfit onServer(long serverId) throws Exception {
		MSDApplication.MSD_TOKEN = AccountManager.get(app).peekAuthToken(account, "authtoken");
		return OutfitMethod.get(serverId);
	}

	private static byte[] bytes(String url) throws Exception {
		// Downloads the outfit's public image so it can be compared with the local file.
		InputStream in = new URL(url).openStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	@Test
	public void aNewOutfitIsPostedWithItsImageAndNotAgain() throws Exception {
		signIn();
		long id = outfit("Yellow skirt", 1000, 4, 1, "Party", "Date");
		// A successful sync does not set tooManyRetries.
		assertFalse(sync().tooManyRetries);

		Cursor c = row(id);
		long serverId = c.getLong(0);
		assertTrue(serverId > 0);
		assertEquals(userId, c.getString(2));
		assertEquals("NOSYNC", c.getString(3));
		Outfit sent = onServer(serverId);
		assertEquals("Yellow skirt", sent.caption);
		assertEquals(Long.valueOf(4), sent.moodId);
		assertEquals(Long.valueOf(1), sent.weatherId);
		List<String> tags = new ArrayList<String>();
		for (Tag t : sent.tags) tags.add(t.name);
		// Tag names are sorted before comparing, so the check does not depend on their order.
		java.util.Collections.sort(tags);
		assertEquals(List.of("Date", "Party"), tags);
		assertEquals(sent.publicUrl, c.getString(1));
		// The image at the public URL must match the local image file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(Uri.parse(c.getString(4)).getPath()).toPath()), bytes(c.getString(1)));
		c.close();

		// A second sync finds nothing pending, so the server still holds one outfit.
		sync();
		assertEquals(1, onServer().size());
	}

	private void edit(long id, String caption) {
		ContentValues values = new ContentValues();
		values.put("caption", caption);
		app.getContentResolver().update(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + id), values, null, null);
	}

	@Test
	public void anEditedOutfitIsPutAndOneTheServerLostIsPostedAgain() throws Exception {
		signIn();
		long id = outfit("Before", 1000, 1, 1);
		sync();
		// An edit through the plain URI marks a synced row UPDATE, and the next sync puts it and
		// returns it to NOSYNC.
		edit(id, "After");
		assertEquals("UPDATE", status(id));
		sync();
		assertEquals("NOSYNC", status(id));
		assertEquals("After", onServer(serverId(id)).caption);

		ContentValues lost = new ContentValues();
		// Server id 99999 is stored as the sync adapter would, but no outfit exists under that id
		// on the server.
		lost.put("serverid", 99999);
		lost.put("userid", userId);
		lost.put("created_at", 2000);
		lost.put("caption", "Lost");
		lost.put("image_uri", Uri.fromFile(jpeg("lost.jpg", 16, 16)).toString());
		long lostId = Long.parseLong(app.getContentResolver().insert(MSDProvider.Outfit.URI.buildUpon()
				.appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build(), lost).getLastPathSegment());
		edit(lostId, "Lost and edited");
		// The first sync finds the server lacks the edited outfit and sets the row back to INSERT.
		// The second sync posts it under a new server id.
		sync();
		assertEquals("INSERT", status(lostId));
		sync();
		assertEquals("NOSYNC", status(lostId));
		assertEquals("Lost and edited", onServer(serverId(lostId)).caption);
	}

	@Test
	public void aRemovedOutfitIsDeletedThereThenHere() throws Exception {
		signIn();
		long id = outfit("Gone soon", 1000, 1, 1);
		sync();
		long serverId = serverId(id);
		// A plain delete only marks the row DELETE. The sync deletes it on the server and then
		// removes the row here.
		app.getContentResolver().delete(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + id), null, null);
		assertEquals("DELETE", status(id));
		sync();
		assertNull(row(id));
		try {
			onServer(serverId);
			fail();
		} catch (HttpException expected) {
		}
	}

	private String likeStatus(long id) {
		// Returns the like's sync status for the outfit, or null when no like row exists.
		Cursor c = app.getContentResolver().query(MSDProvider.Like.URI, new String[]{"like.sync_status"}, "like.outfitid = " + id, null, null);
		String status = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return status;
	}

	@Test
	public void likesAreSentAndUnlikesDeleted() throws Exception {
		signIn();
		long id = outfit("Liked", 1000, 1, 1);
		sync();
		Uri like = Uri.withAppendedPath(MSDProvider.Outfit.URI, id + "/like");
		// Liking a synced outfit leaves a pending like that the next sync sends.
		app.getContentResolver().insert(like, new ContentValues());
		sync();
		assertEquals("NOSYNC", likeStatus(id));
		assertTrue(onServer(serverId(id)).isLikedByCurrentUser);

		// Unliking removes the like row after the sync and clears the like on the server.
		app.getContentResolver().delete(like, null, null);
		sync();
		assertNull(likeStatus(id));
		assertFalse(onServer(serverId(id)).isLikedByCurrentUser);
	}

	@Test
	public void failuresKeepTheStatusForTheNextSync() throws Exception {
		signIn();
		// The server takes only JPEG images: this outfit is refused, and its like waits for it.
		long refused = outfit("Refused", 1000, 1, 1);
		Cursor c = row(refused);
		// Overwrites the outfit's image file with plain text.
		FileWriter notAnImage = new FileWriter(Uri.parse(c.getString(4)).getPath());
		c.close();
		notAnImage.write("not a picture");
		notAnImage.close();
		app.getContentResolver().insert(Uri.withAppendedPath(MSDProvider.Outfit.URI, refused + "/like"), new ContentValues());
		// Before its first post the row carries a negative server id.
		assertTrue(serverId(refused) < 0);
		// The refused post sets tooManyRetries. The outfit and its like keep INSERT, and the
		// server stays empty.
		assertTrue(sync().tooManyRetries);
		assertEquals("INSERT", status(refused));
		assertEquals("INSERT", likeStatus(refused));
		assertTrue(onServer().isEmpty());
		// The refused row is deleted through the sync-adapter URI before the offline part of the
		// test.
		app.getContentResolver().delete(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + refused)
				.buildUpon().appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build(), null, null);

		long synced = outfit("Synced", 2000, 1, 1);
		sync();
		edit(synced, "Edited offline");
		long offline = outfit("Made offline", 3000, 1, 1);
		// With the backend stopped, the sync fails and the pending UPDATE and INSERT stay as they
		// were.
		backend.stop();
		assertTrue(sync().tooManyRetries);
		assertEquals("UPDATE", status(synced));
		assertEquals("INSERT", status(offline));

		// The server is back, with what it had.
		backend.start(PORT);
		// Once the backend runs again on the same port, one sync sends both pending changes and
		// leaves them NOSYNC.
		sync();
		assertEquals("NOSYNC", status(synced));
		assertEquals("Edited offline", onServer(serverId(synced)).caption);
		assertEquals("NOSYNC", status(offline));
		assertEquals("Made offline", onServer(serverId(offline)).caption);
	}
}
