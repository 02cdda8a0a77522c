/*
 * Mutable video record filled through setters, as the history screen does from JSON; only the
 * fields a given screen sets carry meaning, and the rest stay null or false. Being Serializable,
 * the whole object is handed between screens, so any added field must be serializable too. Views,
 * duration, amount and date are kept as the strings delivered, not parsed.
 */
package com.app.earneo.models;

import java.io.Serializable;

/**
 * One video as shown in the lists; passed between screens as a Serializable extra.
 */
public class Video implements Serializable {

    /**
     * The history parser fills this from video_tape_id, and channelId from channel_id.
     */
    private String id;
    private String title;
    private String thumbnail;
    private String channelImageURL;
    private String channelName;
    private String channelId;
    /**
     * Views and duration are display text; counting or sorting by them needs parsing first.
     */
    private String views;
    private String duration;
    private String subtitleUrl;
    private String date;
    /**
     * Read back with is_wish(); the field, getter and setter all keep the underscored name.
     */
    private boolean is_wish;
    /**
     * Pay-per-view goes with the amount and currency strings below; nothing here checks that they
     * are set when the flag is true.
     */
    private boolean pay_per_view;
    private String amount;
    private String currency;
    private String notes;
    private String shareUrl;
    private boolean paidStatus;
    /**
     * subscriberStatus is a string while paidStatus is a boolean, so the two are tested
     * differently.
     */
    private String subscriberStatus;
    private String type_of_payment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getChannelImageURL() {
        return channelImageURL;
    }

    public void setChannelImageURL(String channelImageURL) {
        this.channelImageURL = channelImageURL;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean is_wish() {
        return is_wish;
    }

    public void setIs_wish(boolean is_wish) {
        this.is_wish = is_wish;
    }

    public boolean isPay_per_view() {
        return pay_per_view;
    }

    public void setPay_per_view(boolean pay_per_view) {
        this.pay_per_view = pay_per_view;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setPaidStatus(boolean paidStatus) {
        this.paidStatus = paidStatus;
    }

    public void setSubscriberStatus(String subscriberStatus) {
        this.subscriberStatus = subscriberStatus;
    }

    public void setType_of_payment(String type_of_payment) {
        this.type_of_payment = type_of_payment;
    }
}
