package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.organizer.FilterMode;

/**
 * An {@link RelativeLayout} to show the header when pulling to refresh
 */
public class AuraRefreshHeaderView extends RelativeLayout implements PullRefreshHeader {

    private FilterMode mode;

    public AuraRefreshHeaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuraRefreshHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setMode(final FilterMode mode) {
        this.mode = mode;
    }

    @Override
    public final boolean isAurasMode() {
        return FilterMode.AURAS.equals(mode);
    }

    private NoAnimationRotateArrow arrow;
    private ViewGroup headerLayout;
    GothamTextView headerText;
    boolean refreshTriggered;
    @Override
    public final void onPull(int offset) {
        // offset is negative while pulling, so -offset is the pull distance, matching the >= 100
        // check below.
        this.setBottom(-offset);

        if (headerText == null) {
            headerText = (GothamTextView) findViewById(R.id.rentatix_refreshHeader);
        }
        if (headerLayout == null) {
            headerLayout = (ViewGroup) findViewById(R.id.rentatix_refreshHeader_layout);
        }
        if (arrow == null) {
            arrow = (NoAnimationRotateArrow) findViewById(R.id.rentatix_ptr_arrow);
        }

        if (headerText != null) headerText.setBottom(-offset);
        if (headerLayout != null) headerLayout.setBottom(-offset);
        if (arrow != null) {
            arrow.setBottom(-offset);
            // Integer math with 180 degrees per 100 units of offset: an offset of -50 gives -90.
            arrow.setArrowRotation(180 * offset / 100);
        }

        // A pull of 100 or more triggers once, even when it jumps past 100 between calls.
        if (!refreshTriggered && -offset >= 100)  {
            refreshTriggered = true;
            DataManager.getInstance().getRefreshState().setRefreshRequested(true);
            if (headerText != null) headerText.setText(R.string.rentatix_browse_patience_message);
            // The patience task runs 500 ms after the refresh is requested.
            if (headerText != null) headerText.postDelayed(patienceRunnable, 500);
        }
    }

    /**
     * Runs shortly after a refresh has been triggered.
     */
    private Runnable patienceRunnable = new ShowPatienceMessageTask(this);

    @Override
    public final void reset() {
        this.setBottom(0);
        refreshTriggered = false;
        if (headerText == null) {
            headerText = (GothamTextView) findViewById(R.id.rentatix_refreshHeader);
        }
        // Requires the layout to contain rentatix_refreshHeader, since this line has no null check.
        headerText.setBottom(0);
    }

    /**
     * Asks the user for patience while the refresh runs.
     */
    static final class ShowPatienceMessageTask implements Runnable {
        private final AuraRefreshHeaderView header;

        ShowPatienceMessageTask(AuraRefreshHeaderView header) {
            this.header = header;
        }

        @Override
        public void run() {
            if (header.headerText != null) {
                header.headerText.setVisibility(VISIBLE);
            }
        }
    }
}
