package com.zenrivex.android.model;

import java.util.ArrayList;

/**
 * The comments of a job.
 */
public class CommentSearchResult {
    private ArrayList<Comment> content;

    public ArrayList<Comment> getContent() {
        return content;
    }
}
