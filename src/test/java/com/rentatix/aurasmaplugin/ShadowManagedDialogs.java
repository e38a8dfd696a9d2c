package com.rentatix.aurasmaplugin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle), which the
 * launcher and the older version's screens override, and onPrepareDialog(int, Dialog, Bundle) on every
 * showing. This runs Android's own managed dialogs (show, dismiss, remove), and Android's getParent, which is
 * set for an activity that an ActivityGroup holds (see ShadowActivityGroups).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDirect.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, realActivity).removeDialog(id);
    }

    @Implementation
    protected Activity getParent() {
        return reflector(ActivityDirect.class, realActivity).getParent();
    }

    /** Android's managed dialogs and parent, past the shadow. */
    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Direct
        Activity getParent();
    }
}
