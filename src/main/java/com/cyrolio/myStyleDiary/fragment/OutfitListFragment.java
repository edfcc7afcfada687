/*
 * Shows the user's outfits from the local content provider in a list, mixed with sponsored outfits
 * fetched by a second loader. It turns like toggles, share taps and row taps into provider writes,
 * server calls or host callbacks. onResume starts the outfit cursor loader on the activity's
 * LoaderManager. When its cursor arrives, the adapter takes it and, if it holds no sponsored
 * outfits yet, the sponsored loader is started with the row count. Rows are either local outfits,
 * identified by a Long row id, or sponsored Outfit objects, and every listener branches on that
 * type.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.controller.AdapterCheckChangeListener;
import com.cyrolio.myStyleDiary.controller.OutfitListAdapter;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.data.loader.SponsoredOutfitsLoader;
import com.cyrolio.myStyleDiary.rest.method.OutfitLikeMethod;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.SponsoredOutfitResponse;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class OutfitListFragment extends MSDListFragment {

    private ListCallbacks mCallbacks;
    private OutfitListAdapter adapter;
    /**
     * Scroll position captured in onPause and reapplied in onResume: index is the first visible
     * row and top its pixel offset; -1 means nothing has been saved yet, so the first resume
     * leaves the list where it is.
     */
    private int index = -1;
    private int top = 0;

    /**
     * Delivers the server's sponsored outfits to the adapter; the loader is built from the Bundle
     * given to initLoader, which holds the local row count under "elements".
     */
    protected LoaderManager.LoaderCallbacks<SponsoredOutfitResponse> mSponsoredOutfitsLoaderCallbacks = new LoaderManager.LoaderCallbacks<SponsoredOutfitResponse>() {

        @Override
        public Loader<SponsoredOutfitResponse> onCreateLoader(int id, Bundle args) {
            return new SponsoredOutfitsLoader(OutfitListFragment.this.getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<SponsoredOutfitResponse> loader, SponsoredOutfitResponse data) {
            // The adapter receives the response's interval together with its outfit list; a result
            // arriving while the adapter field is still null is not applied.
            if(adapter != null) adapter.changeList(data.interval, data.outfits);
        }

        @Override
        public void onLoaderReset(Loader<SponsoredOutfitResponse> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mOutfitsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	if(adapter != null) adapter.changeList(1, null);	//don't show old sponsored outfits
        	// Arguments with "favourite" set keep only rows whose like.outfitid is not null;
        	// without arguments, or with the flag false, every outfit is loaded, newest first in
        	// both cases.
        	if(args != null && args.getBoolean("favourite", false)) {
                return new CursorLoader(OutfitListFragment.this.getActivity(), MSDProvider.Outfit.URI,
                        new String[] {"_id", "caption", "sync_status", "created_at", "favourite", "image_uri", "mood", "weather", "sponsorid", "name"},
                        "(like.outfitid) IS NOT NULL", null,
                        "created_at DESC");
    		}
    		else {
                return new CursorLoader(OutfitListFragment.this.getActivity(), MSDProvider.Outfit.URI,
                        new String[] {"_id", "caption", "sync_status", "created_at", "favourite", "image_uri", "mood", "weather", "sponsorid", "name"}, null, null,
                        "created_at DESC");
    		}
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.changeCursor(cursor);
            // Sponsored outfits are requested only while the adapter has none; initLoader reuses a
            // loader that already exists under R.id.sponsored and ignores the new Bundle, so the
            // "elements" count from its first start is the one it keeps.
            if(!adapter.hasSponsored() && getActivity() != null) {
				Bundle b = new Bundle();
				b.putInt("elements", cursor.getCount());
            	getActivity().getSupportLoaderManager().initLoader(R.id.sponsored, b, mSponsoredOutfitsLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments()!=null && getArguments().getBoolean("favourite", false)) {
            return inflater.inflate(R.layout.outfit_list_view_favourite, container, false);
        } else {
            return inflater.inflate(R.layout.outfit_list_view, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created once the activity exists, before onResume starts the loaders whose results it
        // displays.
        adapter = new OutfitListAdapter(getActivity());

        adapter.setOnCheckedChangeListener(new AdapterCheckChangeListener() {
            @Override
            public void onCheckChanged(Object object, boolean isChecked) {
            	ContentValues values = new ContentValues();
            	// A check change reports either a sponsored Outfit or a local row id. The Outfit's
            	// like flag is set first because LikeSponsoredOutfitTask reads it to choose PUT or
            	// DELETE. A local id instead inserts or deletes at the outfit's like sub-URI, e.g.
            	// id 42 gives Outfit.URI/42/like, with empty ContentValues.
            	if(object instanceof Outfit){
            		((Outfit) object).isLikedByCurrentUser = isChecked;
            		new LikeSponsoredOutfitTask().execute((Outfit) object);
            	} else {
            		long outfitId = (Long)object;
            		if(isChecked) {
            			OutfitListFragment.this.getActivity().getContentResolver().insert(MSDProvider.Outfit.URI.buildUpon().appendPath(outfitId+"").appendPath("like").build(), values);
            		} else {
            			OutfitListFragment.this.getActivity().getContentResolver().delete(MSDProvider.Outfit.URI.buildUpon().appendPath(outfitId+"").appendPath("like").build(), null, null);
            		}
            	}
            }
        });

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object param = view.getTag();
                // Share taps carry the same two kinds of tag: a local id is looked up for its
                // image_uri and caption, while a sponsored Outfit supplies imageUrl and caption
                // directly.
                if(!(param instanceof Outfit)) {
                    Cursor cursor = OutfitListFragment.this.getActivity()
                            .getContentResolver()
                            .query(MSDProvider.Outfit.URI.buildUpon().appendPath(param+"").build(), new String[] {"image_uri", "caption"}, null, null, null);
                    // If no row matches, nothing is shared.
                    if(cursor.moveToFirst()) {
                        Uri imageUri = Uri.parse(cursor.getString(0));
                        String caption = cursor.getString(1);
                        Utils.share(OutfitListFragment.this.getActivity(), imageUri, caption);
                    }
                    cursor.close();
                } else {
                    Outfit outfit = (Outfit) param;
                    Utils.share(OutfitListFragment.this.getActivity(), Uri.parse(outfit.imageUrl), outfit.caption);
                }
            }
        });
        setListAdapter(adapter);
        getListView().setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof ListCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (ListCallbacks) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // Without arguments the loader id is 0; with arguments it is the Bundle's hashCode.
        // initLoader reuses an existing loader with that id and redelivers its last cursor instead
        // of querying again.
        if(args == null) {
            getActivity().getSupportLoaderManager().initLoader(0, new Bundle(), mOutfitsLoaderCallbacks);
        } else {
            getActivity().getSupportLoaderManager().initLoader(args.hashCode(), args, mOutfitsLoaderCallbacks);
        }
        if(index != -1) {
            getListView().setSelectionFromTop(index, top);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Saves the first visible row and the top pixel offset of its view, 0 when the list
            // has no children; any failure reading the list is printed and the previous values
            // stay.
            index = getListView().getFirstVisiblePosition();
            View v = getListView().getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object listItem = adapter.getItem(position);
        // Sponsored rows go to the host as the Outfit object, local rows as the row id ListView
        // supplies.
        if(listItem instanceof Outfit)
        	mCallbacks.onItemSelected((Outfit) listItem);
        else
        	mCallbacks.onItemSelected(id);
    }

    @Override
    public void onRestResult(boolean success, String method, String provider, Bundle data) {
        // When the TOKEN request reports back, whatever its success, an outfit GET with limit 100
        // is started on ProcessorService for the user id read from the "_id" user data of the
        // first account of the app's account type; OUTFIT results are not acted on here.
        if(RESTMethods.TOKEN.equals(provider)){
            Intent restIntent = new Intent(getActivity(), ProcessorService.class);
            restIntent.putExtra("PROVIDER_EXTRA", RESTMethods.OUTFIT);
            restIntent.putExtra("METHOD_EXTRA", "GET");
            Bundle params = new Bundle();
			params.putString("limit", "100");
			AccountManager accountManager = AccountManager.get(getActivity());
			params.putString("userId", accountManager.getUserData(accountManager.getAccountsByType("com.cyrolio.myStyleDiary.account")[0], "_id"));
            restIntent.putExtra("PARAMS_EXTRA", params);
            restIntent.putExtra("RESULT_ACTION_EXTRA", "com.cyrolio.myStyleDiary.RestActionResult");
            getActivity().startService(restIntent);
        } else if(RESTMethods.OUTFIT.equals(provider)){
        }
    }

    /**
     * Sends a sponsored outfit's like state to the server off the main thread: PUT when
     * isLikedByCurrentUser is true, DELETE otherwise.
     */
    private class LikeSponsoredOutfitTask extends AsyncTask<Outfit, Void, Void> {

		@Override
		protected Void doInBackground(Outfit... params) {
			Outfit outfit = params[0];
			try {
				// Protocol, I/O and HTTP failures are only printed, so the flag set by the check
				// listener stays as the user left it even when the server call fails.
				if(outfit.isLikedByCurrentUser)
					OutfitLikeMethod.put(outfit.id);
				else OutfitLikeMethod.delete(outfit.id);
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
}
