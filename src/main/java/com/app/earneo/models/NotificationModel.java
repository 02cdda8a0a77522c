/*
 * Mutable record of one notification, filled through setters; every field, status and type
 * included, is a string, so callers compare them with string equality rather than as numbers or
 * enums.
 */
package com.app.earneo.models;

/**
 * One entry of the user's notification list.
 */
public class NotificationModel {

    private String message;
    private String picture;
    /**
     * Held as the raw string given, with no parsing or checking.
     */
    private String notification_status;
    private String type;
    /**
     * Both ids stay null unless their setters run, so a reader must handle either being absent.
     */
    private String channel_id;
    private String video_tape_id;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getNotification_status() {
        return notification_status;
    }

    public void setNotification_status(String notification_status) {
        this.notification_status = notification_status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getVideo_tape_id() {
        return video_tape_id;
    }

    public void setVideo_tape_id(String video_tape_id) {
        this.video_tape_id = video_tape_id;
    }
}
