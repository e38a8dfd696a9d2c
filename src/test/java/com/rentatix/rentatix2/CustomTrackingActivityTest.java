/*
 * Drives CustomTrackingActivity under Robolectric with a licensed context, a launched guest
 * session and a private aura made on the replacement server. setUp resets the DataManager
 * singleton and ArTracker's static camera and gives camera 0 a torch before the activity is built.
 * Each test fakes tracker and augmentation events by pulling private handlers out of the tracker
 * by reflection. It uses Screens.until to wait for the asynchronous fetches and server writes.
 * tearDown closes the activity and restores redirect following and the licence context.
 */
package com.rentatix.rentatix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.ShadowManagedDialogs;
import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.augmentationevents.AugmentationActionInfoPane;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.trackerevents.AuraStarted;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.trackingar.ArTracker;
import com.rentatix.rentatix.trackingar.CameraPreview;
import com.rentatix.rentatix2.addaura.OverlaysActivity;
import com.rentatix.rentatix2.organizer.OrganizerTabActivity;
import com.rentatix.rentatix4.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

import stubserver.ReplacementServer;

/**
 * The older version's AR screen behind the licence check: the camera previews, the states the tracker reports
 * switch its buttons, like reaches the server, the torch switches, the organizer and create open; the share dialog
 * shares the tracked aura's channel by each way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class CustomTrackingActivityTest {

    private Application app;
    /**
     * The channel, aura and trigger made in setUp; their aura and trigger ids feed the tracker
     * events, and shares are checked against the channel.
     */
    private Sdk.Content content;
    /**
     * Built last in setUp, after all static state is reset; tearDown pauses, stops and destroys
     * it.
     */
    private ActivityController<CustomTrackingActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.device(0x20000);
        // The rear camera has a torch: Robolectric keeps a camera's parameters from one opening to the next.
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
        // Clearing both statics makes the activity build a fresh DataManager and open its own
        // camera instead of reusing an earlier test's.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ArTracker.class, "camera", null);
        // The licensed context returned here is what the SDK call below needs; tearDown passes
        // null to undo it.
        RentatixContext context = AppTestSupport.behindLicence(app);
        // Launching signs the session in as a guest first, so getUserId is set when the like is
        // checked.
        ScreenshotActivityA2Test.launch(app);
        // the old session's guest is the main SDK's user too: a guest makes private channels
        content = Sdk.create(context, ChannelPrivacy.Private);
        // setup() runs create, start and resume, so the views exist when each test begins.
        controller = Robolectric.buildActivity(CustomTrackingActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Puts back the process-wide redirect default, which otherwise outlives the test.
        HttpURLConnection.setFollowRedirects(true);
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void theTrackerStatesSwitchTheButtonsLikeAndTorchWorkAndTheOrganizerAndCreateOpen() throws Exception {
        CustomTrackingActivity view = controller.get();
        CameraPreview preview = view.findViewById(R.id.rentatix_cameraPreview);
        // The shadow's fake holder never creates a surface on its own, so each registered callback
        // is told by hand; that is what starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera()).isPreviewing());
        // Buttons shown while nothing is tracked, and those shown only for a tracked aura.
        int[] detecting = {R.id.rentatix_organizerButton, R.id.rentatix_helpButton, R.id.rentatix_flashButton};
        int[] aura = {R.id.rentatix_shareButton, R.id.rentatix_screenshotButton, R.id.rentatix_rateAuraButton};
        shows(view, View.VISIBLE, detecting);
        shows(view, View.GONE, aura);

        tracking(view);
        shows(view, View.VISIBLE, R.id.rentatix_GLSurface);
        // The like reaches the server asynchronously, so the content.likes table is polled until
        // the guest's id sits under the aura.
        view.findViewById(R.id.rentatix_rateAuraButton).performClick();
        String guest = DataManager.getInstance().getSessionManager().getUserId();
        Screens.until("the like", () -> {
            // The null check covers a likes table that is not there yet.
            Map<String, Set<String>> likes = ReplacementServer.table("content.likes", () -> null);
            return likes != null && likes.getOrDefault(content.aura, Set.of()).contains(guest);
        });
        // Two clicks switch the torch on and then off, each read back from ArTracker's camera.
        view.findViewById(R.id.rentatix_flashButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        view.findViewById(R.id.rentatix_flashButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        // Built by hand with its auraId set by reflection, as an info pane event for the tracked
        // aura.
        AugmentationActionInfoPane infoPane = new AugmentationActionInfoPane("aug");
        ReflectionHelpers.setField(infoPane, "auraId", content.aura);
        ReflectionHelpers.<AugmentationEventHandler>getField(DataManager.getInstance().getTracker(), "augmentationEventHandler")
                .onAugmentationEvent(infoPane);
        // The handler's reaction is run on the main looper; idling runs it before visibilities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shows(view, View.GONE, R.id.rentatix_helpButton, R.id.rentatix_flashButton);
        shows(view, View.INVISIBLE, R.id.rentatix_organizerButton, R.id.rentatix_bracesView);
        shows(view, View.VISIBLE, R.id.rentatix_info_pane_slider);
        // Dismissing the pane returns to the detecting buttons, with the GL surface left INVISIBLE
        // rather than GONE.
        view.findViewById(R.id.rentatix_dismissInfoButton).performClick();
        shows(view, View.VISIBLE, detecting);
        shows(view, View.INVISIBLE, R.id.rentatix_GLSurface);

        view.findViewById(R.id.rentatix_organizerButton).performClick();
        ShadowActivity.IntentForResult organizer = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(OrganizerTabActivity.class.getName(), organizer.intent.getComponent().getClassName());
        // The organizer is started for result with request code 2001; the result below is sent
        // back for that intent.
        assertEquals(2001, organizer.requestCode);
        // A result code of 1 from the organizer makes the activity start OverlaysActivity with
        // request code 500.
        shadowOf(view).receiveResult(organizer.intent, 1, null);
        ShadowActivity.IntentForResult create = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(OverlaysActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(500, create.requestCode);
    }

    @Test
    public void theShareDialogSharesTheTrackedAurasChannelByMailTextTwitterAndFacebook() throws Exception {
        // Telephony is reported present before the share dialog is opened.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        CustomTrackingActivity view = controller.get();
        tracking(view);
        int[] ways = {R.id.rentatix_shareEmailButton, R.id.rentatix_shareSmsButton, R.id.rentatix_shareTwitterButton,
                R.id.rentatix_sharefacebookButton};
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        String[] links = new String[ways.length];
        // Each round reopens the dialog and taps one way. The link is read from the text extra for
        // mail and from sms_body for SMS. For Twitter and Facebook it is the text or u query
        // parameter of the data URI.
        for (int i = 0; i < ways.length; i++) {
            view.findViewById(R.id.rentatix_shareButton).performClick();
            ShadowDialog.getLatestDialog().findViewById(ways[i]).performClick();
            Intent[] shared = new Intent[1];
            // The share intent appears only after the link is built, so it is polled for; the
            // one-element array lets the lambda hand the intent out.
            Screens.until("the share", () -> (shared[0] = shadowOf(view).getNextStartedActivity()) != null);
            links[i] = i == 0 ? shared[0].getStringExtra(Intent.EXTRA_TEXT) : i == 1 ? shared[0].getStringExtra("sms_body")
                    : shared[0].getData().getQueryParameter(i == 2 ? "text" : "u");
            assertEquals(actions[i], shared[0].getAction());
            // Whatever the way, the link must parse back to the content's channel.
            assertEquals(content.channel, ShareUrlHelper.getShareChannelFromUri(Uri.parse(links[i])));
        }
    }

    /** The tracker starts the test's aura, as the engine would; its buttons show once it is fetched. */
    private void tracking(Activity view) throws Exception {
        // The event's ids are set by reflection, with the content's trigger given as the world.
        AuraStarted event = new AuraStarted();
        ReflectionHelpers.setField(event, "auraId", content.aura);
        ReflectionHelpers.setField(event, "worldId", content.trigger);
        ReflectionHelpers.<TrackerEventHandler>getField(DataManager.getInstance().getTracker(), "trackerEventHandler")
                .onTrackerEvent(event);
        // The aura's buttons appear only after it is fetched, so isShown is polled before each
        // visibility is checked.
        Screens.until("the aura's buttons", () -> view.findViewById(R.id.rentatix_shareButton).isShown());
        shows(view, View.VISIBLE, R.id.rentatix_shareButton, R.id.rentatix_screenshotButton, R.id.rentatix_rateAuraButton);
    }

    private static Camera camera() {
        // The activity opens the camera through ArTracker, which keeps it in this static field.
        return ReflectionHelpers.getStaticField(ArTracker.class, "camera");
    }

    private static void shows(Activity activity, int visibility, int... ids) {
        // Each id must have the visibility; a failure is named by the view's resource entry name.
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visibility,
                    activity.findViewById(id).getVisibility());
        }
    }
}
