/*
 * Loads the sponsored-outfit response in the background by passing the constructor's Bundle to
 * SponsoredOutfitMethod.getList. deliverResult then either caches a non-null result as JSON in the
 * private "SponsoredLoader" preferences, or replaces a null result with the cached copy, or with a
 * new response that has interval 1 and no outfits.
 */
package com.cyrolio.myStyleDiary.data.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.cyrolio.myStyleDiary.rest.method.SponsoredOutfitMethod;
import com.cyrolio.myStyleDiary.rest.model.SponsoredOutfitResponse;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SponsoredOutfitsLoader extends AsyncTaskLoader<SponsoredOutfitResponse> {
  private Bundle mParams;

  public SponsoredOutfitsLoader(Context context, Bundle params) {
    super(context);
    mParams = params;

  }

  @Override
  protected void onStartLoading() {
    // Forces a new load on every start, with no check for an earlier result, so each start calls
    // getList again.
    forceLoad();
  }

  @Override
  public SponsoredOutfitResponse loadInBackground() {
    SponsoredOutfitResponse list = null;
    try {
        list = SponsoredOutfitMethod.getList(mParams);
    } catch (Exception e) {
        // Any exception is only printed and leaves the result null, which deliverResult turns into
        // the cached or empty fallback.
        e.printStackTrace();
    }
    return list;
  }
    @Override
    public void deliverResult(SponsoredOutfitResponse data) {
        SharedPreferences p = getContext().getSharedPreferences("SponsoredLoader", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cache is stored before the data is handed on.
        if(data!=null) p.edit().putString("json",new Gson().toJson(data)).commit();
        else {
            // Fall back to the last cached response, or an empty one
            if(p.contains("json")) {
                data = new Gson().fromJson(p.getString("json",null),SponsoredOutfitResponse.class);
            } else {
                data = new SponsoredOutfitResponse();
                data.interval = 1;
                data.outfits = new ArrayList<>();
            }
        }
        super.deliverResult(data);
    }
}
