/*
 * Drives the create flow's screens under Robolectric against the SDK's server documents and checks
 * what each step leaves there. The camera path feeds preview frames and a JPEG into the
 * organiser's picture fragment. It then walks each screen the previous one started for a result:
 * overlay choice, positioning, naming, sharing and the polling service. Each screen is started
 * through `start`, which records its controller so `tearDown` can pause, stop and destroy it. The
 * device-tab test adds a photo and a video through the add dialogs, then deletes one. A third test
 * has a new channel, made while naming, receive the aura.
 */
package com.rentatix.rentatix4.create;

import static com.rentatix.rentatix4.Screens.click;
import static com.rentatix.rentatix4.Screens.dialogMessage;
import static com.rentatix.rentatix4.Screens.text;
import static com.rentatix.rentatix4.Screens.type;
import static com.rentatix.rentatix4.Screens.until;
import static com.rentatix.rentatix4.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import com.rentatix.aurasmasdk.Anchors;
import com.rentatix.aurasmasdk.AnchorsFitType;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.OverlayType;
import com.rentatix.rentatix4.organiser.CreateChannelActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.PositioningController;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.TransformMode;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.Screens;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Creating an aura: picture, overlay, position, name and channel, share page and the status poller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAuraTest {

    /**
     * Signed in by `setUp` before every test; tests pass it to `Sdk.create` to seed a channel, an
     * overlay and an aura.
     */
    private RentatixContext context;
    /**
     * Every controller opened by `start`, kept so `tearDown` can shut each screen down in order:
     * pause, then stop, then destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Gets the SDK context past the licence check; signing in afterwards needs that context.
        context = Screens.behindLicence();
        Sdk.signIn(context);
    }

    @After
    public void tearDown() throws Exception {
        // A GL screen left running keeps its render thread and the renderer's lock.
        for (ActivityController<?> controller : started) {
            // Controllers built directly with `Robolectric.buildActivity` rather than `start` are
            // not in this list and are left as they are.
            controller.pause().stop().destroy();
        }
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aPictureAndALibraryModelBecomeAnAuraInTheChosenChannel() throws Exception {
        // Seeds content for the signed-in user; the test below searches for the overlay and
        // channel by the seed's word.
        Sdk.Content library = Sdk.create(context);
        // The overlay's server document has its type changed before any screen loads it, so the
        // overlay list gets the changed type.
        Sdk.serverDocs("overlays").get(library.overlay).put("type", "modelagf");

        ActivityController<OrganiserFragmentActivity> organiserController = Robolectric.buildActivity(OrganiserFragmentActivity.class).setup();
        OrganiserFragmentActivity organiser = organiserController.get();
        organiser.startCreate(null);
        // `takePicture` returns null until the fragment is attached, and its view is null until
        // created, so both are checked on every poll.
        until("the create page", () -> takePicture(organiser) != null && takePicture(organiser).getView() != null);
        TakePictureFragment take = takePicture(organiser);
        SurfaceView surface = take.getView().findViewById(R.id.rentatix_take_picture_surface);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder's callbacks are told the surface exists, which is what leads the
        // fragment to open the camera and start the preview asserted below.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the fragment's private `camera` field, since the shadowed camera is needed to push
        // frames and callbacks into it.
        Camera camera = ReflectionHelpers.getField(take, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        SeekBar light = take.getView().findViewById(R.id.rentatix_trafficlight);
        // 640 × 480 × 3 / 2 = 460800 bytes, a full-resolution luma plane followed by half as many
        // chroma bytes, as in the NV21 preview layout.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // The first 307200 bytes (luma) are 40 in the left half of each 640-pixel row and 220
            // in the right half; every chroma byte is 128, the neutral value.
            frame[i] = (byte) (i < 640 * 480 ? (i % 640 < 320 ? 40 : 220) : 128);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // This first frame is assessed, and the light's progress is then expected to reach exactly
        // 82.
        until("the green light", () -> light.getProgress() == 82);
        // Only one frame in five is assessed: the next four leave the light as it is, the fifth sets it again.
        light.setProgress(18);
        shadowOf(camera).invokePreviewCallback(frame);
        // A second of wall-clock time passes with the looper running, so any work this second
        // frame posted has had time to run.
        long assessed = System.currentTimeMillis() + 1000;
        until("a frame's assessment", () -> System.currentTimeMillis() > assessed);
        // The progress set by hand survives, which shows frame two was skipped.
        assertEquals(18, light.getProgress());
        // Counting from the first frame, frame 1 is assessed and frames 2 to 5 are skipped, so
        // this loop's frames 3 to 6 end on the sixth, which is assessed.
        for (int i = 0; i < 4; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        until("the green light again", () -> light.getProgress() == 82);

        take.getView().findViewById(R.id.rentatix_takeTrigger).performClick();
        // The shadowed camera only reports focus when told to; a successful focus is what the
        // trigger waits on before taking the picture.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG callback the screen handed to the camera is read from the shadow's field and
        // fed a 640×480 dark grey JPEG at quality 90.
        Camera.PictureCallback taken = ReflectionHelpers.getField(camera, "mJpegCallback");
        taken.onPictureTaken(jpeg.toByteArray(), camera);
        // `peek` leaves the started intent in place, so the `getNext...` call below still receives
        // it.
        until("the overlay screen", () -> shadowOf(organiser).peekNextStartedActivityForResult() != null);

        SelectOverlayTabsActivity overlays = start(SelectOverlayTabsActivity.class, shadowOf(organiser).getNextStartedActivityForResult().intent);
        GridView grid = overlays.findViewById(R.id.rentatix_overlay_gridview);
        until("the first page", () -> grid.getCount() > 0);
        ((SearchView) overlays.findViewById(R.id.rentatix_overlay_search_bar_view)).setQuery("Overlay " + library.word, true);
        // A lambda can only capture effectively final locals, so the found cell is kept in a
        // one-element array for the click after the wait.
        View[] cell = new View[1];
        // `Screens.cell` also requires the cell's image to have a drawable, so this waits for the
        // thumbnail as well as the name.
        until("the library overlay", () -> (cell[0] = Screens.cell(grid, "Overlay " + library.word)) != null);
        cell[0].performClick();
        until("the overlay preview", () -> overlays.findViewById(R.id.rentatix_overlay_rentatix_view) != null);
        AppTestSupport.surfaces(overlays.findViewById(R.id.rentatix_overlay_rentatix_view));
        click(overlays, R.id.rentatix_overlay_preview_select);

        PositionOverlayActivity position = start(PositionOverlayActivity.class, shadowOf(overlays).getNextStartedActivityForResult().intent);
        AppTestSupport.surfaces(position.findViewById(R.id.rentatix_positionoverlay_rentatix_view));
        // The activity's private controller is read directly, since the transform mode is not
        // shown on screen.
        PositioningController positioning = ReflectionHelpers.getField(position, "positioningController");
        assertTrue(position.findViewById(R.id.rentatix_positionoverlay_move_button).isShown());
        assertTrue(position.findViewById(R.id.rentatix_positionoverlay_rotate_button).isShown());
        click(position, R.id.rentatix_positionoverlay_rotate_button);
        assertEquals(TransformMode.Rotate, positioning.getTransformMode());
        click(position, R.id.rentatix_positionoverlay_move_button);
        assertEquals(TransformMode.TranslateAndScale, positioning.getTransformMode());
        // After switching back to move, the rotate button is expected to have no background.
        assertNull(position.findViewById(R.id.rentatix_positionoverlay_rotate_button).getBackground());
        click(position, R.id.rentatix_positionoverlay_next);

        NameAuraActivity name = start(NameAuraActivity.class, shadowOf(position).getNextStartedActivityForResult().intent);
        ListView channels = name.findViewById(R.id.rentatix_select_channel_list);
        until("my channels", () -> withText(channels, "Channel " + library.word) != null);
        int row = channels.getPositionForView(withText(channels, "Channel " + library.word));
        // The found row's position is passed both as the position and as the id.
        channels.performItemClick(channels.getChildAt(row), row, row);
        click(name, R.id.rentatix_nameaura_submit);
        // Submitting without a name must show the name hint as a dialog; `dialogMessage` also
        // dismisses it, so the second submit meets no dialog.
        assertEquals(name.getString(R.string.rentatix_name_hint), dialogMessage());
        String auraName = Sdk.unique("Poster ");
        type(name, R.id.rentatix_nameaura_name, auraName);
        click(name, R.id.rentatix_nameaura_submit);
        // The naming screen finishes only once the aura has been created.
        until("the aura made", name::isFinishing);

        // The share screen is started for a result by the naming screen; its "auraid" extra is the
        // key of the new server document.
        Intent share = shadowOf(name).getNextStartedActivityForResult().intent;
        String auraId = share.getStringExtra("auraid");
        Map<String, Object> aura = Sdk.serverDocs("auras").get(auraId);
        assertEquals(auraName, aura.get("name"));
        assertEquals(library.channel, aura.get("channelId"));
        ShareAuraActivity shown = start(ShareAuraActivity.class, share);
        assertEquals(auraName, text(shown, R.id.rentatix_create_share_auraname));

        // The polling service is built from the intent the naming screen started, then created and
        // given one start command with no flags and start id 1.
        Robolectric.buildService(AuraStatusPollingService.class, shadowOf(name).getNextStartedService()).create().startCommand(0, 1);
        // The test takes the organiser's destruction as the sign that the poller has refreshed it.
        until("the organiser refreshed", () -> organiser.isDestroyed());
        assertEquals(name.getString(R.string.rentatix_create_success, auraName), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceTabUploadsAPhotoAndAVideoAndDeletesAnOverlay() throws Exception {
        // Opens the overlay chooser directly with `picture()`'s extras, skipping the camera.
        SelectOverlayTabsActivity overlays = start(SelectOverlayTabsActivity.class, picture());
        ((FragmentTabHost) overlays.findViewById(R.id.tabhost)).setCurrentTab(1);
        until("the device tab", () -> overlays.findViewById(R.id.rentatix_add_overlay_button) != null);

        Uri photo = Uri.parse("content://media/external/images/media/3");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Sdk.picture(Color.GREEN, Color.WHITE).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Reading this content URI through the resolver now yields a green-and-white PNG, so the
        // add screen has real image bytes to load.
        shadowOf(overlays.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        // For the photo the first dialog's cancel button and the second's OK are used; the video
        // below takes the opposite pair.
        Overlay added = add(overlays, R.id.rentatix_cancelButton, R.id.rentatix_okButton, new Intent().setData(photo), "Photo");
        assertEquals(OverlayType.Image, added.getType());
        Intent position = shadowOf(overlays).getNextStartedActivityForResult().intent;
        assertEquals(PositionOverlayActivity.class.getName(), position.getComponent().getClassName());
        Bundle chosen = position.getBundleExtra("overlay");
        // Without the overlay class's loader the bundle cannot unparcel the `Overlay` stored in
        // it.
        chosen.setClassLoader(Overlay.class.getClassLoader());
        assertEquals(added.getId(), ((Overlay) chosen.getParcelable("overlay")).getId());

        ContentValues recording = new ContentValues();
        recording.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        recording.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // Inserting into the shadowed media store gives a row whose DATA column holds a file path;
        // the file itself does not exist yet.
        Uri video = overlays.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, recording);
        String clip;
        try (Cursor row = overlays.getContentResolver().query(video, null, null, null, null)) {
            row.moveToFirst();
            clip = row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA));
        }
        // The parent directories and a short byte header are written so a real file exists at the
        // store's path.
        new File(clip).getParentFile().mkdirs();
        Files.write(Paths.get(clip), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Robolectric's retriever returns this rotation for that path; the assertion below checks
        // that it reaches the overlay's server document.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Overlay recorded = add(overlays, R.id.rentatix_okButton, R.id.rentatix_cancelButton, new Intent().setData(video), "Clip");
        assertEquals(OverlayType.Video, recorded.getType());
        assertEquals(90, ((Number) Sdk.serverDocs("overlays").get(recorded.getId()).get("rotation")).intValue());

        View grid = overlays.findViewById(R.id.rentatix_overlay_gridview_device);
        // The photo must show with its picture, but the clip is only matched by name, as
        // `Screens.cell` would also need a drawable.
        until("both overlays", () -> Screens.cell(grid, "Photo") != null && withText(grid, "Clip") != null);
        click(overlays, R.id.rentatix_edit_overlays_button);
        until("edit mode", () -> Screens.cell(grid, "Photo").findViewById(R.id.rentatix_explore_edit_delete).isShown());
        Screens.cell(grid, "Photo").findViewById(R.id.rentatix_explore_edit_delete).performClick();
        // Deleting asks for confirmation first; its OK button carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_okButton).performClick();
        until("the photo gone", () -> withText(grid, "Photo") == null);
        assertNull(Sdk.serverDocs("overlays").get(added.getId()));
        assertNotNull(withText(grid, "Clip"));
    }

    @Test
    public void aChannelCreatedWhileNamingHoldsTheAura() throws Exception {
        Sdk.Content mine = Sdk.create(context);
        // Anchors are built here because this test opens the naming screen directly, which needs
        // an overlay id and anchors along with the picture extras.
        Anchors anchors = Anchors.createAnchorsCentred(320, 240, 64, 48, AnchorsFitType.ASPECT_FIT);
        NameAuraActivity name = start(NameAuraActivity.class, picture().putExtra("overlayID", mine.overlay).putExtra("anchors", anchors));
        ListView channels = name.findViewById(R.id.rentatix_select_channel_list);
        until("my channels", () -> withText(channels, "Channel " + mine.word) != null);
        click(name, R.id.rentatix_moveaura_createChannel_button);
        Intent create = shadowOf(name).getNextStartedActivityForResult().intent;
        CreateChannelActivity creating = start(CreateChannelActivity.class, create);
        String channelName = Sdk.unique("Murals ");
        type(creating, R.id.rentatix_channel_name, channelName);
        click(creating, R.id.rentatix_createchannel_done);
        until("the new channel", creating::isFinishing);
        // Robolectric does not route results between activities, so the new channel's result is
        // handed to the naming screen by hand.
        shadowOf(name).receiveResult(create, Activity.RESULT_OK, shadowOf(creating).getResultIntent());
        // The new channel must both appear in the list and be the checked row, as the aura is
        // submitted without a further click.
        until("the new channel chosen", () -> withText(channels, channelName) != null
                && channels.isItemChecked(channels.getPositionForView(withText(channels, channelName))));

        type(name, R.id.rentatix_nameaura_name, "Wall");
        click(name, R.id.rentatix_nameaura_submit);
        until("the aura made", name::isFinishing);
        String auraId = shadowOf(name).getNextStartedActivityForResult().intent.getStringExtra("auraid");
        // The aura's channel must be the id the channel screen returned, not the seeded channel.
        assertEquals(shadowOf(creating).getResultIntent().getStringExtra("channelId"), Sdk.serverDocs("auras").get(auraId).get("channelId"));
    }

    /** Adds an overlay through the device tab's dialogs (camera or gallery, then photo or video) and the add screen. */
    private Overlay add(SelectOverlayTabsActivity overlays, int source, int kind, Intent picked, String overlayName) throws Exception {
        // Each step's dialog is found as the latest dialog, so the second click below reaches the
        // photo-or-video dialog, not the first one.
        click(overlays, R.id.rentatix_add_overlay_button);
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        // An always-true condition only lets the main looper run, which shows the second dialog.
        AppTestSupport.await("the photo or video dialog", () -> true);
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        Intent pick = shadowOf(overlays).getNextStartedActivityForResult().intent;
        // Returns the caller's `picked` intent as the picker's data, in place of a real gallery or
        // camera app.
        shadowOf(overlays).receiveResult(pick, Activity.RESULT_OK, picked);
        // Handling that result starts the add screen for a result, which is this next intent.
        Intent adding = shadowOf(overlays).getNextStartedActivityForResult().intent;
        AddOverlayActivity add = start(AddOverlayActivity.class, adding);
        type(add, R.id.rentatix_nameOverlay, overlayName);
        click(add, R.id.rentatix_createOverlayButton);
        until("the overlay uploaded", add::isFinishing);
        // The chooser is given the add screen's own result code and intent, so it handles the new
        // overlay as it would on a device.
        shadowOf(overlays).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The uploaded overlay comes back in the result under "ReturnedOverlay", which gives the
        // caller its id and type.
        return shadowOf(add).getResultIntent().getParcelableExtra("ReturnedOverlay");
    }

    /** The picture screen's hand-over: a taken JPEG and its crop. */
    private static Intent picture() {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The crop 160,120 to 480,360 is the central 320 × 240 of the 640 × 480 photo.
        return new Intent().putExtra("fullImageBytes", jpeg.toByteArray()).putExtra("cropRect", new Rect(160, 120, 480, 360));
    }

    /**
     * Returns null while the organiser has no such fragment, which lets `until` poll it.
     */
    private static TakePictureFragment takePicture(OrganiserFragmentActivity organiser) {
        for (android.support.v4.app.Fragment fragment : organiser.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TakePictureFragment) {
                return (TakePictureFragment) fragment;
            }
        }
        return null;
    }

    /**
     * `setup()` takes the activity through create, start and resume; the controller is kept so
     * `tearDown` can shut it down.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }
}
