/*
 * Shows a full-screen preview of one overlay, taken from the fragment arguments, with its name, a
 * select button and a tap-to-close area. onCreateView reads the overlay and wires the clicks.
 * onResume builds a fresh OverlayPreviewController and resumes the SDK view with it, and onPause
 * pauses the view and destroys that controller, so the pair is rebuilt on every resume. Selecting
 * removes the fragment, pops the back stack and asks the host activity to start positioning.
 * onStop tells the registered listener that the fragment has gone, so the host can restore its
 * title bar.
 */
package com.rentatix.rentatix4.create;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.FragmentBackPressedListener;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.OverlayPreviewController;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.view.RentatixView;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

public class OverlayPreview extends Fragment {
    private static final ALog LOG = new ALog("OverlayPreview");
    /**
     * Package-private so that SelectOverlayTabsActivity can use it as both the fragment tag and
     * the back-stack entry name.
     */
    static String OVERLAY_PREVIEW_NAME = "overlayPreview";
    /**
     * Argument key under which the host puts the Overlay parcelable before adding this fragment.
     */
    static String OVERLAY_OBJECT_KEY = "overlayObject";

    private RentatixView rentatixView;
    private OverlayPreviewController overlayPreviewController;
    private Overlay overlay;
    private FragmentBackPressedListener fragmentBackPressedListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rentatix_overlay_preview,
            container, false);

        if (getArguments() != null) {
            // If the arguments or the key are missing, overlay stays null: the name label keeps
            // its layout text, and onResume still hands the null overlay to the controller.
            overlay = getArguments().getParcelable(OVERLAY_OBJECT_KEY);
            if (overlay != null) {
                TextView overlayName = (TextView)v.findViewById(R.id.rentatix_overlay_preview_name);
                overlayName.setText(overlay.getName());
            }
        }

        View.OnClickListener nothingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow clicks on the preview background
            }
        };

        // The root consumes every tap, so taps on empty parts of the preview do not reach the tab
        // content it covers.
        v.setOnClickListener(nothingClickListener);

        View selectButton = v.findViewById(R.id.rentatix_overlay_preview_select);
        selectButton.setClickable(true);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second tap from running the remove/pop and
                // starting the positioning activity twice.
                v.setClickable(false);
                getFragmentManager().beginTransaction().remove(OverlayPreview.this).commit();
                getFragmentManager().popBackStack();
                // getActivity() is null once the fragment is detached. The cast assumes the host
                // is SelectOverlayTabsActivity and would throw for any other activity.
                if (getActivity() != null) {
                    SelectOverlayTabsActivity selectOverlayTabsActivity = (SelectOverlayTabsActivity) getActivity();
                    selectOverlayTabsActivity.startPositionAuraActivity(overlay);
                }
            }
        });

        rentatixView = (RentatixView)v.findViewById(R.id.rentatix_overlay_rentatix_view);
        // The view's onCreate must run before onResume passes it a controller, which is why it
        // runs here when the layout is inflated.
        rentatixView.onCreate();

        View clickToClose = v.findViewById(R.id.rentatix_overlay_click_rentatix_view);
        clickToClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only pops the back stack and does not start positioning.
                getFragmentManager().popBackStack();
            }
        });

        return v;
    }
    @Override
    public void onResume() {
        super.onResume();

        try {
            // The controller is rebuilt on every resume because onPause destroys it. On
            // RentatixException the view is not resumed, and only a log entry is written.
            overlayPreviewController = new OverlayPreviewController(getContext(), RentatixContextHolder.getRentatixContext(getContext()),
                    RentatixViewOrientation.PORTRAIT, overlay);

            rentatixView.onResume(overlayPreviewController);
        }
        catch (RentatixException ae) {
            LOG.error("Launch preview failed:", ae);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (rentatixView != null) {
            rentatixView.onPause();
        }

        // The field is not cleared after destroy, but the next onResume replaces it before it is
        // used again.
        if (overlayPreviewController != null) {
            overlayPreviewController.destroy();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (rentatixView != null) {
            rentatixView.onStop();
        }

        if (fragmentBackPressedListener != null) {
            // The host registered in showOverlayPreview reacts by making its title bar visible
            // again.
            fragmentBackPressedListener.fragmentBecameLive();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rentatixView != null) {
            rentatixView.onDestroy();
        }
    }

    public void setFragmentBackPressedListener(FragmentBackPressedListener listener) {
        // The listener is held in a plain field, so it must be set on each new instance before the
        // fragment is shown.
        fragmentBackPressedListener = listener;
    }
}
