/*
 * Holds one school of a user's profile; having no setters, its private fields are filled from JSON
 * by Gson.
 */
package com.zenrivex.android.model;

/**
 * One school of a user's education.
 */
public class Education {
    private String school;
    private int year;
    private String department;

    public String getSchool() {
        return school;
    }

    public int getYear() {
        return year;
    }

    public String getDepartment() {
        return department;
    }
}
