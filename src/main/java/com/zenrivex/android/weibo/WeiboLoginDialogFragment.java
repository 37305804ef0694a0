/*
 * Runs the same web login as WeiboLoginDialog, but as a support DialogFragment whose content view
 * is the WebView itself. The URL travels in the fragment arguments, so a recreated instance can
 * load it again. On reaching the callback page, it saves the session cookie to default shared
 * preferences, dismisses itself and calls onLoginSucceed. Load errors only notify the listener and
 * leave the dialog open. onDestroyView stops cookie syncing and destroys the WebView.
 */
package com.zenrivex.android.weibo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zenrivex.android.util.Tools;

@SuppressLint("SetJavaScriptEnabled")
public class WeiboLoginDialogFragment extends DialogFragment {
	private static final String MY_DOMAIN = "www.jobsite.example";
	private static final String TAG = "WeiboLoginDialog";
	

	private SharedPreferences mPrefs;

	private WeiboLoginListener mListener;

	private String mUrl;
	private WebView mWebView = null;

	private ProgressDialog mProgressDialog = null;
	private LinearLayout mContent = null;

	public static String getCallbackUrl() {
		return "https://www.jobsite.example/sina/mobile_callback";
	}


	Gson gson = new Gson();

	/**
	 * The framework needs this no-arg constructor to recreate the fragment. When it is used,
	 * onCreateView takes mUrl from the arguments and the host activity as mListener.
	 */
	public WeiboLoginDialogFragment() {
	}

	public WeiboLoginDialogFragment(String url,
			WeiboLoginListener listener) {
		super();
		mUrl = url;
		mListener = listener;
		// The arguments are handed back to a fragment the framework recreates.
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// The arguments take precedence over the constructor field, so the URL is the same whether
		// or not the framework recreated the fragment.
		if (getArguments() != null) {
			mUrl = getArguments().getString("url");
		}
		if (mListener == null && getActivity() instanceof WeiboLoginListener) {
			mListener = (WeiboLoginListener) getActivity();
		}
		// sync and stopSync below need the manager to exist, as in WeiboLoginDialog.
		CookieSyncManager.createInstance(getActivity());
		// Requested here because the dialog's content is set from the returned view after
		// onCreateView, and features must be requested before content.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// progressDialog
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Literal text, not a resource string.
		mProgressDialog.setMessage("Loading");

		// set webview
		mWebView = new WebView(getActivity());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WeiboLoginWebClient());
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// open website
		mWebView.loadUrl(mUrl);
		// The WebView is the whole dialog content with no fixed size, unlike the density-scaled
		// box in WeiboLoginDialog.
		return mWebView;
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    
		CookieSyncManager.getInstance().stopSync();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
		if (mWebView != null) {
			mWebView.stopLoading();
			// A destroyed WebView cannot be reused; onCreateView builds a new one if the view is
			// recreated.
			mWebView.destroy();
		}
		// The base class has already dismissed and cleared the dialog; one still held is dismissed.
		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}

	class WeiboLoginWebClient extends WebViewClient {

		boolean flag = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Tools.debugLog(TAG, "onPageStarted:" + url);
			super.onPageStarted(view, url, favicon);
			// Shown at every page start, redirects included.
			mProgressDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Tools.debugLog(TAG, "onPageFinished:" + url);
			if (url.startsWith(WeiboLoginDialogFragment.getCallbackUrl())) {
				// Save Cookie
				String cookie = CookieManager.getInstance().getCookie(
						MY_DOMAIN);
				Tools.debugLog(TAG , "cookie: " + cookie);
				if(cookie != null){
					storeCookiesIfHave(cookie);
					
					CookieSyncManager.getInstance().sync();
					// The fragment closes before the listener runs.
					dismiss();
					mListener.onLoginSucceed();
				}else{
					// With no cookie, the dialog stays open on the callback page.
					mListener.onReceivedError();
				}
			} 
			mProgressDialog.dismiss();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Tools.debugLog(TAG ,  "onReceivedError: " + failingUrl + description);
			mListener.onReceivedError();
			// Only the progress dialog closes; the login dialog stays open for the user to close.
			mProgressDialog.dismiss();
		}
		

	}
	
	private void storeCookiesIfHave(String cookie) {
		// The string is split at the first '=' as in WeiboLoginDialog, so sid="x" stores sid as x.
		// A string with no '=' makes substring throw.
		String name = cookie.substring(0, cookie.indexOf("="));
		String value = (cookie.substring(cookie.indexOf("=") + 1, cookie
				.length())).replaceAll("\"", "");
		Tools.debugLog(TAG , name + " : " + value);
		if (cookie != null) {
			// Preferences are looked up from the application context at save time. This is the
			// only place mPrefs is assigned.
			mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putBoolean("got_session_cookie", true);
			// Unlike WeiboLoginDialog, this does not save the whole cookie string.
			edit.putString(name, value);
			edit.commit();
		}
	}
}
