/*
 * Previews one stored aura without a live camera. The constructor checks the aura id and trigger
 * size, then registers a static tracker for that aura with the inherited tracker interface. The
 * tracker is torn down in destroy after the superclass. The other lifecycle and GL hooks are left
 * empty.
 */
package com.rentatix.aurasmasdk;

import android.content.Context;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.StaticTrackerInterface;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

@KeepBasicSDK
public final class AuraPreviewController extends ARController {
    private final StaticTrackerInterface staticTrackerInterface;

    @KeepFullSDK
    public AuraPreviewController(Context context,
                                 RentatixContext rentatixContext,
                                 RentatixViewOrientation rentatixViewOrientation,
                                 String auraId,
                                 int triggerWidth,
                                 int triggerHeight) throws RentatixException {
        // The superclass receives a fixed 640 by 480 size, independent of the trigger size passed
        // in.
        super(context, rentatixContext, rentatixViewOrientation, new Size(640, 480));

        // The checks run in order: null id, then presence in the aura store, then dimensions. Each
        // one throws a RentatixException with its own error type before any tracker is created.
        if(auraId == null) {
            throw new RentatixException(
                    null,
                    new NullPointerException("There is no auraId to access"),
                    RentatixErrorType.PARAMETER_IS_NULL);
        }

        if (!rentatixContext.getAuraStore().containsObjectWithId(auraId)) {
            throw new RentatixException(null, null, RentatixErrorType.AURA_MISSING);
        }

        // A zero or negative value in either dimension is rejected.
        if (triggerHeight <= 0 || triggerWidth <= 0) {
            throw new RentatixException("triggerHeight and triggerWidth are required to be positive", null, RentatixErrorType.PARAMETER_INVALID);
        }
        this.staticTrackerInterface = new StaticTrackerInterface(auraId, rentatixContext.getAuraStore(), rentatixViewOrientation,new Size(triggerWidth, triggerHeight));
        // The tracker is registered with the view's tracker interface, which is inherited from
        // ARController.
        rentatixViewTrackerInterface.addTracker(this.staticTrackerInterface);
    }

    @KeepFullSDK
    @Override
    public void destroy() {
        // The superclass is torn down first, then the static tracker.
        super.destroy();
        staticTrackerInterface.destroy();
    }

    @Override
    public void rentatixViewHasShown() {
    }

    @Override
    public void rentatixViewHasHidden() {
    }

    /**
     * Always returns 0, whatever the context.
     */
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
}
