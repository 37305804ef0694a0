package com.zenrivex.android.util;

import android.support.v4.app.FragmentActivity;

/**
 * UIUtils is a set of common operation for UI.
 * 
 */
public class UIUtils {

	/**
	 * Each call makes a new fetcher but asks for the cache under the same name, "imageFetcher".
	 */
	public static ImageFetcher getImageFetcher(FragmentActivity mActivity){
		ImageFetcher imageFetcher = new ImageFetcher(
				mActivity);
		imageFetcher.setImageCache(ImageCache
				.findOrCreateCache(mActivity, "imageFetcher"));

		return imageFetcher;
	}
}
