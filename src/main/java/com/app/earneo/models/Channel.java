/*
 * Mutable channel record, built either empty and filled through setters, as the channel picker
 * does from JSON, or through the nine-argument constructor. Being Serializable, the whole object
 * travels in an Intent extra, including the picker's selected flag and the social links, so every
 * field added here must be serializable too.
 */
package com.app.earneo.models;

import java.io.Serializable;

/**
 * A channel as listed or opened; passed to CreateChannel as a Serializable extra.
 */
public class Channel implements Serializable {

    /**
     * Ids are kept as strings; the channel picker joins the selected ones with commas to build its
     * save request.
     */
    private String channelId;
    private String userId;
    private String title;
    private String picture;
    private String cover;
    private String description;
    /**
     * Counts are ints, while the social links and tag fields below are strings that stay null
     * until their setters run.
     */
    private int noofvideos;
    private int noofsubscribers;
    private boolean subscribed;
    private String fbLink;
    private String twitterLink;
    private String instaLink;
    /**
     * InterestingChannel.saveChannels keeps only channels whose flag is true; it starts false on
     * every new object, so nothing is pre-selected.
     */
    private boolean selected;
    private String tag_id;
    private String tag_name;

    public Channel() {
    }

    /**
     * Note the argument order: subscribed comes before noofsubscribers, the reverse of the field
     * order; the links, selected flag and tag fields keep their defaults.
     */
    public Channel(String channelId, String userId, String title, String picture, String cover,
                   String description, int noofvideos, boolean subscribed, int noofsubscribers) {
        this.channelId = channelId;
        this.userId = userId;
        this.title = title;
        this.picture = picture;
        this.cover = cover;
        this.description = description;
        this.noofvideos = noofvideos;
        this.subscribed = subscribed;
        this.noofsubscribers = noofsubscribers;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getCover() {
        return cover;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNoofvideos() {
        return noofvideos;
    }

    public void setNoofvideos(int noofvideos) {
        this.noofvideos = noofvideos;
    }

    public int getNoofsubscribers() {
        return noofsubscribers;
    }

    public void setNoofsubscribers(int noofsubscribers) {
        this.noofsubscribers = noofsubscribers;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getFbLink() {
        return fbLink;
    }

    public void setFbLink(String fbLink) {
        this.fbLink = fbLink;
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public void setTwitterLink(String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public String getInstaLink() {
        return instaLink;
    }

    public void setInstaLink(String instaLink) {
        this.instaLink = instaLink;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }

    public String getTag_name() {
        return tag_name;
    }

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }
}
