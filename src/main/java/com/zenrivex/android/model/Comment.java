package com.zenrivex.android.model;

/**
 * A comment on a job; time is in seconds since the epoch.
 */
public class Comment {
    private User user;
    private String content;
    private long time;
    private Job parent;

    public User getUser() {
        return user;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public Job getParent() {
        return parent;
    }
}
