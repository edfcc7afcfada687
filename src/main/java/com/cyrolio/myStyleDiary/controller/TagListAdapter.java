/*
 * Shows each tag string in the R.id.tag view of the given row layout and wires that row's remove
 * button.
 */
package com.cyrolio.myStyleDiary.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyrolio.myStyleDiary.R;

import java.util.List;

/**
 * The selected tags; each row's remove button takes its tag out of the selection.
 */
public class TagListAdapter extends ArrayAdapter<String> {

    public TagListAdapter(Context context, int resource, List<String> tags) {
        super(context, resource, R.id.tag, tags);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // The listener is set on every bind, because a recycled row may now show another position.
        row.findViewById(R.id.remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the first equal string and refreshes the list.
                remove(getItem(position));
            }
        });
        return row;
    }
}
