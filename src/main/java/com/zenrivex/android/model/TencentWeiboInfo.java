/*
 * Mutable holder for a Tencent Weibo profile summary: description, friend, follower and statuses
 * counts, verification reason and three int flags. Fields are read and written only through
 * getters and setters, with no checks.
 */
package com.zenrivex.android.model;

public class TencentWeiboInfo {
    private String description;
    /**
     * As in SinaInfo, friend and follower counts are strings while statuses_count is a long.
     */
    private String friends_count;
    private String followers_count;
    private String verified_reason;
    private long statuses_count;
    /**
     * isrealname, isvip and isent are ints rather than booleans, so any int can be stored; this
     * class gives no meaning to particular values.
     */
    private int isrealname;
    private int isvip;
    private int isent;

    public int getIsent() {
        return isent;
    }

    public void setIsent(int isent) {
        this.isent = isent;
    }

    public int getIsvip() {
        return isvip;
    }

    public void setIsvip(int isvip) {
        this.isvip = isvip;
    }

    public int getIsrealname() {
        return isrealname;
    }

    public void setIsrealname(int isrealname) {
        this.isrealname = isrealname;
    }

    /**
     * Named statuses_count here but status_count in SinaInfo, so code handling both profile types
     * must call the matching accessor.
     */
    public long getStatuses_count() {
        return statuses_count;
    }

    public void setStatuses_count(long statuses_count) {
        this.statuses_count = statuses_count;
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

    public String getVerified_reason() {
        return verified_reason;
    }

    public void setVerified_reason(String verified_reason) {
        this.verified_reason = verified_reason;
    }

}
