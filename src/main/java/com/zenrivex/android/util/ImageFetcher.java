/*
 * Shows a placeholder in an ImageView at once, then the picture for its URL, taken from an
 * optional shared ImageCache or downloaded by a LoadTask on the AsyncTask thread pool. The view's
 * tag holds the URL it last asked for, so a download that finishes late lands only where the tag
 * still matches. mTasks lets closeCache cancel the tasks still running, and each task removes
 * itself when it ends or is cancelled.
 */
package com.zenrivex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads pictures by URL into ImageViews: placeholder first, then the picture from the memory
 * cache or fetched over http off the main thread.
 */
public class ImageFetcher {

    private static final String TAG = LogUtils.makeLogTag(ImageFetcher.class);
    /**
     * Used for both the connect and the read, so a stalled server ends a fetch with a null bitmap
     * instead of holding a pool thread indefinitely.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final int FADE_IN_TIME_MS = 200;

    private final FragmentActivity mActivity;
    private final ArrayList<LoadTask> mTasks = new ArrayList<LoadTask>();
    /**
     * Null until setImageCache is called. While it is null, load skips the lookup and finished
     * tasks skip the store.
     */
    private ImageCache mImageCache;
    private boolean mFadeIn = true;

    public ImageFetcher(FragmentActivity activity) {
        mActivity = activity;
    }

    public void setImageCache(ImageCache cache) {
        mImageCache = cache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    /**
     * Both public entry points go through load with the same arguments.
     */
    public void loadThumbnailImage(String url, ImageView imageView, int placeholderRes) {
        load(url, imageView, placeholderRes);
    }

    public void loadImage(String url, ImageView imageView, int placeholderRes) {
        load(url, imageView, placeholderRes);
    }

    /**
     * Cancels the pending fetches; the fetcher stays usable (a screen may start again).
     */
    public void closeCache() {
        // cancel(false) does not interrupt a download already running. AsyncTask then calls
        // onCancelled instead of onPostExecute, so no bitmap reaches a view.
        for (LoadTask task : mTasks) {
            task.cancel(false);
        }
        mTasks.clear();
    }

    private void load(String url, ImageView imageView, int placeholderRes) {
        // The tag is set first, so a task still running for an earlier URL on this view sees a
        // mismatch in onPostExecute and leaves the new picture alone.
        imageView.setTag(url);
        // The placeholder is shown even for a null URL, which then ends here with no fetch.
        imageView.setImageResource(placeholderRes);
        if (url == null) {
            return;
        }
        Bitmap bitmap = mImageCache == null ? null : mImageCache.get(url);
        if (bitmap != null) {
            // A cache hit is shown at once, without the fade.
            imageView.setImageBitmap(bitmap);
            return;
        }
        LoadTask task = new LoadTask(url, imageView);
        mTasks.add(task);
        // The thread pool lets several downloads run at once, rather than one after another on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeIn) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mActivity.getResources(), bitmap)
            });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME_MS);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data that is not an image, which the caller treats
                // like any other failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and I/O errors all end here as null. The line is written only
            // when LogUtils.DEBUG is on.
            LogUtils.LOGV(TAG, "Fetching " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final ImageView mImageView;

        LoadTask(String url, ImageView imageView) {
            mUrl = url;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return download(mUrl);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Removed before the null check, so a failed download also leaves the list.
            mTasks.remove(this);
            if (bitmap == null) {
                return;
            }
            if (mImageCache != null) {
                // Cached even when the view has moved on to another URL, so the next request for
                // this URL is a hit.
                mImageCache.put(mUrl, bitmap);
            }
            // The view may have been recycled for another URL meanwhile.
            if (mUrl.equals(mImageView.getTag())) {
                setBitmap(mImageView, bitmap);
            }
        }

        @Override
        protected void onCancelled() {
            mTasks.remove(this);
        }
    }
}
