/*
 * Grid form of OutfitAdapter in which each cell shows an outfit image, a favourite marker and a
 * sponsored marker. The cell views are kept in a holder stored as the view's tag. getOutfitView
 * inflates and tags a cell only when no recycled view is given. The two bind methods then fill the
 * holder from a cursor row or a sponsored Outfit. Each binder sets the sponsored marker, so a
 * recycled cell never keeps the previous row's marker. With hideFav, the favourite marker is
 * hidden at inflation and neither binder touches it.
 */
package com.cyrolio.myStyleDiary.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrolio.myStyleDiary.ImageManager;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.rest.model.Outfit;

public class OutfitGridAdapter extends OutfitAdapter {

    private ImageManager mImageManager;
    private boolean mHideFav;

    public OutfitGridAdapter(Context context, boolean hideFav) {
        super(context);
        mHideFav = hideFav;
        mImageManager = ImageManager.getInstance(context.getApplicationContext());
    }

    @Override
    public View getOutfitView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.outfit_grid_layout_item, parent, false);

            OutfitViewHolder holder = new OutfitViewHolder(
                    (ImageView) convertView.findViewById(R.id.image),
                    (ImageView) convertView.findViewById(R.id.favourite),
                    (ImageView) convertView.findViewById(R.id.sponsored));
            convertView.setTag(holder);

            // Set once when the cell is created; because both binders skip the favourite when
            // mHideFav is set, it stays hidden through recycling.
            if (mHideFav) {
                holder.favourite.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public void bindUserView(Cursor cursor, View view) {
        OutfitViewHolder holder = (OutfitViewHolder) view.getTag();

        // Failures while loading the image, such as a missing image_uri column, are printed and do
        // not stop the rest of the binding.
        try {
            mImageManager.displayImage(cursor.getString(cursor.getColumnIndex("image_uri")), holder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any favourite value above 0 counts as a favourite.
        boolean fav = cursor.getInt(cursor.getColumnIndex("favourite")) > 0;
        if (!mHideFav) {
            holder.favourite.setVisibility(fav ? View.VISIBLE : View.INVISIBLE);
        }
        // Cleared because a recycled cell may last have shown a sponsored outfit.
        holder.sponsored.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindSponsoredView(Outfit outfit, View view) {
        OutfitViewHolder holder = (OutfitViewHolder) view.getTag();

        mImageManager.displayImage(outfit.imageUrl, holder.image);
        if (!mHideFav) {
            // Sponsored cells show the marker from whether the current user liked the outfit, not
            // from the local favourite column.
            holder.favourite.setVisibility(outfit.isLikedByCurrentUser ? View.VISIBLE : View.INVISIBLE);
        }
        holder.sponsored.setVisibility(View.VISIBLE);
    }


    public class OutfitViewHolder {

        ImageView image;
        ImageView favourite;
        ImageView sponsored;

        public OutfitViewHolder(ImageView i, ImageView f, ImageView s) {
            image = i;
            favourite = f;
            sponsored = s;
        }
    }
}
