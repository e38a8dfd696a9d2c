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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.PositioningController;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.TransformMode;
import com.rentatix.aurasmasdk.view.RentatixView;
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

    private RentatixContext context;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
        Sdk.signIn(context);
    }

    @After
    public void tearDown() throws Exception {
        // A GL screen left running keeps its render thread and the renderer's lock.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aPictureAndALibraryModelBecomeAnAuraInTheChosenChannel() throws Exception {
        Sdk.Content library = Sdk.create(context);
        Sdk.serverDocs("overlays").get(library.overlay).put("type", "modelagf");

        ActivityController<OrganiserFragmentActivity> organiserController = Robolectric.buildActivity(OrganiserFragmentActivity.class).setup();
        OrganiserFragmentActivity organiser = organiserController.get();
        organiser.startCreate(null);
        until("the create page", () -> takePicture(organiser) != null && takePicture(organiser).getView() != null);
        TakePictureFragment take = takePicture(organiser);
        SurfaceView surface = take.getView().findViewById(R.id.rentatix_take_picture_surface);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(take, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        SeekBar light = take.getView().findViewById(R.id.rentatix_trafficlight);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < 640 * 480 ? (i % 640 < 320 ? 40 : 220) : 128);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        until("the green light", () -> light.getProgress() == 82);

        take.getView().findViewById(R.id.rentatix_takeTrigger).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Camera.PictureCallback taken = ReflectionHelpers.getField(camera, "mJpegCallback");
        taken.onPictureTaken(jpeg.toByteArray(), camera);
        until("the overlay screen", () -> shadowOf(organiser).peekNextStartedActivityForResult() != null);

        SelectOverlayTabsActivity overlays = start(SelectOverlayTabsActivity.class, shadowOf(organiser).getNextStartedActivityForResult().intent);
        SearchView search = overlays.findViewById(R.id.rentatix_overlay_search_bar_view);
        search.setQuery("Overlay " + library.word, true);
        View grid = overlays.findViewById(R.id.rentatix_overlay_gridview);
        until("the library overlay", () -> Screens.cell(grid, "Overlay " + library.word) != null);
        Screens.cell(grid, "Overlay " + library.word).performClick();
        until("the overlay preview", () -> overlays.findViewById(R.id.rentatix_overlay_rentatix_view) != null);
        surfaces(overlays.findViewById(R.id.rentatix_overlay_rentatix_view));
        click(overlays, R.id.rentatix_overlay_preview_select);

        PositionOverlayActivity position = start(PositionOverlayActivity.class, shadowOf(overlays).getNextStartedActivityForResult().intent);
        surfaces(position.findViewById(R.id.rentatix_positionoverlay_rentatix_view));
        PositioningController positioning = ReflectionHelpers.getField(position, "positioningController");
        click(position, R.id.rentatix_positionoverlay_rotate_button);
        assertEquals(TransformMode.Rotate, positioning.getTransformMode());
        click(position, R.id.rentatix_positionoverlay_move_button);
        assertEquals(TransformMode.TranslateAndScale, positioning.getTransformMode());
        assertNull(position.findViewById(R.id.rentatix_positionoverlay_rotate_button).getBackground());
        click(position, R.id.rentatix_positionoverlay_next);

        NameAuraActivity name = start(NameAuraActivity.class, shadowOf(position).getNextStartedActivityForResult().intent);
        ListView channels = name.findViewById(R.id.rentatix_select_channel_list);
        until("my channels", () -> withText(channels, "Channel " + library.word) != null);
        int row = channels.getPositionForView(withText(channels, "Channel " + library.word));
        channels.performItemClick(channels.getChildAt(row), row, row);
        click(name, R.id.rentatix_nameaura_submit);
        assertEquals(name.getString(R.string.rentatix_name_hint), dialogMessage());
        String auraName = Sdk.unique("Poster ");
        type(name, R.id.rentatix_nameaura_name, auraName);
        click(name, R.id.rentatix_nameaura_submit);
        until("the aura made", name::isFinishing);

        Intent share = shadowOf(name).getNextStartedActivityForResult().intent;
        String auraId = share.getStringExtra("auraid");
        Map<String, Object> aura = Sdk.serverDocs("auras").get(auraId);
        assertEquals(auraName, aura.get("name"));
        assertEquals(library.channel, aura.get("channelId"));
        ShareAuraActivity shown = start(ShareAuraActivity.class, share);
        assertEquals(auraName, text(shown, R.id.rentatix_create_share_auraname));

        Robolectric.buildService(AuraStatusPollingService.class, shadowOf(name).getNextStartedService()).create().startCommand(0, 1);
        until("the organiser refreshed", () -> organiser.isDestroyed());
        assertEquals(name.getString(R.string.rentatix_create_success, auraName), ShadowToast.getTextOfLatestToast());
    }

    private static TakePictureFragment takePicture(OrganiserFragmentActivity organiser) {
        for (android.support.v4.app.Fragment fragment : organiser.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TakePictureFragment) {
                return (TakePictureFragment) fragment;
            }
        }
        return null;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Hands each GL container of the laid-out view its surface, as the hardware renderer does on the first draw. */
    private static void surfaces(RentatixView view) throws InterruptedException {
        AppTestSupport.await("the layout", () -> true);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextureView) {
                ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        child.getWidth(), child.getHeight());
            }
        }
    }
}
