package com.cyrolio.myStyleDiary.rest.model;

/**
 * The JSON body sent to create a user or change the password.
 */
public class LoginData {

    /**
     * Public fields only; this class does not check either value.
     */
    public String login;
    public String password;
}
