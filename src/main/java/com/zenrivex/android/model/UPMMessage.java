/*
 * The constructor passes only the common fields to PushMessage; from_user and text have no setters
 * and stay null unless set by reflection.
 */
package com.zenrivex.android.model;

/**
 * Push message with a text from another user.
 */
public class UPMMessage extends PushMessage {
    private User from_user;
    private String text;

    public UPMMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }

    public User getFrom_user() {
        return from_user;
    }

    public String getText() {
        return text;
    }
}
