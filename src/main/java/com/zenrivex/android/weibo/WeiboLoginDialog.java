/*
 * Shows a login web page inside a dialog and watches its navigation for the callback address.
 * While pages load, the WebView's client shows a progress dialog. When a finished page starts with
 * the callback URL, the client reads the host's cookie, saves it to default shared preferences,
 * tells WeiboLoginListener of success or failure and closes the dialog. Load errors are reported
 * through the same listener.
 */
package com.zenrivex.android.weibo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zenrivex.android.R;
import com.zenrivex.android.util.Tools;

@SuppressLint("SetJavaScriptEnabled")
public class WeiboLoginDialog extends Dialog {
	private static final String MY_DOMAIN = "www.jobsite.example";
	private static final String TAG = "WeiboLoginDialog";
	

	private SharedPreferences mPrefs;
	/**
	 * Content size in density-independent units, width then height. initViews multiplies these
	 * values by the screen density.
	 */
	private static final float DIMENSIONS_LANDSCAPE[] = { 460, 280 };

	private static final float DIMENSIONS_PORTRAIT[] = { 320, 420 };
	private WeiboLoginListener mListener;

	private String mUrl;
	private WebView mWebView = null;

	private ProgressDialog mProgressDialog = null;
	private LinearLayout mContent = null;

	/**
	 * onPageFinished matches this prefix to recognise the end of login.
	 */
	public static String getCallbackUrl() {
		return "https://www.jobsite.example/sina/mobile_callback";
	}


	Gson gson = new Gson();

	/**
	 * Leaves the URL, listener and preferences unset.
	 */
	public WeiboLoginDialog(Context context) {
		super(context);
	}

	public WeiboLoginDialog(Context context, String url,
			WeiboLoginListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is added, which is why this runs
		// before initViews.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		initViews();
	}

	private void initViews(){
		// progressDialog
		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog.setMessage(getContext().getResources().getString(R.string.loading));

		// webviewcontent
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);

		// get screen info
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;

		// A screen taller than it is wide picks the portrait size. At density 2.0 that is
		// 320*2+0.5 = 640 by 420*2+0.5 = 840 pixels; the added 0.5 rounds to the nearest pixel.
		float[] dimensions = (display.getWidth() < display.getHeight())? DIMENSIONS_PORTRAIT: DIMENSIONS_LANDSCAPE;

		// set webviewcontent
		this.addContentView(mContent, new ViewGroup.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1]
						* scale + 0.5f)));

		// set webview
		CookieSyncManager.createInstance(getContext());
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The client below shows and hides the progress dialog and detects the callback page.
		mWebView.setWebViewClient(new WeiboLoginWebClient());
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mContent.addView(mWebView);
		
		// open website
		mWebView.loadUrl(mUrl);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// CookieSyncManager.createInstance ran in initViews, before this dialog could stop.
		CookieSyncManager.getInstance().stopSync();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The progress dialog is its own window, so closing this dialog does not close it.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if (mWebView != null) {
			mWebView.stopLoading();
		}

		this.dismiss();
		cancel();
	}

	class WeiboLoginWebClient extends WebViewClient {

		boolean flag = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Tools.debugLog(TAG, "onPageStarted:" + url);
			super.onPageStarted(view, url, favicon);
			// Shown at every page start, redirects included; onPageFinished and onReceivedError
			// hide it.
			mProgressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Tools.debugLog(TAG, "onPageFinished:" + url);
			// startsWith lets the callback match even with a query string appended.
			if (url.startsWith(WeiboLoginDialog.getCallbackUrl())) {
				// Save Cookie
				String cookie = CookieManager.getInstance().getCookie(
						MY_DOMAIN);
				Tools.debugLog(TAG , "cookie: " + cookie);
				// A missing cookie is reported as an error, and nothing is saved.
				if(cookie != null){
					storeCookiesIfHave(cookie);
					
					// The cookie is saved before the listener is told, so its handler can read the
					// stored values.
					CookieSyncManager.getInstance().sync();
					mListener.onLoginSucceed();
				}else{
					mListener.onReceivedError();
				}
				// The dialog closes after the callback page whichever way it turned out.
				cancel();
			} 
			// This runs for every finished page, not only the callback.
			mProgressDialog.dismiss();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Tools.debugLog(TAG ,  "onReceivedError: " + failingUrl + description);
			mListener.onReceivedError();
			cancel();
			mProgressDialog.dismiss();
		}
		

	}
	
	private void storeCookiesIfHave(String cookie) {
		// The cookie string can hold several cookies. The name is the text before the first '=',
		// and the value is everything after it with quotes removed. For example, sid="ab"; k=1
		// gives sid and ab; k=1. A string with no '=' makes substring throw.
		String name = cookie.substring(0, cookie.indexOf("="));
		String value = (cookie.substring(cookie.indexOf("=") + 1, cookie
				.length())).replaceAll("\"", "");
		Tools.debugLog(TAG , name + " : " + value);
		if (cookie != null) {
			SharedPreferences.Editor edit = mPrefs.edit();
			// Marks that a session cookie has been stored.
			edit.putBoolean("got_session_cookie", true);
			edit.putString(name, value);
			edit.putString("cookie_string", cookie);
			// commit writes synchronously on the calling thread, which for WebViewClient callbacks
			// is the UI thread.
			edit.commit();
		}
	}
}
