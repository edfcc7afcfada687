/*
 * Lists every stored tag from the MSDProvider tag URI, loaded by a CursorLoader and shown through
 * TagCursorAdapter. The user can add the text typed in the field as a new tag, or remove a row's
 * tag after confirming. Inserts and deletes go straight to the ContentResolver, and the list is
 * fed from whatever cursor the loader delivers. The header is themed from the "BACKGROUND"
 * preference.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.data.MSDProvider;

public class EditTagFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is started in onCreate with the R.id.edittag id, so initLoader reuses an
		// existing loader with that id instead of querying again.
		getLoaderManager().initLoader(R.id.edittag, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tagsedit_list, container, false);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE);
		String backgroundResource = prefs.getString("BACKGROUND", "theme_cyan");
		v.findViewById(R.id.header).setBackgroundResource(Utils.getResourceId(backgroundResource));
		
		v.findViewById(R.id.add_tag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTag();
			}
		});
		return v;
	}
	
	protected void addTag() {
		AutoCompleteTextView actv = (AutoCompleteTextView) getView().findViewById(R.id.tags_txtview);
		String tag = actv.getText().toString();
		// Only an empty string is skipped. Text of only spaces is inserted as typed, and the field
		// is cleared before the insert.
		if (!tag.equals("")) {
			actv.setText("");
			ContentValues values = new ContentValues();
			values.put("name", tag);
			getActivity().getContentResolver().insert(MSDProvider.Tag.URI, values);
		}		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id is the first column because bindView reads the row id with getLong(0). Sorting by
		// name with NOCASE puts "apple" before "Banana".
		return new CursorLoader(getActivity(), MSDProvider.Tag.URI, 
			new String[] {
				"_id", "name"
			}, null,
			null, "name COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter is built on the first load only, and each later load swaps in the new
		// cursor.
		if (getListAdapter() == null) {
			setListAdapter(new TagCursorAdapter(getActivity(), data));
		}
		((SimpleCursorAdapter) getListAdapter()).swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}



	/**
	 * Binds the name column to R.id.tag in each row and wires that row's remove button to delete
	 * the tag shown in it.
	 */
	class TagCursorAdapter extends SimpleCursorAdapter {

		public TagCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.tagsedit_list_item, c, new String[] { 
					"name"
			}, new int[] { R.id.tag }, 0);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ImageView btn = (ImageView) view.findViewById(R.id.remove_button);
			// Rows are recycled, so the id is written onto the button on every bind and a click
			// always uses the tag the row currently shows.
			btn.setTag(cursor.getLong(0));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Long id = (Long) v.getTag();
					deleteTag(id.longValue());
				}
			});
		}
		
		protected void deleteTag(final long id) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.deletetag_confirm)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tag's row URI is the tag URI with the id appended as a path segment,
						// for example id 7 gives Tag.URI + "/7".
						getActivity().getContentResolver().delete(Uri.withAppendedPath(MSDProvider.Tag.URI, "" + id), null, null);
						notifyDataSetChanged();
					}
			}).setNegativeButton(android.R.string.cancel, null).create().show();
		}
	}
}
