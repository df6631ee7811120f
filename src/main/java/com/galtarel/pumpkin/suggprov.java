/*
 * Supplies recent-search suggestions, saving past queries under a fixed authority string.
 */
package com.galtarel.pumpkin;

import android.content.SearchRecentSuggestionsProvider;

public class suggprov extends SearchRecentSuggestionsProvider{

    public suggprov() {
        setupSuggestions("com.com.example.com.example.suggprov", DATABASE_MODE_QUERIES);
    }
}
