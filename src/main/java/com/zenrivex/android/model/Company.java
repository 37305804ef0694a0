package com.zenrivex.android.model;

import java.util.ArrayList;

/**
 * A company where friends of the user work: its job count and the friends inside.
 */
public class Company {
    private String id;
    private String name;
    private long count;
    private ArrayList<User> insiders;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public ArrayList<User> getInsiders() {
        return insiders;
    }
}
