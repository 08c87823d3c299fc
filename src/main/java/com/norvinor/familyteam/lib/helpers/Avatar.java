/*
 * Holds one avatar's cached fields: id, name, picture, rotation, points and the prize chosen as
 * its goal. HelperMethods.getAvatarById builds it from the cache.
 */
package com.norvinor.familyteam.lib.helpers;

/**
 * A family member as cached under "avatars", with the prize chosen as its goal (null if none).
 */
public class Avatar {

    private String id;
    private String name;
    private String image;
    private int image_rotation;
    private int points;
    /**
     * Null when the cached entry has no prize_id, or when that prize is not cached under "items".
     */
    private Prize prize;

    /**
     * Id and prize have no setter, so they stay as built. The other fields may change, for example
     * before HelperHttpRequest.editAvatar posts them.
     */
    public Avatar(String id, String name, String image, int image_rotation, int points, Prize prize) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_rotation = image_rotation;
        this.points = points;
        this.prize = prize;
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

    public Prize getPrize() {
        return prize;
    }
}
