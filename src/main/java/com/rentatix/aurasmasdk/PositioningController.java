/*
 * Registers a static tracker whose background is a bitmap's trigger rectangle, drawn through a YCC
 * drawing manager. Callers choose rotate or translate-and-scale dragging, which is passed to the
 * native drawer. They read the overlay position back through getPosition, which rescales native
 * anchor coordinates by the trigger size. GL cleanup, camera setup and destroy reach the owned
 * drawing objects after the base class has handled them.
 */
package com.rentatix.aurasmasdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.StaticTrackerInterface;
import com.rentatix.aurasmasdk.jni.TrainingBackgroundDrawer;
import com.rentatix.aurasmasdk.jni.YCCBackgroundDrawingManager;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

/**
 * An AR controller for positioning native Rentatix Overlays.
 */
public final class PositioningController extends ARController {

	/**
	 * True when the overlay is not fixed to a plane; it is the only gate for Rotate mode in
	 * isModeAvailable.
	 */
	private final boolean rotatable;

	private final Size triggerSize;
	private final YCCBackgroundDrawingManager yccBackgroundDrawingManager;
	private final TrainingBackgroundDrawer trainingBackgroundDrawer;
	private final StaticTrackerInterface staticTrackerInterface;
	private TransformMode transformMode;
	/**
	 * Holds the constructor's anchors until getPosition replaces them with native ones, so it
	 * always has the last known position.
	 */
	private Anchors anchors;

	public PositioningController(Context context, RentatixContext rentatixContext, RentatixViewOrientation orientation,
	                             Anchors anchors, Overlay overlay, Bitmap bitmap, Rect triggerRoi, Size displaySize) throws RentatixException {
		super(context, rentatixContext, orientation, displaySize);

		rotatable = !overlay.isFixToPlane();
		this.anchors = anchors;
		triggerSize = new Size(triggerRoi.width(), triggerRoi.height());
		yccBackgroundDrawingManager = new YCCBackgroundDrawingManager(displaySize);
		trainingBackgroundDrawer = new TrainingBackgroundDrawer(yccBackgroundDrawingManager, bitmap, triggerRoi);

		// create static tracker
		staticTrackerInterface = new StaticTrackerInterface(overlay.getId(), anchors, orientation, triggerSize, true);
		staticTrackerInterface.setBackgroundDrawer(trainingBackgroundDrawer);
		rentatixViewTrackerInterface.addTracker(staticTrackerInterface);
	}

	@Override
	public void rentatixViewHasShown() {
	}

	@Override
	public void rentatixViewHasHidden() {
	}

	@Override
	public int getCameraPosition() {
		return 0;
	}

	@Override
	public void initiateGL() {
	}

	@Override
	public void shutdownGL() {
	}

	@Override
	public void cleanupGL() {
		super.cleanupGL();
		yccBackgroundDrawingManager.cleanupGL();
	}

	@Override
	public void destroy() {
		// Torn down in reverse order of construction: first the tracker, then the drawer it was
		// given, then the manager the drawer uses.
		super.destroy();
		staticTrackerInterface.destroy();
		trainingBackgroundDrawer.destroy();
		yccBackgroundDrawingManager.destroy();
	}

	@Override
	protected void setupGlCamera(int left, int right, int flip) {
		super.setupGlCamera(left, right, flip);
		yccBackgroundDrawingManager.setupGlCamera(left, right, flip);
	}

	/**
	 * Returns the anchors representing the current position of the overlay, updated from the native drawer when it
	 * has anchors available.
	 */
	public Anchors getPosition() {
		// first says whether anchors are available; second is read as three x, y, z triples at
		// indices 0 to 8.
		Pair<Boolean, double[]> result = nativeDrawer.getAnchors();
		final boolean gotNativeAnchors = result.first;
		if (gotNativeAnchors) {
			final double[] nativeAnchors3d = result.second;

			// Scale the native anchor coordinates relative to the trigger size.
			final double xConstant = 2000.0 / triggerSize.height;
			// x is scaled by the height and y by the width, while z is scaled by the shorter side
			// with its sign flipped. For a 400 by 200 trigger, xConstant is 10, yConstant is 5 and
			// zConstant is -10, so native (0.01, 0.02, 0.03) becomes (0.6, 0.6, -0.3).
			final double yConstant = 2000.0 / triggerSize.width;
			final double zConstant = -2000.0 / Math.min(triggerSize.width, triggerSize.height);

			Point3d[] points = new Point3d[3];
			for (int i = 0; i < points.length; i++) {
				final int index = i * 3;
				final double x = nativeAnchors3d[index];
				final double y = nativeAnchors3d[index + 1];
				final double z = nativeAnchors3d[index + 2];
				points[i] = new Point3d(0.5 + x * xConstant, 0.5 + y * yConstant, z * zConstant);
			}
			anchors = new Anchors(points);
		}

		// Without native anchors, the previous value is returned unchanged.
		return anchors;
	}

	public TransformMode getTransformMode() {
		return transformMode;
	}

	public void setTransformMode(TransformMode transformMode) {
		// An unavailable mode is ignored, keeping the current mode and drag setting.
		if (isModeAvailable(transformMode)) {
			this.transformMode = transformMode;
			nativeDrawer.setDragMode(transformMode == TransformMode.Rotate);
		}
	}

	public boolean isModeAvailable(TransformMode transformMode) {
		boolean available = false;
		// Any constant other than the two cases stays false; a null mode throws
		// NullPointerException here.
		switch (transformMode) {
			case Rotate:
				available = rotatable;
				break;
			case TranslateAndScale:
				available = true;
				break;
		}
		return available;
	}
}
