package com.cyrolio.myStyleDiary.rest.model;

import java.io.Serializable;
import java.util.List;

/**
 * An outfit as the server sends and receives it; sponsored outfits use the same shape.
 */
public class Outfit implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String caption;
    public long createdAt;
    public long updatedAt;
    public String imageUrl;
    public String publicUrl;
    public String sponsoredUrl;
    /**
     * Boxed, so a missing mood or weather stays null rather than 0.
     */
    public Long moodId;
    public Long weatherId;
    public List<Tag> tags;
    public boolean isLikedByCurrentUser;
}
