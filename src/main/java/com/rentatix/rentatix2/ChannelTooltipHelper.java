package com.rentatix.rentatix2;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The help tooltips of a screen: a title and a text beside a view, over the screen's window, shown while its
 * help is on (showAll) and hidden with it (hideAll). A view has one tooltip: a newer one replaces it, and one
 * added while help is on shows at once. A tapped tooltip goes, and stays away until reset; its listener is
 * told. Position 501 puts it above the view, 503 on its left, 505 over its middle, any other below it.
 */
public final class ChannelTooltipHelper {

    private final FrameLayout window;
    private final Map<View, Tooltip> tooltips = new LinkedHashMap<View, Tooltip>();
    private boolean showing;

    private ChannelTooltipHelper(FrameLayout window) {
        this.window = window;
    }

    /**
     * The helper of the activity's window, made on the first call; call it after setContentView.
     */
    public static ChannelTooltipHelper getInstance(Activity activity) {
        FrameLayout window = (FrameLayout) activity.getWindow().getDecorView();
        ChannelTooltipHelper helper = (ChannelTooltipHelper) window.getTag(R.id.rentatix_tooltipHelper);
        if (helper == null) {
            helper = new ChannelTooltipHelper(window);
            window.setTag(R.id.rentatix_tooltipHelper, helper);
        }
        return helper;
    }

    public static ChannelTooltipHelper forActivity(Activity activity) {
        return getInstance(activity);
    }

    public void addTooltip(int titleId, int contentId, View anchor) {
        addTooltip(titleId, contentId, anchor, -1);
    }

    public void addTooltip(int titleId, int contentId, View anchor, int position) {
        addTooltipWithListener(titleId, contentId, anchor, position, null);
    }

    public void addTooltipWithId(int titleId, int contentId, View anchor, int position) {
        addTooltip(titleId, contentId, anchor, position);
    }

    public void showTooltip(int titleId, int contentId, View anchor, int position) {
        addTooltip(titleId, contentId, anchor, position);
    }

    /**
     * The listener runs when the tooltip is tapped away or dismissed.
     */
    public void addTooltipWithListener(int titleId, int contentId, View anchor, int position, Runnable listener) {
        Tooltip replaced = tooltips.remove(anchor);
        if (replaced != null) {
            replaced.hide();
        }
        Tooltip tooltip = new Tooltip(this, titleId, contentId, anchor, position, listener);
        tooltips.put(anchor, tooltip);
        if (showing) {
            tooltip.show();
        }
    }

    /**
     * Help on: every tooltip that was not tapped away shows.
     */
    public void showAll() {
        showing = true;
        for (Tooltip tooltip : tooltips.values()) {
            if (!tooltip.tappedAway) {
                tooltip.show();
            }
        }
    }

    /**
     * Help off: the tooltips go.
     */
    public void hideAll() {
        showing = false;
        for (Tooltip tooltip : tooltips.values()) {
            tooltip.hide();
        }
    }

    /**
     * Help off as the screen goes: the tooltips go and those that showed tell their listeners.
     */
    public void dismissAll() {
        showing = false;
        for (Tooltip tooltip : tooltips.values()) {
            if (tooltip.hide() && tooltip.listener != null) {
                tooltip.listener.run();
            }
        }
    }

    /**
     * The tooltips that were tapped away show again with help.
     */
    public void reset() {
        for (Tooltip tooltip : tooltips.values()) {
            tooltip.tappedAway = false;
        }
    }

    /**
     * One tooltip; a tap puts it away.
     */
    static final class Tooltip implements View.OnClickListener {

        private final ChannelTooltipHelper helper;
        private final int titleId;
        private final int contentId;
        private final View anchor;
        private final int position;
        final Runnable listener;
        boolean tappedAway;
        private View view;

        Tooltip(ChannelTooltipHelper helper, int titleId, int contentId, View anchor, int position, Runnable listener) {
            this.helper = helper;
            this.titleId = titleId;
            this.contentId = contentId;
            this.anchor = anchor;
            this.position = position;
            this.listener = listener;
        }

        void show() {
            if (view == null) {
                view = LayoutInflater.from(helper.window.getContext()).inflate(R.layout.rentatix_tooltip, helper.window, false);
                ((TextView) view.findViewById(R.id.rentatix_tooltipTitle)).setText(titleId);
                ((TextView) view.findViewById(R.id.rentatix_tooltipContent)).setText(contentId);
                view.setOnClickListener(this);
                helper.window.addView(view, placed(view));
            }
        }

        /**
         * Whether it was showing.
         */
        boolean hide() {
            if (view == null) {
                return false;
            }
            helper.window.removeView(view);
            view = null;
            return true;
        }

        @Override
        public void onClick(View clicked) {
            hide();
            tappedAway = true;
            if (listener != null) {
                listener.run();
            }
        }

        private FrameLayout.LayoutParams placed(View tooltip) {
            tooltip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] windowAt = new int[2];
            int[] anchorAt = new int[2];
            helper.window.getLocationInWindow(windowAt);
            anchor.getLocationInWindow(anchorAt);
            int left = anchorAt[0] - windowAt[0];
            int top = anchorAt[1] - windowAt[1];
            switch (position) {
                case 501:
                    top -= tooltip.getMeasuredHeight();
                    break;
                case 503:
                    left -= tooltip.getMeasuredWidth();
                    break;
                case 505:
                    left += (anchor.getWidth() - tooltip.getMeasuredWidth()) / 2;
                    top += (anchor.getHeight() - tooltip.getMeasuredHeight()) / 2;
                    break;
                default:
                    top += anchor.getHeight();
                    break;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            params.leftMargin = Math.max(left, 0);
            params.topMargin = Math.max(top, 0);
            return params;
        }
    }
}
