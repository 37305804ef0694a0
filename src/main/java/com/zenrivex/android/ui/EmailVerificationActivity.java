/*
 * Confirms the user's email address, marks the email-required message as read on the server, and
 * then opens the home screen. All server work runs in three AsyncTasks, each started only by an
 * HttpHandler message. Creation fetches a suggested address, the Done menu item submits the edited
 * address, and a successful submit marks the message read. Each message cancels any earlier task
 * of its kind before starting a new one. The message id comes from the "msg_id" intent extra and
 * survives recreation through the saved state.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.zenrivex.android.R;
import com.zenrivex.android.ZenrivexApplication;
import com.zenrivex.android.error.ZenrivexEmailMsgException;
import com.zenrivex.android.error.ZenrivexForbiddenException;
import com.zenrivex.android.error.ZenrivexInputError;
import com.zenrivex.android.ui.widget.formedittext.FormEditText;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;

public class EmailVerificationActivity extends BaseFragmentActivity {

	private static String TAG = "com.zenrivex.com.EmailVerificationActivity";
	
	/**
	 * A Handler created without a Looper binds to the thread that builds the activity, which is
	 * the main thread. That is where the tasks are started and where their results are shown.
	 */
	private final HttpHandler mHttpHandler = new HttpHandler();
	private GetUserSinaEmailTask mGetUserSinaEmailTask = null;
	private EditUserEmailTask mEditUserEmailTask = null;
	private MarkEmailRequiredMessageTask mMarkReadTask = null;
	
	private String mEmailMsgId;
	private FormEditText mEmailEditText;
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		if(mEmailMsgId != null){
			outState.putString("msg_id", mEmailMsgId);
    	}
	}
	 
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_email_verification);
		
		getSupportActionBar().setTitle(getString(R.string.email_verification_title));
		mEmailEditText = (FormEditText)findViewById(R.id.email_verification_edit);
		mEmailEditText.setHint(getString(R.string.email_verification_hint));
		
		if(savedInstanceState!=null)
		{
			mEmailMsgId = savedInstanceState.getString("msg_id");
		}else{
			// On first launch the id comes from the intent and may be absent; in that case Done
			// sends the user to login instead of submitting.
			mEmailMsgId = getIntent().getStringExtra("msg_id");
		}
		
		// The fetch runs on every creation, recreation included, and fills the field only with a
		// non-empty address.
		mHttpHandler.sendEmptyMessage(HttpHandler.MESSAGE_GET_USER_EMAIL);
		MobclickAgent.onEvent(this, "emailverification");
	} 
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getString(R.string.done))
            .setIcon(R.drawable.ic_action_done_inverse)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
            		
            		// A valid address with a message id disables the field and submits it;
            		// EditUserEmailTask.onPostExecute enables the field again. An invalid address
            		// only shows an input-error toast.
            		if(mEmailEditText.testValidity()){
            			if(mEmailMsgId != null){
            				mEmailEditText.setEnabled(false);
            				mHttpHandler.sendEmptyMessage(HttpHandler.MESSAGE_EDIT_USER_EMAIL);
            			}else{
            				NotificationsUtil.ToastReasonForFailure(EmailVerificationActivity.this,
									new ZenrivexEmailMsgException());
            				startActivity(new Intent(EmailVerificationActivity.this, LoginActivity.class));
            				finish();
            			}
            		}else{
            			NotificationsUtil.ToastReasonForFailure(EmailVerificationActivity.this,
    							new ZenrivexInputError());
            		}
            		return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
	 }
	
	private class GetUserSinaEmailTask extends AsyncTask<Void, Void, Boolean>{
		private Exception mReason = null;
		private String email = null;
		
		@Override
		public void onPreExecute(){
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			boolean isSuccess = true;
			try{
				// Any exception from the network call is kept in mReason and shown as a toast in
				// onPostExecute.
				email = ((ZenrivexApplication)getApplication()).getHttpApi().getUserSinaEmail();
			}catch(Exception e){
				mReason = e;
				isSuccess = false;
			}
			return isSuccess;
		}
		
		public void onPostExecute(Boolean issuccess) {
			
			if(EmailVerificationActivity.this!=null){
				if(!issuccess){
					NotificationsUtil.ToastReasonForFailure(EmailVerificationActivity.this, mReason);
				}else if(!email.equals("")){
					Tools.debugLog(TAG, "GetUserSinaEmailTask is done: "+email);
					mEmailEditText.setText(email);
				}
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	private class EditUserEmailTask extends AsyncTask<Void, Void, Boolean>{
		private Exception mReason = null;
		
		@Override
		public void onPreExecute(){
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			Boolean isSuccess = false;
			try{
				isSuccess = ((ZenrivexApplication)getApplication()).getHttpApi()
						.editUserEmail(mEmailEditText.getText().toString());
			}catch(Exception e){
				mReason = e;
				// onPostExecute checks mReason before it reads the result, so this null is never
				// unboxed.
				isSuccess = null;
			}
			return isSuccess;
		}
		
		public void onPostExecute(Boolean issuccess) {
			
			if(EmailVerificationActivity.this!=null){
				if(mReason != null){
					NotificationsUtil.ToastReasonForFailure(EmailVerificationActivity.this, mReason);
				}else if(issuccess){
					Tools.debugLog(TAG, "EditUserEmailTask is success");
					Toast.makeText(EmailVerificationActivity.this, 
							R.string.email_verification_success, Toast.LENGTH_SHORT).show();
					mApp.setEmailVerified(issuccess);
					// The message is marked read only after the server accepts the address. That
					// step in turn leads to the home screen.
					mHttpHandler.sendEmptyMessage(HttpHandler.MESSAGE_MARK_EMAIL_READ);
				}
				mEmailEditText.setEnabled(true);
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * This is used to Mark a msg as read at the Server side.
	 *
	 */
	private class MarkEmailRequiredMessageTask extends AsyncTask<Void, Void, Boolean>{
		private Exception mReason = null;
		
		@Override
		public void onPreExecute(){
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			Boolean isSuccess = false;
			try{
				// mEmailMsgId is non-null here, because a submit only starts when an id is
				// present.
				isSuccess = ((ZenrivexApplication)getApplication()).getHttpApi()
						.markMessageState(mEmailMsgId,"read");
			}catch(Exception e){
				mReason = e;
				isSuccess = false;
			}
			return isSuccess;
		}
		
		public void onPostExecute(Boolean isSuccess) {
			if(EmailVerificationActivity.this!=null){
				// On success the user goes home and this activity finishes. A forbidden error is
				// shown as "email taken", and any other failure as the general reason.
				if(isSuccess){
					Tools.debugLog(TAG, "Read Email Required Message is "+isSuccess);
					MobclickAgent.onEvent(EmailVerificationActivity.this, "emailsuccess");
					startActivity(new Intent(EmailVerificationActivity.this, HomeActivity.class));
					finish();
				}else if(mReason instanceof ZenrivexForbiddenException){
					Toast.makeText(EmailVerificationActivity.this, getResources().getString(R.string.error_email_taken), 
							Toast.LENGTH_SHORT).show();
				}else{
					NotificationsUtil.ToastReasonForFailure(EmailVerificationActivity.this, mReason);
				}
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	private class HttpHandler extends Handler{
		
		/**
		 * The what codes that select which task handleMessage starts.
		 */
		public static final int MESSAGE_GET_USER_EMAIL = 0;
		public static final int MESSAGE_EDIT_USER_EMAIL = 1;
		public static final int MESSAGE_MARK_EMAIL_READ = 2;
		
		@Override
		public void handleMessage(Message msg){
			
			super.handleMessage(msg);
			switch(msg.what){
			
			case MESSAGE_GET_USER_EMAIL:{
				// cancel(true) may interrupt a running request; the reference is then replaced by
				// the new task.
				if(mGetUserSinaEmailTask != null){
					mGetUserSinaEmailTask.cancel(true);
					mGetUserSinaEmailTask = null;
				}
				
				mGetUserSinaEmailTask = new GetUserSinaEmailTask();
				Tools.executeTask(mGetUserSinaEmailTask);
				break;
			}
			case MESSAGE_EDIT_USER_EMAIL:{
				if(mEditUserEmailTask != null){
					mEditUserEmailTask.cancel(true);
					mEditUserEmailTask = null;
				}
				mEditUserEmailTask = new EditUserEmailTask();
				Tools.executeTask(mEditUserEmailTask);
				break;
			}
			case MESSAGE_MARK_EMAIL_READ:{
				if(mMarkReadTask != null){
					mMarkReadTask.cancel(true);
					mMarkReadTask = null;
				}
				
				mMarkReadTask = new MarkEmailRequiredMessageTask();
				Tools.executeTask(mMarkReadTask);
				break;
			}
			}
		}
	}
}
