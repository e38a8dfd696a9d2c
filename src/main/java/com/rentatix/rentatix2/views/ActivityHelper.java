package com.rentatix.rentatix2.views;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.ChannelTooltipHelper;

/**
 * What the older version's screens share about their window: its title bar (the layout
 * rentatix_title_bar, which a screen's layout includes) with the title, a busy spinner and the help toggle
 * that shows the screen's tooltips; and, for a screen shown inside another (a tab), the activity hosting it
 * and the one on top, which its dialogs and the screens it starts go on.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * The window gives its title bar up to the screen's own; called before setContentView.
     */
    public static void setupTitleBar(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void setupWindow(Activity activity) {
        setupTitleBar(activity);
    }

    public static void prepareWindow(Activity activity) {
        setupTitleBar(activity);
    }

    public static void setupActivity(Activity activity) {
        setupTitleBar(activity);
    }

    public static void setTitle(Activity activity, int titleId) {
        setTitle(activity, activity.getString(titleId));
    }

    /**
     * The activity's title, shown in its title bar.
     */
    public static void setTitle(Activity activity, String title) {
        activity.setTitle(title);
        TextView titleView = (TextView) activity.findViewById(R.id.rentatix_activity_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public static String getTitle(Activity activity) {
        return String.valueOf(activity.getTitle());
    }

    /**
     * The activity that shows the screen inside itself (its tab), or the screen itself.
     */
    public static Activity getHostActivity(Activity activity) {
        return activity.getParent() != null ? activity.getParent() : activity;
    }

    /**
     * The activity on top of the screen's hosts.
     */
    public static Activity getContext(Activity activity) {
        Activity top = activity;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        return top;
    }

    public static Activity getDialogContext(Activity activity) {
        return getContext(activity);
    }

    /**
     * A screen that the host shows starts loading: the host's title bar shows its busy spinner.
     */
    public static void attach(Activity activity, Activity host) {
        setBusy(host, View.VISIBLE);
    }

    /**
     * The screen has loaded: the spinner goes.
     */
    public static void detach(Activity activity, Activity host) {
        setBusy(host, View.GONE);
    }

    /**
     * The screen's tooltips show while the host's help toggle is on, and go while it is off.
     */
    public static void showHelp(Activity activity, Activity host) {
        ToggleButton help = (ToggleButton) host.findViewById(R.id.rentatix_activity_title_help);
        showTooltips(activity, help != null && help.isChecked());
    }

    /**
     * The screen's tooltips show, or go.
     */
    public static void showTooltips(Activity activity, boolean shown) {
        if (shown) {
            ChannelTooltipHelper.getInstance(activity).showAll();
        } else {
            ChannelTooltipHelper.getInstance(activity).hideAll();
        }
    }

    /**
     * A screen's help toggle: its tooltips show while it is on, and go while it is off.
     */
    public static class HelpToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final Activity activity;

        public HelpToggleListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            showTooltips(activity, checked);
        }
    }

    private static void setBusy(Activity host, int visibility) {
        View spinner = host.findViewById(R.id.rentatix_activity_title_progress);
        if (spinner != null) {
            spinner.setVisibility(visibility);
        }
    }
}
