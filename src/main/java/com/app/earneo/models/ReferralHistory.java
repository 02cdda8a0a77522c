/*
 * Mutable record of one referred sign-up, filled through setters; earnings and sign-up time are
 * stored as the strings given, with no number or date parsing, so any formatting is left to the
 * reader.
 */
package com.app.earneo.models;

/**
 * A user who signed up with the current user's referral link.
 */
public class ReferralHistory {

    private int id;
    private String email;
    private String totalEarnings;
    private String referredAt;

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTotalEarnings() {
        return totalEarnings;
    }

    public void setTotalEarnings(String totalEarnings) {
        this.totalEarnings = totalEarnings;
    }

    public String getReferredAt() {
        return referredAt;
    }

    public void setReferredAt(String referredAt) {
        this.referredAt = referredAt;
    }
}
