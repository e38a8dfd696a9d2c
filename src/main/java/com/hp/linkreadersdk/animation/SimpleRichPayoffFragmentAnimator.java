/*
 * Fade-only variant of the payoff animations: header, content and every coin fade in or out
 * together in one AnimatorSet, with no sliding and no stagger. The show method takes no listener;
 * the dismiss method attaches the caller's listener to the combined set.
 */
package com.hp.linkreadersdk.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.hp.linkreadersdk.widget.CoinView;
import com.hp.linkreadersdk.widget.CoinsLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SimpleRichPayoffFragmentAnimator {

    @Inject
    public SimpleRichPayoffFragmentAnimator() {
    }


    public Animator createRichPayoffShowAnimation(final long duration, View headerView,
                                                  View contentView, CoinsLayout coinsLayout){
        AnimatorSet headerAnimator = createFadeInAnimationForView(headerView);
        AnimatorSet contentAnimator = createFadeInAnimationForView(contentView);
        AnimatorSet coinsAnimator = createFadeInAnimationForCoins(coinsLayout);
        AnimatorSet richPayoffShowAnimation = new AnimatorSet();
        // Everything runs at once; setDuration on the outer set also sets the duration of every
        // nested animator.
        richPayoffShowAnimation.playTogether(headerAnimator, contentAnimator, coinsAnimator);
        richPayoffShowAnimation.setDuration(duration);
        return richPayoffShowAnimation;
    }

    public AnimatorSet createFadeInAnimationForCoins(CoinsLayout coinsLayout){
        List<Animator> coinsAnimators = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();
        for (int i = 0; i < coinsLayout.getChildCount(); i++) {
            CoinView coin = (CoinView) coinsLayout.getChildAt(i);
            // Coins are made visible as the animation is built, but the fade-in helper zeroes
            // their alpha, so they stay unseen until it runs.
            coin.setVisibility(View.VISIBLE);
            coinsAnimators.add(createFadeInAnimationForView(coin));
        }
        // A layout with no children yields an empty set.
        animatorSet.playTogether(coinsAnimators);
        return animatorSet;
    }

    public AnimatorSet createFadeOutAnimationForCoins(CoinsLayout coinsLayout){
        List<Animator> coinsAnimators = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();
        for (int i = 0; i < coinsLayout.getChildCount(); i++) {
            CoinView coin = (CoinView) coinsLayout.getChildAt(i);
            // Visibility is forced on so a hidden coin still takes part; the fade-out keyframes
            // begin at alpha 1 whatever its current alpha is.
            coin.setVisibility(View.VISIBLE);
            coinsAnimators.add(createDismissAnimationForView(coin));
        }
        animatorSet.playTogether(coinsAnimators);
        return animatorSet;
    }


    public Animator createRichPayoffDismissAnimation(final long duration, View headerView,
                                                     View contentView, CoinsLayout coinsLayout,
                                                     Animator.AnimatorListener animatorListener){
        AnimatorSet headerAnimator = createDismissAnimationForView(headerView);
        AnimatorSet contentAnimator = createDismissAnimationForView(contentView);
        AnimatorSet coinsAnimator = createFadeOutAnimationForCoins(coinsLayout);
        AnimatorSet richPayoffShowAnimation = new AnimatorSet();
        richPayoffShowAnimation.playTogether(headerAnimator, contentAnimator, coinsAnimator);
        richPayoffShowAnimation.setDuration(duration);
        // The listener sits on the combined set, so it only sees the end once every fade-out has
        // finished.
        richPayoffShowAnimation.addListener(animatorListener);
        return richPayoffShowAnimation;
    }

    public AnimatorSet createDismissAnimationForView(View view) {
        // The same falling alpha keyframes as the sliding animator, with no translation.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.4f, 0.3f, 0.2f, 0.1f, 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha);
        return set;
    }

    public AnimatorSet createFadeInAnimationForView(View view){
        // Three keyframes give an even rise from 0 through 0.6 to fully opaque.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 0.6f, 1f);
        view.setAlpha(0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha);
        return set;
    }


}
