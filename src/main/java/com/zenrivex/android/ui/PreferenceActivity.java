/*
 * Shows the app's settings screen and applies each change as it is saved. While the screen is in
 * the foreground, onSharedPreferenceChanged reacts to the push and subscription toggles. It starts
 * or stops PushService, then posts a message to HttpHandler, which runs one
 * EnableSubscriptionPushTask at a time to change the server-side subscription setting. When that
 * task succeeds, it writes the value back to the subscription checkbox. Tree clicks open the
 * logout confirmation, which stops the service, wipes local data and broadcasts ACTION_LOGOUT, or
 * they start an update check through UmengUpdateAgent. A receiver for that same broadcast finishes
 * this screen.
 */
package com.zenrivex.android.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.service.PushService;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

public class PreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private final static String TAG = "com.zenrivex.android.preference";
	
	/**
	 * These keys are matched against the key passed to onSharedPreferenceChanged and
	 * onPreferenceTreeClick; KEY_SUBSCRIPTION_SERVICE also names the boolean carried in
	 * HttpHandler message bundles.
	 */
	private static final String KEY_PUSHSERVICE = "pushservice_enable";		
	private static final String KEY_SUBSCRIPTION_SERVICE = "subscriptionservice_enable";	
	private static final String KEY_EXIT = "exit_account";
	private static final String KEY_UPDATE = "update_check";

	
	private SharedPreferences mPrefs;
	private CheckBoxPreference mSubscriptionCheckbox;
	
	private final HttpHandler mHandler = new HttpHandler();
	/**
	 * This starting instance is never executed; the first MESSAGE_ENABLE_SUBSCRIPTION cancels it
	 * and replaces it with a task that actually runs.
	 */
	private EnableSubscriptionPushTask mEnableSubscriptionPushTask = new EnableSubscriptionPushTask();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		/**
		 * 显示actionbar不确定进度的动画	
		 */	
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		// The window feature must be requested before any content is added, so it comes before
		// super.onCreate and addPreferencesFromResource; the spinner is then hidden until a task's
		// onPreExecute shows it.
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminateVisibility(false);
		
		
		addPreferencesFromResource(R.xml.preferences);

		/**
		 * set ActionBar with home button with left arrow
		 */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSubscriptionCheckbox = (CheckBoxPreference)findPreference(KEY_SUBSCRIPTION_SERVICE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenrivex.www.ACTION_LOGOUT");
		// The receiver stays registered for the activity's whole life and is unregistered in
		// onDestroy; the logout broadcast sent from the exit dialog also reaches it and closes
		// this screen.
		registerReceiver(mLogoutReceiver, filter);	
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is only registered between onResume and onPause, so changes saved while the
		// screen is in the background trigger no service or server calls here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLogoutReceiver);
	}	
		
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		
		boolean result = true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and pops the
				// activities above it, this one included, instead of stacking a new home screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				result = true;
				break;
			}
			default:
			{
				result = super.onOptionsItemSelected(item);
				break;
			}				
		}
		
		return result;
	}
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// A push toggle does two things: it starts or stops PushService through the "command"
		// extra, and it sets the server subscription to the same value, so turning push on also
		// turns subscription on.
		if (KEY_PUSHSERVICE.equals(key)) {
			
			Tools.debugLog(TAG, "Push Service change to: "+ prefs.getBoolean(KEY_PUSHSERVICE, false));
			
			if (prefs.getBoolean(KEY_PUSHSERVICE, false) == true){
				/**
				 * 启动推送服务
				 */
				final Intent intent = new Intent(this, PushService.class);			
				intent.putExtra("command", "start");
				startService(intent);		
			
				/**
				 * 启动双向订阅模式
				 */
				final Message msg = new Message();
				msg.what = HttpHandler.MESSAGE_ENABLE_SUBSCRIPTION;
				final Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_SUBSCRIPTION_SERVICE, true);
				msg.setData(bundle);
				// The request goes through mHandler so that cancelling the old task and starting a
				// new one happen in a single place, on the main thread.
				mHandler.sendMessage(msg);				
			}
			else {
				final Intent intent = new Intent(this, PushService.class);			
				intent.putExtra("command", "stop");
				startService(intent);	
				
				final Message msg = new Message();
				msg.what = HttpHandler.MESSAGE_ENABLE_SUBSCRIPTION;
				final Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_SUBSCRIPTION_SERVICE, false);
				msg.setData(bundle);
				mHandler.sendMessage(msg);					
			}
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			// The nolonger_notify_push flag is reset to false after every push toggle, in either
			// direction.
			editor.putBoolean("nolonger_notify_push", false);
			editor.commit();
	
		}
		
		else if(KEY_SUBSCRIPTION_SERVICE.equals(key)) {			
			Tools.debugLog(TAG, "Subscription Service change to: "+ prefs.getBoolean(KEY_SUBSCRIPTION_SERVICE, false));
			
			// Subscription toggles only contact the server; PushService is left as it is.
			if (prefs.getBoolean(KEY_SUBSCRIPTION_SERVICE, false) == true){
				final Message msg = new Message();
				msg.what = HttpHandler.MESSAGE_ENABLE_SUBSCRIPTION;
				final Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_SUBSCRIPTION_SERVICE, true);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
			else {
				final Message msg = new Message();
				msg.what = HttpHandler.MESSAGE_ENABLE_SUBSCRIPTION;
				final Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_SUBSCRIPTION_SERVICE, false);
				msg.setData(bundle);
				mHandler.sendMessage(msg);				
			}
		}
	}
	
	
	@Override
