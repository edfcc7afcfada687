/*
 * Lists search results that mix outfits from the local content provider with sponsored outfits
 * fetched from the server. A cursor loader keyed by the list's id runs the filtered local query
 * from the intent extras. When it finishes and the adapter has no sponsored items yet, a second
 * loader asks for sponsored outfits, given the local row count. The adapter holds local rows as
 * Long ids and sponsored items as Outfit objects, and each share, like or click handler branches
 * on that type.
 */
package com.cyrolio.myStyleDiary;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrolio.myStyleDiary.controller.AdapterCheckChangeListener;
import com.cyrolio.myStyleDiary.controller.OutfitListAdapter;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.data.loader.SponsoredOutfitsLoader;
import com.cyrolio.myStyleDiary.fragment.ListCallbacks;
import com.cyrolio.myStyleDiary.rest.method.OutfitLikeMethod;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.SponsoredOutfitResponse;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

/**
 * An activity that shows a list of {@link Outfit} and sponsored outfits.
 */
public class SearchActivity extends MSDFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ListCallbacks {

	private OutfitListAdapter adapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Set to this activity, so item clicks open SingleOutfitActivity through the ListCallbacks
	 * methods below.
	 */
	private ListCallbacks mCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		adapter = new OutfitListAdapter(this);
		mCallbacks = this;
		adapter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object item = v.getTag();

