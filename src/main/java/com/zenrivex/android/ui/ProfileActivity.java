/*
 * Shows a user's profile, either the logged-in user's own or another user's, and lets the viewer
 * send an endorsement. onCreate finds the profile fragment and views, takes the logged-in user
 * from mApp, and then calls handleIntent. handleIntent decides whose profile to show and sets
 * isSelf, which onCreateOptionsMenu uses later to offer the settings entry. Pressing send posts
 * MESSAGE_ADD_ENDORSE to HttpHandler, which replaces any running AddEndorseTask. On success the
 * task clears the input and refreshes the fragment's endorsements.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.model.User;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

public class ProfileActivity extends BaseSlideFragmentActivity {
	
	private final static String TAG = "com.zenrivex.android.profile";	
	
	private final Gson mGson = new Gson();
	private BasicProfileFragment mProfileFragment;
	private RelativeLayout mEndorse;
	private TextView mSend;
	private EditText mEditText;	
	
	/**
	 * The logged-in user; mCurrentUser is only filled in when another user's profile arrives
	 * through the "value" extra.
	 */
	private User mLoginUesr = null;
	private User mCurrentUser = null;
	/**
	 * handleIntent sets this during onCreate, before the options menu is built, so the settings
	 * entry can depend on it.
	 */
	private boolean isSelf = false;
	
	final private HttpHandler mHandler = new HttpHandler();
	private AddEndorseTask  mAddEndorseTask = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent must run after mLoginUesr is set and mProfileFragment is found, because it
        // reads both.
        setSupportProgressBarIndeterminateVisibility(false);
                
        setContentView(R.layout.activity_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	        
        
        mProfileFragment = (BasicProfileFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        
        mEndorse = (RelativeLayout) findViewById(R.id.profile_endorse);
        mEditText = (EditText) findViewById(R.id.comment_edit);
        mEditText.setHint(R.string.profile_send_recommand);
        mSend = (TextView) findViewById(R.id.comment_send);
        
        mSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click only posts a message; HttpHandler cancels any earlier task before
				// starting a new one.
				mHandler.sendEmptyMessage(HttpHandler.MESSAGE_ADD_ENDORSE);
			}
		});
        
        /**
         *  从已登录用户获取信息
         */
		mLoginUesr = mApp.getCurrentUser();    
        
        /**
         *  Get value from intent
         */
        handleIntent(getIntent());
        
        /**
         *  Hide the endorse view.
         */
        mEndorse.setVisibility(View.GONE);
    }  

    
    /**
	 * Cancel all running tasks
	 */    
    @Override
	protected void onDestroy() {
		Tools.debugLog(TAG, "onDestroy()");
		super.onDestroy();
		// The task is cancelled so that its onPostExecute never touches views after the activity
		// is destroyed.
		cancelAllTasks();
    }
    
	
	/**
	 * Cancel all running tasks
	 */
	private void cancelAllTasks() {
		if (mAddEndorseTask != null) {
			mAddEndorseTask.cancel(true);
			mAddEndorseTask = null;
		}
	}

    
    private void handleIntent(Intent intent) {
    	/**
    	 *  查看自己的主页
    	 */    	
    	if (intent.getBooleanExtra("isself", false)) {
    		isSelf = true;
    		mProfileFragment.setCurrentUser(mLoginUesr, true);
    	}
    	else {
        	/**
             * 获取查看的对应用户Id
             */    	
            Bundle args = intent.getBundleExtra("value");
            // The "value" bundle carries the viewed user as a JSON string, which Gson turns into a
            // User.
            mCurrentUser = mGson.fromJson(args.getString("user"), User.class);           
            
            // Ids are compared so that opening one's own profile from elsewhere still shows the
            // logged-in user's data and the settings menu.
            if (mLoginUesr.getId().equals(mCurrentUser.getId())) {
            	isSelf = true;
            	mProfileFragment.setCurrentUser(mLoginUesr, true);
            }
            else {
            	isSelf = false;
            	mProfileFragment.setCurrentUser(mCurrentUser, false);
            }
    	}
    	
    }    
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = false;
    	
		// Returning false when the profile is not the user's own means no options menu is shown.
		if (isSelf) {
			menu.add(getString(R.string.setting)).setIcon(R.drawable.ic_action_settings_inverse)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
				        /**
				         * 进入设定界面
				         */
						Intent settingIntent = new Intent(ProfileActivity.this, PreferenceActivity.class);
						startActivity(settingIntent);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			result = true;
		}
		return result;
	}    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }    
    
	// 添加推荐并通知后台服务器
	private class AddEndorseTask extends AsyncTask<Void, Void, Boolean> {
		
		private Exception mReason = null;
		
        @Override
        public void onPreExecute() {
        	setSupportProgressBarIndeterminateVisibility(true);
        }
     
        @Override
        protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try{

	        	// Text that is empty after trimming, such as "   ", sends no request: the result
	        	// stays false and mReason stays null, so onPostExecute only hides the spinner.
	        	if (!mEditText.getText().toString().trim().equals("")) {
	        		result = ((ZenrivexApplication) getApplication()).getHttpApi().addEndorse(mCurrentUser.getId(), mEditText.getText().toString().trim());
	        	}
			} catch(Exception e) {
				mReason = e;
			}			
			return result;
        }
     
        @Override
        public void onPostExecute(Boolean isSuccess) {
			if (ProfileActivity.this != null) {
				// Success is checked before mReason; a false result without an exception produces
				// no message.
				if (isSuccess) {
					Tools.debugLog(TAG, "Endorse is "+isSuccess);
					mEditText.setText("");
					Toast.makeText(ProfileActivity.this, getString(R.string.profile_recommand_success), Toast.LENGTH_SHORT).show();
					mProfileFragment.refreshEndorses();
				} else if (mReason != null) {
					NotificationsUtil.ToastReasonForFailure(ProfileActivity.this, mReason);
				}

				setSupportProgressBarIndeterminateVisibility(false);
			}        	
        }
    }
    

	/**
	 *  处理提交推荐的请求
	 */		
	private final class HttpHandler extends Handler {
		/*
		 * 提交推荐
		 */
		public static final int MESSAGE_ADD_ENDORSE  = 2;
		
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
				case MESSAGE_ADD_ENDORSE:
			        // A cancelled task skips onPostExecute, so only the latest send clears the
			        // input and shows a toast.
			        if(mAddEndorseTask != null) {
			        	mAddEndorseTask.cancel(true);
			        	mAddEndorseTask = null;
			        } 
			        mAddEndorseTask = new AddEndorseTask();
			        // The task is started through Tools.executeTask rather than by calling execute
			        // directly.
			        Tools.executeTask(mAddEndorseTask);
			        
        			break;
                
				default:
					break;
			}
		}
	}
    
}
