/*
 * Marks and unmarks a like on an outfit by sending PUT or DELETE to the outfit's like sub-resource
 * with the authorized client. Both methods return the server's status code unchecked and never
 * throw on an error status, so the caller decides what counts as success.
 */
package com.cyrolio.myStyleDiary.rest.method;

import android.net.Uri;
import android.net.Uri.Builder;
import android.util.Log;

import com.cyrolio.myStyleDiary.rest.MSDHttpClient;
import com.cyrolio.myStyleDiary.rest.RESTMethods;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;

public class OutfitLikeMethod {


    /**
     * Sends PUT to OUTFIT/{remoteId}/like and returns the raw status code without checking it; the
     * response body is consumed unread, which releases the connection.
     */
    public static int put(final long remoteId) throws ClientProtocolException, IOException, HttpException {
        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        // For remoteId 42 these two segments give OUTFIT + "/42/like".
        builder.appendPath("" + remoteId);
        builder.appendPath("like");

        final HttpPut method = new HttpPut(builder.build().toString());
        Log.d("OutfitLikeMethod", method.getURI().toString());

        final HttpClient client = MSDHttpClient.getClient();


        final HttpResponse response = client.execute(method);
        final int responseCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        return responseCode;
    }


    /**
     * Removes the like with DELETE on the same path that put uses, and returns the raw status code
     * in the same way.
     */
    public static int delete(final long remoteId) throws IOException, HttpException {
        final Uri uri = Uri.parse(RESTMethods.OUTFIT);

        final Builder builder = uri.buildUpon();

        builder.appendPath("" + remoteId);
        builder.appendPath("like");

        final HttpDelete method = new HttpDelete(builder.build().toString());
        Log.d("OutfitLikeMethod", method.getURI().toString());

        final HttpClient client = MSDHttpClient.getClient();

        final HttpResponse response = client.execute(method);
        final int responseCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        return responseCode;
    }



}
