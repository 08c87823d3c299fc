package com.norvinor.familyteam.lib.helpers;

/**
 * A chore as cached under "tasks": the image is the index of its tarea_ drawable, the points are
 * kept as the text the server answered.
 */
public class Task {

    private String id;
    private String name;
    private String image;
    private String points;

    public Task(String id, String name, String image, String points) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.points = points;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getPoints() {
        return points;
    }
}
