/*
 * Outfits returned by an outfit GET, serializable for result broadcasts.
 */
package com.cyrolio.myStyleDiary.rest.model;

import java.io.Serializable;
import java.util.List;

public class OutfitResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Outfit> outfits;
}
