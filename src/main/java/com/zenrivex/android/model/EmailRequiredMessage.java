/*
 * A PushMessage subtype that adds no state and forwards all five constructor arguments unchanged.
 */
package com.zenrivex.android.model;

public class EmailRequiredMessage extends PushMessage {

    public EmailRequiredMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }
}
