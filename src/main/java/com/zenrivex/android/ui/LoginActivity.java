/*
 * Runs the sign-in screen: a pager of intro images with a dot indicator, a button that opens the
 * login dialog, and a button that opens a registration page in the browser. When the dialog
 * reports success, three background tasks run in a fixed chain through mHandler: fetch the current
 * user, enable subscription push, then check whether an email verification message is pending. The
 * chain shares one progress dialog that stays on screen from task to task. At the end of the chain
 * the activity opens either the email verification screen or the home screen, and then finishes.
 */
package com.zenrivex.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.EmailRequiredMessage;
import com.zenrivex.android.model.User;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.weibo.WeiboLoginDialog;
import com.zenrivex.android.weibo.WeiboLoginDialogFragment;
import com.zenrivex.android.weibo.WeiboLoginListener;

/**
 * Implements the login listener so that the dialog created in login() reports its result straight
 * back to this activity.
 */
public class LoginActivity extends BaseFragmentActivity implements WeiboLoginListener {

	private final static String TAG = "com.zenrivex.android.weibo";

	/**
	 * Built once in onCreate and shared by all three tasks; each onPreExecute shows it, and it is
	 * dismissed only when the chain stops, either on a failure or in the final task.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Created with the activity on the main thread, so handleMessage also runs there; every task
	 * in the login chain is started from that method.
	 */
	private final HttpHandler mHandler = new HttpHandler();

	/**
	 * These first instances are never executed themselves: HttpHandler cancels whatever instance a
	 * field holds and puts a fresh one in its place before each run.
	 */
	private GetEmailRequiredMessageTask mGetEmailRequiredTask = new GetEmailRequiredMessageTask();

	private SetCurrentUserTask mUserTask = new SetCurrentUserTask();
	
	private EnableSubscriptionPushTask mEnableSubscriptionPushTask = new EnableSubscriptionPushTask();

	/**
	 * Supplies one PicFragment per intro image, in the order the images appear in CONTENT.
	 */
	class GuideFragmentAdapter extends FragmentPagerAdapter {

		protected final int[] CONTENT = new int[] {R.drawable.intro_logo,
				R.drawable.intro_circlejob, R.drawable.intro_tweetjob };

		private int mCount = CONTENT.length;

		public GuideFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PicFragment.newInstance(CONTENT[position]);
		}

		@Override
		public int getCount() {
			return mCount;
		}

