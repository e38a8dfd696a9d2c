/*
 * Shows one coin's icon, which Picasso loads into a Target that the view owns. The
 * CoinLoadedCallback is told the coin and its layout position once the load ends, whether it
 * succeeded or failed, or at once when there is no icon URL. After a successful load the bitmap's
 * byte count can be read. animateCoin spins the view through the listeners added with
 * setAnimatorListener, and performAction hands off to the CoinAction.
 */
package com.hp.linkreadersdk.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.hp.linkreadersdk.coins.action.CoinAction;
import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * One coin of a rich payoff: the action's icon, which spins when tapped and then runs the action.
 * The callback hears when the icon has loaded (or failed to).
 */
public class CoinView extends ImageView {

    public interface CoinLoadedCallback {
        void onCoinLoaded(CoinView coinView, int positionInLayout);
    }

    private final CoinAction coinAction;
    private final ObjectAnimator animator;
    private int bitmapBytes;
    // Picasso holds targets weakly, so the view keeps it.
    private final Target iconTarget;

    public CoinView(Context context, PayoffAction payoffAction, CoinAction coinAction,
                    final CoinLoadedCallback coinLoadedCallback, final int positionInLayout, Picasso picasso, Bus bus) {
        super(context);
        this.coinAction = coinAction;
        // Turns the view's rotationY property from 0 to 360 degrees, one full turn about the
        // vertical axis, with the animator's default duration.
        animator = ObjectAnimator.ofFloat(this, "rotationY", 0f, 360f);
        iconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                setImageBitmap(bitmap);
                // Set only on success, so getBitmapBytes stays 0 when the icon failed or was never
                // requested.
                bitmapBytes = bitmap.getByteCount();
                coinLoadedCallback.onCoinLoaded(CoinView.this, positionInLayout);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                coinLoadedCallback.onCoinLoaded(CoinView.this, positionInLayout);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Without an icon or an icon URL, the callback runs synchronously inside this constructor,
        // before the caller has the reference back from new.
        if (payoffAction.getIcon() != null && payoffAction.getIcon().getUrl() != null) {
            picasso.load(payoffAction.getIcon().getUrl()).into(iconTarget);
        } else {
            coinLoadedCallback.onCoinLoaded(this, positionInLayout);
        }
    }

    public int getBitmapBytes() {
        return bitmapBytes;
    }

    public void setAnimatorListener(Animator.AnimatorListener listener) {
        // addListener accumulates, so calling this twice makes both listeners hear every spin.
        animator.addListener(listener);
    }

    public void animateCoin() {
        animator.start();
    }

    /**
     * A CoinError thrown by the action reaches the caller unchanged.
     */
    public void performAction(boolean isFirstRequestedAction) throws CoinError {
        coinAction.perform(isFirstRequestedAction);
    }
}
