/*
 * Fetches sponsored outfits from SPONSORED_OUTFIT: getList queries with bundle parameters and
 * returns the decoded SponsoredOutfitResponse, and get fetches one outfit by id. getList sends the
 * Authorization header only when MSDApplication.MSD_TOKEN is set, while get always uses the
 * authorized client. On an error status both consume the body, then getList throws
 * MSDHttpException with the code and get throws a plain HttpException.
 */
package com.cyrolio.myStyleDiary.rest.method;

import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.util.Log;

import com.cyrolio.myStyleDiary.MSDApplication;
import com.cyrolio.myStyleDiary.rest.MSDHttpClient;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.SponsoredOutfitResponse;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class SponsoredOutfitMethod {

    /**
     * The bundle key that getList requires before it sends anything.
     */
    public static final String ELEMENTS = "elements";

    public static SponsoredOutfitResponse getList(final Bundle bundle) throws ClientProtocolException, IOException, MSDHttpException {
        final Uri uri = Uri.parse(RESTMethods.SPONSORED_OUTFIT);

        final Builder builder = uri.buildUpon();

        // Checked before any network work, so a null bundle or a missing elements key fails at
        // once with an unchecked exception rather than as a server error.
        if (bundle == null || !bundle.containsKey(ELEMENTS)) {
            throw new RuntimeException("/sponsoredoutfits needs elements param");
        }


        builder.appendPath("query");
        for (final String key : bundle.keySet()) {
            // Using get with toString lets values through whatever their type, e.g. an int 10
            // under elements becomes elements=10; entries whose value is null are skipped rather
            // than sent.
            final Object value = bundle.get(key);

            if (value != null) {
                builder.appendQueryParameter(key, value.toString());
            }
        }


        final HttpGet method = new HttpGet(builder.build().toString());
        Log.d("OutfitMethod", method.getURI().toString());

        // authorized client only when a token is available
        final HttpClient httpclient;
        // Without a token the simple client is used, so the request carries the User-Agent but no
        // Authorization header.
        if (MSDApplication.MSD_TOKEN != null) httpclient = MSDHttpClient.getClient();
        else httpclient = MSDHttpClient.getSimpleClient();

        final HttpResponse response = httpclient.execute(method);

        if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {

            final String json = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Gson gson = new Gson();
            // The whole response wrapper is returned, not only a list.
            return gson.fromJson(json, SponsoredOutfitResponse.class);
        } else {
            EntityUtils.consume(response.getEntity());
            throw new MSDHttpException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }
    }


    /**
     * Follows the same flow as OutfitMethod.get, but requests SPONSORED_OUTFIT/{remoteId}.
     */
    public static Outfit get(final long remoteId) throws ClientProtocolException, IOException, HttpException {
        final Uri uri = Uri.parse(RESTMethods.SPONSORED_OUTFIT);

        final Builder builder = uri.buildUpon();

        builder.appendPath("" + remoteId);
        final HttpGet method = new HttpGet(builder.build().toString());
        Log.d("OutfitMethod", method.getURI().toString());

        final HttpClient httpclient = MSDHttpClient.getClient();

        final HttpResponse response = httpclient.execute(method);

        if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            final String json = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Gson gson = new Gson();
            return gson.fromJson(json, Outfit.class);
        } else {
            EntityUtils.consume(response.getEntity());
            throw new HttpException(response.getStatusLine().getReasonPhrase());
        }
    }


}
