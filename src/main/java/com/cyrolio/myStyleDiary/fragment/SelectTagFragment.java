/*
 * Lets the user build a list of tag names for an item and hands that list back to the host
 * activity. onResume fills mTags, either from the "name" argument list or from the list saved in
 * onSaveInstanceState, keeping only names still in the tag table. Typing in the autocomplete field
 * suggests stored tags. Adding a tag puts it into mTags through the list adapter and writes it to
 * the tag provider. The OK button sends mTags to the host through Callbacks.onResult, which the
 * host must implement or onAttach throws.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.EditTagActivity;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.controller.TagListAdapter;
import com.cyrolio.myStyleDiary.data.MSDProvider;

import java.text.Collator;
import java.util.ArrayList;

public class SelectTagFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

	/**
	 * Host activity, set in onAttach; save reports the chosen tags through it.
	 */
	private Callbacks mCallbacks;
	private ArrayAdapter<String> mTagsAdapter;
	private SimpleCursorAdapter mAutocompleteAdapter;

    /**
     * The selected tag names. onResume passes this list to the on-screen adapter, and save returns
     * it under the "name" extra.
     */
    ArrayList<String> mTags;

    public interface Callbacks {
        void onResult(int result, Intent intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tags_list, container, false);

        v.findViewById(R.id.header).setBackgroundResource( Utils.getResourceId(getActivity().getSharedPreferences("msd_config", Activity.MODE_PRIVATE).getString("BACKGROUND", "theme_cyan")) );

        v.findViewById(R.id.add_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTag();
            }
        });

        v.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               save(v);
            }
        });

        v.findViewById(R.id.edittag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTag(v);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Suggestion adapter for the autocomplete field. Its cursor comes from the loader in
        // onLoadFinished and then from the filter query as the user types.
        mAutocompleteAdapter = new SimpleCursorAdapter( getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                null,
                new String[] {"name"},
                new int[] {android.R.id.text1},
                0)
        {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("name"));
            }
        };

        mAutocompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                String constraint = "";

                if (charSequence != null) constraint+=charSequence;
                constraint = constraint.toUpperCase();

                Cursor c = getActivity().getContentResolver().query(MSDProvider.Tag.URI,
                        new String[] {"_id", "name"},
                        "UPPER(name) LIKE ?",
                        new String[] {constraint + "%"},
                        "name COLLATE NOCASE ASC");
                return c;
            }
        });

        AutoCompleteTextView act = (AutoCompleteTextView) getView().findViewById(R.id.tags_txtview);
        act.setAdapter(mAutocompleteAdapter);
        act.setTextColor(Color.BLACK);
        act.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key adds the typed tag just as the add button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addTag();
                    return true;
                }
                return false;
            }
        });

        // The loader id is the field's view id. The loader belongs to the activity's loader
        // manager and fills the suggestion list with all tags in name order.
        getActivity().getSupportLoaderManager().initLoader(R.id.tags_txtview, null, this);
        // A recreated screen takes up the list saved in onSaveInstanceState.
        if (savedInstanceState != null) mTags = savedInstanceState.getStringArrayList("name");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, not later when save needs the callback.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    /**
     * Adds the typed text as a tag. Empty text is ignored. The field is cleared before the
     * duplicate check, so a repeated name simply disappears from the field.
     */
    protected void addTag() {
        final AutoCompleteTextView actv = (AutoCompleteTextView) getView().findViewById(R.id.tags_txtview);
        final String tag = actv.getText().toString();
        if (tag.equals("")) {return;}
        actv.setText("");

        // The comparison is exact and case-sensitive, so "Red" and "red" both get added.
        if (mTags.contains(tag)) return;

        mTagsAdapter.add(tag);

        // sort
        mTagsAdapter.sort(Collator.getInstance());
        mTagsAdapter.notifyDataSetChanged();

        ContentValues values = new ContentValues();
        values.put("name", tag);
        // Stores the tag in the provider so it can be suggested later. This runs even when the
        // name already exists in the table.
        getActivity().getContentResolver().insert(MSDProvider.Tag.URI, values);
    }

    public void save(View v) {
        Intent result = new Intent();
        // The extra key "name" matches the argument key onResume reads, so the same list can be
        // passed back in to preselect tags.
        result.putExtra("name", mTags);
        mCallbacks.onResult(Activity.RESULT_OK, result);
    }

    public void editTag(View v) {
        Intent edit = new Intent(getActivity(), EditTagActivity.class);
        startActivity(edit);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("name", mTags);
        super.onSaveInstanceState(outState);
    }

    // Doubles single quotes so the names can be placed inside a quoted SQL list
    private static ArrayList<String> escapeQuotes(ArrayList<String> values) {
        if (values == null) return null;
        ArrayList<String> escaped = new ArrayList<String>();
        for (String value : values) {
            escaped.add(value == null ? null : value.replace("'", "''"));
        }
        return escaped;
    }

    @Override
    public void onResume() {

        // A null mTags means the first showing: the preselected names come from the fragment
        // arguments. The query keeps only names present in the tag table.
        if (mTags==null) {
            ArrayList<String> selectedTags = getArguments().getStringArrayList("name");
            mTags = new ArrayList<String>();
            Cursor c = getActivity().getContentResolver().query(MSDProvider.Tag.URI,
                                                                new String[]{"name"},
                                                                "name IN ('" + Utils.join(escapeQuotes(selectedTags), "','") + "')",
                                                                null,
                                                                null);
            while(c.moveToNext()) {
                mTags.add(c.getString(0));
            }
            c.close();

        } else {
            // in case of return from edit
            Cursor c = getActivity().getContentResolver().query(MSDProvider.Tag.URI,
                    new String[]{"name"},
                    "name IN ('" + Utils.join(escapeQuotes(mTags), "','") + "')",
                    null,
                    null);
            mTags.clear();
            while(c.moveToNext()) {
                mTags.add(c.getString(0));
            }
            c.close();
        }

        // A new adapter is built on each resume over the refreshed mTags; addTag relies on this
        // field.
        mTagsAdapter = new TagListAdapter(getActivity(), R.layout.tags_list_item, mTags);

        setListAdapter(mTagsAdapter);
        mTagsAdapter.setNotifyOnChange(true);
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every tag, case-insensitively sorted, to seed the autocomplete suggestions.
        return new CursorLoader(getActivity(), MSDProvider.Tag.URI,
                new String[] {"_id", "name"},
                null,
                null,
                "name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAutocompleteAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
}
