/*
 * Mutable playlist record filled through setters; all five fields are strings, the video count
 * included.
 */
package com.app.earneo.models;

/**
 * A playlist; isSelected is "1" when the video at hand is already in it.
 */
public class PlaylistModel {

    private String playlistId;
    private String name;
    private String picture;
    /**
     * The count is not parsed, so arithmetic needs Integer.parseInt with a guard for null or
     * non-numeric text.
     */
    private String total_videos;
    /**
     * A string, not a boolean: test it with "1".equals(isSelected) so that a null value reads as
     * not selected.
     */
    private String isSelected;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getTotal_videos() {
        return total_videos;
    }

    public void setTotal_videos(String total_videos) {
        this.total_videos = total_videos;
    }

    public String getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }
}
