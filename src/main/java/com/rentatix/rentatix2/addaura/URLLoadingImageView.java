/*
 * Shows an image fetched from a URL. A placeholder bitmap and an indeterminate spinner appear
 * while an ImageLoadAction runs on the DataManager; ImageLoadListener then swaps in the result and
 * tells the caller's callback. The fields url, bitmap and loader hold the current request's state.
 * loadImage uses them to skip a repeated request for the same URL. onDetachedFromWindow clears
 * them and cancels the load, so a reattached view loads again.
 */
package com.rentatix.rentatix2.addaura;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ImageLoadAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;

public class URLLoadingImageView extends FrameLayout {

    /**
     * URL of the latest request; bitmap, once loaded, belongs to this URL.
     */
    String url;
    Bitmap bitmap;
    ProgressBar progressBar;
    ImageView imageView;
    /**
     * The load in progress, or null once it has finished or been cancelled.
     */
    ImageLoadAction loader;

    @SuppressWarnings("hiding")
    static final Logger log = new Logger("imgLoad");


    public URLLoadingImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public URLLoadingImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews();
    }


    private void initViews(){
        // The layout is inflated into this view itself, because attachToRoot is true.
        LayoutInflater.from(getContext()).inflate(R.layout.rentatix_loadableimage, this, true);
        progressBar = (ProgressBar) findViewById(R.id.rentatix_imageLoading);
        progressBar.setIndeterminate(true);
        imageView = (ImageView) findViewById(R.id.rentatix_imageLoaded);
    }

    @Override
    protected void onDetachedFromWindow(){
        bitmap = null;
        imageView.setImageBitmap(null);
        url = null;
        if (loader!=null){
            loader.cancel();
            loader = null;
        }
    }

    public static void clearStatic(){
    }

    public final void loadImage(String u, ImageLoadCallback l, Bitmap b){
        loadImage(u,l,b,ImageView.ScaleType.FIT_CENTER);
    }

    public final void loadImage(String u, ImageLoadCallback l, Bitmap b, ImageView.ScaleType scaleType){


        // A null URL reports failure at once, leaving the current image and load untouched.
        if (u==null){
            //Something went wrong...fail here
            if (l!=null){
                l.onLoadFailed();
            }
        }
        else if (u.equals(url) && (bitmap!=null || loader!=null)){
            //Same URL: hand over the bitmap if it is already loaded
            if (bitmap!=null){
                if (l!=null){
                    l.onImageLoaded(bitmap);
                }
            }
        }
        else
        {
            //Start loading image for new URL, or again after a failed load
            if ((b==null) || (b.isRecycled())){
                imageView.setImageBitmap(null);
            }
            else{
                imageView.setImageBitmap(b);
            }
            imageView.setScaleType(scaleType);
            progressBar.setVisibility(View.VISIBLE);
            url = u;
            bitmap = null;
            // The previous load is cancelled before the new one starts, so at most one loader is
            // tracked.
            if (loader!=null){
                loader.cancel();
                loader = null;
            }
            ImageLoadListener moreListener = new ImageLoadListener(this, l);
            loader = new ImageLoadAction(u,false,false, moreListener);
            loader.setCacheKey(u);
            DataManager.getInstance().runAction(loader);
        }
    }

    /**
     * Told when the image has loaded, or failed to.
     */
    public interface ImageLoadCallback {
        void onImageLoaded(Bitmap bitmap);

        void onLoadFailed();
    }

    /**
     * Shows the loaded image in place of the placeholder and tells the view's callback; a load that a newer
     * one replaced has been cancelled and is not heard.
     */
    static final class ImageLoadListener implements ResultListener<Bitmap> {
        private final URLLoadingImageView view;
        private final ImageLoadCallback callback;

        ImageLoadListener(URLLoadingImageView view, ImageLoadCallback callback) {
            this.view = view;
            this.callback = callback;
        }

        @Override
        public void handleResult(Bitmap bitmap, Throwable error) {
            // Clearing loader here means that, after a failure, a later request for this URL
            // starts a fresh load; after a success, the same request goes to the already-loaded
            // branch.
            view.loader = null;
            view.progressBar.setVisibility(View.GONE);
            if (bitmap == null) {
                // The URL logged is the view's current one.
                log.warn("Loading %s failed", error, view.url);
                if (callback != null) {
                    callback.onLoadFailed();
                }
                return;
            }
            view.bitmap = bitmap;
            view.imageView.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onImageLoaded(bitmap);
            }
        }
    }
}
