package com.zenrivex.android.model;

/**
 * A recommendation written for a user; time is in seconds since the epoch.
 */
public class Endorse {
    private User user;
    private String text;
    private long time;

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}
