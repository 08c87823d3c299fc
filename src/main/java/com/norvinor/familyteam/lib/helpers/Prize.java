/*
 * Holds one prize's fields. HelperMethods fills the name from the cached "description", and
 * HelperHttpRequest.editPrize posts it back under that key.
 */
package com.norvinor.familyteam.lib.helpers;

/**
 * A prize as cached under "items", where its name is kept as "description".
 */
public class Prize {

    /**
     * The id in the cache, matched as a string by the lookups.
     */
    private String id;
    private String name;
    private String image;
    private int image_rotation;
    private int points;

    /**
     * Only the id has no setter; name, image, rotation and points may change before an edit is
     * posted.
     */
    public Prize(String id, String name, String image, int image_rotation, int points) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_rotation = image_rotation;
        this.points = points;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getImage_rotation() {
        return image_rotation;
    }

    public void setImage_rotation(int image_rotation) {
        this.image_rotation = image_rotation;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
