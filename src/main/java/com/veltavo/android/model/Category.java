package com.veltavo.android.model;

/**
 * A video category; position is its place in the team's ordered list.
 */
public class Category {
    private Long id;
    private String name;
    private int position;

    public Category(Long id, String name, int position) {
        this.id = id;
        this.name = name;
        this.position = position;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
