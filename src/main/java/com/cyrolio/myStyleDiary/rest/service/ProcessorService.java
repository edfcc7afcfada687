/*
 * Each start command gets its own thread, which runs process and then calls stopSelf with that
 * command's startId, so the service stops after its latest command. process reads provider,
 * method, params and JSON from the intent and dispatches through call. It then broadcasts one
 * result intent for this package, limited to holders of RETURN_PERMISSION, with the request extras
 * echoed back. Outfit lists are also written to the content provider through store before the
 * result is sent.
 */
package com.cyrolio.myStyleDiary.rest.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;

import com.cyrolio.myStyleDiary.MainActivity;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.cyrolio.myStyleDiary.rest.method.MSDHttpException;
import com.cyrolio.myStyleDiary.rest.method.OutfitMethod;
import com.cyrolio.myStyleDiary.rest.method.SponsoredOutfitMethod;
import com.cyrolio.myStyleDiary.rest.method.TokenMethod;
import com.cyrolio.myStyleDiary.rest.method.UserMethod;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.OutfitResponse;
import com.cyrolio.myStyleDiary.rest.model.Tag;

import java.io.Serializable;
import java.util.List;

import org.apache.http.HttpStatus;

/**
 * Runs the REST call named by PROVIDER_EXTRA and METHOD_EXTRA off the main thread and broadcasts
 * its result to this package under the action given in RESULT_ACTION_EXTRA.
 */
public class ProcessorService extends Service {

