package com.seldalio.soundamplifier;

/**
 * One recording as Adapter shows it: title, size and duration texts, and a drawable resource id.
 */
public class Ivaan {

    private final String title;
    private final String size;
    private final String duration;
    private final int image;

    public Ivaan(String title, String size, String duration, int image) {
        this.title = title;
        this.size = size;
        this.duration = duration;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }

    public int getImage() {
        return image;
    }
}
