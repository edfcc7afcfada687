/*
 * User account calls against USER: fetch by id, create, update and delete, plus a password reset
 * on RESETPASSWORD. Create and reset use the client without Authorization; fetch, update and
 * delete send the token. Results are decoded Users or ProcessorService.Response objects holding
 * status code, success flag and raw body. A status outside a method's accepted set drains the body
 * and throws MSDHttpException with the code, except in resetPassword, which never checks the
 * status.
 */
package com.cyrolio.myStyleDiary.rest.method;

import android.net.Uri;
import android.net.Uri.Builder;
import android.util.Log;

import com.cyrolio.myStyleDiary.rest.MSDHttpClient;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.cyrolio.myStyleDiary.rest.model.User;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService.Response;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UserMethod {

    /**
     * Requests USER/{remoteId}, e.g. USER/5 for id 5; a 200 body is decoded as a User, and any
     * other status throws with its code.
     */
    public static User getSingle(final long remoteId) throws ClientProtocolException, IOException, MSDHttpException {
        final Uri uri = Uri.parse(RESTMethods.USER);

        final Builder builder = uri.buildUpon();

        builder.appendPath("" + remoteId);


        final HttpGet method = new HttpGet(builder.build().toString());

        final HttpClient httpclient = MSDHttpClient.getClient();

        final HttpResponse response = httpclient.execute(method);

        if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {

            final String json = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Gson gson = new Gson();
            return gson.fromJson(json, User.class);

        } else {
            EntityUtils.consume(response.getEntity());
            throw new MSDHttpException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }
    }


    /**
     * Creates a user from JSON without the Authorization header. 201 and 409 both return a
     * Response with success true, so the caller tells a new account from a conflict by code.
     */
    public static Response post(final String json) throws ClientProtocolException, IOException, MSDHttpException {

        final HttpPost method = new HttpPost(RESTMethods.USER);
        Log.d("UserMethod", method.getURI().toString());

        method.addHeader("Content-Type", "application/json");

        // Sent as UTF-8, as the JSON of outfits is.
        final StringEntity stringEntity = new StringEntity(json, org.apache.http.protocol.HTTP.UTF_8);
        method.setEntity(stringEntity);

        final HttpClient client = MSDHttpClient.getSimpleClient();

        final HttpResponse response = client.execute(method);

        final int responseCode = response.getStatusLine().getStatusCode();

        if ( responseCode == HttpStatus.SC_CREATED || responseCode == HttpStatus.SC_CONFLICT) {

            final String body = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Response r = new Response();
            r.success = true;
            r.code = responseCode;
            r.body = body;

            return r;

        } else {
            // Reading the body into a discarded string drains the entity before the exception is
            // thrown.
            EntityUtils.toString(response.getEntity());
            throw new MSDHttpException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }

    }


    /**
     * Updates the user with a PUT of the JSON body to the bare USER path, with no id segment; only
     * 200 returns, and every other status throws after the body is consumed.
     */
    public static Response put(final String json) throws ClientProtocolException, IOException, MSDHttpException {
        final Uri uri = Uri.parse(RESTMethods.USER);

        final Builder builder = uri.buildUpon();

        final HttpPut method = new HttpPut(builder.build().toString());
        Log.d("UserMethod", method.getURI().toString());
        method.addHeader("Content-Type", "application/json");

        final StringEntity stringEntity = new StringEntity(json, org.apache.http.protocol.HTTP.UTF_8);
        method.setEntity(stringEntity);

        final HttpClient client = MSDHttpClient.getClient();


        final HttpResponse response = client.execute(method);
        final int responseCode = response.getStatusLine().getStatusCode();

        if ( responseCode == HttpStatus.SC_OK ) {

            final String body = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Response r = new Response();
            r.success = true;
            r.code = responseCode;
            r.body = body;

            return r;

        } else {
            response.getEntity().consumeContent();
            throw new MSDHttpException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }

    }


    /**
     * Sends DELETE to the bare USER path with no id segment; the request carries only the headers
     * the authorized client adds.
     */
    public static Response delete() throws ClientProtocolException, IOException, MSDHttpException {
        final Uri uri = Uri.parse(RESTMethods.USER);

        final Builder builder = uri.buildUpon();

        final HttpDelete method = new HttpDelete(builder.build().toString());

        final HttpClient client = MSDHttpClient.getClient();

        final HttpResponse response = client.execute(method);

        final int responseCode = response.getStatusLine().getStatusCode();

        // Every status below 400 counts as success, so 200, 204 or any 3xx returns a Response,
        // while 404 or 500 throws.
        if ( responseCode < 400 ) {

            final String body = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
            final Response r = new Response();
            r.success = true;
            r.code = responseCode;
            r.body = body;
            return r;

        } else {
            EntityUtils.consume(response.getEntity());
            throw new MSDHttpException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        }
    }


    // **** RESET *****

    public static Response resetPassword(final String login) throws ClientProtocolException, IOException {
        // Posts the login as a single URL-encoded form field and reports only the status code; an
        // error status is returned rather than thrown.
        final HttpPost method = new HttpPost(RESTMethods.RESETPASSWORD);

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("login", login));
        method.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        final HttpClient client = MSDHttpClient.getSimpleClient();

        final HttpResponse response = client.execute(method);

        final int responseCode = response.getStatusLine().getStatusCode();
        // Consumed because the body is never read; this releases the connection.
        EntityUtils.consume(response.getEntity());

        final ProcessorService.Response r = new ProcessorService.Response();
        // Only code is filled in, and success and body keep the defaults of Response, so callers
        // judge the outcome from code.
        r.code = responseCode;

        return r;
    }



}
