/*
 * Requests an API token with a GET to TOKEN, sending login and password as request headers and
 * using the client without Authorization. Whatever the status, the result comes back inside a
 * ProcessorService.Response; only exceptions count as failures.
 */
package com.cyrolio.myStyleDiary.rest.method;

import android.accounts.NetworkErrorException;
import android.util.Log;

import com.cyrolio.myStyleDiary.rest.MSDHttpClient;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TokenMethod {

    public static ProcessorService.Response get(final String login, final String password) throws NetworkErrorException {

        final HttpGet method = new HttpGet(RESTMethods.TOKEN);

        method.setHeader("login", login);
        method.setHeader("password", password);

        final DefaultHttpClient httpClient = MSDHttpClient.getSimpleClient();
        Log.d("HTTP-TokenClient", method.toString());

        try {

            final HttpResponse response = httpClient.execute(method);

            final Response r = new Response();

            r.code = response.getStatusLine().getStatusCode();

            // success only means the exchange completed: a 401 still comes back with success true
            // and code 401, so callers must inspect code.
            r.success = true;

            r.body = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);

            return r;

        } catch (final Exception e) {
            // Any exception from executing the request or reading the body is rethrown wrapped in
            // NetworkErrorException.
            throw new NetworkErrorException(e);
        }
    }
}
