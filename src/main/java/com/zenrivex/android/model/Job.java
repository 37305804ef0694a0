package com.zenrivex.android.model;

import java.util.ArrayList;

/**
 * A job posted as a Weibo tweet. Field names are the JSON names of the API.
 */
public class Job {
    private String id;
    private String content;
    /**
     * Seconds since the epoch, as text.
     */
    private String time;
    private User user;
    private String thumbnail;
    private String origpic;
    private String source;
    private boolean favorited;
    /**
     * Names of the companies the job is posted for.
     */
    private ArrayList<String> company;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public User getUser() {
        return user;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getOrigpic() {
        return origpic;
    }

    public String getSource() {
        return source;
    }

    public boolean getFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public ArrayList<String> getCompany() {
        return company;
    }
}
