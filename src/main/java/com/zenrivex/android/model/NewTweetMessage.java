/*
 * A PushMessage that also carries a Job in its tweet field. The constructor leaves tweet null, so
 * it is filled only through setTweet.
 */
package com.zenrivex.android.model;

public class NewTweetMessage extends PushMessage {
    private Job tweet;

    public NewTweetMessage(String id, String state, String json_value, long time, String type) {
        super(id, state, json_value, time, type);
    }

    public Job getTweet() {
        return tweet;
    }

    public void setTweet(Job tweet) {
        this.tweet = tweet;
    }
}
