/*
 * Grid cell wrapping one image child, found by the id rentatix_gridImage, and keeping that child's
 * image, progress display and measured shape in step with content status and network connectivity.
 * setContentStatus records the status, registers the cell with the connectivity monitor, and sets
 * progress and an active value on the child. Later connectivity changes recompute the progress on
 * the UI thread until onRecycled unregisters the cell. setImage and setImageBytes put a
 * reference-counted drawable into the child, and releaseDrawables or onRecycled take it out again.
 * The child is cast both to GridImageView and to ImageViewAuraBadge, so its type must be
 * assignable to both.
 */
package com.rentatix.rentatix2.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ContentTracker;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.interfaces.ConnectivityObserver;
import com.rentatix.rentatix2.graphics.DrawableReleaseCallback;
import com.rentatix.rentatix2.graphics.ReferenceCountedDrawable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FixedViewGridCell extends RelativeLayout
    implements ConnectivityObserver, GridCellCallback
{
    /**
     * True from a successful setImage until clearImage or releaseDrawables; onRecycled and
     * releaseDrawables touch the child only while it is set.
     */
    private boolean imageBound;
    private boolean matchWidth = true;
    /**
     * Value passed to setActive for each content status; every status given to setContentStatus
     * must be in this map, or get returns null and intValue throws.
     */
    private static Map<ContentTracker.CONTENT_STATUS, Integer> statusValues;
    ContentTracker.CONTENT_STATUS contentStatus =
        ContentTracker.CONTENT_STATUS.UNSUBSRIBED_OR_UNKNOWN;
    private ConnectivityObserver.ConnectivityBucket connectivityBucket =
        ConnectivityObserver.ConnectivityBucket.CONNECTIVITY_BUCKET_UNKNOWN;

    static {
        Map map = new HashMap();

        map.put(ContentTracker.CONTENT_STATUS.CACHED, Integer.valueOf(1));
        map.put(ContentTracker.CONTENT_STATUS.DOWNLOADING, Integer.valueOf(1));
        map.put(ContentTracker.CONTENT_STATUS.DOWNLOADING_PROGRESS, Integer.valueOf(0));
        map.put(ContentTracker.CONTENT_STATUS.SSM, Integer.valueOf(2));
        map.put(ContentTracker.CONTENT_STATUS.UNSUBSRIBED_OR_UNKNOWN, Integer.valueOf(3));
        map.put(ContentTracker.CONTENT_STATUS.IRRELEVANT, Integer.valueOf(10));

        statusValues = Collections.unmodifiableMap(map);
    }

    public FixedViewGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedViewGridCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDimensions(int width, int height) {}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring the height with the width's spec asks for a cell as tall as it is wide.
        if (this.matchWidth) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public final void setContentStatus(
        ContentTracker.CONTENT_STATUS contentStatus) {
        GridImageView imageView = (GridImageView)findViewById(R.id.rentatix_gridImage);

        this.connectivityBucket = DataManager.getInstance().getConnectivityMonitor().getConnectivityBucket();

        // Registered on every call; onRecycled removes the cell again.
        DataManager.getInstance().getConnectivityMonitor().addObserver(this);

        this.contentStatus = contentStatus;

        // Progress is full unless the connection is at or below marginal and the content is still
        // arriving (DOWNLOADING, DOWNLOADING_PROGRESS or SSM). Example: marginal with DOWNLOADING
        // gives 0; marginal with CACHED gives 1.
        boolean fullProgress =

            ((this.connectivityBucket.getValue() >
              ConnectivityObserver.ConnectivityBucket.CONNECTIVITY_BUCKET_MARGINAL.getValue()) ||
             ((contentStatus != ContentTracker.CONTENT_STATUS.DOWNLOADING) &&
              (contentStatus != ContentTracker.CONTENT_STATUS.DOWNLOADING_PROGRESS) &&
              (contentStatus != ContentTracker.CONTENT_STATUS.SSM)));

        imageView.setProgress(fullProgress ? 1.0F : 0.0F, false);

        imageView.setActive(
            statusValues.get(contentStatus).intValue(),
            contentStatus == ContentTracker.CONTENT_STATUS.DOWNLOADING_PROGRESS);
    }

    public final boolean isImageBound() {
        return this.imageBound;
    }

    public void setFlag(boolean setFlag) {
    }

    /**
     * Resets the bound state and the child's padding but leaves the child's drawable in place.
     */
    public void clearImage() {
        this.imageBound = false;
        this.matchWidth = true;

        ImageViewAuraBadge imageView = (ImageViewAuraBadge)findViewById(R.id.rentatix_gridImage);

        if (imageView != null) {
            imageView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Holds its own reference for the length of the call, while the child acquires the reference
     * it keeps in setDrawable. Nothing happens when the child is missing or image is null.
     */
    public final void setImage(ReferenceCountedDrawable image, boolean fade) {
        ImageViewAuraBadge imageView = (ImageViewAuraBadge)findViewById(R.id.rentatix_gridImage);

        if ((imageView != null) && (image != null)) {
            image.acquire();

            imageView.setDrawable(image, fade);

            this.imageBound = true;
            this.matchWidth = true;

            ViewGroup.LayoutParams params = getLayoutParams();

            // Without layout params the drawable is already set, but the height and the redraw are
            // skipped.
            if (params == null) {
                image.release();

                return;
            }

            // Sets the cell height to the bitmap's pixel height; the new value is read at the next
            // layout pass.
            if (image.getBitmap() != null) {
                params.height = image.getBitmap().getHeight();
            }

            invalidate();

            image.release();
        }
    }

    /**
     * Decodes the bytes into a bitmap; data that cannot be decoded leaves the cell unchanged.
     */
    public void setImageBytes(byte[] imageDataBytes) {
        ImageViewAuraBadge imageView = (ImageViewAuraBadge)findViewById(R.id.rentatix_gridImage);

        if ((imageView != null) && (imageDataBytes != null)) {
            Bitmap bitmap =
                BitmapFactory.decodeByteArray(imageDataBytes, 0, imageDataBytes.length);

            if ((bitmap != null) &&
                ((ImageViewAuraBadge)findViewById(R.id.rentatix_gridImage) != null) &&
                (bitmap != null)) {
                ReferenceCountedDrawable refCountedBitmap =
                    new ReferenceCountedDrawable(bitmap);

                // The local reference keeps the count above zero while setImage acquires and
                // releases its own.
                refCountedBitmap.acquire();

                setImage(refCountedBitmap, true);

                refCountedBitmap.release();
            }
        }
    }

    @Override
    public void onRecycled() {
        ImageViewAuraBadge imageView = (ImageViewAuraBadge)findViewById(R.id.rentatix_gridImage);

        if (this.imageBound && (imageView != null)) {
            imageView.reset();

            this.matchWidth = true;
        }

        setTag(null);

        DataManager.getInstance().getConnectivityMonitor().removeObserver(this);
    }

    /**
     * Returns -1 when no image is bound, otherwise whatever the child's releaseDrawables returns.
     * imageBound is cleared first, so a second call returns -1.
     */
    @Override
    public final int releaseDrawables(DrawableReleaseCallback f,
        DrawableReleaseCallback b) {
        ImageViewAuraBadge imageView = (ImageViewAuraBadge)findViewById(R.id.rentatix_gridImage);

        int alpha = -1;

        if (this.imageBound && (imageView != null)) {
            this.imageBound = false;

            alpha = imageView.releaseDrawables(f, b);
        }

        return alpha;
    }

    @Override
    public final void onShown() {}

    @Override
    public final void onHidden() {}

    /**
     * The progress update is posted to the UI thread through the Activity, so the cell's context
     * must be an Activity.
     */
    @Override
    public final void onConnectivityBucketChanged(
        ConnectivityObserver.ConnectivityBucket bucket) {
        this.connectivityBucket = bucket;

        GridImageView imageView = (GridImageView)findViewById(R.id.rentatix_gridImage);

        ((Activity)getContext()).runOnUiThread(
            new OnNetworkSpeedChangedRunnable(this, bucket, imageView));
    }

    /**
     * Shows the cell's progress as the new connectivity allows, on the UI thread.
     */
    static final class OnNetworkSpeedChangedRunnable implements Runnable {
        private final FixedViewGridCell cell;
        private final ConnectivityObserver.ConnectivityBucket bucket;
        private final GridImageView imageView;

        OnNetworkSpeedChangedRunnable(FixedViewGridCell cell, ConnectivityObserver.ConnectivityBucket bucket,
                GridImageView imageView) {
            this.cell = cell;
            this.bucket = bucket;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Reads the status when the runnable runs, so a setContentStatus call in between is
            // honoured; the rule is the inverse of fullProgress in setContentStatus.
            ContentTracker.CONTENT_STATUS status = cell.contentStatus;
            boolean slowDownload = bucket.getValue() <= ConnectivityObserver.ConnectivityBucket.CONNECTIVITY_BUCKET_MARGINAL.getValue()
                    && (status == ContentTracker.CONTENT_STATUS.DOWNLOADING
                    || status == ContentTracker.CONTENT_STATUS.DOWNLOADING_PROGRESS
                    || status == ContentTracker.CONTENT_STATUS.SSM);
            if (imageView != null) {
                imageView.setProgress(slowDownload ? 0.0F : 1.0F, false);
            }
        }
    }
}
