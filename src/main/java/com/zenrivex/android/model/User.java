/*
 * Profile data of one user, parsed from JSON by Gson in FriendsListFragment and written back to
 * JSON for ProfileActivity, so field names must match the JSON keys.
 */
package com.zenrivex.android.model;

import java.util.ArrayList;

/**
 * A user of the service with the profile of his Weibo account.
 */
public class User {
    private String id;
    private String nickname;
    private String face;
    private String location;
    private ArrayList<Career> career;
    private ArrayList<Education> education;
    /**
     * sinainfo and tencentweiboinfo keep the JSON key spelling; renaming either field would leave
     * it null after parsing.
     */
    private SinaInfo sinainfo;
    private TencentWeiboInfo tencentweiboinfo;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFace() {
        return face;
    }

    public String getLocation() {
        return location;
    }

    public ArrayList<Career> getCareer() {
        return career;
    }

    public ArrayList<Education> getEducation() {
        return education;
    }

    public SinaInfo getSinainfo() {
        return sinainfo;
    }

    public TencentWeiboInfo getTencentweiboinfo() {
        return tencentweiboinfo;
    }
}
