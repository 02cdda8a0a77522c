/*
 * Mutable record of one video comment, filled through setters; the comment's own id is an int
 * while the channel id is a string, so the two kinds of id are not interchangeable.
 */
package com.app.earneo.models;

/**
 * A comment on a video, with the commenter's channel and rating.
 */
public class Comment {

    private int id;
    private String channelName;
    private String userComment;
    /**
     * A float, so half-star or finer ratings survive; unset it reads 0.0.
     */
    private float rating;
    private String channelImage;
    /**
     * String id of the commenter's channel, separate from the comment's int id above; null until
     * set.
     */
    private String channel_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getChannelImage() {
        return channelImage;
    }

    public void setChannelImage(String channelImage) {
        this.channelImage = channelImage;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }
}
