/*
 * Wallet entry whose fields are fixed at construction: the raw timestamp is parsed once and kept
 * only as two display strings, while the amount is kept exactly as given.
 */
package com.app.earneo.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One wallet history entry; created_at is split into a display date and time.
 */
public class RnoHistory {

    private String date;
    private String time;
    private String rnoPoints;
    private boolean confirmed;
    private boolean finished;
    private boolean cancelled;

    public RnoHistory(String createdAt, String amount, boolean confirmed, boolean finished,
                      boolean cancelled) throws ParseException {
        // Text that does not start with the year-month-day hour:minute:second pattern throws
        // ParseException, so no entry is built. Parsing and formatting share the default time
        // zone, so the shown clock time matches the input.
        Date created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(createdAt);
        // Locale.ENGLISH keeps month abbreviations in English whatever the device language.
        this.date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(created);
        this.time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(created);
        this.rnoPoints = amount;
        this.confirmed = confirmed;
        this.finished = finished;
        this.cancelled = cancelled;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getRnoPoints() {
        return rnoPoints;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
