/*
 * Shows outfits in a grid through OutfitGridAdapter, limited to favourites when the "favourite"
 * argument is true. Two loaders run in a chain: onResume starts the outfit cursor loader, and when
 * it finishes without sponsored items in the adapter, a sponsored-outfit loader is started with
 * the local outfit count. That loader's interval and outfits go to the adapter, and then the grid
 * scrolls back to the position saved in onPause. Taps are passed to the host's ListCallbacks. A
 * token result broadcast triggers a service request for the current account's outfits.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.controller.OutfitGridAdapter;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.data.loader.SponsoredOutfitsLoader;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.SponsoredOutfitResponse;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;

/**
 * A fragment showing the stored outfits in a grid, mixed with sponsored
 * outfits that are loaded once the local outfits are known.
 */
public class OutfitGridFragment extends MSDFragment {
	/**
	 * Set in onAttach from the host activity, which must implement ListCallbacks.
	 */
	private ListCallbacks mCallbacks;
	private OutfitGridAdapter adapter;
	
	protected LoaderManager.LoaderCallbacks<SponsoredOutfitResponse> mSponsoredOutfitsLoaderCallbacks = new LoaderManager.LoaderCallbacks<SponsoredOutfitResponse>() {
		@Override
		public Loader<SponsoredOutfitResponse> onCreateLoader(int id, Bundle params) {
			return new SponsoredOutfitsLoader(getActivity(), params);
		}

		@Override
		public void onLoaderReset(Loader<SponsoredOutfitResponse> loader) {
		}

		@Override
		public void onLoadFinished(Loader<SponsoredOutfitResponse> loader, SponsoredOutfitResponse data) {
			// The adapter is only null before onActivityCreated, and then the sponsored data is
			// dropped.
			if (adapter != null) {
				adapter.changeList(data.interval, data.outfits);
				// index stays -1 until onPause saves a position, so scrolling is restored only
				// after the fragment has been paused once.
				if (index != -1 && getView() != null) {
					((GridView) getView().findViewById(R.id.gridView1)).setSelection(index);
				}
			}
		}
	};
	
	private LoaderManager.LoaderCallbacks<Cursor> mOutfitsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle params) {
			// Each time a new outfit loader is created, the adapter gets interval 1 and no
			// sponsored list before the query runs.
			if (adapter != null) {
				adapter.changeList(1, null);
			}
			// Favourite mode keeps only rows whose favourite column matches "1". Both queries use
			// the same columns and show the newest outfits first.
			if (params.getBoolean("favourite", false)) {
				return new CursorLoader(getActivity(), MSDProvider.Outfit.URI,
						new String[] { 
							"_id", 
							"caption", 
							"sync_status", 
							"created_at", 
							"favourite", 
							"image_uri", 
							"mood", 
							"weather", 
							"sponsorid", 
							"name" 
						}, "favourite LIKE ?", new String[] { "1" }, "created_at DESC");
			}
			return new CursorLoader(getActivity(), MSDProvider.Outfit.URI,
					new String[] { 
						"_id", 
						"caption", 
						"sync_status", 
						"created_at", 
						"favourite", 
						"image_uri", 
						"mood", 
						"weather", 
						"sponsorid", 
						"name" 
					}, null, null, "created_at DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			adapter.changeCursor(cursor);
			// Sponsored outfits are requested only while the adapter holds none. For example, 12
			// local rows pass "elements" = 12. The loader lives on the activity's loader manager
			// under R.id.sponsored, so a later initLoader reuses it.
			if (!adapter.hasSponsored() && getActivity() != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("elements", cursor.getCount());
				getActivity().getSupportLoaderManager().initLoader(R.id.sponsored, bundle, mSponsoredOutfitsLoaderCallbacks);					
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
		
	};
	/**
	 * The first visible grid position saved in onPause, or -1 when none has been saved.
	 */
	private int index = -1;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public OutfitGridFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The favourite argument selects a separate layout. Both layouts must contain gridView1,
		// which later code looks up.
		if (getArguments() != null && getArguments().getBoolean("favourite", false)) {
			return inflater.inflate(R.layout.outfit_grid_view_favourite, container, false);
		}
		return inflater.inflate(R.layout.outfit_grid_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GridView gridview = (GridView) getView().findViewById(R.id.gridView1);
		// Missing arguments act as an empty bundle, which means the full, non-favourite list.
		Bundle params = getArguments();
		if (params == null) {
			params = new Bundle();
		}
		adapter = new OutfitGridAdapter(getActivity(), params.getBoolean("favourite", false));
		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Items that are Outfit objects are passed whole, and any other item is reported
				// by its row id.
				Object item = adapter.getItem(position);
				if (item instanceof Outfit) {
					mCallbacks.onItemSelected((Outfit) item);
				} else {
					mCallbacks.onItemSelected(id);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Bundle params = getArguments();
		if (params == null) {
			// Loaders belong to the activity's loader manager. Id 0 is used with no arguments, and
			// otherwise the arguments' hashCode, so initLoader returns an existing loader with
			// that id instead of starting a new query.
			getActivity().getSupportLoaderManager().initLoader(0, new Bundle(), mOutfitsLoaderCallbacks);
		} else {
			getActivity().getSupportLoaderManager().initLoader(params.hashCode(), params, mOutfitsLoaderCallbacks);
		}
		((GridView) getView().findViewById(R.id.gridView1)).setEmptyView(getView().findViewById(android.R.id.empty));
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The saved position is reapplied after the sponsored load finishes. Any failure while
			// reading it is printed and ignored.
			index = ((GridView) getView().findViewById(R.id.gridView1)).getFirstVisiblePosition();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof ListCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (ListCallbacks) activity;
	}

	public void onClick() {

	}

	@Override
	public void onRestResult(boolean success, String method, String provider, Bundle extras) {
		// Any token result, whatever its success flag or method, requests up to "100" outfits for
		// the user id stored as "_id" on the first account of this type, the value
		// AccountLoginFragment saves. An outfit result is received but does nothing here.
		if (RESTMethods.TOKEN.equals(provider)) {
			Intent service = new Intent(getActivity(), ProcessorService.class);
			service.putExtra("PROVIDER_EXTRA", RESTMethods.OUTFIT);
			service.putExtra("METHOD_EXTRA", "GET");
			
			Bundle params = new Bundle();
			params.putString("limit", "100");
			
			AccountManager am = AccountManager.get(getActivity());
			params.putString("userId", am.getUserData(am.getAccountsByType("com.cyrolio.myStyleDiary.account")[0], "_id"));
			service.putExtra("PARAMS_EXTRA", params);
			service.putExtra("RESULT_ACTION_EXTRA", "com.cyrolio.myStyleDiary.RestActionResult");
			getActivity().startService(service);			
		} else if (RESTMethods.OUTFIT.equals(provider)) {
			
		}
	}
}
