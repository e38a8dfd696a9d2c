/*
 * Shows an overlay's name above a GL preview surface and, on show, hands the overlay to a Tracker
 * so it is rendered there. Callers set the tracker, overlay and listener, then pair show with
 * hide, which resume and pause the surface. The add-aura button passes the current overlay to the
 * listener.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentatix.aurasmasdk.Point3d;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.Tracker;
import com.rentatix.rentatix.ui.GLContainer;

public class OverlayDetailsView extends RelativeLayout {
	private Tracker tracker;
	HeaderSyncRunnable listener;
	Overlay overlay;
	private GLContainer glContainer;

	public OverlayDetailsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs once the children exist, so the button and the surface can be found. Here the surface
	 * gets 4 px margins, is placed on top of the window and is initialised.
	 */
	@Override
	protected void onFinishInflate() {
		((Button) findViewById(R.id.rentatix_addAuraButton))
				.setOnClickListener(new AddAuraClickListener(this));

		glContainer = (GLContainer) findViewById(R.id.rentatix_overlayPosSurface);
		final RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) glContainer
				.getLayoutParams();
		final int dm4 = 4;
		lparam.setMargins(dm4, dm4, dm4, dm4);
		glContainer.setZOrderOnTop(true);
		glContainer.initSurface();
	}

	/**
	 * When the header gets closed, this method is called to clean up: clears
	 * the tracker's overlay, hides the glContainer and pauses it
	 */
	public final void hide() {
		// hide works without a tracker; the surface is hidden and paused either way.
		if (tracker != null) {
			tracker.clearOverlay();
		}
		setSurfaceVisible(false);
		glContainer.onPause();
	}

	public final void setOverlay(final Overlay overlay) {
		this.overlay = overlay;
		// A null overlay clears the name label.
		final String overlayName = overlay != null ? overlay.getName() : "";
		final TextView nameTextView = (TextView) findViewById(R.id.rentatix_overlayname);
		nameTextView.setText(overlayName);
	}

	public final void setTracker(final Tracker tracker) {
		this.tracker = tracker;
	}

	private void setSurfaceVisible(final boolean visible) {
		if (visible) {
			glContainer.setVisibility(View.VISIBLE);
		} else {
			glContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * To show the details screen this method is called. It shows the surface
	 * and loads the overlay into the tracker
	 */
	public final void show() {
		setSurfaceVisible(true);
		glContainer.onResume();

		// Without a tracker or an overlay, show only makes the surface visible and resumes it.
		if (tracker != null && overlay != null) {
			final DisplayMetrics displayMetrics = getResources()
					.getDisplayMetrics();
			final int overLayZ = 90;
			final float fo = 0;
			final int offset = 64;
			// On a 1080×1920 display the model position gets 540−64=476 and 960−64=896.
			final int displayWidthHalf = displayMetrics.widthPixels / 2;
			final int displayHeightHalf = displayMetrics.heightPixels / 2;
			tracker.setModelPosition(overLayZ, fo, fo, displayWidthHalf - offset,
					displayHeightHalf - offset, false);

			final Point3d[] corners = overlay.getCorners();
			// An overlay that has corner points is loaded from them; otherwise it is loaded from
			// its width and height with zero rotation.
			if (corners != null) {
				tracker.loadOverlay(overlay.getIdentifier(), overlay.getType().getcVal(),
						overlay.getScale(),
						corners);
			} else {
				final double angleRotation = 0.0;
				tracker.loadOverlay(overlay.getIdentifier(), overlay
						.getType().getcVal(), angleRotation, overlay
						.getScale(), overlay.getWidth(), overlay.getHeight());
			}
		}
	}

	public final void setListener(final HeaderSyncRunnable listener) {
		this.listener = listener;
	}


	/**
	 * The add-aura button: the listener takes the shown overlay for a new aura.
	 */
	static final class AddAuraClickListener implements View.OnClickListener {
		private final OverlayDetailsView view;

		AddAuraClickListener(final OverlayDetailsView view) {
			this.view = view;
		}

		@Override
		public void onClick(final View clicked) {
			// Clicks do nothing until a listener is set, and the overlay passed may be null if
			// none was set.
			if (view.listener != null) {
				view.listener.onOverlaySelected(view.overlay);
			}
		}
	}
}
