/*
 * A tag known only by name; ProcessorService links each to a tag row.
 */
package com.cyrolio.myStyleDiary.rest.model;

import java.io.Serializable;

public class Tag implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public Tag(String name) {
        this.name = name;
    }
}
