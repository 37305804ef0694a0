/*
 * Hosts SearchAllJobsFragment for search intents. Each ACTION_SEARCH intent sets the action bar
 * title and the fragment's query and saves the query as a recent suggestion. A new intent replaces
 * the stored one and restarts the fragment's search. Up navigation goes to HomeActivity unless the
 * intent carries from_subscription, in which case the activity just finishes.
 */
package com.zenrivex.android.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;
import com.zenrivex.android.provider.AllJobsRecentSearchProvider;

public class SearchAllJobsResultActivity extends BaseSlideFragmentActivity {

  private static final String TAG = "com.zenrivex.android.searchresult";

  /**
   * Fragment declared in the layout under android.R.id.list; it must be looked up before
   * handleIntent passes it the query.
   */
  private SearchAllJobsFragment mFragment;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setSupportProgressBarIndeterminateVisibility(false);
    setContentView(R.layout.activity_search_alljobs);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // 先生成job list fragment后再解析
    mFragment = (SearchAllJobsFragment) getSupportFragmentManager()
        .findFragmentById(android.R.id.list);
    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // 必须接着明确的覆盖原始的intent
    setIntent(intent);
    // handleIntent stores the new query on the fragment before refresh, so later follow actions
    // use it too.
    mFragment.setListShown(false);
    handleIntent(intent);
    Bundle bundle = new Bundle();    
    bundle.putString("query", intent.getStringExtra(SearchManager.QUERY));
    bundle.putLong("currentpage", 1);
    mFragment.refresh(bundle);

  };

  private void handleIntent(Intent intent) {

    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      search(intent.getStringExtra(SearchManager.QUERY));
      // The authority and mode must match the provider's declared configuration, or saving the
      // query fails.
      SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
    		  AllJobsRecentSearchProvider.AUTHORITY, AllJobsRecentSearchProvider.MODE);
      suggestions.saveRecentQuery(
          intent.getStringExtra(SearchManager.QUERY), null);
    }
  }

  private void search(String query) {
    getSupportActionBar().setTitle(query);
    mFragment.setQuery(query);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
    case android.R.id.home:
      // Screens opened from a subscription return by finishing; otherwise HomeActivity is brought
      // to the front and the activities above it are cleared.
      if (!getIntent().getBooleanExtra("from_subscription",
          false)) {
        Intent inital_activity = new Intent(this, HomeActivity.class);
        inital_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(inital_activity);
      } else {
        finish();
      }
      handled = true;
      break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  };

}
