/*
 * Tests taking a photo or picking one, saving new outfits, editing and removing them, and choosing
 * and editing tags, through EditOutfitActivity, MakePhotoActivity, SelectTagActivity and
 * EditTagActivity. The activities are built with Robolectric controllers. The results between them
 * are passed by hand: the intent an activity started for a result is recorded by its shadow and
 * later fed to receiveResult with the other activity's result. Stored outfits are read back
 * through MSDProvider with the sync adapter flag, which still returns rows marked for deletion
 * that the main list no longer shows.
 */
package com.cyrolio.myStyleDiary;

import static com.cyrolio.myStyleDiary.StartTest.list;
import static com.cyrolio.myStyleDiary.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.layout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditOutfitTest extends AppTest {

	/** Clicks the view whose text is text, as the user taps a button that has no id. */
	static boolean clickText(View view, String text) {
		// contentEquals compares against the CharSequence shown, so styled text still matches; the
		// search runs depth first and clicks only the first match.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			view.performClick();
			idle();
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		// False when nothing under view has this text, so a caller's missing button goes unnoticed
		// unless the next assertion catches it.
		return false;
	}

	/**
	 * The intent EditOutfitActivity started for a result to get a photo; MakePhotoActivity is
	 * built from it, and its result is returned against it.
	 */
	private Intent cameraIntent;
	/**
	 * Controller of the editor under test; returnTags drives its lifecycle around the tag picker's
	 * result.
	 */
	private ActivityController<EditOutfitActivity> editor;

	/** The "new" tab of MainActivity: EditOutfitActivity, which asks MakePhotoActivity for a photo. */
	private EditOutfitActivity newOutfit() {
		MainActivity main = start();
		click(main, R.id.new_button);
		editor = Robolectric.buildActivity(EditOutfitActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		EditOutfitActivity edit = editor.get();
		// A new outfit asks MakePhotoActivity for a photo as soon as the editor starts.
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MakePhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
		cameraIntent = camera.intent;
		waitFor(() -> buttonsBuilt(edit));
		return edit;
	}

	/** The mood and weather buttons, each built by its own loader. */
	private static boolean buttonsBuilt(Activity edit) {
		// The mood and weather groups must hold 7 and 5 buttons, the counts the two loaders
		// produce once both have finished.
		return ((ViewGroup) edit.findViewById(R.id.radioEmoticons)).getChildCount() == 7
				&& ((ViewGroup) edit.findViewById(R.id.radioWeather)).getChildCount() == 5;
	}

	/** Picks the image in MakePhotoActivity's gallery and hands the result to the editor. */
	private void pick(EditOutfitActivity edit, File image) {
		MakePhotoActivity photo = Robolectric.buildActivity(MakePhotoActivity.class, cameraIntent).setup().get();
		click(photo, R.id.gallery);
		ShadowActivity.IntentForResult gallery = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The gallery answers with a file URI, and MakePhotoActivity finishes with that same URI
		// as its own result.
		shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertTrue(photo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
		assertEquals(Uri.fromFile(image), shadowOf(photo).getResultIntent().getData());
		// The photo's result is handed to the editor against the original camera intent, as the
		// system would route it.
		shadowOf(edit).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
		idle();
	}

	/**
	 * The editor's working copy is the first cache file whose name starts with "msd", or null if
	 * there is none.
	 */
	private File tempImage() {
		for (File f : app.getCacheDir().listFiles()) {
			if (f.getName().startsWith("msd")) return f;
		}
		return null;
	}

	@Test
	public void cameraCaptureReturnsThePhotoAndCancelClosesTheEditor() throws Exception {
		EditOutfitActivity edit = newOutfit();
		MakePhotoActivity photo = Robolectric.buildActivity(MakePhotoActivity.class, cameraIntent).setup().get();
		assertNotNull(photo.findViewById(R.id.preview));
		click(photo, R.id.capture);
		assertTrue(photo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
		// The capture writes a real file, and the result's URI points to it.
		assertTrue(new File(shadowOf(photo).getResultIntent().getData().getPath()).exists());

		// Cancelling the camera step closes the editor, as it has nothing to edit.
		shadowOf(edit).receiveResult(cameraIntent, Activity.RESULT_CANCELED, null);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void aPickedImageIsCroppedToACentredSquareOf1024() throws Exception {
		// A landscape image and a portrait one; both must come out as a 1024 by 1024 square.
		for (int[] size : new int[][]{{2048, 1536}, {1536, 2048}}) {
			// Clears the cache so that tempImage finds this round's copy and not the previous one.
			for (File f : app.getCacheDir().listFiles()) f.delete();
			EditOutfitActivity edit = newOutfit();
			pick(edit, jpeg("picked.jpg", size[0], size[1]));
			assertTrue(edit.findViewById(R.id.ok).isEnabled());
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tempImage().getPath(), bounds);
			assertEquals(1024, bounds.outWidth);
			assertEquals(1024, bounds.outHeight);
			// Waits for the image view to load so the decoding is done before the next round.
			waitFor(() -> ((android.widget.ImageView) edit.findViewById(R.id.image)).getDrawable() != null);
		}
	}

	@Test
	public void sampleSizeComesFromTheShorterSide() {
		// The expected values follow the shorter side over 1024, rounded: 3000/1024≈2.93 gives 3,
		// 1536/1024=1.5 gives 2, and 800, below 1024, gives 1.
		assertEquals(3, EditOutfitActivity.calculateInSampleSize(options(4000, 3000), 1024, 1024));
		assertEquals(2, EditOutfitActivity.calculateInSampleSize(options(1536, 2048), 1024, 1024));
		assertEquals(1, EditOutfitActivity.calculateInSampleSize(options(1000, 800), 1024, 1024));
	}

	private static BitmapFactory.Options options(int width, int height) {
		// Only the sizes are set, as a bounds-only decode would leave them.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = width;
		o.outHeight = height;
		return o;
	}

	private static RadioButton radio(Activity activity, int group, long id) {
		// The buttons are tagged with Long ids, and findViewWithTag compares with equals, so
		// callers must pass 4L; an Integer 4 would never match a Long.
		return (RadioButton) activity.findViewById(group).findViewWithTag(id);
	}

	private Cursor row(long id) {
		// Callers read columns by position: 1 caption, 2 mood, 3 weather, 4 created_at, 5
		// updated_at, 6 userid, 7 sync_status, 8 image_uri, 9 tag names joined by commas;
		// "outfit._id" qualifies the id column in the joined query.
		Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI.buildUpon().appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build(),
				new String[]{"_id", "caption", "mood_id", "weather_id", "created_at", "updated_at", "userid", "sync_status", "image_uri", "name"},
				"outfit._id = " + id, null, null);
		// Fails the test when the outfit has no row at all.
		assertTrue(c.moveToFirst());
		return c;
	}

	private void returnTags(EditOutfitActivity edit, String... names) {
		// The add-tags button has no id, so it is found by its text.
		clickText(edit.getWindow().getDecorView(), app.getString(R.string.add_tags));
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(SelectTagActivity.class.getName(), picker.intent.getComponent().getClassName());
		// Back from the picker: restarted, then the result, then resumed.
		editor.pause().stop().restart();
		// The picker returns the chosen names as an ArrayList extra under "name".
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("name", new ArrayList<String>(Arrays.asList(names))));
		editor.resume();
		idle();
	}

	@Test
	public void aNewOutfitIsSavedWithItsImageValuesAndTagsAndHeadsTheList() throws Exception {
		// The logged-in account's "_id" becomes the new outfit's userid, checked as "42" below.
		AccountManager am = AccountManager.get(app);
		Account account = new Account("anna@example.com", "com.cyrolio.myStyleDiary.account");
		am.addAccountExplicitly(account, "secret", null);
		am.setUserData(account, "_id", "42");
		// An older outfit already exists, so the new one must sort ahead of it to head the list.
		outfit("older", 1000, 1, 1);

		EditOutfitActivity edit = newOutfit();
		clickText(edit.getWindow().getDecorView(), app.getString(R.string.ok));
		// OK with no image yet does nothing, and the editor stays open.
		assertFalse(edit.isFinishing());

		pick(edit, jpeg("picked.jpg", 800, 600));
		((EditText) edit.findViewById(R.id.caption)).setText("Blue jeans");
		radio(edit, R.id.radioEmoticons, 4L).performClick();
		radio(edit, R.id.radioEmoticons, 5L).performClick();
		// The mood buttons act as one group: choosing 5 unchecks 4.
		assertFalse(radio(edit, R.id.radioEmoticons, 4L).isChecked());
		radio(edit, R.id.radioWeather, 2L).performClick();
		returnTags(edit, "Party", "Neu");
		assertEquals(View.GONE, edit.findViewById(R.id.tags_empty).getVisibility());
		assertEquals(2, ((FlowLayout) edit.findViewById(R.id.tags)).getChildCount());
		// A new outfit has nothing to remove, so the remove button is hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.remove).getVisibility());

		clickText(edit.getWindow().getDecorView(), app.getString(R.string.ok));
		assertTrue(edit.isFinishing());

		MainActivity main = start();
		waitFor(() -> list(main).getCount() > 0);
		// Position 0 is the newest outfit, the one just saved.
		long id = list(main).getItemIdAtPosition(0);
		Cursor c = row(id);
		assertEquals("Blue jeans", c.getString(1));
		assertEquals(5, c.getLong(2));
		assertEquals(2, c.getLong(3));
		// created_at is set at save time, so it is later than the older outfit's 1000.
		assertTrue(c.getLong(4) > 1000);
		assertEquals("42", c.getString(6));
		assertEquals("INSERT", c.getString(7));
		File image = new File(Uri.parse(c.getString(8)).getPath());
		assertTrue(image.exists());
		// A copy of the image is also kept in the public Pictures folder under MyStyleDiary.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyStyleDiary/" + image.getName()).exists());
		// The tag names come back in no fixed order, so they are sorted before comparing.
		assertEquals(Arrays.asList("Neu", "Party"), sortedTags(c.getString(9)));
		c.close();
		// The existing tag was reused, the new one added once.
		assertEquals(1, count(MSDProvider.Tag.URI, "name = 'Party'"));
		assertEquals(1, count(MSDProvider.Tag.URI, "name = 'Neu'"));
	}

	private static List<String> sortedTags(String joined) {
		// Splits on commas, so a tag name that held a comma would come back split into two.
		List<String> tags = new ArrayList<String>(Arrays.asList(joined.split(",")));
		java.util.Collections.sort(tags);
		return tags;
	}

	private int count(Uri uri, String selection) {
		// A null projection returns all columns; only the row count is used.
		Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Kept so the picker test can recreate the screen as a rotation would.
	 */
	private ActivityController<SelectTagActivity> pickerScreen;

	private SelectTagActivity picker(ArrayList<String> selected) {
		// Tag names under "name" are the picker's preselection.
		Intent intent = new Intent(app, SelectTagActivity.class).putExtra("name", selected);
		pickerScreen = Robolectric.buildActivity(SelectTagActivity.class, intent).setup();
		idle();
		return pickerScreen.get();
	}

	private static List<String> shown(FragmentActivity activity) {
		// Reads the adapter's items, not the rows on screen, so the result holds before the list
		// is laid out.
		ListView list = activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
		return names;
	}

	@Test
	public void thePickerAddsOffersRemovesAndReturnsTags() throws Exception {
		SelectTagActivity picker = picker(new ArrayList<String>(Arrays.asList("Sport", "Kino", "Gone")));
		// "Gone" is not a stored tag and is dropped; the rest are shown sorted by name.
		assertEquals(Arrays.asList("Kino", "Sport"), shown(picker));

		AutoCompleteTextView name = picker.findViewById(R.id.tags_txtview);
		name.setText("Abend");
		click(picker, R.id.add_tag);
		assertEquals(Arrays.asList("Abend", "Kino", "Sport"), shown(picker));
		// The typed tag is stored once and selected straight away.
		assertEquals(1, count(MSDProvider.Tag.URI, "name = 'Abend'"));

		// Runs the adapter's filter query directly: "paR" matches "Party" regardless of case, and
		// nothing else.
		Cursor offered = ((SimpleCursorAdapter) name.getAdapter()).runQueryOnBackgroundThread("paR");
		assertTrue(offered.moveToFirst());
		assertEquals("Party", offered.getString(offered.getColumnIndex("name")));
		assertEquals(1, offered.getCount());
		offered.close();

		ListView list = picker.findViewById(android.R.id.list);
		// Waits until all three rows are laid out, so the second one, "Kino", can be tapped.
		waitFor(() -> list.getChildCount() == 3);
		list.getChildAt(1).findViewById(R.id.remove_button).performClick();
		assertEquals(Arrays.asList("Abend", "Sport"), shown(picker));
		// The screen made anew, as on a rotation, keeps the changes.
		pickerScreen.recreate();
		picker = pickerScreen.get();
		idle();
		assertEquals(Arrays.asList("Abend", "Sport"), shown(picker));

		click(picker, R.id.ok_button);
		assertTrue(picker.isFinishing());
		// OK returns the current selection under the same "name" extra.
		assertEquals(Arrays.asList("Abend", "Sport"), shadowOf(picker).getResultIntent().getStringArrayListExtra("name"));
	}

	@Test
	public void theSelectionKeepsATagWithAQuoteAndAnEmptyOneShowsTheEmptyText() throws Exception {
		ContentValues values = new ContentValues();
		values.put("name", "Mädel's");
		app.getContentResolver().insert(MSDProvider.Tag.URI, values);
		// A name with an apostrophe stays selected through the picker's query.
		assertEquals(Arrays.asList("Mädel's"), shown(picker(new ArrayList<String>(Arrays.asList("Mädel's")))));

		EditOutfitActivity edit = newOutfit();
		// An empty selection shows the empty text and hides the tag layout.
		returnTags(edit);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.tags_empty).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.tags).getVisibility());
	}

	@Test
	public void editTagsAddsAndDeletesATagEverywhere() throws Exception {
		// Three outfits tagged "Kino": one never sent, one marked as sent with server id 78, and
		// one already removed.
		long outfit = outfit("with tag", 1000, 1, 1, "Kino", "Date");
		long sentOne = outfit("sent", 2000, 1, 1, "Kino");
		sent(sentOne, 78);
		long removed = outfit("removed", 3000, 1, 1, "Kino");
		app.getContentResolver().delete(Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + removed), null, null);
		ActivityController<SelectTagActivity> controller = Robolectric.buildActivity(SelectTagActivity.class,
				new Intent(app, SelectTagActivity.class).putExtra("name", new ArrayList<String>(Arrays.asList("Kino", "Date")))).setup();
		idle();
		SelectTagActivity picker = controller.get();
		click(picker, R.id.edittag);
		Intent editTags = shadowOf(picker).getNextStartedActivity();
		assertEquals(EditTagActivity.class.getName(), editTags.getComponent().getClassName());

		// The picker is stopped while EditTagActivity covers it, and restarted below on return.
		controller.pause().stop();
		EditTagActivity tags = Robolectric.buildActivity(EditTagActivity.class, editTags).setup().get();
		idle();
		((AutoCompleteTextView) tags.findViewById(R.id.tags_txtview)).setText("Museum");
		click(tags, R.id.add_tag);
		assertEquals(1, count(MSDProvider.Tag.URI, "name = 'Museum'"));

		ListView list = tags.findViewById(android.R.id.list);
		waitFor(() -> rows(list).contains("Museum"));
		// Rows are found by their text, since their order on screen is not assumed.
		list.getChildAt(rows(list).indexOf("Kino")).findViewById(R.id.remove_button).performClick();
		// Deleting a tag asks first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(MSDProvider.Tag.URI, "name = 'Kino'"));
		Cursor c = row(outfit);
		// The tag is gone from the table and from the outfit, whose tag list keeps only "Date".
		assertEquals("Date", c.getString(9));
		// The unsent outfit stays INSERT, the sent one becomes UPDATE, and the removed one stays
		// DELETE.
		assertEquals("INSERT", c.getString(7));
		c.close();
		assertEquals("UPDATE", status(sentOne));
		assertEquals("DELETE", status(removed));

		// Back in the picker, the deleted tag has left the selection.
		controller.restart().resume();
		idle();
		assertEquals(Arrays.asList("Date"), shown(picker));
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		// Reads only the rows laid out on screen, by each row's tag text.
		for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.tag)).getText().toString());
		return names;
	}

	private EditOutfitActivity editExisting(long id) {
		// The "_id" extra opens the editor on an existing outfit instead of asking for a photo.
		Intent intent = new Intent(app, EditOutfitActivity.class).putExtra("_id", id);
		editor = Robolectric.buildActivity(EditOutfitActivity.class, intent).setup();
		EditOutfitActivity edit = editor.get();
		// Waits until the loaders have filled the caption and built the buttons, so this helper
		// only suits outfits with a non-empty caption.
		waitFor(() -> ((EditText) edit.findViewById(R.id.caption)).getText().length() > 0 && buttonsBuilt(edit));
		return edit;
	}

	/** Marks the outfit as on the server, as the sync adapter does. */
	private void sent(long id, long serverId) {
		// Once serverid is set, later edits mark the row UPDATE rather than leaving it INSERT.
		ContentValues synced = new ContentValues();
		synced.put("serverid", serverId);
		app.getContentResolver().update(MSDProvider.Outfit.URI.buildUpon().appendPath("" + id)
				.appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build(), synced, null, null);
	}

	private String status(long id) {
		Cursor c = row(id);
		String status = c.getString(7);
		c.close();
		return status;
	}

	@Test
	public void editingFillsTheFormAndSavesToTheSameRow() throws Exception {
		long id = outfit("to change", 1000, 3, 4, "Kino", "Date");
		// Marked as sent, so the edit below must turn it into an UPDATE.
		sent(id, 77);

		EditOutfitActivity edit = editExisting(id);
		assertEquals("to change", ((EditText) edit.findViewById(R.id.caption)).getText().toString());
		assertTrue(radio(edit, R.id.radioEmoticons, 3L).isChecked());
		assertTrue(radio(edit, R.id.radioWeather, 4L).isChecked());
		assertEquals(2, ((FlowLayout) edit.findViewById(R.id.tags)).getChildCount());
		// An existing outfit can be removed, so the remove button shows.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.remove).getVisibility());

		((EditText) edit.findViewById(R.id.caption)).setText("changed");
		radio(edit, R.id.radioEmoticons, 6L).performClick();
		// The blank name "  " is dropped and is neither stored nor linked.
		returnTags(edit, "Kino", "Sport", "  ");
		clickText(edit.getWindow().getDecorView(), app.getString(R.string.ok));
		assertTrue(edit.isFinishing());

		Cursor c = row(id);
		assertEquals("changed", c.getString(1));
		assertEquals(6, c.getLong(2));
		// Weather was not touched and keeps 4.
		assertEquals(4, c.getLong(3));
		// Saving an edit sets updated_at.
		assertTrue(c.getLong(5) > 0);
		assertEquals("UPDATE", c.getString(7));
		assertEquals(Arrays.asList("Kino", "Sport"), sortedTags(c.getString(9)));
		c.close();
		// A blank name is no tag.
		assertEquals(0, count(MSDProvider.Tag.URI, "trim(name) = ''"));

		// An outfit not yet sent keeps waiting to be inserted when its tags change.
		long unsent = outfit("not sent", 2000, 1, 1, "Kino");
		edit = editExisting(unsent);
		returnTags(edit, "Date");
		clickText(edit.getWindow().getDecorView(), app.getString(R.string.ok));
		assertEquals("INSERT", status(unsent));
	}

	@Test
	public void removingMarksTheOutfitDeletedDeletesItsImageAndItLeavesTheList() throws Exception {
		long id = outfit("to remove", 1000, 1, 1);
		Cursor c = row(id);
		// The image file's path is read from the row before removal, so its deletion can be
		// checked.
		File image = new File(Uri.parse(c.getString(8)).getPath());
		c.close();
		EditOutfitActivity edit = editExisting(id);
		click(edit, R.id.remove);
		assertTrue(edit.isFinishing());
		assertFalse(image.exists());
		c = row(id);
		// The row stays, marked DELETE, until the sync sends the removal.
		assertEquals("DELETE", c.getString(7));
		c.close();

		MainActivity main = start();
		StartTest.loaded(main);
		// A row marked DELETE is left out of the main list, so the list is empty.
		assertEquals(View.VISIBLE, list(main).getEmptyView().getVisibility());
	}
}
