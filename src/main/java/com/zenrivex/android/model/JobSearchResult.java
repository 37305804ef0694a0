/*
 * Mutable holder for a job search result: a list of Job items, a count, a followed flag and
 * highlight words. Every field has one getter and setter with no checks. Setters store the
 * caller's list reference itself, so later changes to that list show through here.
 */
package com.zenrivex.android.model;

import java.util.ArrayList;

public class JobSearchResult {

    private ArrayList<String> highlight_words;
    /**
     * Nothing here ties count to the size of content; each is set on its own.
     */
    private long count;
    private boolean followed;
    private ArrayList<Job> content;

    public ArrayList<String> getHighlight_words() {
        return highlight_words;
    }

    public void setHighlight_words(ArrayList<String> highlight_words) {
        this.highlight_words = highlight_words;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public ArrayList<Job> getContent() {
        return content;
    }

    public void setContent(ArrayList<Job> content) {
        this.content = content;
    }

}
