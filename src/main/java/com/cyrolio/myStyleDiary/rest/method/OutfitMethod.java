/*
 * Outfit create, read, update and delete calls against OUTFIT, all made with the authorized client
 * from MSDHttpClient. Each method builds a URL from OUTFIT plus optional path segments and
 * executes one request. It then either decodes the UTF-8 JSON body with Gson, or consumes the body
 * and throws. Reads throw on any non-200 status, while put and delete return 404 as a value, so
 * callers can tell a missing outfit from other failures.
 */
package com.cyrolio.myStyleDiary.rest.method;

import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.util.Log;

import com.cyrolio.myStyleDiary.rest.MSDHttpClient;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.OutfitResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class OutfitMethod {

    /**
     * Returns the outfits list unwrapped from OutfitResponse; a non-200 status becomes an
     * MSDHttpException that carries the code.
     */
    public static List<Outfit> getList(final Bundle bundle) throws ClientProtocolException, IOException, MSDHttpException {
        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        // A null bundle requests the plain collection URL; any non-null bundle, even an empty one,
        // switches to the query sub-path.
        if (bundle != null) {
            builder.appendPath("query");
            for (final String key : bundle.keySet()) {
                // Each bundle entry becomes one query parameter, e.g. {color=red} gives
                // OUTFIT/query?color=red; values are read with getString, so entries stored as
                // other types do not contribute their value.
                builder.appendQueryParameter(key, bundle.getString(key));
            }
        }


        final HttpGet method = new HttpGet(builder.build().toString());
        Log.d("OutfitMethod", method.getURI().toString());

        final HttpClient httpclient = MSDHttpClient.getClient();

        final HttpResponse response = httpclient.execute(method);

        if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {

            final String json = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Gson gson = new Gson();
            final OutfitResponse outfits = gson.fromJson(json, OutfitResponse.class);
            return outfits.outfits;
        } else {
            // Consuming the body before throwing hands the connection back to the client.
            EntityUtils.consume(response.getEntity());
            throw new MSDHttpException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Unlike getList, a failure here throws a plain HttpException, which has no status code field,
     * only the reason phrase.
     */
    public static Outfit get(final long remoteId) throws ClientProtocolException, IOException, HttpException {
        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        // Concatenating with "" turns the id into one path segment, e.g. 7 gives OUTFIT/7.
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


    /**
     * Uploads a new outfit as a multipart body: the JSON description as part "json" and the file
     * as part "image", declared as JPEG.
     */
    public static Outfit post(final String json, final File image) throws ClientProtocolException, IOException, HttpException {

        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        final HttpPost method = new HttpPost(builder.build().toString());
        Log.d("OutfitMethod", method.getURI().toString());


        final MultipartEntity entity = new MultipartEntity();
        entity.addPart("json", new StringBody(json, "application/json", Charset.forName(HTTP.UTF_8)));
        entity.addPart("image", new FileBody(image, "image/jpeg"));
        method.setEntity(entity);

        final HttpClient client = MSDHttpClient.getClient();

        final HttpResponse response = client.execute(method);

        final int responseCode = response.getStatusLine().getStatusCode();

        // 200, 201 and 409 all count as success and their body is parsed as an Outfit; any other
        // status throws after the body is consumed.
        if ( responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_CREATED || responseCode == HttpStatus.SC_CONFLICT) {

            // The entity's declared charset is used, or UTF-8 as in getList.
            final String body = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Gson gson = new Gson();
            return gson.fromJson(body, Outfit.class);

        } else {
            EntityUtils.consume(response.getEntity());
            throw new HttpException(response.getStatusLine().getReasonPhrase());
        }
    }


    /**
     * Replaces the outfit at OUTFIT/{remoteId} with the given JSON. It returns 200 on success and
     * returns 404 instead of throwing when the outfit is missing; every other status throws
     * HttpException.
     */
    public static int put(final long remoteId, final String json) throws ClientProtocolException, IOException, HttpException {
        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        builder.appendPath("" + remoteId);

        final HttpPut method = new HttpPut(builder.build().toString());
        // The content type is set both as a request header here and on the entity below.
        method.addHeader("Content-Type", "application/json");
        Log.d("OutfitMethod", method.getURI().toString());

        final StringEntity stringEntity = new StringEntity(json, org.apache.http.protocol.HTTP.UTF_8);
        stringEntity.setContentType("application/json");
        method.setEntity(stringEntity);

        final HttpClient client = MSDHttpClient.getClient();


        final HttpResponse response = client.execute(method);
        final int responseCode = response.getStatusLine().getStatusCode();

        if (responseCode != HttpStatus.SC_OK) {
            // The body is released before both the 404 return and the throw.
            response.getEntity().consumeContent();

            if (responseCode == HttpStatus.SC_NOT_FOUND) {
                return HttpStatus.SC_NOT_FOUND;
            }

            throw new HttpException(response.getStatusLine().getReasonPhrase());
        }

        return HttpStatus.SC_OK;
    }


    /**
     * Like put, 404 is returned rather than thrown. The body is consumed on every path.
     */
    public static int delete(final long remoteId) throws ClientProtocolException, IOException, HttpException {
        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        builder.appendPath("" + remoteId);

        final HttpDelete method = new HttpDelete(builder.build().toString());
        Log.d("OutfitMethod", method.getURI().toString());

        final HttpClient client = MSDHttpClient.getClient();

        final HttpResponse response = client.execute(method);

        final int responseCode = response.getStatusLine().getStatusCode();
        // Consuming before the status check means neither the return branch nor the throw branch
        // needs its own cleanup.
        EntityUtils.consume(response.getEntity());

        if (responseCode != HttpStatus.SC_OK) {
            if (responseCode == HttpStatus.SC_NOT_FOUND) {
                return HttpStatus.SC_NOT_FOUND;
            }
            throw new HttpException(response.getStatusLine().getReasonPhrase());
        }

        return HttpStatus.SC_OK;
    }

}
