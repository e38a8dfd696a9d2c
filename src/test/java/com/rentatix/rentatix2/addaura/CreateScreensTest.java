/*
 * Exercises the create screens one by one with real SDK calls against the replacement server.
 * These are the overlays grid with its library and own tabs, the video search, the trigger-picture
 * camera screen, and the position and naming steps. Screens are built with start(), which records
 * each controller so tearDown can close them all. Results pass between screens by hand with
 * receiveResult. setUp resets DataManager, ArTracker's camera and the location singleton and
 * grants fine location before DataManager.init. Server work is asynchronous, so steps wait with
 * until or await and then read documents through Sdk.serverDocs.
 */
package com.rentatix.rentatix2.addaura;

import static com.rentatix.rentatix4.Screens.type;
import static com.rentatix.rentatix4.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.ShadowManagedDialogs;
import com.rentatix.aurasmasdk.Anchors;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.CreateService;
import com.rentatix.aurasmasdk.Point3d;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RelationService;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.trackingar.ArTracker;
import com.rentatix.rentatix.trackingar.CameraPreview;
import com.rentatix.rentatix4.Screens;
import com.rentatix.rentatix4.create.PositionOverlayActivity;
import com.rentatix.rentatix4.organiser.CreateChannelActivity;
import com.rentatix.rentatix4.views.A2CropView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServer;
import stubserver.VideoSearchRoutes;

