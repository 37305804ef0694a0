/*
 * Recent-search suggestion provider built on the platform's SearchRecentSuggestionsProvider,
 * storing past queries.
 */
package com.zenrivex.android.provider;

import android.content.SearchRecentSuggestionsProvider;

public class AllJobsRecentSearchProvider extends SearchRecentSuggestionsProvider {
    /**
     * Code that saves queries must use this same AUTHORITY and MODE, or the saved queries will not
     * appear here.
     */
    public static final String AUTHORITY = "com.zenrivex.android.provider.AllJobsRecentSearchProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public AllJobsRecentSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
