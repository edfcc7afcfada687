/*
 * Lets the user add a diary outfit from a new photo or edit an existing one with caption, mood,
 * weather and tags, and delete it. If the starting intent carries an _ID, a loader reads that
 * outfit row; otherwise the photo activity is launched, and its result is decoded, rotated,
 * cropped to a 1024 square and written to a temp file that saving copies into app storage before
 * inserting the row. Two more loaders fill the mood and weather radio groups, whose buttons are
 * tagged with row ids. mSelectedMood and mSelectedWeather are shared by the radio listeners, the
 * loaders and the save methods. mSelectedTags holds tag names until saving turns them into tag row
 * ids.
 */
package com.cyrolio.myStyleDiary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.layout.FlowLayout;
import com.cyrolio.myStyleDiary.layout.FlowRadioGroup;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class EditOutfitActivity extends MSDFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request codes that onActivityResult switches on to tell the photo result from the tag picker
	 * result.
	 */
	private static final int REQ_CODE_PICK_IMAGE = 0;
	private static final int REQ_CODE_PICK_TAGS = 1;

	/**
	 * Id of the checked mood row, or 0 when no mood is checked; it is written to the outfit's
	 * "mood" value on save.
	 */
	protected long mSelectedMood;
	protected long mSelectedWeather;
	/**
	 * JPEG written by saveTempPhoto into the cache dir; saveOutfit only creates a new outfit when
	 * this file exists.
	 */
	private File mTempImage;
	private MediaScannerConnection msConn;
	/**
	 * Tag names to show and save; the save methods overwrite each entry in place with the matching
	 * tag row id.
	 */
	private ArrayList<String> mSelectedTags = new ArrayList<String>();

    @Override
    public void onRestResult(boolean success, String method, String provider, Bundle returnData) {
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An _ID extra means edit mode and starts the outfit loader; the bundle's hash code serves
		// as the loader id, so any id other than the two radio-group ids reaches the outfit branch
		// of onCreateLoader.
		if (getIntent().hasExtra(BaseColumns._ID)) {
			Bundle arguments = getIntent().getExtras();
			getSupportLoaderManager().initLoader(arguments.hashCode(), arguments, this);
		} else {
			// The photo result arrives later through onActivityResult, after the layout below has
			// been set.
			captureImage();
		}
		
		setContentView(R.layout.outfit_edit);
		SharedPreferences prefs = getSharedPreferences("msd_config", MODE_PRIVATE);
		String bg = prefs.getString("BACKGROUND", "theme_cyan");
		findViewById(R.id.header).setBackgroundResource(Utils.getResourceId(bg));
		((FlowRadioGroup)findViewById(R.id.radioEmoticons)).setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(FlowRadioGroup group, int checkedId, boolean isChecked) {
				if (isChecked) {
					// Each radio button's tag is the Long row id set in onLoadFinished, so the
					// checked button gives the selected id directly.
					mSelectedMood = (Long)group.findViewById(checkedId).getTag();
				} else {
					mSelectedMood = 0;
				}
			}
		});
		((FlowRadioGroup)findViewById(R.id.radioWeather)).setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(FlowRadioGroup group, int checkedId, boolean isChecked) {
				if (isChecked) {
					mSelectedWeather = (Long)group.findViewById(checkedId).getTag();
				} else {
					mSelectedWeather = 0;
				}
			}
		});
		// The remove button only makes sense for an outfit that already has a row.
		if (!getIntent().hasExtra(BaseColumns._ID))
			findViewById(R.id.remove).setVisibility(View.GONE);
		
		((EditText)findViewById(R.id.caption)).setHorizontallyScrolling(false);
		((EditText)findViewById(R.id.caption)).setMaxLines(Integer.MAX_VALUE);

		// The radio-group view ids double as loader ids, which is how onCreateLoader and
		// onLoadFinished tell the two lists apart.
		getSupportLoaderManager().initLoader(R.id.radioEmoticons, null, this);
		getSupportLoaderManager().initLoader(R.id.radioWeather, null, this);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onResume() {
		// onActivityResult runs before onResume, so tags just returned by the tag picker are drawn
		// here.
		showTags();
		super.onResume();
	}

	private void showTags() {
		LayoutInflater inflater = getLayoutInflater();

		FlowLayout fl = (FlowLayout)findViewById(R.id.tags);
		// With no tags, the flow layout is hidden and the empty-state view is shown instead.
		if (mSelectedTags == null || mSelectedTags.size() == 0) {
			fl.setVisibility(View.GONE);
			findViewById(R.id.tags_empty).setVisibility(View.VISIBLE);
			return;
		}
		// Old tag views are cleared first, so calling this again does not duplicate tags.
		fl.removeAllViewsInLayout();
		for (String tag: mSelectedTags) {
			TextView text = (TextView)inflater.inflate(R.layout.tag_item, null);
			text.setText(tag);
			fl.addView(text);
		}
		fl.setVisibility(View.VISIBLE);
		findViewById(R.id.tags_empty).setVisibility(View.GONE);
	}

	/**
	 * Copies the temp photo to a file named by the current milliseconds in the app files dir and
	 * returns its file URI, or null if that copy fails; saveNewOutfit stops on null.
	 */
	public Uri savePhoto() {
		Uri photo = null;
		File mypath = new File(Utils.getFilesDir(EditOutfitActivity.this), System.currentTimeMillis() + ".jpg");

		try {
			Utils.copyFile(mTempImage, mypath);
            // Save to public path
            try {
                // A second copy goes under Pictures/MyStyleDiary; any IOException here is ignored
                // so the private copy still counts as saved.
                File location = new File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES), "MyStyleDiary");
                location.mkdirs();
                File mygallerypath = new File(location, mypath.getName());
                Utils.copyFile(mTempImage, mygallerypath);

                //Request MediaScanner to add photo to gallery
                Uri galleryPic = Uri.fromFile(mygallerypath);
                scanPhoto(galleryPic);
            } catch (IOException e) {
                // The gallery copy is optional
            }

			// The temp file is deleted only after the private copy has succeeded.
			mTempImage.delete();
			photo = Uri.fromFile(mypath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return photo;
	}

	public void saveTempPhoto(Bitmap finalBitmap) throws IOException {

	    // Each call makes a new temp file in the cache dir, and mTempImage points to the newest
	    // one.
	    mTempImage = File.createTempFile("msd", "tmp", getCacheDir());
	    
		try {
	        FileOutputStream out = new FileOutputStream(mTempImage);
	        // Saved as JPEG at quality 80.
	        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); 
	        out.flush();
	        out.close();
	        
			// Re-enables save, which onActivityResult disabled while the image was being
			// processed.
			findViewById(R.id.ok).setEnabled(true);
			ImageView iv = (ImageView)findViewById(R.id.image);
			ImageManager.getInstance(getApplicationContext()).displayImage(Uri.fromFile(mTempImage).toString(), iv);
            //Free memory
            finalBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}

	/**
	 * Asks the media scanner by broadcast to index the gallery copy so it shows in gallery apps.
	 */
	public void scanPhoto(Uri photoPath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(photoPath);
		sendBroadcast(mediaScanIntent);
	}

	@Override
	public void onPause() {
		if (msConn != null && msConn.isConnected())
				msConn.disconnect();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}


	/**
	 * MakePhotoActivity's result is handled under REQ_CODE_PICK_IMAGE.
	 */
	private void captureImage() {
		Intent i = new Intent(this, MakePhotoActivity.class);
		startActivityForResult(i, REQ_CODE_PICK_IMAGE);
	}

	/**
	 * The current names are passed under "name" so the picker starts from them, and the result
	 * comes back under the same key.
	 */
	public void addTags(View v) {
		Intent i = new Intent(this, SelectTagActivity.class);
		i.putExtra("name", mSelectedTags);
		startActivityForResult(i, REQ_CODE_PICK_TAGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				findViewById(R.id.ok).setEnabled(false);
				
				try {
					// After this, getIntent() returns the photo result, so the later _ID checks in
					// saveOutfit and deleteOutfit read that intent.
					setIntent(intent);
                    final int desiredWidth;

                    Uri selectedImage = intent.getData();
                    if (selectedImage == null) return;
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    // The first pass reads only the image size; the stream is then reopened for
                    // the real decode with a sample size chosen from that size.
                    bfo.inJustDecodeBounds = true;
                    InputStream bounds = getContentResolver().openInputStream(selectedImage);
                    BitmapFactory.decodeStream(bounds, null, bfo);
                    bounds.close();
                    bfo.inSampleSize = calculateInSampleSize(bfo, 1024, 1024);
                    bfo.inJustDecodeBounds = false;
					InputStream image = getContentResolver().openInputStream(selectedImage);
					Bitmap bitmapOrg = BitmapFactory.decodeStream(image, null, bfo);
					image.close();
					    					
				    ExifInterface exif = new ExifInterface(selectedImage.getPath());
					Log.d("EXIF", exif.toString());

					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
                    desiredWidth = 1024;
                    float scale;
                        // The scale is taken from the shorter side, the side of the square crop,
                        // so one factor scales it to 1024. For example, a 2048x1536 decode gives
                        // 1024/1536, about 0.667.
                        scale = (float) desiredWidth / Math.min(width, height);

					Matrix matrix = new Matrix();

					// A missing orientation tag reads as ROTATE_90 because of the default given
					// here.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90);
					switch(orientation) {

					case ExifInterface.ORIENTATION_NORMAL:
						// Even with normal EXIF orientation, a landscape decode is turned 90
						// degrees.
						if (width > height)
							matrix.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
						break;
					default:
						if (width > height) {
							// For a file URI a landscape image is turned -90 degrees; for other
							// URIs the MediaStore orientation column gives the angle.
							if (selectedImage.getScheme().equals("file")) {
								matrix.postRotate(-90);
								break;
							}
							String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
							Cursor cur = getContentResolver().query(selectedImage, orientationColumn, null, null, null);
							
							if (cur.moveToFirst()) {
							    matrix.postRotate(cur.getInt(0));
							}
							cur.close();
						}
					}

					// resize the Bitmap to desired values
					matrix.postScale(scale, scale);

					Bitmap resizedBitmap;
					// A centered square with the shorter side is cut, and the matrix rotates and
					// scales it. For example, 1536x2048 starts at y=(2048-1536)/2=256, takes
					// 1536x1536 and scales by 1024/1536 to 1024x1024.
					if (height > width) {
						resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, (height - width) / 2, width, width, matrix, true); 
					} else {
						resizedBitmap = Bitmap.createBitmap(bitmapOrg, Math.abs(width - height) / 2, 0, height, height, matrix, true); 
					}
					
					// saveTempPhoto writes the JPEG, shows it, and recycles the bitmap it is
					// given.
					saveTempPhoto(resizedBitmap);
					
					//Free memory
					bitmapOrg.recycle();
					resizedBitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
				}
				// Any failure above is caught and shown as a toast rather than closing the screen,
				// and the view is tracked either way.
				EasyTracker.getTracker().trackView("Outfit description adding screen");
			} else {
				// Cancelling the photo step closes the screen, since an outfit needs a picture.
				finish();
			}
			break;
		case REQ_CODE_PICK_TAGS:
			if (resultCode == RESULT_OK) {
				// Replaces the list with the picker's result; onResume then redraws it.
				mSelectedTags = intent.getStringArrayListExtra("name");
			}
			break;
		}
	}
	
	/**
	 * Picks the decode sample size from the shorter side, matching the square crop. For 4000x3000
	 * against 1024, width is larger, so round(3000/1024)=round(2.93)=3. For 1200x800 the check
	 * passes on width, but round(800/1024)=1 keeps full size.
	 */
	public static int calculateInSampleSize(
		BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > reqWidth) {
		        if (width > height) {
		            inSampleSize = Math.round((float)height / (float)reqHeight);
                } else {
		            inSampleSize = Math.round((float)width / (float)reqWidth);
                }
		    }
		    return inSampleSize;
	 }

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arguments) {
		CursorLoader cursor = null;
		Uri uri;
		String projection[];
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		// Mood and weather rows provide id and code; the code names the drawable "radio_"+code.
		switch (loaderId) {
		case R.id.radioEmoticons:
			uri = MSDProvider.Mood.URI;
			projection = new String[]{BaseColumns._ID, "code"};
			cursor = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
			break;
		case R.id.radioWeather:
			uri = MSDProvider.Weather.URI;
			projection = new String[]{BaseColumns._ID, "code"};
			cursor = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
			break;
		default:
			uri = MSDProvider.Outfit.URI;
			// The outfit branch reads _ID from arguments, so it needs the extras bundle given in
			// onCreate.
			uri = uri.buildUpon().appendPath(arguments.getLong(BaseColumns._ID) + "").build();
			// "name" holds the outfit's tag names joined by commas, which onLoadFinished splits.
			projection = new String[]{BaseColumns._ID, "caption",
				"sync_status", "created_at", "favourite",
				"image_uri", "mood_id", "weather_id",
				"sponsorid", "name"};
			sortOrder = "created_at" + " DESC";
			cursor = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
			break;
		}
		return cursor;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Move cursor to the beginning
		data.moveToPosition(-1);

		if (loader.getId() == R.id.radioEmoticons) {
			FlowLayout fl = (FlowLayout)findViewById(R.id.radioEmoticons);
			fl.removeAllViews();
			RadioButton b;

			while (data.moveToNext()) {
				long id = data.getLong(data.getColumnIndex(BaseColumns._ID));

				b = new RadioButton(this);
		        b.setButtonDrawable(android.R.color.transparent);
		        b.setBackgroundResource(Utils.getResourceId("radio_" + data.getString(data.getColumnIndex("code"))));
				b.setTag(id);
				// If the outfit row loaded first, its mood id is already set, and the matching
				// button is checked as it is created.
				if (id == mSelectedMood)
					b.setChecked(true);
				fl.addView(b);
			}
		}
		else if (loader.getId() == R.id.radioWeather) {
			FlowLayout fl = (FlowLayout)findViewById(R.id.radioWeather);
			fl.removeAllViews();
			RadioButton b;

			while (data.moveToNext()) {
				long id = data.getLong(data.getColumnIndex(BaseColumns._ID));

				b = new RadioButton(this);
		        b.setButtonDrawable(android.R.color.transparent);
		        b.setBackgroundResource(Utils.getResourceId("radio_" + data.getString(data.getColumnIndex("code"))));
				b.setTag(id);
				if (id == mSelectedWeather)
					b.setChecked(true);
				fl.addView(b);
			}
		}
		else if (data.moveToFirst()) {
			String caption_text = data.getString(data.getColumnIndex("caption"));
			if (caption_text != null)
				((TextView)findViewById(R.id.caption)).setText(caption_text);
			try {
				ImageManager.getInstance(getApplicationContext()).displayImage(
						Uri.parse(data.getString(data.getColumnIndex("image_uri"))).toString(),
						(ImageView)findViewById(R.id.image));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSelectedMood = data.getLong(data.getColumnIndex("mood_id"));
			FlowRadioGroup emoticons = (FlowRadioGroup)findViewById(R.id.radioEmoticons);
			// The tag is matched by equals on the boxed Long, so the id matches the button's Long
			// tag. If the radio loader has not finished yet, this returns null, and the check
			// above applies when it does finish.
			RadioButton b = (RadioButton)emoticons.findViewWithTag(mSelectedMood);
			if (b != null)
				b.setChecked(true);
			mSelectedWeather = data.getLong(data.getColumnIndex("weather_id"));
			FlowRadioGroup weather = (FlowRadioGroup)findViewById(R.id.radioWeather);
			b = (RadioButton)weather.findViewWithTag(mSelectedWeather);
			if (b != null)
				b.setChecked(true);

			String tags = data.getString(data.getColumnIndex("name"));
			if (tags != null) {
				String[] tags_array = tags.split(",");
				// The names are added to the list, so tags returned by the picker earlier remain
				// in it.
				mSelectedTags.addAll(Arrays.asList(tags_array));
				showTags();
			}
		}
		EasyTracker.getTracker().trackView("Outfit edit screen");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	public void saveOutfit(View v) {
		// With no _ID this is a new outfit, and it saves only once a photo exists; otherwise
		// pressing save does nothing.
		if (!getIntent().hasExtra(BaseColumns._ID)) {
			if (mTempImage != null && mTempImage.exists())
				saveNewOutfit(v);
			return;
		}

		Bundle arguments = getIntent().getExtras();
		ContentValues values = new ContentValues();
		String caption_text = ((EditText)findViewById(R.id.caption)).getText().toString();
		values.put("caption", caption_text);
		values.put("mood", mSelectedMood);
		values.put("weather", mSelectedWeather);
		Uri outfit = Uri.withAppendedPath(MSDProvider.Outfit.URI, arguments.getLong(BaseColumns._ID) + "");
		getContentResolver().update(
				Uri.withAppendedPath(MSDProvider.Outfit.URI, arguments.getLong(BaseColumns._ID) + ""),
				values, null, null);

		if (mSelectedTags != null) {
			for (int i = 0; i < mSelectedTags.size(); i++) {
                String tag = mSelectedTags.get(i);
                // Blank names are dropped from the list, so no text stands in place of an id.
                if (tag.trim().length() == 0) {
                    mSelectedTags.remove(i--);
                    continue;
                }
                values.clear();
                values.put("name", tag);
                Cursor c = getContentResolver().query(MSDProvider.Tag.URI,
                        new String[]{BaseColumns._ID},
                        "name" + " = ?",
                        new String[]{tag},
                        null);
                String id;
                // An existing tag row with the same name is reused; otherwise a new row is
                // inserted and its id is read from the last segment of the returned URI.
                if (c.moveToFirst()) {
                    id = c.getString(c.getColumnIndex(BaseColumns._ID));
                } else
                    id = getContentResolver().insert(MSDProvider.Tag.URI, values).getLastPathSegment();
                c.close();
                mSelectedTags.set(i, id);
			}
			ContentValues[] tags = new ContentValues[mSelectedTags.size()]; 
			for (int i = 0; i < mSelectedTags.size(); i++) {
				tags[i] = new ContentValues();
				tags[i].put("tagid", mSelectedTags.get(i));
			}
			// Replace the outfit's tag links
			getContentResolver().delete(outfit.buildUpon().appendPath("tag").build(), null, null);
			getContentResolver().bulkInsert(outfit.buildUpon().appendPath("tag").build(), tags);
		}
		EasyTracker.getTracker().trackEvent("outfit", "outfitEdited", null, 0L);
		finish();
	}

	private void saveNewOutfit(View v) {
		Uri photo = savePhoto();
		// A failed private copy aborts without inserting a row.
		if (photo == null) return;
		
		ContentValues values = new ContentValues();
		values.put("created_at", System.currentTimeMillis());
		values.put("caption", ((EditText)findViewById(R.id.caption)).getText().toString());
		values.put("image_uri", photo.toString());
		values.put("mood", mSelectedMood);
		values.put("weather", mSelectedWeather);
        AccountManager am = AccountManager.get(this);
        // The user id comes from the "_id" user data of the first account of this type; with no
        // such account, "userid" is left unset.
        Account[] accounts = am.getAccountsByType("com.cyrolio.myStyleDiary.account");
        if (accounts.length > 0)
		    values.put("userid", am.getUserData(accounts[0], "_id"));
		Uri outfit = getContentResolver().insert(MSDProvider.Outfit.URI, values);

		if (mSelectedTags != null)
		{
			Cursor c;
			String id;
			for (int i = 0; i < mSelectedTags.size(); i++) {
				values.clear();
				values.put("name", mSelectedTags.get(i));
				c = getContentResolver().query(MSDProvider.Tag.URI,
						new String[]{BaseColumns._ID},
						"name" + " = ?",
						new String[]{mSelectedTags.get(i)},
						null);
				//Tag already exists
				if (c.moveToFirst()) {
					id = c.getString(c.getColumnIndex(BaseColumns._ID));
				} else
					id = getContentResolver().insert(MSDProvider.Tag.URI, values).getLastPathSegment();
				c.close();
				mSelectedTags.set(i, id);
			}
			ContentValues[] tags = new ContentValues[mSelectedTags.size()]; 
			for (int i = 0; i < mSelectedTags.size(); i++) {
				tags[i] = new ContentValues();
				tags[i].put("tagid", mSelectedTags.get(i));
			}
			// A new outfit has no old links, so the tag rows are only inserted.
			getContentResolver().bulkInsert(outfit.buildUpon().appendPath("tag").build(), tags);
		}
		EasyTracker.getTracker().trackEvent("outfit", "outfitAdd", null, 0L);
		finish();
	}
    
	public void deleteOutfit(View v)
	{
		Bundle arguments = getIntent().getExtras();
    	Uri outfit = Uri.withAppendedPath(MSDProvider.Outfit.URI, arguments.getLong(BaseColumns._ID) + "");
    	// image_uri is read before the row is deleted, since the file path can't be found once the
    	// row is gone.
    	Cursor c = getContentResolver().query(outfit,
    			new String[]{"image_uri"},
    			null,
    			null,
    			null);
    	if (c.moveToFirst()) {
		    // Only the file named in image_uri is deleted; the gallery copy under Pictures is left
		    // in place.
		    File f = new File(Uri.parse(c.getString(c.getColumnIndex("image_uri"))).getPath());
		    if (f.exists())
		    	f.delete();
    	}
    	c.close();
    	getContentResolver().delete(outfit, null, null);
    	finish();
	}
	
}
