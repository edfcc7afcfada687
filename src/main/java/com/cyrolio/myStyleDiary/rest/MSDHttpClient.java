/*
 * Builds Apache HttpClient instances for the REST calls. getSimpleClient returns a fresh client
 * with 5-second timeouts and an interceptor that stamps the app's User-Agent and logs each
 * request. getClient extends that client with a second interceptor that adds the Authorization
 * header. Every call creates a new client, so callers share no connection state; the only shared
 * inputs are MSDApplication's static fields, read when a request is sent.
 */
package com.cyrolio.myStyleDiary.rest;

import android.util.Log;

import com.cyrolio.myStyleDiary.MSDApplication;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestUserAgent;

public class MSDHttpClient {

    public static DefaultHttpClient getSimpleClient() {
        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpParams p = httpclient.getParams();
        // Both limits are in milliseconds: this one bounds the wait for data on an open socket,
        // and the next one bounds how long connecting may take.
        HttpConnectionParams.setSoTimeout(p, 5000);
        HttpConnectionParams.setConnectionTimeout(p, 5000);

        // Dropping the library's default User-Agent interceptor leaves the custom interceptor
        // below as the only source of that header.
        httpclient.removeRequestInterceptorByClass(RequestUserAgent.class);
        httpclient.addRequestInterceptor(new HttpRequestInterceptor() {

            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException,
                    IOException {
                request.setHeader(HTTP.USER_AGENT,
                        MSDApplication.PACKAGE_NAME + "-" + MSDApplication.VERSION);
                Log.d("SimpleClient", "------------");
                Log.d("SimpleClient", request.getRequestLine().getMethod().toString());
                Log.d("SimpleClient", request.getRequestLine().getUri().toString());
                Log.d("SimpleClient", request.getAllHeaders().toString());
                Log.d("SimpleClient", request.getParams().toString());
                Log.d("SimpleClient", "------------");
            }

        });

        return httpclient;
    }

    public static DefaultHttpClient getClient() {
        DefaultHttpClient httpclient = getSimpleClient();

        httpclient.addRequestInterceptor(new HttpRequestInterceptor() {

            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException,
                    IOException {
                // The token is read inside process, so the request carries the token's value at
                // execution time, not its value when the client was built.
                request.setHeader("Authorization", "BravoGirlToken token=" + MSDApplication.MSD_TOKEN);
            }

        });

        return httpclient;

    }

}
