/*
 * Holds the HTTP method names and endpoint URLs for the REST layer; every endpoint is BASE_URL
 * plus a fixed path.
 */
package com.cyrolio.myStyleDiary.rest;

public class RESTMethods {

    public static final String DELETE = "DELETE";
    public static final String GET      = "GET";
    public static final String POST     = "POST";
    public static final String PUT      = "PUT";

    /**
     * Read once when the class initializes, from the system property msd.base.url or else the
     * default; setting the property later changes neither this nor the URLs derived from it.
     */
    public static final String BASE_URL = System.getProperty("msd.base.url", "https://diary-backend.example/cms");

    public static final String OUTFIT    = BASE_URL + "/api/outfit";

    public static final String LOCALE   = BASE_URL + "/api/locale";
    public static final String TOKEN    = BASE_URL + "/api/token";

    public static final String RESETPASSWORD    = BASE_URL + "/api/resetpassword";
    public static final String SPONSORED_OUTFIT = BASE_URL + "/api/sponsoredoutfit";
    public static final String USER     = BASE_URL + "/api/user";

}
