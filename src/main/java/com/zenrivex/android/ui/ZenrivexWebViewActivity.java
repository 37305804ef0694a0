/*
 * Opens the URI from the starting intent in a WebView with JavaScript enabled, and offers an
 * action that opens the same URI in an external app. The inner WebViewClient keeps link navigation
 * inside the view and drives the action bar's progress spinner. The spinner is shown when a page
 * starts and hidden when it finishes or fails. The home button closes the activity.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.zenrivex.android.R;
import com.zenrivex.android.util.Tools;

/**
 * ZenrivexWebViewActivity for open the intent's URI in a web view
 * 
 */
public class ZenrivexWebViewActivity extends BaseFragmentActivity {
	private static final String TAG = "com.zenrivex.android.WebViewActivity";
	private WebView mWebView;
	private Uri mUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because window features can't be
		// requested once content is set; without it the progress spinner could not be shown.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// The spinner starts hidden; ProgressWebClient turns it on when the first page starts.
		setSupportProgressBarIndeterminateVisibility(false);
		mUri = getIntent().getData();
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Setting any WebViewClient keeps followed links loading in this view instead of handing
		// them to another app.
		mWebView.setWebViewClient(new ProgressWebClient());
		mWebView.loadUrl(mUri.toString());
		setContentView(mWebView);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.add(getString(R.string.open_in_brower));
		refreshItem.setIcon(R.drawable.ic_action_open_in_browser_inverse);
		// open in browser button should set as Always Show
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// open the same URI with the mobile browser
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with the same URI lets the system pick an installed app to open it.
				intent.setData(mUri);
				startActivity(intent);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class ProgressWebClient extends WebViewClient {

		boolean flag = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Tools.debugLog(TAG, "onPageStarted:" + url);
			super.onPageStarted(view, url, favicon);
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Tools.debugLog(TAG, "onPageFinished:" + url);
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Tools.debugLog(TAG, "onReceivedError: " + failingUrl + description);
			// An error also hides the spinner, so it doesn't keep spinning after a failed load.
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