		/**
		 * Counts outside 1 to 10 are ignored; for any other value the pager is told to reload its
		 * pages.
		 */
		public void setCount(int count) {
			if (count > 0 && count <= 10) {
				mCount = count;
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Static, so the framework can re-create it without an outer activity instance.
	 */
	public static class PicFragment extends Fragment {
		private int mRes;

		public static PicFragment newInstance(int resid) {
			PicFragment fragment = new PicFragment();
			// The id goes into a plain field, not into fragment arguments, so only
			// onSaveInstanceState and onCreate carry it across re-creation.
			fragment.mRes = resid;
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// When the framework re-creates the fragment it uses the no-argument constructor,
			// which leaves mRes at 0; this step restores the saved id.
			if ((savedInstanceState != null)
					&& savedInstanceState.containsKey("res")) {
				mRes = savedInstanceState.getInt("res");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// The image fills the width and keeps its own height, and the full-size layout around
			// it centres it on the page.
			ImageView img = new ImageView(getActivity());
			img.setImageResource(mRes);
			img.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout layout = new LinearLayout(getActivity());
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			layout.setGravity(Gravity.CENTER);
			layout.addView(img);

			return layout;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("res", mRes);
		}

	}

	GuideFragmentAdapter mAdapter;

	ViewPager mPager;

	CirclePageIndicator mIndicator;

	FragmentManager mFm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature has to be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		mFm = getSupportFragmentManager();

		mAdapter = new GuideFragmentAdapter(mFm);

		mPager = (ViewPager) findViewById(R.id.login_pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator) findViewById(R.id.login_indicator);
		mIndicator.setViewPager(mPager);

		// Created with no title bar; each task later replaces the default loading text with its
		// own message.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mProgressDialog.setMessage(getString(R.string.loading));

		// Records an analytics event for each launch of the sign-in screen.
		MobclickAgent.onEvent(this, "applaunch");
	}

	public void weiboLogin(View v) {
		MobclickAgent.onEvent(this, "sinaloginclick");
		// The activity is both the context and the listener, so the dialog's callbacks land in
		// onLoginSucceed, onReceivedError and onLoginCancel below.
		login(this, this);
	}

	public void weiboRegister(View v) {
		MobclickAgent.onEvent(this, "sinaregclick");
		Intent register = new Intent();
		register.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW with a web address hands the page to the browser, so registration happens
		// outside the app.
		register.setData(Uri.parse("http://weibo.cn/dpool/ttt/index.php"));
		startActivity(register);
	}

	WeiboLoginDialog mDialog;
	
	public void login(Context context, WeiboLoginListener listener) {
		// The dialog is given the login address from getLoginUrl and reports its outcome to the
		// listener that is passed in.
		mDialog = new WeiboLoginDialog(context, getLoginUrl(), listener);
		mDialog.show();
	}

	public boolean logout() {
		return true;
	}

	public static String getLoginUrl() {
		return "https://www.service.example/mobile_login";
	}

	public static String getCallbackUrl() {
		return "https://www.service.example/sina/mobile_callback";
	}

	WeiboLoginDialogFragment mDialogFragment;
		
	/**
	 * Turns each message code into a fresh run of the matching task; the three codes are sent in
	 * order by onLoginSucceed, SetCurrentUserTask and EnableSubscriptionPushTask.
	 */
	private class HttpHandler extends Handler {
		public static final int MESSAGE_GET_CURRENTUSER = 0;
		public static final int MESSAGE_GET_EMAIL_REQUIRED = 1;
		public static final int MESSAGE_ENABLE_SUBSCRIPTION = 2;

		@Override
		public void handleMessage(Message msg) {
			Tools.debugLog(TAG, "UserHandler:" + msg.what);
			switch (msg.what) {
			case MESSAGE_GET_CURRENTUSER:
				// An AsyncTask instance can be executed only once, so any earlier instance is
				// cancelled and a new one is created for every message.
				if (mUserTask != null) {
					mUserTask.cancel(true);
					mUserTask = null;
				}
				mUserTask = new SetCurrentUserTask();
				Tools.executeTask(mUserTask);
				break;
			case MESSAGE_GET_EMAIL_REQUIRED:
				if (mGetEmailRequiredTask != null) {
					mGetEmailRequiredTask.cancel(true);
					mGetEmailRequiredTask = null;
				}
				mGetEmailRequiredTask = new GetEmailRequiredMessageTask();
				Tools.executeTask(mGetEmailRequiredTask);
				break;
			case MESSAGE_ENABLE_SUBSCRIPTION:
				if (mEnableSubscriptionPushTask != null) {
					mEnableSubscriptionPushTask.cancel(true);
					mEnableSubscriptionPushTask = null;
				}
				mEnableSubscriptionPushTask = new EnableSubscriptionPushTask();
				Tools.executeTask(mEnableSubscriptionPushTask);
				break;
			}
		}
	}

	
	private class SetCurrentUserTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;
		private User user = null;

		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.login_inituser));
			mProgressDialog.show();
		}

		protected Boolean doInBackground(Void... params) {
			try {
				// The network call runs off the main thread; any exception is kept in mReason so
				// that onPostExecute can report it on the main thread.
				user = ((ZenrivexApplication) getApplication()).getHttpApi().getCurrentUser();
				return true;
			} catch (Exception e) {
				mReason = e;
			}

			return false;
		}

		public void onPostExecute(Boolean issuccess) {
			if (LoginActivity.this != null) {

				if (!issuccess) {
					NotificationsUtil.ToastReasonForFailure(LoginActivity.this, mReason);
				} else {
					if (user != null) {
						mApp.setCurrentUser(user);
						Tools.debugLog(TAG, "setCurrentUserTask: "
								+ user.getNickname()
								+ " succeed");
						// The progress dialog stays open and the chain moves on to enabling
						// subscription push.
						mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ENABLE_SUBSCRIPTION);
					}
				}
				// The chain stops here if the call failed or returned no user, so the dialog is
				// dismissed only in those cases.
				if (!issuccess || user == null) {
					mProgressDialog.dismiss();
				}

			}

		}
	}

	private class GetEmailRequiredMessageTask extends
			AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;
		private EmailRequiredMessage msg = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.login_inituser));
			mProgressDialog.show();
		}

		protected Boolean doInBackground(Void... params) {
			try {
				msg = ((ZenrivexApplication) getApplication()).getHttpApi().getEmailRequiredMessage();
				return true;
			} catch (Exception e) {
				mReason = e;
			}

			return false;
		}

		protected void onPostExecute(Boolean issuccess) {
			if (LoginActivity.this != null) {
				// The chain ends here either way.
				mProgressDialog.dismiss();

				if (!issuccess) {
					NotificationsUtil.ToastReasonForFailure(LoginActivity.this, mReason);
				} else {
					// A non-null message means verification is still pending: its id is passed on
					// as "msg_id", and the user goes to the verification screen instead of home.
					if (msg != null) {
						mApp.setEmailVerified(false);
						Intent intent = new Intent(LoginActivity.this, EmailVerificationActivity.class);
						intent.putExtra("msg_id", msg.getId());
						startActivity(intent);
					} else {
						mApp.setEmailVerified(true);
						startActivity(new Intent(LoginActivity.this, HomeActivity.class));
					}
					// Reached only on success, so that Back does not return to sign-in; on failure
					// the user stays on this screen and can try again.
					LoginActivity.this.finish();
				}

			}

		}
	}
	
	private class EnableSubscriptionPushTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mReason = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.login_inituser));
			mProgressDialog.show();
		}

		protected Boolean doInBackground(Void... params) {
			try {
				// Returns the server's Boolean result for turning subscription push on.
				return ((ZenrivexApplication) getApplication()).getHttpApi().editSubscriptionPush(true);
			} catch (Exception e) {
				mReason = e;
			}

			// Null is returned only when an exception was caught, and in that case mReason is set.
			return null;
		}

		public void onPostExecute(Boolean issuccess) {
			if (LoginActivity.this != null) {
				// mReason is checked first because issuccess is null after an exception, so it is
				// tested only when no exception was caught.
				if (mReason != null) {
					NotificationsUtil.ToastReasonForFailure(LoginActivity.this, mReason);
				} else if (issuccess) {			    	
					Tools.debugLog(TAG, "enableSubscriptionPushTask succeed: " + issuccess);
				} else {
					Tools.debugLog(TAG, "enableSubscriptionPushTask succeed: " + issuccess);
				}
				// The email check runs whatever the push result was, so a failure to enable push
				// does not block sign-in.
				mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_EMAIL_REQUIRED);
			}
		}
	}

	@Override
	public void onReceivedError() {
		// Shows only a short failure toast; none of the tasks has started at this point.
		Tools.debugLog(TAG, "onReceivedError");
		Toast.makeText(this, getString(R.string.login_failed),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onLoginCancel() {
		return false;
	}

	@Override
	public void onLoginSucceed() {
		Toast.makeText(this, getString(R.string.login_succeed),
				Toast.LENGTH_SHORT).show();
		// Stores the login cookie, then sends the first message of the chain: current user, then
		// push, then email check.
		mApp.setLoginCookie();
		mHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_CURRENTUSER);
	}

}
