/*
 * Plain mutable holder for a set of whole-number channel totals, filled field by field through
 * setters and read back through getters; it computes nothing itself and refers to no other class.
 */
package com.app.earneo.models;

/**
 * Totals for the creator's channels.
 */
public class Analytics {

    private int totalVideos;
    private int totalViews;
    private int likes;
    private int dislikes;
    private int comments;
    /**
     * Both amounts are ints, so any fractional coin or money value must be rounded or scaled by
     * whoever calls the setter; a field that is never set reads as zero.
     */
    private int coinsAmount;
    private int moneyAmount;

    public int getTotalVideos() {
        return totalVideos;
    }

    public void setTotalVideos(int totalVideos) {
        this.totalVideos = totalVideos;
    }

    public int getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(int totalViews) {
        this.totalViews = totalViews;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getCoinsAmount() {
        return coinsAmount;
    }

    public void setCoinsAmount(int coinsAmount) {
        this.coinsAmount = coinsAmount;
    }

    public void setMoneyAmount(int moneyAmount) {
        this.moneyAmount = moneyAmount;
    }
}
