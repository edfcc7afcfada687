package com.cyrolio.myStyleDiary.rest.model;

import java.io.Serializable;
import java.util.List;

/**
 * Sponsored outfits with the number of the user's own outfits to show between two of them.
 */
public class SponsoredOutfitResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serializable fields, so the response can travel inside an Intent extra.
     */
    public int interval;
    public List<Outfit> outfits;
}
