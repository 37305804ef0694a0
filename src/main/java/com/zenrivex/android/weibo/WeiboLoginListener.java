/*
 * Callbacks the login dialogs use to report success or errors.
 */
package com.zenrivex.android.weibo;

public interface WeiboLoginListener {

    public boolean onLoginCancel();
    
    public void onLoginSucceed();

	public void onReceivedError();

}