				// Sponsored outfits carry their image URL and caption; for local rows the tag is
				// the row id, so image_uri and caption are read from the provider at /outfit/<id>.
				if (item instanceof Outfit) {
					Utils.share(SearchActivity.this,
							Uri.parse(((Outfit) item).imageUrl),
							((Outfit) item).caption);
				} else {
					Cursor cursor = getContentResolver()
							.query(MSDProvider.Outfit.URI.buildUpon()
									.appendPath(item + "").build(),
									new String[] { "image_uri",
											"caption" }, null, null, null);
					if (cursor.moveToFirst()) {
						Uri imageUri = Uri.parse(cursor.getString(0));
						String description = cursor.getString(1);
						Utils.share(SearchActivity.this, imageUri, description);
					}
					cursor.close();
				}

			}
		});

		adapter.setOnCheckedChangeListener(new AdapterCheckChangeListener() {

			@Override
			public void onCheckChanged(Object item, boolean isChecked) {
				ContentValues values = new ContentValues();
				// A sponsored like is recorded on the object at once and sent to the server in the
				// background; a local like is an insert on /<id>/like and an unlike a delete on
				// that URI.
				if (item instanceof Outfit) {
					((Outfit) item).isLikedByCurrentUser = isChecked;
					new LikeSponsoredOutfitTask().execute((Outfit) item);
				} else {
					long id = (Long) item;
					if (isChecked) {
						getContentResolver()
								.insert(MSDProvider.Outfit.URI.buildUpon()
										.appendPath(id + "").appendPath("like")
										.build(), values);
					} else {
						getContentResolver()
								.delete(MSDProvider.Outfit.URI.buildUpon()
										.appendPath(id + "").appendPath("like")
										.build(), null, null);
					}
				}

			}
		});

		ListView lv = (ListView) findViewById(R.id.searchlist);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Object item = adapter.getItem(position);

				if (item instanceof Outfit) {
					mCallbacks.onItemSelected(((Outfit) item));
				} else {
					mCallbacks.onItemSelected(id);
				}
			}
		});

		// The dialog stays up until the sponsored loader finishes or onRestResult sees a sponsored
		// GET.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.loading));
		mProgressDialog.show();

		// Extras are required: a missing bundle fails here. The list's id serves as the loader id,
		// so a recreated screen takes over the loader it had.
		getSupportLoaderManager().initLoader(
				R.id.searchlist,
				getIntent().getExtras(), this);
	}

	@Override
	public void onResume() {
		SharedPreferences preferences = this.getSharedPreferences(
				"msd_config", Context.MODE_PRIVATE);
		int background = Utils.getResourceId(preferences.getString(MainActivity.BACKGROUND,
				MainActivity.DEFAULT_THEME));
		findViewById(R.id.header).setBackgroundResource(background);
		EasyTracker.getTracker().trackView("Search results screen");
		super.onResume();
	}

	public void onPause() {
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

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		if (adapter != null) {
			adapter.changeList(1, null);
		}

		long mood = params.getLong("mood");
		long weather = params.getLong("weather");
		String text = params.getString("caption");
		boolean favourite = params.getBoolean("favourite");

		StringBuilder where = new StringBuilder();

		// The clause starts with "1" (always true) or "favourite=1", so each filter can be added
		// as " AND ...". Example: favourite true and mood 3 give "favourite=1 AND mood._id=3".
		if (!favourite) {
			where.append("1");
		} else
			where.append("favourite=1");

		// A mood or weather of 0, which is also what getLong returns when the key is missing,
		// means no filter.
		if (mood != 0)
			where.append(" AND mood._id=" + mood);

		if (weather != 0)
			where.append(" AND weather._id=" + weather);

		Uri uri = MSDProvider.Outfit.URI;

		// Caption and tag text are matched on the grouped rows, so the condition travels to the
		// provider as a "having" query parameter, not in the where clause.
		if (text != null) {
			// the search text is quoted as an SQL literal
			String pattern = DatabaseUtils.sqlEscapeString("%" + text + "%");
			String having = "caption LIKE " + pattern + " OR "
					+ "group_concat(tag.name) LIKE " + pattern;
			uri = MSDProvider.Outfit.URI.buildUpon()
					.appendQueryParameter("having", having)
					.build();
		}

		return new CursorLoader(this, uri, new String[] {
				"_id", "caption",
				"sync_status", "created_at",
				"favourite", "image_uri",
				"mood", "weather",
				"sponsorid", "name" },
				where.toString(), null, "created_at DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor is handed to the adapter before the sponsored request, and the local row
		// count is passed as "elements".
		adapter.changeCursor(cursor);
		// Sponsored outfits are requested only while the adapter has none, so each reload of the
		// local query does not fetch them again.
		if (!adapter.hasSponsored()) {
			Bundle params = getIntent().getExtras();
			params.putInt("elements", cursor.getCount());
			getSupportLoaderManager().initLoader(R.id.sponsored,
					params, mSponsoredOutfitsLoaderCallbacks);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Turns the search extras into the sponsored loader's parameters: a non-empty caption becomes
	 * "text", and non-zero mood and weather become "moodId" and "weatherId".
	 */
	protected LoaderManager.LoaderCallbacks<SponsoredOutfitResponse> mSponsoredOutfitsLoaderCallbacks = new LoaderManager.LoaderCallbacks<SponsoredOutfitResponse>() {
		@Override
		public Loader<SponsoredOutfitResponse> onCreateLoader(int id,
				Bundle params) {

			String text = params.getString("caption");

			Bundle p = new Bundle();

			if (text != null && !"".equals(text))
				p.putString("text", text);

			p.putInt("elements", params.getInt("elements"));

			if (params.getLong("mood") != 0)
				p.putLong("moodId", params.getLong("mood"));
			if (params.getLong("weather") != 0)
				p.putLong("weatherId", params.getLong("weather"));

			return new SponsoredOutfitsLoader(SearchActivity.this, p);
		}

		@Override
		public void onLoadFinished(Loader<SponsoredOutfitResponse> loader,
				SponsoredOutfitResponse data) {
			// The response gives both the sponsored outfits and the interval that changeList
			// receives with them.
			if (adapter != null) {
				adapter.changeList(data.interval, data.outfits);
			}
			mProgressDialog.dismiss();
		}

		@Override
		public void onLoaderReset(Loader<SponsoredOutfitResponse> loader) {
		}
	};

	private class LikeSponsoredOutfitTask extends AsyncTask<Outfit, Void, Void> {
		@Override
		protected Void doInBackground(Outfit... params) {
			// Only the first outfit is used; isLikedByCurrentUser, already updated by the checkbox
			// handler, picks PUT or DELETE. A network or HTTP error is printed and the like flag
			// stays changed on the object.
			Outfit item = params[0];
			try {
				if (item.isLikedByCurrentUser) {
					OutfitLikeMethod.put(item.id);
				} else {
					OutfitLikeMethod.delete(item.id);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onRestResult(boolean result, String method, String provider,
			Bundle extras) {
		// Handles only results for a sponsored-outfit GET; results from other methods or providers
		// are ignored.
		if (RESTMethods.SPONSORED_OUTFIT.equals(provider)
				&& "GET".equals(method)) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			ProcessorService.Response resp = (ProcessorService.Response) extras
					.getSerializable("HTTP");

			// An OK response replaces the sponsored list with its outfits; any other outcome gives
			// changeList an empty list with interval 1.
			if (result && resp.code == HttpStatus.SC_OK) {
				SponsoredOutfitResponse outfitsResp = (SponsoredOutfitResponse) resp.jsonObject;

				if (adapter != null) {
					adapter.changeList(outfitsResp.interval, outfitsResp.outfits);
				}
			} else {
				if (adapter != null) {
					adapter.changeList(1, new ArrayList<>());
				}
			}
		}

	}

	@Override
	public void onItemSelected(Long id) {
		Bundle arguments = new Bundle();
		arguments.putLong("_id", id);

		Intent i = new Intent(SearchActivity.this, SingleOutfitActivity.class);
		i.putExtras(arguments);

		startActivity(i);
	}

	@Override
	public void onItemSelected(Outfit item) {
		Bundle arguments = new Bundle();
		arguments.putSerializable("outfit", item);

		Intent i = new Intent(SearchActivity.this, SingleOutfitActivity.class);
		i.putExtras(arguments);

		startActivity(i);
	}
}
