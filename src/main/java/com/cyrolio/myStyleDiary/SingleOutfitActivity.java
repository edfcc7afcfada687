/*
 * Shows one outfit by placing a SingleOutfitFragment in the screen and passing it the launching
 * intent's extras as its arguments. The header colour comes from a saved preference. The fragment
 * calls back to toggle the edit button or to close the screen when there is no outfit. The edit
 * handler reads _id back from the fragment's arguments and opens EditOutfitActivity with it, so
 * the id comes from the extras that started this screen.
 */
package com.cyrolio.myStyleDiary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyrolio.myStyleDiary.fragment.SingleOutfitFragment;

public class SingleOutfitActivity extends FragmentActivity implements SingleOutfitFragment.SingleOutfitCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_outfit_detail);

        SharedPreferences prefs = getSharedPreferences("msd_config", MODE_PRIVATE);
        // With no saved BACKGROUND entry, "theme_cyan" is used.
        String background_color = prefs.getString("BACKGROUND", "theme_cyan");
        final int backgroundRes = Utils.getResourceId(background_color);

        View header = findViewById(R.id.header);
        header.setBackgroundResource(backgroundRes);

        SingleOutfitFragment f = new SingleOutfitFragment();
        Bundle b = getIntent().getExtras();
        // The extras are passed through as they are; they include the _id that editOutfit later
        // reads.
        f.setArguments(b);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment sits in the scrollView container, and editOutfit finds it again by that id.
        ft.replace(R.id.scrollView, f);
        ft.commit();

    }

    @Override
    public void setEditVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        findViewById(R.id.editOutfitButton).setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    @Override
    public void noOutfit() {
        // The replace above is not added to the back stack, so the screen closes.
        finish();
    }


    public void editOutfit(View view) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.scrollView);
        Bundle b = new Bundle();

        // The id that opened this screen is forwarded to the editor in a new bundle.
        long outfitId = frag.getArguments().getLong("_id");

        b.putLong("_id", outfitId);

        Intent intent = new Intent(SingleOutfitActivity.this, EditOutfitActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }
}
