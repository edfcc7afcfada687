/*
 * A server user: its numeric id and login name.
 */
package com.cyrolio.myStyleDiary.rest.model;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String login;
}
