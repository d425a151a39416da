package com.welsavan.survivaltools.model;

/**
 * A stored map marker. The color is "0" green, "1" red or "2" blue, and the position is
 * "latitude longitude" with one space.
 */
public class Marker {

    private String title;
    private String color;
    private String position;

    public Marker(String title, String color, String position) {
        this.title = title;
        this.color = color;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public String getPosition() {
        return position;
    }
}