/**
 * The older version's create screens behind the licence check: the overlays (library and the user's own,
 * search, filters, uploads, enabling), the video search, the trigger picture and the name and channel step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowManagedDialogs.class)
public class CreateScreensTest {

    private Application app;
    private RentatixContext context;
    /**
     * Every controller built through start, or added by hand, so tearDown can close them in the
     * order they were built.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.device(0x20000);
        context = AppTestSupport.behindLicence(app);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ArTracker.class, "camera", null);
        // Granted before DataManager.init, so location can be requested from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cleared so the location measurement is built again with this test's permission and
        // providers.
        ReflectionHelpers.setStaticField(LocationMeasurement.class, "locationMeasurementSharedInstance", null);
        DataManager.init(app);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // the old client turns redirects off for the whole process
        HttpURLConnection.setFollowRedirects(true);
        AppTestSupport.behindLicence(null);
    }

    /** Registers a new user through the old session, which the main SDK's services then act as too. */
    private String oldSessionUser() throws Exception {
        SessionManager session = DataManager.getInstance().getSessionManager();
        // A unique name keeps this sign-up from colliding with users made by other tests on the
        // shared server.
        String name = Sdk.unique("maker");
        session.signUp(name, "secret", null);
        // Signing up is asynchronous: the session first reports being logged in, then the user id
        // arrives; both are waited for.
        AppTestSupport.await("the old session's user", session::isLoggedIn);
        AppTestSupport.await("the user's token", () -> session.getUserId() != null);
        return session.getUserId();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes; the controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The names the overlays grid shows. */
    private static List<String> shown(OverlaysActivity overlays) {
        List<String> names = new ArrayList<>();
        GridView grid = overlays.findViewById(R.id.rentatix_overlaysGridView);
        // A grid that is not VISIBLE counts as showing nothing, so the loop stops at once, for
        // example while the empty message shows.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getCount(); i++) {
            names.add(((com.rentatix.rentatix.addaura.Overlay) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void overlaysAreListedSearchedFilteredUploadedAndEnabled() throws Exception {
        Sdk.signIn(context);
        Sdk.Content picture = Sdk.create(context);
        Sdk.Content model = Sdk.create(context);
        // The second overlay is made a 3D model by editing its server document's type before the
        // screen loads it.
        Sdk.serverDocs("overlays").get(model.overlay).put("type", "modelagf");
        // The old session user who browses the library is signed up after both overlays exist.
        oldSessionUser();

        OverlaysActivity overlays = start(OverlaysActivity.class, new Intent());
        // The library loads asynchronously, so the grid is polled until it has items.
        until("the library", () -> !shown(overlays).isEmpty());
        assertTrue(overlays.findViewById(R.id.rentatix_filter_3d).isShown());
        EditText search = overlays.findViewById(R.id.rentatix_overlay_search_edit);
        // Searches with characters 4 to 9 of the picture's unique word, which only that overlay's
        // name contains.
        search.setText(picture.word.substring(4, 10));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until("the found overlay", () -> shown(overlays).equals(List.of("Overlay " + picture.word)));
        // An empty search restores the full library before the 3D filter is applied.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        overlays.findViewById(R.id.rentatix_filter_3d).performClick();
        until("the 3D overlays", () -> shown(overlays).contains("Overlay " + model.word));
        assertFalse(shown(overlays).contains("Overlay " + picture.word));
        GridView library = overlays.findViewById(R.id.rentatix_overlaysGridView);
        int modelAt = shown(overlays).indexOf("Overlay " + model.word);
        // The cell is clicked through the adapter's view at its position, which opens the
        // overlay's details dialog.
        library.performItemClick(library.getAdapter().getView(modelAt, null, library), modelAt, modelAt);
        assertEquals("Overlay " + model.word, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_overlayname)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_addAuraButton).performClick();
        // Adding from the dialog starts the next step for result, with the chosen overlay as
        // selectedOverlay.
        Intent taking = shadowOf(overlays).getNextStartedActivityForResult().intent;
        assertEquals(model.overlay, ((com.rentatix.rentatix.addaura.Overlay) taking.getParcelableExtra("selectedOverlay")).getIdentifier());

        overlays.findViewById(R.id.rentatix_device_overlay_tab_button).performClick();
        until("the user's none", () -> overlays.getString(R.string.rentatix_overlay_no_overlays)
                .equals(((TextView) overlays.findViewById(R.id.rentatix_empty)).getText().toString()));
        Bitmap photo = Sdk.picture(Color.GREEN, Color.WHITE);
        // The photo is picked through the ok button of the photo-or-video question.
        com.rentatix.rentatix.addaura.Overlay added = add(overlays, R.id.rentatix_okButton, media("photo.png", photo, 0), "Photo");
        assertEquals("image", Sdk.serverDocs("overlays").get(added.getIdentifier()).get("type"));
        until("the photo listed", () -> shown(overlays).equals(List.of("Photo")));

        // A 20971521-byte video is refused as too large, and an avi of 1000 bytes is refused as
        // unsupported.
        pick(overlays, R.id.rentatix_cancelButton, media("long.mp4", null, 20971521));
        assertEquals(overlays.getString(R.string.rentatix_videoTooLarge), Screens.customDialogMessage());
        pick(overlays, R.id.rentatix_cancelButton, media("clip.avi", null, 1000));
        assertEquals(overlays.getString(R.string.rentatix_unsupportedVideoFormat), Screens.customDialogMessage());
        // An mp4 of 1000 bytes passes and becomes a video overlay.
        String clip = add(overlays, R.id.rentatix_cancelButton, media("clip.mp4", null, 1000), "Clip").getIdentifier();
        assertEquals("video", Sdk.serverDocs("overlays").get(clip).get("type"));
        until("both listed", () -> shown(overlays).size() == 2);

        // Edit mode shows each cell's enable toggle.
        overlays.findViewById(R.id.rentatix_overlays_edit_button).performClick();
        Map<String, Object> doc = Sdk.serverDocs("overlays").get(added.getIdentifier());
        // A toggle click writes enabled false to the server. The grid is then waited on until its
        // item's rev equals the document's, and only then is the toggle's state read.
        enabledToggle(overlays, "Photo").performClick();
        until("the photo disabled", () -> Boolean.FALSE.equals(doc.get("enabled")));
        until("the photo shown disabled", () -> reloaded(overlays, "Photo", doc));
        assertFalse(((ToggleButton) enabledToggle(overlays, "Photo")).isChecked());
        enabledToggle(overlays, "Photo").performClick();
        until("the photo enabled", () -> Boolean.TRUE.equals(doc.get("enabled")));

        // An aura is built on the photo directly through the SDK, so deleting the overlay has an
        // aura to take with it.
        String trigger = Sdk.result(handler -> CreateService.getService(context).addTrigger("Wall", photo, null, null, handler));
        Anchors anchors = new Anchors(new Point3d[] {new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0)});
        String aura = Sdk.result(handler -> CreateService.getService(context).addAura("On the wall", added.getIdentifier(), trigger,
                anchors, ChannelPrivacy.Private, handler));
        // The grid must catch up with the rev written by enabling before a cell is taken from it.
        until("the photo shown enabled", () -> reloaded(overlays, "Photo", doc));
        GridView grid = overlays.findViewById(R.id.rentatix_overlaysGridView);
        grid.getAdapter().getView(shown(overlays).indexOf("Photo"), null, grid).findViewById(R.id.rentatix_overlayCellDelete).performClick();
        // The delete button asks for confirmation; ok carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_okButton).performClick();
        until("the photo deleted", () -> shown(overlays).equals(List.of("Clip")));
        assertNull(Sdk.serverDocs("overlays").get(added.getIdentifier()));
        // Deleting the overlay also removes the aura built on it.
        assertNull(Sdk.serverDocs("auras").get(aura));
    }

    /** Whether the grid shows the overlay again as the server has it now. */
    private static boolean reloaded(OverlaysActivity overlays, String name, Map<String, Object> doc) {
        GridView grid = overlays.findViewById(R.id.rentatix_overlaysGridView);
        int at = shown(overlays).indexOf(name);
        // An index of -1 means the overlay is not listed yet, which counts as not reloaded.
        return at >= 0 && ((com.rentatix.rentatix.addaura.Overlay) grid.getAdapter().getItem(at)).getOverlay().getRev().equals(doc.get("rev"));
    }

    @Test
    public void theVideoSearchFindsTheCataloguesVideosAndAChosenOneBecomesAnOverlay() throws Exception {
        oldSessionUser();
        // A unique word keeps every search on this test's two catalogue entries.
        String word = Sdk.unique("w");
        // These twelve bytes are the same ones media() writes at the head of a video file; they
        // are expected back unchanged as the new overlay's media.
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Sdk.picture(Color.BLUE, Color.WHITE).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Both entries share the word; only the first has bay and surfing in its name.
        VideoSearchRoutes.videos().put(word, Map.of("name", "Surfing the bay " + word, "video", mp4, "thumbnail", png.toByteArray()));
        VideoSearchRoutes.videos().put(word + "2", Map.of("name", "Skating " + word, "video", mp4, "thumbnail", png.toByteArray()));

        OverlaysActivity overlays = start(OverlaysActivity.class, new Intent());
        overlays.findViewById(R.id.rentatix_device_overlay_tab_button).performClick();
        overlays.findViewById(R.id.rentatix_overlays_plus_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_blinkxButton).performClick();
        Intent searching = shadowOf(overlays).getNextStartedActivityForResult().intent;
        BlinkxActivity blinkx = start(BlinkxActivity.class, searching);
        ListView list = blinkx.getListView();
        // The catalogue is listed before any search, with at least these two entries.
        until("the catalogue", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // Upper-case BAY still finds the surfing video, so the search ignores case.
        type(blinkx, R.id.rentatix_searchForBlinkxText, "BAY " + word);
        blinkx.findViewById(R.id.rentatix_searchButton).performClick();
        until("the found video", () -> list.getAdapter().getCount() == 1);
        // The row is kept for the click on the later list of one.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Surfing the bay " + word, ((TextView) row.findViewById(R.id.rentatix_blinkxVideoName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.rentatix_blinkxThumbnail)).getDrawable());

        type(blinkx, R.id.rentatix_searchForBlinkxText, "diving " + word);
        blinkx.findViewById(R.id.rentatix_searchButton).performClick();
        until("nothing found", () -> list.getAdapter().getCount() == 0);
        // No match shows the list's empty view with the no-overlays text.
        assertEquals(View.VISIBLE, blinkx.findViewById(android.R.id.empty).getVisibility());
        assertEquals(blinkx.getString(R.string.rentatix_overlay_no_overlays),
                ((TextView) blinkx.findViewById(android.R.id.empty)).getText().toString());

        type(blinkx, R.id.rentatix_searchForBlinkxText, "surfing " + word);
        blinkx.findViewById(R.id.rentatix_searchButton).performClick();
        until("the video again", () -> list.getAdapter().getCount() == 1);
        // The row built earlier is passed in with position 0 of the new list.
        list.performItemClick(row, 0, 0);
        assertTrue(blinkx.isFinishing());
        // The search screen's result is handed back to the overlays screen, which then starts the
        // overlay creation.
        shadowOf(overlays).receiveResult(searching, shadowOf(blinkx).getResultCode(), shadowOf(blinkx).getResultIntent());
        Intent creating = shadowOf(overlays).getNextStartedActivityForResult().intent;
        CreateOverlayActivity create = start(CreateOverlayActivity.class, creating);
        type(create, R.id.rentatix_overlayName, "Surf");
        create.findViewById(R.id.rentatix_createOverlayBtn).performClick();
        until("the overlay made", create::isFinishing);
        String made = ((com.rentatix.rentatix.addaura.Overlay) shadowOf(create).getResultIntent().getParcelableExtra("Overlay")).getIdentifier();
        assertEquals("video", Sdk.serverDocs("overlays").get(made).get("type"));
        // content.media maps each overlay id to its stored bytes.
        assertArrayEquals(mp4, ReplacementServer.<Map<String, byte[]>>table("content.media", () -> null).get(made));
    }

    @Test
    public void theTriggerPictureIsPreviewedAssessedAndUploadedWithThePlace() throws Exception {
        oldSessionUser();
        com.rentatix.rentatix.addaura.Overlay overlay = ownOverlay();
        // Camera parameters persist between openings, so a torch given here is there when the
        // screen opens the camera.
        Camera torch = Camera.open(0);
        shadowOf(torch.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        torch.release();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but has no fix yet.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        TakeTriggerPictureActivity take = start(TakeTriggerPictureActivity.class, new Intent().putExtra("selectedOverlay", overlay));
        CameraPreview preview = take.findViewById(R.id.rentatix_cameraPreview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder never creates a surface itself, so each callback is told by hand to
        // start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getStaticField(ArTracker.class, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        take.findViewById(R.id.rentatix_flashButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // A new layout pass is requested and given a turn to run, so the crop view has its image
        // rectangle.
        take.getWindow().getDecorView().requestLayout();
        AppTestSupport.await("the layout", () -> true);
        A2CropView crop = take.findViewById(R.id.rentatix_crop_view);
        assertFalse(crop.getImageRect().isEmpty());
        SeekBar assessment = take.findViewById(R.id.rentatix_assess_slider);
        // A 640x480 frame in the camera's default NV21 form: 307200 luminance bytes, then 153600
        // chroma bytes, 460800 in all. Each row is dark (40) on its left half and bright (220) on
        // its right, and the chroma is neutral at 128.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < 640 * 480 ? (i % 640 < 320 ? 40 : 220) : 128);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // For that frame the assessment slider is set to 28.
        assertEquals(28, assessment.getProgress());

        // Switching location on and confirming makes the shot need a place.
        take.findViewById(R.id.rentatix_locationOrNotToggle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_okButton).performClick();
        take.findViewById(R.id.rentatix_take_picture_button).performClick();
        // Without a fix the shot is refused with the final no-location error, and the preview
        // keeps running.
        assertEquals(take.getString(R.string.rentatix_no_location_services_final_error), Screens.customDialogMessage());
        assertTrue(shadowOf(camera).isPreviewing());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setAccuracy(5);
        shadowOf(locations).simulateLocation(here);
        // Waits until the simulated fix reaches the app's location provider.
        AppTestSupport.await("the place", () -> DataManager.getInstance().getLocationProvider().isLocationAvailable());
        take.findViewById(R.id.rentatix_take_picture_button).performClick();
        // Taking the picture uploads the trigger first, so the started positioning step is polled
        // for.
        until("the positioning step", () -> shadowOf(take).peekNextStartedActivityForResult() != null);

        Intent positioning = shadowOf(take).getNextStartedActivityForResult().intent;
        assertEquals(PositionOverlayActivity.class.getName(), positioning.getComponent().getClassName());
        AuraBeingCreated aura = positioning.getParcelableExtra("auraBeingCreated");
        // The aura's contentUrl holds the new trigger's id, which keys the triggers documents.
        Map<String, Object> trigger = Sdk.serverDocs("triggers").get(aura.getContentUrl());
        assertEquals(51.5, (Double) trigger.get("latitude"), 1e-9);
        assertEquals(-0.12, (Double) trigger.get("longitude"), 1e-9);
        // the middle half of the 640x480 frame, turned upright
        Rect picture = positioning.getParcelableExtra("cropRect");
        assertEquals(new Rect(0, 0, 240, 320), picture);
        Bundle chosen = positioning.getBundleExtra("overlay");
        // The bundle needs the SDK's class loader to unparcel its Overlay.
        chosen.setClassLoader(com.rentatix.aurasmasdk.Overlay.class.getClassLoader());
        assertEquals(overlay.getIdentifier(), ((com.rentatix.aurasmasdk.Overlay) chosen.getParcelable("overlay")).getId());
    }

    @Test
    public void theNamedAuraIsMadeInANewChannelOfTheChosenPrivacy() throws Exception {
        String user = oldSessionUser();
        // The aura gets an overlay of the user's and a trigger added through the SDK, whose id
        // goes into contentUrl.
        AuraBeingCreated aura = new AuraBeingCreated(ownOverlay());
        Bitmap photo = Sdk.picture(Color.BLACK, Color.YELLOW);
        aura.setContentUrl(Sdk.<String>result(handler -> CreateService.getService(context).addTrigger("Trigger", photo, null, null, handler)));
        Bundle overlay = new Bundle();
        overlay.putParcelable("overlay", aura.getOverlay().getOverlay());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The extras are an overlay bundle, JPEG bytes, a 64x48 crop and the aura being made.
        PositionOverlayActivity position = start(PositionOverlayActivity.class, new Intent().putExtra("overlay", overlay)
                .putExtra("fullImageBytes", jpeg.toByteArray()).putExtra("cropRect", new Rect(0, 0, 64, 48))
                .putExtra("auraBeingCreated", aura));
        // Helps the position screen's view past its surface setup before next is pressed.
        AppTestSupport.surfaces(position.findViewById(R.id.rentatix_positionoverlay_rentatix_view));
        position.findViewById(R.id.rentatix_positionoverlay_next).performClick();
        Intent naming = shadowOf(position).getNextStartedActivityForResult().intent;
        assertEquals(AddNameAndSelectChannelActivity.class.getName(), naming.getComponent().getClassName());

        ActivityController<AddNameAndSelectChannelActivity> controller = Robolectric.buildActivity(
                AddNameAndSelectChannelActivity.class, naming).setup();
        started.add(controller);
        AddNameAndSelectChannelActivity name = controller.get();
        name.findViewById(R.id.rentatix_finish_create_aura_button).performClick();
        // Finishing with no name is refused with the no-name error.
        assertEquals(name.getString(R.string.rentatix_no_name_error), Screens.customDialogMessage());
        type(name, R.id.rentatix_enter_name, "Mural");
        name.findViewById(R.id.rentatix_use_channel_yes).performClick();
        // The add-channel button starts CreateChannelActivity, which is built from that started
        // intent.
        name.findViewById(R.id.rentatix_add_channel_create_aura_button).performClick();
        CreateChannelActivity create = start(CreateChannelActivity.class, shadowOf(name).getNextStartedActivity());
        String channelName = Sdk.unique("Walls ");
        type(create, R.id.rentatix_channel_name, channelName);
        create.findViewById(R.id.rentatix_createchannel_done).performClick();
        until("the new channel", create::isFinishing);
        // Pausing and resuming the naming screen makes it load the user's channels again.
        controller.pause().resume();
        RadioGroup channels = name.findViewById(R.id.rentatix_optional_channel_radio_group);
        until("the user's channels", () -> channels.getChildCount() > 0);
        RadioButton made = (RadioButton) Screens.withText(channels, channelName);
        // The new channel is missing from the first list and appears once the public button is
        // pressed.
        assertNull(made);
        name.findViewById(R.id.rentatix_create_public_button).performClick();
        RadioButton chosen = (RadioButton) Screens.withText(channels, channelName);
        chosen.performClick();
        name.findViewById(R.id.rentatix_finish_create_aura_button).performClick();
        // Making the aura is asynchronous; the screen finishing marks it done.
        until("the aura made", name::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());

        String channelId = null;
        for (Map<String, Object> channel : Sdk.serverDocs("channels").values()) {
            // The loop keeps the id of the last document with the unique name.
            channelId = channelName.equals(channel.get("name")) ? (String) channel.get("id") : channelId;
        }
        // The channel belongs to the old session's user, whom the SDK's services act as.
        assertEquals(user, Sdk.serverDocs("channels").get(channelId).get("ownerId"));
        // An effectively final copy, since the lambda below cannot capture the reassigned
        // channelId.
        String inChannel = channelId;
        List<String> mine = Sdk.result(handler -> RelationService.getService(context).listAurasForChannel(inChannel, null, handler));
        assertEquals(1, mine.size());
        Map<String, Object> madeAura = Sdk.serverDocs("auras").get(mine.get(0));
        assertEquals("Mural", madeAura.get("name"));
        assertEquals(aura.getContentUrl(), madeAura.get("triggerId"));
        // The naming screen's OK result is passed back, and the position screen then finishes.
        shadowOf(position).receiveResult(naming, Activity.RESULT_OK, null);
        assertTrue(position.isFinishing());
    }

    /** An overlay of the user's, as the create screens take it. */
    private com.rentatix.rentatix.addaura.Overlay ownOverlay() throws Exception {
        // Adds a red and blue picture overlay through the SDK, then reads it back from the server
        // before wrapping it.
        String id = Sdk.result(handler -> CreateService.getService(context).addOverlay("Logo", Sdk.picture(Color.RED, Color.BLUE),
                null, 0, handler));
        return new com.rentatix.rentatix.addaura.Overlay(Sdk.result(handler -> QueryService.getService(context).getOverlay(id,
                new QueryOptions(true), handler)), true);
    }

    /** The enable toggle of the overlay's cell, shown in edit mode. */
    private static View enabledToggle(OverlaysActivity overlays, String name) {
        GridView grid = overlays.findViewById(R.id.rentatix_overlaysGridView);
        View cell = grid.getAdapter().getView(shown(overlays).indexOf(name), null, grid);
        // The edit control is checked visible before the toggle is returned.
        assertTrue(cell.findViewById(R.id.rentatix_overlayCellEdit).getVisibility() == View.VISIBLE);
        return cell.findViewById(R.id.rentatix_overlayCellEnabled);
    }

    /** A picture or a video of the gallery, of the given length when no picture is given. */
    private Uri media(String name, Bitmap picture, long length) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Inserts into the images or videos table depending on whether a picture is given; the
        // media store picks the file path, read back from DATA.
        Uri uri = app.getContentResolver().insert(picture != null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            path = row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA));
        }
        // The path's folders may not exist yet.
        new File(path).getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            if (picture != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
                out.write(png.toByteArray());
            } else {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
                // setLength makes the video file exactly length bytes long after the twelve
                // written.
                out.setLength(length);
            }
        }
        return uri;
    }

    /** Picks the gallery's photo (ok) or video (cancel) through the plus button's dialogs. */
    private static void pick(OverlaysActivity overlays, int kind, Uri picked) throws Exception {
        overlays.findViewById(R.id.rentatix_overlays_plus_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_libraryButton).performClick();
        // Gives the photo-or-video question a turn to appear before its button is pressed.
        AppTestSupport.await("the photo or video question", () -> true);
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        Intent pick = shadowOf(overlays).getNextStartedActivityForResult().intent;
        // The picked uri is handed back as the picker's result, which starts the overlay creation
        // step.
        shadowOf(overlays).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Picks the media, names the overlay (an empty name is refused) and makes it; no aura is made of it yet. */
    private com.rentatix.rentatix.addaura.Overlay add(OverlaysActivity overlays, int kind, Uri picked, String name) throws Exception {
        pick(overlays, kind, picked);
        Intent creating = shadowOf(overlays).getNextStartedActivityForResult().intent;
        CreateOverlayActivity create = start(CreateOverlayActivity.class, creating);
        create.findViewById(R.id.rentatix_createOverlayBtn).performClick();
        // An empty name is refused with the no-name error before the real name is typed.
        assertEquals(create.getString(R.string.rentatix_no_name_error), Screens.customDialogMessage());
        type(create, R.id.rentatix_overlayName, name);
        create.findViewById(R.id.rentatix_createOverlayBtn).performClick();
        until("the overlay made", create::isFinishing);
        // The creation screen's result is handed back to the overlays screen.
        shadowOf(overlays).receiveResult(creating, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // Cancel closes the dialog that follows the overlay's creation.
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_cancelButton).performClick();
        return shadowOf(create).getResultIntent().getParcelableExtra("Overlay");
    }
}
