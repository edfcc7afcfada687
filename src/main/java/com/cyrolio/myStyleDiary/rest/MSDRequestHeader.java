/*
 * Holds four optional identity and credential strings, each null until set. Every setter returns
 * this, so values can be set in one chained expression such as new
 * MSDRequestHeader().setLogin(a).setPasswordHash(b).
 */
package com.cyrolio.myStyleDiary.rest;

public class MSDRequestHeader {
    private String userAgent        = null;
    private String facebookAuthToken= null;
    private String login            = null;
    private String passwordHash     = null;

    public String getUserAgent() {
        return userAgent;
    }
    public MSDRequestHeader setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getFacebookAuthToken() {
        return facebookAuthToken;
    }
    public MSDRequestHeader setFacebookAuthToken(String facebookAuthToken) {
        this.facebookAuthToken = facebookAuthToken;
        return this;
    }

    public String getLogin() {
        return login;
    }
    public MSDRequestHeader setLogin(String login) {
        this.login = login;
        return this;
    }

    public String getPasswordHash() {
        return passwordHash;
    }
    public MSDRequestHeader setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
        return this;
    }
}
