package com.zenrivex.android.model;

/**
 * Push message telling of a new comment.
 */
public class CommentMessage extends PushMessage {
    private Comment comment;

    public CommentMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }

    public Comment getComment() {
        return comment;
    }
}
