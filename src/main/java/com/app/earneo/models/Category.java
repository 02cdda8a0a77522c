package com.app.earneo.models;

/**
 * A video category; stored in preferences with Gson, so the field names are the stored keys.
 */
public class Category {

    private String category_id;
    private String category_name;
    /**
     * Picker state only; InterestingCategory sends just the ids of categories with this flag set.
     */
    private boolean selected;

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Converting to text gives only the name, which is null if no name was set.
     */
    @Override
    public String toString() {
        return category_name;
    }
}
