/*
 * Shared SQLite database file name and schema version used when the DAO classes open the database.
 */
package com.zenrivex.android.dao;

public interface DatabaseConstants {
    public static final String DATABASE_NAME = "zenrivex.db"; //$NON-NLS-1$
    public static final int DATABASE_VERSION = 2;
}
