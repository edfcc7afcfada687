/*
 * List form of OutfitAdapter whose rows show caption, date, image, mood and weather icons, a
 * favourite checkbox, a share button, tags and a sponsored marker. The constructor reads the
 * border preference and loads the mood and weather code tables from the provider into arrays
 * indexed by _id. bindSponsoredView uses those arrays to turn an Outfit's moodId and weatherId
 * into names, while cursor rows carry the names in their own columns. Clicks on the checkbox and
 * the share button come to this adapter and are forwarded to the listeners set by the two setters.
 */
package com.cyrolio.myStyleDiary.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.ImageManager;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.layout.FlowLayout;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OutfitListAdapter extends OutfitAdapter implements View.OnClickListener {

    /**
     * Preference key for the saved frame border resource name, read in the constructor.
     */
    public static final String BORDER = "BORDER";

    /**
     * Shared by every instance; dates come out as two-digit day and month and four-digit year,
     * separated by dots.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    private AdapterCheckChangeListener mCheckChangeListener;
    private View.OnClickListener mClickListener;
    private String[] mMoods;
    private String[] mWeathers;
    private ImageManager mImageManager;
    private int mBorderRes;

    public OutfitListAdapter(Context context) {
        super(context);
        mImageManager = ImageManager.getInstance(context.getApplicationContext());
        final SharedPreferences prefs = context.getSharedPreferences("msd_config", Context.MODE_PRIVATE);
        // With no saved border, "frame_border" is used; the resulting id is applied to each image
        // when its row is created.
        String border_name = prefs.getString(BORDER, "frame_border");
        mBorderRes = Utils.getResourceId(border_name);

        Cursor c = context.getContentResolver().query(MSDProvider.Mood.URI, new String[]{"_id",
                "code"}, null, null, null);
        // The array is sized count + 1 so that _id values 1 through count index it directly; every
        // _id returned must lie in 0..count.
        mMoods = new String[c.getCount() + 1];
        while (c.moveToNext()) {
            // Column 0 is _id and column 1 is code, in the order of the projection above.
            mMoods[c.getInt(0)] = c.getString(1);
        }
        c.close();

        c = context.getContentResolver().query(MSDProvider.Weather.URI, new String[]{"_id",
                "code"}, null, null, null);
        mWeathers = new String[c.getCount() + 1];
        while (c.moveToNext()) {
            mWeathers[c.getInt(0)] = c.getString(1);
        }
        c.close();

    }

    @Override
    public void bindUserView(Cursor cursor, View view) {
        OutfitViewHolder holder = (OutfitViewHolder) view.getTag();

        String caption_text = cursor.getString(cursor.getColumnIndex("caption"));
        if (caption_text != null) {
            holder.caption.setText(caption_text);
        } else {
            holder.caption.setText("");
        }

        // created_at holds epoch milliseconds.
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("created_at")));
        if (date != null) {
            holder.created_at.setText(dateFormat.format(date));
        }
        try {
            mImageManager.displayImage(cursor.getString(cursor.getColumnIndex("image_uri")), holder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String mood_name = cursor.getString(cursor.getColumnIndex("mood"));
        if (mood_name != null) {
            int mood_id = Utils.getResourceId(mood_name);
            // When no resource matches, the icon is hidden as for a row without one.
            if (mood_id != 0) {
                holder.mood.setImageResource(mood_id);
                holder.mood.setVisibility(View.VISIBLE);
            } else {
                holder.mood.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.mood.setVisibility(View.INVISIBLE);
        }

        String weather_name = cursor.getString(cursor.getColumnIndex("weather"));
        if (weather_name != null) {
            int weather_id = Utils.getResourceId(weather_name);
            if (weather_id != 0) {
                holder.weather.setImageResource(weather_id);
                holder.weather.setVisibility(View.VISIBLE);
            } else {
                // Weather hides with GONE, so the slot collapses, while mood uses INVISIBLE and
                // keeps its space.
                holder.weather.setVisibility(View.GONE);
            }
        } else {
            holder.weather.setVisibility(View.GONE);
        }

        boolean fav = cursor.getInt(cursor.getColumnIndex("favourite")) > 0;
        // Made visible again because bindSponsoredView hides the checkbox, and this view may be
        // recycled from a sponsored row.
        holder.favourite.setVisibility(View.VISIBLE);
        holder.favourite.setChecked(fav);
        // The tag is the row _id as a Long; onClick passes it to the check listener as the changed
        // object.
        holder.favourite.setTag(cursor.getLong(cursor.getColumnIndex("_id")));

        // For cursor rows the share tag is the _id as a Long, but for sponsored rows it is the
        // Outfit, so the click listener must handle both.
        holder.share.setTag(cursor.getLong(cursor.getColumnIndex("_id")));

        holder.sponsored.setVisibility(View.INVISIBLE);

        String tags = cursor.getString(cursor.getColumnIndex("name"));
        // Cleared first because a recycled row still holds its previous tag views.
        holder.tags.removeAllViews();
        if (tags != null) {
            // The name column holds comma-joined tags. Only the first sTagsNumber are shown, then
            // a "..." item. For example, "a,b,c,d" shows a, b, c and "...".
            String[] tags_array = tags.split(",");

            LayoutInflater inflater = getInflater();
            for (int i = 0; i < sTagsNumber && i < tags_array.length; i++) {

                TextView tv = (TextView) inflater
                        .inflate(R.layout.tag_item, holder.tags, false);

                tv.setText(tags_array[i]);
                holder.tags.addView(tv);
            }
            if (tags_array.length > sTagsNumber) {
                TextView tv = (TextView) inflater
                        .inflate(R.layout.tag_item, holder.tags, false);
                tv.setText(sTagsMore);
                tv.setGravity(Gravity.CENTER);
                holder.tags.addView(tv);
            }
        }
    }

    @Override
    public void bindSponsoredView(Outfit outfit, View view) {
        OutfitViewHolder holder = (OutfitViewHolder) view.getTag();

        holder.caption.setText(outfit.caption);
        holder.created_at.setText(dateFormat.format(outfit.createdAt));
        mImageManager.displayImage(outfit.imageUrl, holder.image);

        // moodId indexes the table loaded in the constructor; a null id or a missing entry leaves
        // the mood icon hidden.
        String mood_name = outfit.moodId == null ? null : mMoods[outfit.moodId.intValue()];
        if (mood_name != null) {
            int mood_id = Utils.getResourceId(mood_name);
            if (mood_id != 0) {
                holder.mood.setImageResource(mood_id);
                holder.mood.setVisibility(View.VISIBLE);
            } else {
                holder.mood.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.mood.setVisibility(View.INVISIBLE);
        }

        String weather_name = outfit.weatherId == null ? null : mWeathers[outfit.weatherId.intValue()];
        if (weather_name != null) {
            int weather_id = Utils.getResourceId(weather_name);
            if (weather_id != 0) {
                holder.weather.setImageResource(weather_id);
                holder.weather.setVisibility(View.VISIBLE);
            } else {
                holder.weather.setVisibility(View.GONE);
            }
        } else {
            holder.weather.setVisibility(View.GONE);
        }


        // Sponsored rows have no favourite checkbox; bindUserView shows it again.
        holder.favourite.setVisibility(View.GONE);

        // The Outfit itself is the tag here, in place of a row id.
        holder.share.setTag(outfit);

        holder.sponsored.setVisibility(View.VISIBLE);

        List<Tag> tags = outfit.tags;
        holder.tags.removeAllViews();
        if (tags != null) {
            LayoutInflater inflater = getInflater();
            // Sponsored outfits show every tag, without the sTagsNumber limit or the "..." item.
            for (Tag tag : tags) {
                TextView tv = (TextView) inflater
                        .inflate(R.layout.tag_item, null, false);

                tv.setText(tag.name);
                holder.tags.addView(tv);
            }
        }
    }

    @Override
    public View getOutfitView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.outfit_list_view_item, parent, false);

            OutfitViewHolder holder = new OutfitViewHolder(
                    (TextView) convertView.findViewById(R.id.caption),
                    (TextView) convertView.findViewById(R.id.created_at),
                    (ImageView) convertView.findViewById(R.id.image),
                    (ImageView) convertView.findViewById(R.id.weather),
                    (ImageView) convertView.findViewById(R.id.mood),
                    (CheckBox) convertView.findViewById(R.id.favourite),
                    (ImageView) convertView.findViewById(R.id.sponsored),
                    (FlowLayout) convertView.findViewById(R.id.tags),
                    (Button) convertView.findViewById(R.id.share));
            convertView.setTag(holder);

            // The border and click wiring are set only when a row view is created; recycled views
            // keep them.
            holder.image.setBackgroundResource(mBorderRes);
            holder.favourite.setOnClickListener(this);
            holder.share.setOnClickListener(this);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Among the views wired to this listener, only the favourite is a CheckBox, so the else
        // branch handles the share button. isChecked already holds the toggled state when onClick
        // runs.
        if (v instanceof CheckBox) {
            if (mCheckChangeListener != null) {
                mCheckChangeListener.onCheckChanged(v.getTag(), ((CheckBox) v).isChecked());
            }
        } else {
            if (mClickListener != null) {
                mClickListener.onClick(v);
            }
        }
    }

    public void setOnCheckedChangeListener(AdapterCheckChangeListener checkChangeListener) {
        mCheckChangeListener = checkChangeListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }


    public class OutfitViewHolder {

        TextView caption;
        TextView created_at;
        ImageView image;
        ImageView weather;
        ImageView mood;
        CheckBox favourite;
        ImageView sponsored;
        FlowLayout tags;
        Button share;

        public OutfitViewHolder(TextView caption, TextView created_at, ImageView image, ImageView weather, ImageView mood, CheckBox favourite, ImageView sponsored, FlowLayout tags, Button share) {
            this.caption = caption;
            this.created_at = created_at;
            this.image = image;
            this.weather = weather;
            this.mood = mood;
            this.favourite = favourite;
            this.sponsored = sponsored;
            this.tags = tags;
            this.share = share;
        }
    }

    /**
     * These apply only to cursor rows: up to sTagsNumber tags, then sTagsMore when there are more.
     */
    private static final String sTagsMore = "...";
    private static final int sTagsNumber = 3;
}
