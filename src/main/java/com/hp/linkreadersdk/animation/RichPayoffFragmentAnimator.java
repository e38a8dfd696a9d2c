/*
 * Builds show and dismiss animations for a payoff screen: header and content slide vertically
 * while fading, and each coin child of a CoinsLayout gets its own slide-and-fade animator
 * staggered by its index. Instead of nesting everything in one AnimatorSet, each method returns
 * one animator whose start listeners start all the others, so each begins after only its own start
 * delay. The caller's listener is attached to one chosen animator in the list, not to the group as
 * a whole.
 */
package com.hp.linkreadersdk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.hp.linkreadersdk.widget.CoinView;
import com.hp.linkreadersdk.widget.CoinsLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RichPayoffFragmentAnimator {

    @Inject
    public RichPayoffFragmentAnimator() {
    }

    /**
     * Example with three coins: the list becomes [coin0 (delay 0), coin1 (100), coin2 (200),
     * headerContent (100)]; coin0 is returned, and starting it starts the other three. With no
     * coins, headerContent is both the returned animator and the listener holder.
     */
    public Animator createRichPayoffShowAnimation(final long duration, View headerView,
                                                  View contentView, CoinsLayout coinsLayout,
                                                  Animator.AnimatorListener animatorListener) {
        long startDelay = 100;
        int delayBetweenCoins = 100;

        AnimatorSet header = createShowUpAnimationForView(headerView);
        AnimatorSet content = createShowUpAnimationForView(contentView);
        AnimatorSet headerContentAnimator = new AnimatorSet();
        headerContentAnimator.playTogether(header, content);
        List<Animator> createShowCoinsAnimations = createShowCoinsAnimations(duration, delayBetweenCoins,
                coinsLayout);
        headerContentAnimator.setStartDelay(startDelay);
        headerContentAnimator.setDuration(duration);
        headerContentAnimator.setInterpolator(new OvershootInterpolator());
        createShowCoinsAnimations.add(headerContentAnimator);
        //chain animations
        final Animator start = createShowCoinsAnimations.get(0);
        for (int i = 1; i < createShowCoinsAnimations.size(); i++) {
            final Animator current = createShowCoinsAnimations.get(i);
            start.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    current.start();
                }
            });
        }
        //make sure listener is called at the end
        createShowCoinsAnimations.get(createShowCoinsAnimations.size() - 1)
                                 .addListener(animatorListener);
        return createShowCoinsAnimations.get(0);
    }

    public Animator createRichPayoffDismissAnimation(final long duration, View headerView,
                                                     View contentView, CoinsLayout coinsLayout,
                                                     Animator.AnimatorListener animatorListener) {
        // Coin animators here come back from the last child to the first, so the chain runs
        // backwards from the header/content animator at the end of the list.
        long startDelay = 100;
        int delayBetweenCoins = 100;

        AnimatorSet header = createDismissAnimationForView(headerView);
        AnimatorSet createContentAnimations = createDismissAnimationForView(contentView);
        AnimatorSet headerContentAnimator = new AnimatorSet();
        headerContentAnimator.playTogether(header, createContentAnimations);
        List<Animator> createShowCoinsAnimations = createDismissCoinsAnimations(duration, delayBetweenCoins,
                coinsLayout);
        headerContentAnimator.setStartDelay(startDelay);
        headerContentAnimator.setDuration(duration);
        createShowCoinsAnimations.add(headerContentAnimator);
        //chain animations
        final Animator start = createShowCoinsAnimations.get(createShowCoinsAnimations.size() - 1);
        for (int i = createShowCoinsAnimations.size() - 2; i >= 0; i--) {
            final Animator current = createShowCoinsAnimations.get(i);
            start.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    current.start();
                }
            });
        }
        //make sure listener is called at the end
        createShowCoinsAnimations.get(0).addListener(animatorListener);
        return createShowCoinsAnimations.get(createShowCoinsAnimations.size() - 1);
    }

    private List<Animator> createShowCoinsAnimations(long duration, int delayBetweenCoins,
                                                     CoinsLayout coinsLayout) {
        List<Animator> coinsAnimations = new ArrayList<>();
        for (int i = 0; i < coinsLayout.getChildCount(); i++) {
            // Every child must be a CoinView, otherwise the cast throws a ClassCastException.
            CoinView coin = (CoinView) coinsLayout.getChildAt(i);
            Animator set = createShowUpAnimationForView(coin);
            // The coin is made visible only when its own animator reports a start.
            set.addListener(createAnimatorListener(coin));
            set.setDuration(duration);
            // Staggers coins by 100 ms per index, for example 0, 100, 200 ms for three coins.
            set.setStartDelay(delayBetweenCoins * i);
            set.setInterpolator(new OvershootInterpolator());
            coinsAnimations.add(set);
        }
        return coinsAnimations;
    }

    private List<Animator> createDismissCoinsAnimations(long duration, int delayBetweenCoins,
                                                        CoinsLayout coinsLayout) {
        List<Animator> coinsAnimations = new ArrayList<>();
        for (int i = coinsLayout.getChildCount() - 1; i >= 0; i--) {
            CoinView coin = (CoinView) coinsLayout.getChildAt(i);
            Animator set = createDismissAnimationForView(coin);
            set.setDuration(duration);
            // The delay comes from the child index, not the list position, so later children still
            // wait longer.
            set.setStartDelay(delayBetweenCoins * i);
            coinsAnimations.add(set);
        }
        return coinsAnimations;
    }

    private AnimatorListenerAdapter createAnimatorListener(final CoinView coin) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                coin.setVisibility(View.VISIBLE);
            }
        };
    }

    public AnimatorSet createShowUpAnimationForView(View view) {
        // Slides up from 800 px below to its resting place while alpha climbs slowly to 0.4, then
        // jumps to 1 on the last keyframe.
        ObjectAnimator translator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 800, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, .1f, .2f, .3f, .4f, 1f);
        // Alpha is zeroed when the animation is built, so the view stays hidden during any start
        // delay.
        view.setAlpha(0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(translator, alpha);
        return set;
    }

    public AnimatorSet createDismissAnimationForView(View view) {
        // Moves 1200 px down while fading, with alpha dropping fast to 0.4 first and then easing
        // to 0.
        ObjectAnimator translator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 1200);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.4f, 0.3f, 0.2f, 0.1f, 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(translator, alpha);
        return set;
    }

}
