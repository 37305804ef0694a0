/*
 * Shows a single image, taken from the intent's data URI, in a full-screen TouchImageView that
 * zooms up to 4x. A placeholder bitmap shows until the ImageFetcher delivers the image.
 * Sliding-menu touch is turned off, the fetcher's cache is closed in onStop, and Up finishes the
 * activity.
 */
package com.zenrivex.android.ui;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.android.R;
import com.zenrivex.android.ui.widget.TouchImageView;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.util.UIUtils;

public class ImageViewerActivity extends BaseSlideFragmentActivity {

	private TouchImageView mTouchImage;
	private String mUrl;
	private ImageFetcher mImageFetcher;
	private static final String TAG = "com.zenrivex.android.ImageViewerActivity";
	private static final boolean DEBUG = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImageFetcher = UIUtils.getImageFetcher(this);
		mImageFetcher.setImageFadeIn(false);
        Uri url = this.getIntent().getData();
        if (url != null) {
        	mUrl = url.toString();
        	Tools.debugLog(TAG, mUrl);
        	mUrl = mUrl.replace("/http", "http");
        }
		
		mTouchImage = new TouchImageView(this);
		// The placeholder is set directly so something shows before loadImage runs; loadImage gets
		// the same resource as its loading image.
		mTouchImage.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),
									R.drawable.loading_bg));  
		mTouchImage.setMaxZoom(4f);  
		setContentView(mTouchImage);
		mImageFetcher.loadImage(mUrl, mTouchImage, R.drawable.loading_bg);
		// Sliding menu touch mode 2: no touch
		getSlidingMenu().setTouchModeAbove(2);
	}
	
	@Override
	public void onStop() {
		Tools.debugLog(TAG, "onStop");
		super.onStop();
		if (mImageFetcher != null) {
			// Null check guards against onStop running when onCreate did not reach the fetcher
			// setup.
			mImageFetcher.closeCache();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSucess = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				isSucess = true;
				break;
			default:
				isSucess = super.onOptionsItemSelected(item);
				break;
		}
		return isSucess;
	}

}
