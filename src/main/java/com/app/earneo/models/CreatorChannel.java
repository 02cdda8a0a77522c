package com.app.earneo.models;

/**
 * One of the creator's own channels, offered in the monetization channel picker.
 */
public class CreatorChannel {

    private int id;
    private String channelName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * The only reader of channelName: a picker showing this object displays the name, or null if
     * it was never set.
     */
    @Override
    public String toString() {
        return channelName;
    }
}
