package com.zenrivex.android.model;

/**
 * Push message telling of a new job at a company where friends of the user work.
 */
public class NewCircleTweetMessage extends NewTweetMessage {

    public NewCircleTweetMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }
}
