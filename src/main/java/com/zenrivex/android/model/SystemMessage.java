package com.zenrivex.android.model;

/**
 * Push message with a text from the service.
 */
public class SystemMessage extends PushMessage {
    private String text;

    public SystemMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }

    public String getText() {
        return text;
    }
}
