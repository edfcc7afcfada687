/*
 * Lets the user pick outfit search criteria (free text, one mood, one weather and a favourites
 * flag) and shows how many outfits match before the search is opened. Every change to a criterion
 * stores it in a field and calls countResults. That call cancels any running SearchTask and starts
 * a new one, which queries the outfit provider in the background and writes the count onto the
 * search button. Mood and weather choices are radio buttons built from two cursor loaders.
 * Pressing the button opens SearchActivity with the same criteria and notifies the host through
 * SearchCallback, but only when the last count was non-zero.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.SearchActivity;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.layout.FlowLayout;
import com.cyrolio.myStyleDiary.layout.FlowRadioGroup;

public class SearchFragment extends MSDFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Current criteria, read by countResults and the search button: mText is null until the text
	 * is first edited, and a mood or weather of 0 means no filter on it.
	 */
	public String mText;
	public long mSelectedWeather;
	public long mSelectedMood;
	public boolean mIsFavourite;
	private SearchCallback mCallbacks;
	private SearchTask mSearchTask;
	/**
	 * Match count from the latest finished SearchTask; it stays 0 until one finishes, which makes
	 * the search button show a toast instead of searching.
	 */
	private int mOutfitsCounter = 0;

	public interface SearchCallback {

		void onSearch();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search, container, false);
        
        EditText tv = (EditText)view.findViewById(R.id.searchTag);
		tv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mText = s.toString();
				countResults();
			}
		});
		
		FlowRadioGroup emoticons = (FlowRadioGroup)view.findViewById(R.id.radioEmoticons);
		emoticons.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId, boolean isChecked) {
                if(isChecked){
                    // The tag is the row id stored as a Long in onLoadFinished; unchecking sets
                    // the filter back to 0.
                    mSelectedMood = (Long) group.findViewById(checkedId).getTag();
                } else {
                    mSelectedMood = 0;
                }
				countResults();
            }
        });
		
		CheckBox favourite = (CheckBox)view.findViewById(R.id.favourite);
		favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mIsFavourite = isChecked;
				countResults();			
			}
		});
		
		FlowRadioGroup weather = (FlowRadioGroup) view.findViewById(R.id.radioWeather);
		weather.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId, boolean isChecked) {
                if(isChecked){
                    mSelectedWeather = (Long) group.findViewById(checkedId).getTag();
                } else {
                    mSelectedWeather = 0;
                }
				countResults();
            }
        });		
		
		Button searchButton = (Button)view.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The extras use the same keys and meanings as the fields, so "caption" may be
				// null and 0 means no mood or weather filter.
				if(mOutfitsCounter == 0){
					Toast.makeText(getActivity(), getResources().getString(R.string.empty_outfits_list), Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("mood", mSelectedMood);
					bundle.putLong("weather", mSelectedWeather);
					bundle.putBoolean("favourite", mIsFavourite);
					bundle.putString("caption", mText);
					intent.putExtras(bundle);
					startActivity(intent);
					mCallbacks.onSearch();					
				}
			}
		});
        return view;
    }

	private void countResults() {        
		// Only one count runs at a time: the previous task is cancelled with interruption, its
		// cursor is closed in onCancelled and its result never reaches the button.
		if(mSearchTask != null && !mSearchTask.isCancelled()) {
			mSearchTask.cancel(true);
        }
        mSearchTask = new SearchTask();
		// Arguments must stay in this order and these boxed types (String, Long, Boolean, Long)
		// because SearchTask casts its params by position.
		mSearchTask.execute(mText, mSelectedMood, mIsFavourite, mSelectedWeather);	
	}

	@Override
	public void onResume() {
		super.onResume();
		countResults();
		// Loader ids are the two radio group view ids, so onCreateLoader and onLoadFinished tell
		// the mood and weather loads apart by id; any other id gets a null loader.
		getActivity().getSupportLoaderManager().initLoader(R.id.radioEmoticons, null, this);
		getActivity().getSupportLoaderManager().initLoader(R.id.radioWeather, null, this);
		// Re-checks the saved mood and weather among the buttons already in each group; with 0 or
		// an id that has no button, findViewWithTag finds nothing and no button is checked.
		View mood = getView().findViewById(R.id.radioEmoticons).findViewWithTag(mSelectedMood);
		if(mood != null) {
			((CompoundButton)mood).setChecked(true);
		}
		View weather = getView().findViewById(R.id.radioWeather).findViewWithTag(mSelectedWeather);
		if(weather != null) {
			((CompoundButton)weather).setChecked(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof SearchCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }        
        mCallbacks = (SearchCallback) activity;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
			case R.id.radioEmoticons:
				loader = new CursorLoader(getActivity(), MSDProvider.Mood.URI,
						 new String[] {"_id", "code"}, 
						 null, 
						 null, 
						 null);
				break;
			
			case R.id.radioWeather:
				loader = new CursorLoader(getActivity(), MSDProvider.Weather.URI,
						new String[] {"_id", "code"},
						null,
						null,
						null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(getView() != null && getActivity() != null) {
			// Rewinding first matters because a loader can deliver the same cursor again after an
			// earlier pass left it at the end.
			cursor.moveToPosition(-1);
			if(loader.getId() == R.id.radioEmoticons) {
				FlowLayout fl = (FlowLayout)getView().findViewById(R.id.radioEmoticons);
				// Removing the old buttons before adding one per row keeps repeated deliveries
				// from duplicating them; the background is looked up by name, so a row with code x
				// needs a drawable named radio_x.
				fl.removeAllViews();
				while(cursor.moveToNext()) {
					RadioButton b = new RadioButton(getActivity());
					b.setButtonDrawable(android.R.color.transparent);	//remove only radio button
					b.setBackgroundResource(Utils.getResourceId("radio_" + cursor.getString(cursor.getColumnIndex("code"))));
					// The tag is the row id as a Long, which the checked listeners unbox and
					// findViewWithTag compares against.
					b.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
					fl.addView(b);
				}
			} else if(loader.getId() == R.id.radioWeather) {
				FlowLayout fl = (FlowLayout)getView().findViewById(R.id.radioWeather);
				fl.removeAllViews();
				while(cursor.moveToNext()) {
					RadioButton b = new RadioButton(getActivity());
					b.setButtonDrawable(android.R.color.transparent);	//remove only radio button
					b.setBackgroundResource(Utils.getResourceId("radio_" + cursor.getString(cursor.getColumnIndex("code"))));
					b.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
					fl.addView(b);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private class SearchTask extends AsyncTask<Object, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Object... params) {	
			String text = (String)params[0];
			long mood = (Long)params[1];
			boolean favourite = (Boolean)params[2];
			long weather = (Long)params[3];
			
			StringBuilder where = new StringBuilder();			
			// The clause starts with "1" so each later condition can be appended with " AND "; for
			// example favourite, mood 3 and weather 0 give "favourite=1 AND mood._id=3".
			if(!favourite){
				where.append("1");
			} else {
				where.append("favourite=1");
			}
			if(mood != 0 ) {
				where.append(" AND mood._id=" + mood);
			}
			if(weather != 0){
				where.append(" AND weather._id=" + weather);
			}
			Uri uri = MSDProvider.Outfit.URI;
			// Text is matched through a having query parameter against the caption or the
			// concatenated tag names; searching red adds caption LIKE '%red%' OR
			// group_concat(tag.name) LIKE '%red%', while null text adds no having clause.
			if(text != null){
				// quotes are doubled so the text stays inside the SQL string literal
				String escaped = text.replace("'", "''");
				String having = "caption LIKE '%" + escaped + "%' OR group_concat(tag.name) LIKE '%" + escaped + "%'";
				uri = MSDProvider.Outfit.URI.buildUpon().appendQueryParameter("having", having).build();
			}
			// A detached fragment has no activity to query through, so null is returned and
			// onPostExecute changes nothing.
			if(getActivity() == null) return null;
			return getActivity().getContentResolver().query(uri, new String[] {"_id", "caption", "sync_status", "created_at", "favourite", "image_uri", "mood", "weather", "sponsorid", "name"},
					where.toString(), null, "created_at DESC");
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {
			// Results that arrive after the fragment is detached are dropped; the cursor is closed
			// either way.
			if(cursor != null && isAdded()){
				mOutfitsCounter = cursor.getCount();
				// The button reads the count followed by the outfits_count plural chosen for that
				// count.
				String text = mOutfitsCounter + " " + getResources().getQuantityString(R.plurals.outfits_count, mOutfitsCounter);
				((Button)getView().findViewById(R.id.search_button)).setText(text);				
			}
			if(cursor != null) cursor.close();
			super.onPostExecute(cursor);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			// A count replaced by a newer one is closed unread.
			if(cursor != null) cursor.close();
		}
	}

    @Override
    public void onRestResult(boolean success, String method, String provider, Bundle data) {

    }
}
