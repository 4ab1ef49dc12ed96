/*
 * Hosts a crop screen: an image view the user can pan and zoom, with a fixed frame view drawn over
 * it, and the image region that falls under the frame can be read back as a bitmap. The frame is
 * built once in the constructor from an aspect ratio, padding and color taken from XML attributes
 * or defaults. After every layout pass the frame's measured size is pushed down to the zoom view,
 * which needs it to set its scale limits and crop. The public image, zoom and clip methods all
 * forward to that zoom view.
 */
package com.jaltalix.widget.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.jaltalix.widget.AndroidCompat;
import com.jaltalix.widget.R;
import com.jaltalix.widget.Utils;

public class ClipImageView extends RelativeLayout {

    public static interface OnImageZoomListener {

        void onImageZoom(Bitmap bitmap);
    }

    /**
     * Region of the source bitmap in its own pixel units, as computed by the zoom view after
     * undoing the current scale.
     */
    public static class ClipRect {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public ClipRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private ClipImageZoom mImageZoom;
    private ClipImageFrame mImageFrame;

    /**
     * Width and height ratio handed to the frame; only their proportion is read there, and when
     * both are 0 they are replaced by screen pixel sizes.
     */
    private int mXScale = 1;
    private int mYScale = 1;

    private int mFramePadding;
    private int mFrameColor;

    /**
     * Runs after every layout, not just the first, so the zoom view's frame size follows size
     * changes of the frame.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            mImageZoom.setFrameSize(mImageFrame.getFrameWidth(), mImageFrame.getFrameHeight());
        }
    };

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults are set first so the TypedArray lookups below fall back to them when an attribute
     * is absent.
     */
    public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mFramePadding = Utils.toPixels(context, 20f);
        mFrameColor = Color.parseColor("#aaffffff");
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClipImage, defStyle, 0);
            try {
                mFramePadding = a.getDimensionPixelSize(R.styleable.ClipImage_framePadding, mFramePadding);
                mFrameColor = a.getColor(R.styleable.ClipImage_frameColor, mFrameColor);
                mXScale = a.getInt(R.styleable.ClipImage_scaleX, mXScale);
                mYScale = a.getInt(R.styleable.ClipImage_scaleY, mYScale);
            } finally {
                // The TypedArray is recycled in finally so it is returned even if a lookup throws.
                a.recycle();
            }
        }
        // Both scales zero: use the screen's aspect ratio minus the status bar
        if (mXScale == 0 && mYScale == 0) {
            DisplayMetrics metrics = Utils.getDisplayMetrics(context);
            mXScale = metrics.widthPixels;
            mYScale = metrics.heightPixels - Utils.getStatusBarHeight(context);
        }

        // The frame is built once here, so changing the ratio or color later has no effect on it.
        mImageFrame = new ClipImageFrame(context, mXScale, mYScale, mFramePadding, mFrameColor);
        mImageZoom = new ClipImageZoom(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The zoom view is added before the frame, so the frame is drawn on top and both fill this
        // layout.
        addView(mImageZoom, lp);
        addView(mImageFrame, lp);
    }

    /**
     * Returns null when no image is set; see ClipImageZoom.clip for the whole-image fallback.
     */
    public Bitmap clip() {
        return mImageZoom.clip();
    }

    public ClipRect getClipRect() {
        return mImageZoom.getClipRect();
    }

    public void setOnImageZoomListener(OnImageZoomListener l) {
        mImageZoom.setOnImageZoomListener(l);
    }

    public void setImageBitmap(Bitmap bm) {
        mImageZoom.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageZoom.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        mImageZoom.setImageResource(resId);
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        mImageZoom.setZoomEnabled(zoomEnabled);
    }

    public boolean isZoomEnabled() {
        return mImageZoom.isZoomEnabled();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so a detached view keeps no
        // listener on the tree observer.
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AndroidCompat.removeGlobalOnLayoutListener(getViewTreeObserver(), mOnGlobalLayoutListener);
    }
}
