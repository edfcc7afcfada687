/*
 * Base list adapter that interleaves rows from a cursor with sponsored Outfit objects. For the
 * interval n given to changeList, every (n+1)-th position is sponsored while sponsored outfits
 * remain; after that only cursor rows follow. Subclasses create the row view and bind it from
 * either a cursor row or an Outfit. getCount stays 0 until both a cursor (changeCursor) and a
 * sponsored list (changeList) are set. The adapter owns the cursor, closing the old one when it is
 * replaced, and listens to it through two observers.
 */
package com.cyrolio.myStyleDiary.controller;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrolio.myStyleDiary.rest.model.Outfit;

import java.util.List;

public abstract class OutfitAdapter extends BaseAdapter {

    public static final String BORDER = "BORDER";

    private final boolean mAutoRequery;
    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIDColumn;
    private ChangeObserver mChangeObserver;
    private List<Outfit> mSponsoredOutfits;
    private int mInterval;
    private final LayoutInflater mInflater;
    protected DataSetObserver mDataSetObserver = new MyDataSetObserver();

    public OutfitAdapter(Context context) {
        init(context);
        mAutoRequery = false;
        mInflater = LayoutInflater.from(context);
    }

    public abstract void bindUserView(Cursor c, View view);

    public abstract void bindSponsoredView(Outfit o, View view);

    public abstract View getOutfitView(LayoutInflater inflater, View convertView, ViewGroup parent);

    protected void init(Context context) {
        mCursor = null;
        mDataValid = false;
        mRowIDColumn = -1;
        mChangeObserver = new ChangeObserver();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = getOutfitView(mInflater, convertView, parent);

        // Every mInterval-th row is a sponsored outfit until the sponsored list is used up
        int sponsoredCount = position / mInterval;
        // Capping sponsoredCount at the list size makes position minus sponsoredCount the cursor
        // index once sponsored outfits are used up. For example, with mInterval 3 and one
        // sponsored outfit, position 7 gives 7/3 = 2, capped to 1, so cursor row 6.
        int maxSponsoredOutfits = mSponsoredOutfits.size();

        boolean sponsoredUsedUp = false;
        if (sponsoredCount >= maxSponsoredOutfits) {
            sponsoredCount = maxSponsoredOutfits;
            sponsoredUsedUp = true;
        }

        // Trace with mInterval 3, 4 cursor rows and 5 sponsored: position 4 has sponsoredCount 1
        // and (4+1)%3 != 0, so cursor row 3; position 5 has (5+1)%3 == 0, so it is sponsored, and
        // 5-1 >= 4 gives sponsored index 5-4 = 1.
        if (((position + 1) % mInterval != 0 && position - sponsoredCount < mCursor.getCount())
                || sponsoredUsedUp) {
            if (mCursor.moveToPosition(position - sponsoredCount)) {
                bindUserView(mCursor, row);
            }
        } else {
            Outfit o;
            // Cursor rows are exhausted, so every earlier position is a cursor row or a
            // sponsored one: the index is the number of sponsored rows before this one.
            if (position - sponsoredCount >= mCursor.getCount()) {
                o = mSponsoredOutfits.get(position - mCursor.getCount());
            } else {
                o = mSponsoredOutfits.get(sponsoredCount);
            }
            bindSponsoredView(o, row);
        }

        return row;
    }


    public void changeCursor(Cursor cursor) {
        // Returning early here stops the current cursor from being closed when it is set again.
        if (cursor == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
            mCursor.unregisterDataSetObserver(mDataSetObserver);
            mCursor.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
            // Throws if the cursor has no _id column; getItemId reads this index.
            mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
            // Without a sponsored list yet, no notification is sent and mDataValid keeps its
            // earlier value.
            if (mSponsoredOutfits != null) {
                mDataValid = true;
                notifyDataSetChanged();
            }
        } else {
            mRowIDColumn = -1;
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    public void changeList(int interval, List<Outfit> outfits) {
        mSponsoredOutfits = outfits;
        // Stored as interval + 1, so interval cursor rows come between sponsored rows; for
        // example, 2 gives mInterval 3 and sponsored positions 2, 5 and 8.
        mInterval = interval + 1;
        if (mCursor != null && outfits != null) {
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {

        if (mDataValid && mCursor != null && mSponsoredOutfits != null) {
            return mCursor.getCount()
                    + Math.min(mSponsoredOutfits.size(), (int) Math.ceil((double) mCursor.getCount() / mInterval));
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {

        // Uses the same position mapping as getView, so getItem and getView agree on which rows
        // are sponsored.
        int sponsoredCount = position / mInterval;
        int maxSponsoredOutfits = mSponsoredOutfits.size();

        boolean sponsoredUsedUp = false;
        if (sponsoredCount >= maxSponsoredOutfits) {
            sponsoredCount = maxSponsoredOutfits;
            sponsoredUsedUp = true;
        }

        Object obj;

        if (((position + 1) % mInterval != 0 && position - sponsoredCount < mCursor.getCount())
                || sponsoredUsedUp) {
            mCursor.moveToPosition(position - sponsoredCount);
            // Cursor rows return the shared cursor moved to that row, so its values must be read
            // before the cursor moves again; getItemId does so at once.
            obj = mCursor;
        } else if (position - sponsoredCount >= mCursor.getCount()) {
            obj = mSponsoredOutfits.get(position - mCursor.getCount());
        } else {
            obj = mSponsoredOutfits.get(sponsoredCount);
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        Object obj = getItem(position);
        if (obj instanceof Outfit) {
            return ((Outfit) obj).id;
        } else {
            Cursor c = (Cursor) obj;
            return c.getLong(mRowIDColumn);
        }
    }

    protected void onContentChanged() {
        // mAutoRequery is final and set false in the constructor, so content changes leave
        // mDataValid unchanged unless a subclass overrides this.
        if (mAutoRequery && mCursor != null && !mCursor.isClosed()) {
            mDataValid = mCursor.requery();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // A change on the cursor marks data valid, but getCount still needs both the cursor
            // and the sponsored list set.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    private class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            // The Handler binds to the thread that builds the adapter, and onChange is delivered
            // there.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes caused by this observer's own process are reported too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    public boolean hasSponsored() {
        return mSponsoredOutfits != null;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }
}
