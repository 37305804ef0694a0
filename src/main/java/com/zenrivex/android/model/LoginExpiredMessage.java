/*
 * A PushMessage subtype with no extra state; its constructor passes all five arguments straight to
 * PushMessage.
 */
package com.zenrivex.android.model;

public class LoginExpiredMessage extends PushMessage {

    public LoginExpiredMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }
}