@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick (PreferenceScreen pref, final Preference preference) {
		
		// Logging out asks for confirmation first; all of the work is done in the positive
		// button's handler.
		if (preference.getKey().equals(KEY_EXIT)) {
			// 提示是否退出登录
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {

					// 停止通知服务
					final Intent service = new Intent(PreferenceActivity.this, PushService.class);
					service.putExtra("command", "stop");
					// The push service is stopped before the database is deleted, and it stays
					// stopped even if the deletion below fails.
					startService(service);
					
					// 删除本地数据库
					boolean result = PushMessage.deleteAll(PreferenceActivity.this);					
					// Preferences are cleared and the user is logged out only when
					// PushMessage.deleteAll reports success; otherwise a toast appears and the
					// user stays on this screen.
					if(result) {
						// 清除本地首选项内所有数据
						final SharedPreferences.Editor editor = preference.getEditor();
						// clear() empties the whole SharedPreferences file behind the clicked
						// preference, including the push and subscription toggles, not just the
						// exit entry.
						editor.clear();
						editor.commit();
						
						// 使用Broadcast退出程序
						final Intent intent = new Intent();
						intent.setAction("com.zenrivex.www.ACTION_LOGOUT");
						// This broadcast finishes this activity through mLogoutReceiver, and any
						// other component registered for the action, before LoginActivity is
						// started.
						sendBroadcast(intent);

						// 执行回到登录界面
						final Intent intent2 = new Intent(PreferenceActivity.this, LoginActivity.class);
						startActivity(intent2);						
					}
					else {
						Toast.makeText(PreferenceActivity.this, PreferenceActivity.this.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
					}
					
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setMessage(R.string.question_exit_account).setTitle(R.string.title_exit_account);
			final AlertDialog dialog = builder.create();
			dialog.show();			
		}
		else if (preference.getKey().equals(KEY_UPDATE)) {
			checkUpdate();
		}
		// Every tree click is reported as handled, whatever its key.
		return true;
	}
	
	
	/**
	 *  在服务器上开启或关闭订阅推送
	 */
	private class EnableSubscriptionPushTask extends AsyncTask<Boolean, Void, Boolean> {
		// 记录任务失败的原因，用null表示正确
		private Exception mReason = null;
		/**
		 * mSetTo keeps the requested value so onPostExecute knows what to put in the checkbox.
		 */
		private boolean mSetTo;
		
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);			
		};

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// This stays false when the call throws; mReason then tells a failure apart from the
			// server returning false.
			boolean result = false;
			
			try {
				mSetTo = params[0];
				result = ((ZenrivexApplication)getApplication()).getHttpApi().editSubscriptionPush(params[0]);				
			} catch(Exception e) {
				mReason = e;
			}

			return result;
		}

		@Override
		public void onPostExecute(Boolean issuccess) {
			if(PreferenceActivity.this != null) {
				// An exception is checked first and reported as a toast. Otherwise true gives a
				// success toast and updates the checkbox, and false is only logged. The spinner is
				// hidden in all three cases.
				if(mReason != null) {
		        	NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mReason);						
				} else if(issuccess) {
					Tools.debugLog(TAG,"enableSubscriptionPushTask succeed set to: " + mSetTo);
					Toast.makeText(PreferenceActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
					// setChecked persists the value, so while the listener is registered, a value
					// that actually changes re-enters onSharedPreferenceChanged under the
					// subscription key and sends one more request.
					mSubscriptionCheckbox.setChecked(mSetTo);
				} else {
					Tools.debugLog(TAG,"enableSubscriptionPushTask failed to: " + mSetTo);
				}

				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
    @SuppressWarnings("deprecation")
	private void checkUpdate() {
        Toast.makeText(this, getString(R.string.update_wait), Toast.LENGTH_SHORT).show();
        // Auto popup is turned off so that every outcome is delivered to the listener below, which
        // decides what to show.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
                // Status values other than the four cases below are ignored without any feedback.
                switch (updateStatus) {
                case 0: // has update
                	UmengUpdateAgent.showUpdateDialog(PreferenceActivity.this, updateInfo);
                    break;
                case 1: // has no update
                    Toast.makeText(PreferenceActivity.this, getString(R.string.update_already_latest), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2: // none wifi
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
                    builder.setMessage(getString(R.string.update_lost_wifi));
                    builder.setTitle(getString(R.string.notification));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
  
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); 
                            // Confirming lifts the Wi-Fi-only restriction and then runs
                            // checkUpdate again, which shows the wait toast, registers the
                            // listener and requests the update once more.
                            UmengUpdateAgent.setUpdateOnlyWifi(false);
                            checkUpdate();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
  
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                    break;
                case 3: // time out
                    Toast.makeText(PreferenceActivity.this, getString(R.string.update_check_update_fail), Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
            }
        });
        // The check runs asynchronously; its result arrives later in onUpdateReturned.
        UmengUpdateAgent.update(this);
    }

	
	private final class HttpHandler extends Handler {
		/*
		 * 开启或关闭订阅推送
		 */
		public static final int MESSAGE_ENABLE_SUBSCRIPTION  = 2;
		
		@Override
		public void handleMessage(final Message msg) {
            Tools.debugLog(TAG, "UserHandler:"+ msg.what);
			switch(msg.what) {
				case MESSAGE_ENABLE_SUBSCRIPTION:

			        // A cancelled AsyncTask skips onPostExecute, so only the most recent request
			        // updates the checkbox and the spinner.
			        if(mEnableSubscriptionPushTask != null) {
			        	mEnableSubscriptionPushTask.cancel(true);
			        	mEnableSubscriptionPushTask = null;
			        } 
			        mEnableSubscriptionPushTask = (EnableSubscriptionPushTask)
			        		new EnableSubscriptionPushTask().execute(msg.getData().getBoolean(KEY_SUBSCRIPTION_SERVICE));

					break;
					
				default:
					break;
			}
		}
	}	
	
    protected BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
    	
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		finish();
    	}
    };	

}
