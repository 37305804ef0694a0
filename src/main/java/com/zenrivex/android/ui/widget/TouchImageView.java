package com.zenrivex.android.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view whose picture is fitted and centred, can be pinched between 1x (fitted) and the
 * maximum zoom, and can be dragged while zoomed without leaving the view.
 */
public class TouchImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();

    private final ScaleGestureDetector mScaleDetector;

    private float mMaxZoom = 3f;

    /** Zoom relative to the fitted picture: 1 is fitted, mMaxZoom the largest. */
    private float mZoom = 1f;

    private float mLastX;

    private float mLastY;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mZoom > 1f && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInside();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Drag on from the finger that stays down, so the picture does not jump.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(stay);
                mLastY = event.getY(stay);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Scales the picture to fit the view, centred, and resets the zoom to 1x.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Runs from the super constructor too, before the fields are set.
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Moves the picture back so that it covers the view on each axis where it is larger than the
     * view, and centres it on each axis where it is smaller.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getDrawable() == null) {
                return true;
            }
            float zoom = Math.max(1f, Math.min(mZoom * detector.getScaleFactor(), mMaxZoom));
            float factor = zoom / mZoom;
            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInside();
            return true;
        }
    }
}
