/*
 * Static final switches: every debug flag is off, the light theme is on, and the endorse feature
 * is off.
 */
package com.zenrivex.android;

public class ZenrivexSettings {

	public static final boolean DEBUG = false;
	public static final boolean API_DEBUG = false;
	public static final boolean DB_DEBUG = false;
	public static final boolean THEME_ISLIGHT = true;
	public static final boolean ENABLE_ENDORSE = false;
    public static final boolean LOC_DEBUG = false;
}
