/*
 * Shows the details of one outfit in one of two modes, chosen in onResume. If the arguments hold
 * an "_id" of zero or more, the outfit row is loaded through a CursorLoader, and onLoadFinished
 * fills the caption, date, image, mood, weather, favourite, sponsored flag and tags. Otherwise a
 * serialized Outfit under "outfit" is shown directly, as a sponsored item with its link and share
 * action. The host activity must implement SingleOutfitCallback. It is kept in a static field
 * shared with the static handler, which calls noOutfit when a load returns no row while the
 * fragment is visible.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.ImageManager;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.layout.FlowLayout;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.Tag;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SingleOutfitFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    /**
     * Static, so every instance and the handler use the most recently attached activity.
     */
    private static SingleOutfitCallback mCallbacks;
    /**
     * Formats dates as two-digit day, two-digit month and four-digit year, separated by dots.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Defers noOutfit to the message queue instead of calling it from within onLoadFinished.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mCallbacks.noOutfit();
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.outfit_details, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        getView().findViewById(R.id.image).setBackgroundResource( Utils.getResourceId(getActivity().getSharedPreferences("msd_config", Activity.MODE_PRIVATE).getString("BORDER", "frame_border")) );

        EasyTracker.getTracker().trackView("Single outfit screen");
        // A missing "_id" defaults to -1, which selects the sponsored branch.
        if (getArguments().getLong("_id", -1L) >= 0L) {
            // Edit stays hidden until onLoadFinished checks who owns the outfit.
            mCallbacks.setEditVisibility(false);
            // The loader id comes from the arguments bundle's hashCode, and the bundle also
            // carries the "_id" to load.
            getActivity().getSupportLoaderManager().initLoader(getArguments().hashCode(), getArguments(), this);
            getView().findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button's tag holds the row _id, set in onLoadFinished. The image URI and
                    // caption are read fresh at click time.
                    Cursor cursor = getActivity().getContentResolver().query(MSDProvider.Outfit.URI.buildUpon().
                            appendPath(""+v.getTag()).build(),
                            new String[]{"image_uri", "caption"}, null, null,
                            null);

                    if (cursor != null && cursor.moveToFirst()) {
                        Uri uri = Uri.parse(cursor.getString(0));
                        String caption = cursor.getString(1);

                        Utils.share(getActivity(), uri, caption);
                    }
                    if (cursor != null) cursor.close();
                }
            });

        } else {
            mCallbacks.setEditVisibility(false);
            EasyTracker.getTracker().trackEvent("outfit", "Sponsored outfit displayed", null, 0L);
            // Sponsored outfits come fully built in the arguments, so no database load happens for
            // them.
            final Outfit item = (Outfit) getArguments().getSerializable("outfit");
            ((TextView) getView().findViewById(R.id.caption)).setText(item.caption);
            ((TextView) getView().findViewById(R.id.created_at)).setText( dateFormat.format(item.createdAt) );
            ImageManager.getInstance( getActivity().getApplicationContext() ).displayImage(item.imageUrl, (ImageView) getView().findViewById(R.id.image));

            getView().findViewById(R.id.image).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = item.sponsoredUrl != null ? item.sponsoredUrl.toString() : null;

                    // Only a non-empty sponsored URL opens a browser view; otherwise the tap does
                    // nothing.
                    if (url != null && url.length() != 0) {
                        EasyTracker.getTracker().trackEvent("outfit", "Sponsored outfit URL opened", null, 0L);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        startActivity(i);
                    }
                }
            });

            getView().findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.share( getActivity(), Uri.parse(item.imageUrl), item.caption);
                }
            });

            // Favouriting is hidden for sponsored items, though the liked state and id are still
            // set on the button.
            getView().findViewById(R.id.favourite).setVisibility(View.GONE);
            ((CompoundButton) getView().findViewById(R.id.favourite)).setChecked(item.isLikedByCurrentUser);
            getView().findViewById(R.id.favourite).setTag(item.id);

            getView().findViewById(R.id.share).setTag(item.id);
            getView().findViewById(R.id.sponsored).setVisibility(View.VISIBLE);

            // display tags
            List<Tag> tags = item.tags;

            FlowLayout fl = (FlowLayout) getView().findViewById(R.id.tags);
            // Cleared first so that repeated resumes do not add the tag chips twice.
            fl.removeAllViews();

            if (tags != null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                for (Tag tag: tags) {
                    TextView tv = (TextView) inflater.inflate(R.layout.tag_item, null, false);
                    tv.setText(tag.name);
                    fl.addView(tv);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        // Queries the outfit URI with the id appended. The "name" column holds the tag names
        // joined by commas; onLoadFinished splits them.
        return new CursorLoader(getActivity(), MSDProvider.Outfit.URI.buildUpon().
                            appendPath(""+arguments.getLong("_id")).build(),
                            new String[]{"_id", "caption", "sync_status", "created_at", "favourite", "image_uri",
                                    "mood", "weather", "sponsorid", "name", "userid"},
                            null,
                            null,
                            "created_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // The view can be gone when the load finishes. An empty result, while visible, tells the
        // host there is no outfit.
        if (getView() != null && cursor.moveToFirst()) {
            String userId = cursor.getString(cursor.getColumnIndex("userid"));

            // A row with no user id is treated as editable. Otherwise, editing is shown only if
            // the first account of this app's type has a "_id" user data equal to the row's user
            // id. With no account, edit stays hidden.
            if (userId == null) {
                mCallbacks.setEditVisibility(true);
            } else {
                AccountManager am = AccountManager.get(getActivity());
                Account[] a = am.getAccountsByType("com.cyrolio.myStyleDiary.account");

                if (a.length>0) {
                    mCallbacks.setEditVisibility(am.getUserData(a[0], "_id").equals(userId));
                }
            }

            View v = getView();
            String caption_text = cursor.getString(cursor.getColumnIndex("caption"));

            if (caption_text != null) ((TextView) v.findViewById(R.id.caption)).setText(caption_text);
            else  v.findViewById(R.id.caption).setVisibility(View.GONE);

            Date date = new Date( cursor.getLong(cursor.getColumnIndex("created_at")) );

            if (date != null) ((TextView) v.findViewById(R.id.created_at)).setText( dateFormat.format(date) );

            try {
                ImageManager.getInstance( getActivity().getApplicationContext() ).displayImage(cursor.getString(cursor.getColumnIndex("image_uri")), (ImageView) v.findViewById(R.id.image));
            } catch (Exception e) { e.printStackTrace(); }

            String mood_name = cursor.getString(cursor.getColumnIndex("mood"));

            if (mood_name!=null) {
                // getIdentifier returns 0 when no drawable has that name. In that case the icon is
                // left as it is.
                int mood_id = getActivity().getResources().getIdentifier( mood_name, "drawable",  getActivity().getPackageName());

                if (mood_id!=0)
                    ((ImageView) v.findViewById(R.id.mood)).setImageResource(mood_id);
            } else {
                v.findViewById(R.id.mood).setVisibility(View.GONE);
            }

            String weather_name = cursor.getString(cursor.getColumnIndex("weather"));

            if (weather_name!=null) {
                int weather_id = getActivity().getResources().getIdentifier( weather_name, "drawable",  getActivity().getPackageName());

                if (weather_id!=0)
                    ((ImageView) v.findViewById(R.id.weather)).setImageResource(weather_id);
            } else {
                v.findViewById(R.id.weather).setVisibility(View.GONE);
            }

            // Any positive value counts as a favourite.
            boolean fav = cursor.getInt( cursor.getColumnIndex("favourite") ) > 0;
            ((CompoundButton) v.findViewById(R.id.favourite)).setChecked(fav);
            v.findViewById(R.id.favourite).setTag(cursor.getLong(cursor.getColumnIndex("_id")));

            v.findViewById(R.id.share).setTag(cursor.getLong(cursor.getColumnIndex("_id")));

            if (cursor.getLong(cursor.getColumnIndex("sponsorid")) != 0) {
                v.findViewById(R.id.sponsored).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                v.findViewById(R.id.sponsored).setVisibility(View.INVISIBLE);
            }

            String tags = cursor.getString(cursor.getColumnIndex("name"));
            FlowLayout fl = (FlowLayout) v.findViewById(R.id.tags);
            fl.removeAllViews();

            if (tags != null) {
                // For example, "summer,casual" becomes two chips: "summer" and "casual".
                String[] tags_array = tags.split(",");
                LayoutInflater inflater = getLayoutInflater(null);

                for (int i=0; i<tags_array.length; i++) {
                    TextView tv = (TextView) inflater.inflate(R.layout.tag_item, null, false);

                    tv.setText(tags_array[i]);
                    ((FlowLayout) v.findViewById(R.id.tags)).addView(tv);
                }
            }

            ((CheckBox) getView().findViewById(R.id.favourite)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues values = new ContentValues();
                    // Column 0 is "_id", the first column in the loader projection. It is read
                    // from the captured cursor when the box is toggled.
                    final long id = cursor.getLong(0);

                    // Checking inserts empty values at the outfit's "like" URI, and unchecking
                    // deletes at that URI.
                    if (isChecked) {
                        getActivity().getContentResolver().insert(MSDProvider.Outfit.URI.buildUpon().
                                appendPath(""+id).
                                appendPath( "like" ).build(), values);
                    } else {
                        getActivity().getContentResolver().delete(MSDProvider.Outfit.URI.buildUpon().
                                appendPath(""+id).
                                appendPath( "like" ).build(), null, null);
                    }
                }
            });
        } else if (isVisible()) {
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, because onResume and the handler call the callback without
        // checking it.
        if (!(activity instanceof SingleOutfitCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (SingleOutfitCallback) activity;
    }

    public interface SingleOutfitCallback {
        void noOutfit();
        void setEditVisibility(boolean b);
    }
}
