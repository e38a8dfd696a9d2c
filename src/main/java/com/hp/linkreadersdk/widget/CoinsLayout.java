package com.hp.linkreadersdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row (landscape) or column (portrait) of a rich payoff's coins; the coins stay hidden until
 * makeCoinsVisible().
 */
public class CoinsLayout extends LinearLayout {

    public CoinsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCoin(CoinView coin) {
        coin.setVisibility(View.INVISIBLE);
        addView(coin);
    }

    public boolean isEmpty() {
        return getChildCount() == 0;
    }

    public void makeCoinsVisible() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 1 lays the coins out in a column, 0 in a row.
     */
    public void setCoinsOrientation(int orientation) {
        setOrientation(orientation == 1 ? VERTICAL : HORIZONTAL);
    }
}
