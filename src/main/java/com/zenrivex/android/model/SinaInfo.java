/*
 * Mutable holder for a Sina profile summary: description, follower and friend counts, status
 * count, and verification type, flag and reason. Each field has one getter and setter and no other
 * logic.
 */
package com.zenrivex.android.model;

public class SinaInfo {
    private String description;
    /**
     * Follower and friend counts are stored as strings while status_count is a long, so callers
     * must parse these two before doing arithmetic with them.
     */
    private String followers_count;
    private String friends_count;
    private long status_count;
    private long verified_type;
    /**
     * verified is stored apart from verified_type and verified_reason; nothing here keeps the
     * three consistent with each other.
     */
    private boolean verified;
    private String verified_reason;

    public String getVerified_reason() {
        return verified_reason;
    }

    public void setVerified_reason(String verified_reason) {
        this.verified_reason = verified_reason;
    }

    /**
     * Accessor names keep the underscored field names, such as getStatus_count, so code calling
     * them must use these exact spellings.
     */
    public long getStatus_count() {
        return status_count;
    }

    public void setStatus_count(long status_count) {
        this.status_count = status_count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFriends_count() {
        return friends_count;
    }

    public void setFriends_count(String friends_count) {
        this.friends_count = friends_count;
    }

    public String getFollowers_count() {
        return followers_count;
    }

    public void setFollowers_count(String followers_count) {
        this.followers_count = followers_count;
    }

    public long getVerified_type() {
        return verified_type;
    }

    public void setVerified_type(long verified_type) {
        this.verified_type = verified_type;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

}
