/*
 * A token together with the user it belongs to.
 */
package com.cyrolio.myStyleDiary.rest.model;

public class TokenResponse {

    public String token;
    public User user;
}