    /**
     * The outcome of one call: success means the server answered, code is its status.
     */
    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public int code;
        public boolean success;
        public String body;
        /**
         * Set by call for list requests: an OutfitResponse for outfits, the sponsored list
         * method's result otherwise.
         */
        public Serializable jsonObject;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A new thread per request, so several requests can run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                process(intent);
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the service is not restarted to redo requests it has already
        // taken.
        return START_NOT_STICKY;
    }

    private void process(Intent intent) {
        String provider = intent.getStringExtra("PROVIDER_EXTRA");
        String method = intent.getStringExtra("METHOD_EXTRA");
        Bundle params = intent.getBundleExtra("PARAMS_EXTRA");
        String json = intent.getStringExtra("JSON");

        Response response = null;
        try {
            response = call(provider, method, params, json);
        } catch (MSDHttpException e) {
            // The server answered with a status the method does not accept.
            response = new Response();
            // The server did answer, so the receiver tells this case apart only by code.
            response.success = true;
            response.code = e.getStatusCode();
        } catch (Exception e) {
            // Any other failure, including an unknown provider and method, leaves response null;
            // the broadcast then carries RESULT_EXTRA false and a null HTTP extra.
            e.printStackTrace();
        }

        Intent result = new Intent(intent.getStringExtra("RESULT_ACTION_EXTRA"));
        // setPackage limits delivery to this app, and the permission further limits which
        // receivers get it.
        result.setPackage(getPackageName());
        result.putExtra("RESULT_EXTRA", response != null && response.success);
        result.putExtra("METHOD_EXTRA", method);
        result.putExtra("PROVIDER_EXTRA", provider);
        result.putExtra("HTTP", response);
        // The request's params and JSON travel back with the result.
        result.putExtra("PARAMS_EXTRA", params);
        result.putExtra("JSON", json);
        sendBroadcast(result, MainActivity.RETURN_PERMISSION);
    }

    private Response call(String provider, String method, Bundle params, String json) throws Exception {
        if (RESTMethods.TOKEN.equals(provider) && RESTMethods.GET.equals(method)) {
            // Needs params holding login and password; without params this throws, and process
            // reports a failure.
            return TokenMethod.get(params.getString("login"), params.getString("password"));
        }
        // A USER request with any other method falls through and ends in the
        // IllegalArgumentException below.
        if (RESTMethods.USER.equals(provider)) {
            if (RESTMethods.POST.equals(method)) return UserMethod.post(json);
            if (RESTMethods.PUT.equals(method)) return UserMethod.put(json);
            if (RESTMethods.DELETE.equals(method)) return UserMethod.delete();
        }
        Response r = new Response();
        if (RESTMethods.OUTFIT.equals(provider) && RESTMethods.GET.equals(method)) {
            OutfitResponse outfits = new OutfitResponse();
            outfits.outfits = OutfitMethod.getList(params);
            // When userId is absent, null is stored as the outfit's user.
            store(outfits.outfits, params == null ? null : params.getString("userId"));
            r.jsonObject = outfits;
        } else if (RESTMethods.SPONSORED_OUTFIT.equals(provider) && RESTMethods.GET.equals(method)) {
            r.jsonObject = SponsoredOutfitMethod.getList(params);
        } else {
            throw new IllegalArgumentException(method + " " + provider);
        }
        // The list calls return only data, so the 200 status and success are set here.
        r.code = HttpStatus.SC_OK;
        r.success = true;
        return r;
    }

    private static Uri asSyncAdapter(Uri uri) {
        // Adds the CALLER_IS_SYNC_ADAPTER=true query parameter to the given uri.
        return uri.buildUpon().appendQueryParameter(MSDProvider.CALLER_IS_SYNC_ADAPTER, "true").build();
    }

    /**
     * Stores the downloaded outfits, their tags and likes as the sync adapter does.
     */
    private void store(List<Outfit> outfits, String userId) {
        if (outfits == null) return;
        ContentResolver resolver = getContentResolver();
        for (Outfit outfit : outfits) {
            ContentValues values = new ContentValues();
            values.put(MSDProvider.Outfit.SERVERID, outfit.id);
            values.put(MSDProvider.Outfit.CAPTION, outfit.caption);
            values.put(MSDProvider.Outfit.CREATED_AT, outfit.createdAt);
            values.put(MSDProvider.Outfit.UPDATED_AT, outfit.updatedAt);
            values.put(MSDProvider.Outfit.IMAGE_URI, outfit.imageUrl);
            values.put(MSDProvider.Outfit.PUBLIC_URL, outfit.publicUrl);
            values.put(MSDProvider.Outfit.MOOD, outfit.moodId);
            values.put(MSDProvider.Outfit.WEATHER, outfit.weatherId);
            values.put(MSDProvider.Outfit.USERID, userId);
            // The new row id is the last segment of the uri that insert returns; a uri ending in
            // /17 gives 17.
            long id = Long.parseLong(resolver.insert(asSyncAdapter(MSDProvider.Outfit.URI), values).getLastPathSegment());
            // A negative id skips the tags and like for that outfit.
            if (id < 0) continue;

            // Tag links and likes are inserted under the outfit's own uri, as <id>/tag and
            // <id>/like.
            Uri outfitUri = Uri.withAppendedPath(MSDProvider.Outfit.URI, "" + id);
            if (outfit.tags != null) {
                for (Tag tag : outfit.tags) {
                    ContentValues link = new ContentValues();
                    // The tag row is looked up by name, or created, before it is linked.
                    link.put("tagid", tagId(resolver, tag.name));
                    resolver.insert(asSyncAdapter(Uri.withAppendedPath(outfitUri, "tag")), link);
                }
            }
            if (outfit.isLikedByCurrentUser) {
                resolver.insert(asSyncAdapter(Uri.withAppendedPath(outfitUri, "like")), new ContentValues());
            }
        }
    }

    private static String tagId(ContentResolver resolver, String name) {
        Cursor c = resolver.query(MSDProvider.Tag.URI, new String[]{BaseColumns._ID}, MSDProvider.Tag.NAME + " = ?",
                new String[]{name}, null);
        try {
            // A tag row with exactly this name is reused instead of inserted again.
            if (c.moveToFirst()) return c.getString(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(MSDProvider.Tag.NAME, name);
        // Unlike the other inserts, this one has no sync adapter parameter; the new id is read
        // from the returned uri.
        return resolver.insert(MSDProvider.Tag.URI, values).getLastPathSegment();
    }
}
