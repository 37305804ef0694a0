package com.zenrivex.android.model;

/**
 * One entry of a user's career. start and end are years; end 9999 means up to now, 0 unknown.
 */
public class Career {
    private Company company;
    private String department;
    private int start;
    private int end;

    public Company getCompany() {
        return company;
    }

    public String getDepartment() {
        return department;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
