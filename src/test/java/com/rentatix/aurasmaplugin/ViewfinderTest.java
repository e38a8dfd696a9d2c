/*
 * Drives AurViewActivity, opened from the organiser's Explore button, by handing tracker events
 * straight to its TrackingController through reflection. Each test then clicks buttons and checks
 * their visibility, the intents they start and the SDK's state. setUp gives the rear camera a
 * torch, signs in and creates server content; the tests use its aura, trigger and word. tearDown
 * shuts the viewfinder down through its full lifecycle and clears the static GeoTracker lists.
 * Server answers arrive on other threads, so checks wait with Screens.until. QR codes are fed in
 * as NV21 preview frames built here and passed through the camera's preview callback.
 */
package com.rentatix.aurasmaplugin;

import static com.rentatix.rentatix4.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.graphics.ColorUtils;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rentatix.aurasmaplugin.qrcontent.AddressContent;
import com.rentatix.aurasmaplugin.qrcontent.CalendarContent;
import com.rentatix.aurasmaplugin.qrcontent.EmailContent;
import com.rentatix.aurasmaplugin.qrcontent.QRContent;
import com.rentatix.aurasmaplugin.qrcontent.QRInfoPane;
import com.rentatix.aurasmaplugin.qrcontent.SMSContent;
import com.rentatix.aurasmaplugin.qrcontent.TelephoneContent;
import com.rentatix.aurasmaplugin.qrcontent.URIContent;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.LikeInfo;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.TrackingController;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.jni.GeographicTrackerInterface;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.trackerevents.AuraStarted;
import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;
import com.rentatix.aurasmasdk.trackerevents.TrackerEventType;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginOptionActivity;
import com.rentatix.rentatix4.Screens;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubnative.ShadowGeographicTrackerInterface;

/**
 * The viewfinder opened from Explore: its camera, the buttons each tracking state shows, the QR info pane,
 * like, share, torch, help, the geo list and the login asked of a guest; and up to ScreenshotActivity: a
 * screenshot taken there, watermarked (ScreenshotTest goes on from ScreenshotActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewfinderTest.GeoTracker.class)
public class ViewfinderTest {

    /**
     * The frame size that frameWithCode builds; each row has WIDTH luma bytes.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** The engine's geographic tracker, standing in with the auras the test puts near the device. */
    @Implements(GeographicTrackerInterface.class)
    public static class GeoTracker extends ShadowGeographicTrackerInterface {
        /**
         * Static, because Robolectric creates the shadow and the test reaches it only through the
         * class; tearDown clears both lists.
         */
        static final List<String> near = new CopyOnWriteArrayList<>();
        /**
         * CopyOnWriteArrayList allows reads and writes from different threads without a lock.
         */
        static final List<String> started = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected List<String> getAvailableGeographicAuras() {
            // Returns a copy, so clearing near later does not change a list the viewfinder already
            // holds.
            return new CopyOnWriteArrayList<>(near);
        }

        @Implementation
        protected void startGeographicAuraNative(String geoAuraId) {
            // Records, in order, each geo aura the viewfinder asks to start; the geo test expects
            // exactly one entry.
            started.add(geoAuraId);
        }
    }

    private Application app;
    private RentatixContext context;
    /**
     * Server content made in setUp; its aura, trigger and word feed the tracker events and the geo
     * list checks.
     */
    private Sdk.Content content;
    /**
     * Kept as the controller so that tearDown can take the activity back down through its
     * lifecycle.
     */
    private ActivityController<AurViewActivity> viewfinder;

    @Before
    public void setUp() throws Exception {
        // Passes the licence check and returns the SDK context that every other call here uses.
        context = Screens.behindLicence();
        app = RuntimeEnvironment.getApplication();
        // The rear camera has a torch: Robolectric keeps a camera's parameters from one opening to the next.
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        // Released before the viewfinder opens the camera itself, so the viewfinder gets the flash
        // modes set here.
        camera.release();
        Sdk.signIn(context);
        // Made after sign-in, so the content belongs to the signed-in user.
        content = Sdk.create(context);
    }

    @After
    public void tearDown() throws Exception {
        // A render thread left running holds the renderer's lock and hangs later tests.
        if (viewfinder != null) {
            // The calls follow Android's lifecycle order, so the activity stops its views and
            // threads as it would on a device.
            viewfinder.pause().stop().destroy();
        }
        // Both lists are static, so without clearing them the next test would see this test's
        // auras.
        GeoTracker.near.clear();
        GeoTracker.started.clear();
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void theTrackingStatesSwitchTheButtonsAndAGuestIsAskedToLogInToRecordOrScreenshot() throws Exception {
        // Logging out first and then making a guest leaves the viewfinder with a guest session,
        // which gets the login question.
        Sdk.<Void>result(handler -> AuthService.getService(context).logout(handler));
        AppTestSupport.guest(context);
        AurViewActivity view = open();
        // The camera's preview must be running as soon as the viewfinder is open.
        assertTrue(shadowOf(camera()).isPreviewing());
        // Buttons grouped by the tracking state that shows them: looking for auras, showing an
        // aura, and capture once the aura allows it.
        int[] detecting = {R.id.rentatix_torch_button, R.id.rentatix_help_button, R.id.rentatix_organizerButton};
        int[] aura = {R.id.rentatix_like_button, R.id.share_button, R.id.aura_actionbar};
        int[] capture = {R.id.rentatix_screenshot_button, R.id.rentatix_record_button};
        shows(view, View.VISIBLE, detecting);
        shows(view, View.GONE, R.id.aura_actionbar, R.id.rentatix_screenshot_button, R.id.rentatix_record_button);
        // Geographic detection is off: no geo button.
        shows(view, View.GONE, R.id.rentatix_geo_button);

        // Any start switches from the detecting group to the aura group; the organiser button
        // turns INVISIBLE rather than GONE, so it keeps its place in the layout.
        engine(TrackerEventType.ANYTHING_STARTED, null);
        shows(view, View.VISIBLE, aura);
        shows(view, View.GONE, R.id.rentatix_torch_button, R.id.rentatix_help_button);
        shows(view, View.INVISIBLE, R.id.rentatix_organizerButton);
        // The capture buttons depend on the aura's permissions, which come back from the server
        // later, hence the wait.
        engine(TrackerEventType.AURA_STARTED, content.aura);
        until("the aura's permissions", () -> view.findViewById(R.id.rentatix_screenshot_button).isShown());
        shows(view, View.VISIBLE, capture);

        // Fullscreen hides torch and help but keeps the capture buttons.
        engine(TrackerEventType.STARTED_FULLSCREEN, null);
        shows(view, View.INVISIBLE, R.id.rentatix_torch_button, R.id.rentatix_help_button);
        shows(view, View.VISIBLE, capture);

        // For a guest, both screenshot and record start LoginOptionActivity for a result with the
        // same request code instead of capturing.
        for (int button : capture) {
            view.findViewById(button).performClick();
            ShadowActivity.IntentForResult login = shadowOf(view).getNextStartedActivityForResult();
            assertEquals(LoginOptionActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(87, login.requestCode);
        }

        // When every aura has finished, the buttons return to the detecting state.
        engine(TrackerEventType.EVERY_AURA_FINISHED, null);
        shows(view, View.VISIBLE, detecting);
        shows(view, View.GONE, R.id.aura_actionbar, R.id.rentatix_screenshot_button, R.id.rentatix_record_button);

        // Logged in from the login question, the viewfinder tells the organiser so on leaving.
        shadowOf(view).receiveResult(new Intent(view, LoginOptionActivity.class), Activity.RESULT_OK, null);
        // After a successful login, leaving the viewfinder sets a result code for the organiser.
        view.onBackPressed();
        assertEquals(331, shadowOf(view).getResultCode());
    }

    @Test
    public void aStartedAuraIsLikedAndSharedAndTheTorchHelpAndGeoListWork() throws Exception {
        // Geographic detection is switched on both in the SDK's global options and in the app's
        // preferences under the option's name; the geo button appears only with it on.
        GeoTracker.near.add(content.aura);
        context.getGlobalOptions().enableGeographicDetection();
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putBoolean(EnableableOption.geographicDetection.name(), true).commit();
        AurViewActivity view = open();

        // Each click toggles the torch between TORCH and OFF on the camera's parameters.
        view.findViewById(R.id.rentatix_torch_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        view.findViewById(R.id.rentatix_torch_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        view.findViewById(R.id.rentatix_help_button).performClick();
        // The help page is opened once a server answer is in, so started() waits for it.
        Intent help = started(view);
        assertEquals(RentatixWebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://support.example/hc/en-us", help.getStringExtra("webUrl"));

        view.findViewById(R.id.rentatix_geo_button).performClick();
        ListView geoList = view.findViewById(R.id.rentatix_list_geo_auras);
        assertEquals(View.VISIBLE, geoList.getVisibility());
        // The geo list fills in the aura names from the server asynchronously.
        until("the geo aura's name", () -> Screens.withText(geoList, "Aura " + content.word) != null);
        ((View) Screens.withText(geoList, "Aura " + content.word).getParent()).performClick();
        assertEquals(Arrays.asList(content.aura), GeoTracker.started);
        assertEquals(View.GONE, geoList.getVisibility());
        GeoTracker.near.clear();
        view.findViewById(R.id.rentatix_geo_button).performClick();
        // With no aura near, the button shows a toast and hides itself.
        assertEquals(view.getString(R.string.rentatix_no_geo_auras), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.findViewById(R.id.rentatix_geo_button).getVisibility());

        // Liked before it starts: the toggle shows the like state fetched as the aura starts, and is clicked only once
        // that is in, as a late answer would set the toggle back under a click.
        Sdk.<String>result(handler -> SocialService.getService(context).likeAura(content.aura, handler));
        engine(TrackerEventType.ANYTHING_STARTED, null);
        engine(TrackerEventType.AURA_STARTED, content.aura);
        // The toggle must show the stored like before it is clicked.
        until("the aura's like state", () -> ((android.widget.ToggleButton) view.findViewById(
                R.id.rentatix_like_button)).isChecked());
        view.findViewById(R.id.rentatix_like_button).performClick();
        // the unlike's own answer, which sets the toggle, is in before the like: a late one would set it back
        until("the unlike", () -> quiet() && liked(false));
        // Liking again must reach the server and check the toggle.
        view.findViewById(R.id.rentatix_like_button).performClick();
        until("the like", () -> liked(true));

        // The share link is made asynchronously, so started() waits for the chooser.
        view.findViewById(R.id.share_button).performClick();
        Intent chooser = started(view);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The assert message is the text itself, so a failure shows what was shared.
        assertTrue(text, text.startsWith(view.getString(R.string.rentatix_share_text) + " http://share.host.example/"));
    }

    @Test
    public void eachKindOfQRCodeOpensItsContentViewWhoseActionStartsItsIntent() throws Exception {
        // One viewfinder scans every code in turn; each scan replaces the pane's content view.
        AurViewActivity view = open();
        QRInfoPane pane = view.findViewById(R.id.rentatix_qr_info);

        Intent web = scan(view, "https://www.pages-host.example/menu", URIContent.class);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals(RentatixWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.pages-host.example/menu", web.getStringExtra("webUrl"));
        // webLoadSource tells the web screen the page came from a QR code.
        assertEquals(RentatixWebActivity.WebLoadSource.QRCode, web.getSerializableExtra("webLoadSource"));

        Intent dial = scan(view, "tel:+441632960001", TelephoneContent.class);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+441632960001"), dial.getData());

        // an event without an end ends when it starts
        Intent openDay = scan(view, "BEGIN:VEVENT\nSUMMARY:Open day\nDTSTART:20300101T100000Z\nEND:VEVENT", CalendarContent.class);
        assertEquals(1893492000000L, openDay.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // MECARD writes the name as last,first; the contact intent gets it as "Jane Doe".
        Intent contact = scan(view, "MECARD:N:Doe,Jane;TEL:+441632960002;EMAIL:jane@mail.example;;", AddressContent.class);
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
        assertEquals("Jane Doe", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+441632960002", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("jane@mail.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        Intent email = scan(view, "MATMSG:TO:jane@mail.example;SUB:Hello;BODY:See you;;", EmailContent.class);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("jane@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent sms = scan(view, "smsto:+441632960003:On my way", SMSContent.class);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // Only the start is compared, so anything the app appends after the number still passes.
        assertTrue(sms.getDataString(), sms.getDataString().startsWith("sms:+441632960003"));
        assertEquals("On my way", sms.getStringExtra(Intent.EXTRA_TEXT));

        Intent event = scan(view, "BEGIN:VEVENT\nSUMMARY:Opening\nDTSTART:20300101T100000Z\nDTEND:20300101T110000Z\nEND:VEVENT",
                CalendarContent.class);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Opening", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1893492000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // Plain text matches no special kind: the pane shows a plain QRContent, and a tap starts
        // nothing.
        assertEquals(null, scan(view, "Just some words", QRContent.class));
        assertEquals("Just some words", ((TextView) pane.findViewById(R.id.qr_info_content)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScreenshotIsWatermarkedAndShownInScreenshotActivity() throws Exception {
        AurViewActivity view = open();
        engine(TrackerEventType.ANYTHING_STARTED, null);
        engine(TrackerEventType.AURA_STARTED, content.aura);
        // Waits for the capture buttons, as the screenshot button appears only after the aura's
        // permissions are in.
        until("the aura's permissions", () -> view.findViewById(R.id.rentatix_screenshot_button).isShown());

        view.findViewById(R.id.rentatix_screenshot_button).performClick();
        Intent shown = started(view);
        // The screenshot is saved first, then ScreenshotActivity is started with its path and
        // info.
        assertEquals(ScreenshotActivity.class.getName(), shown.getComponent().getClassName());
        // The engine's stand-in draws no aura, so the screenshot names none.
        ScreenshotInfo info = shown.getParcelableExtra(ScreenshotActivity.SCREENSHOT_INFO_KEY);
        assertTrue(info.getAuraIds().isEmpty());
        File file = new File(shown.getStringExtra(ScreenshotActivity.SCREENSHOT_FILEPATH_PARCEL_NAME));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap screenshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // decodeByteArray returns null for bytes it cannot decode, hence the check that a picture
        // was written.
        assertNotNull(file + " is no picture", screenshot);
        // The watermark sits in the bottom right corner.
        Bitmap watermark = BitmapFactory.decodeResource(app.getResources(), R.drawable.rentatix_watermark);
        // The test expects the watermark inset by width/40 from the right and bottom edges: 16 px
        // for a 640-px-wide shot.
        int margin = screenshot.getWidth() / 40;
        // The colour at the watermark's centre, compared after blending with the background.
        int mark = watermark.getPixel(watermark.getWidth() / 2, watermark.getHeight() / 2);
        // A point near the top left, away from the watermark, gives the background colour.
        int background = screenshot.getPixel(margin, margin);
        // compositeColors blends the mark over the background by the mark's alpha, which is what a
        // pixel drawn over the shot should show.
        assertSameColour(ColorUtils.compositeColors(mark, background),
                screenshot.getPixel(screenshot.getWidth() - margin - watermark.getWidth() / 2,
                        screenshot.getHeight() - margin - watermark.getHeight() / 2));

        ScreenshotActivity screen = Robolectric.buildActivity(ScreenshotActivity.class, shown).setup().get();
        ImageView picture = screen.findViewById(R.id.rentatix_screenshotBitmap);
        // ScreenshotActivity must show the same file at its full width.
        assertEquals(screenshot.getWidth(), ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    /** Opens the viewfinder with Explore's button and gives its GL views their surfaces, as the first draw does. */
    private AurViewActivity open() throws Exception {
        OrganiserFragmentActivity organiser = Robolectric.buildActivity(OrganiserFragmentActivity.class).setup().get();
        organiser.findViewById(R.id.rentatix_viewfinderButton).performClick();
        // The organiser starts the viewfinder for a result with VIEWFINDER_NUM; the same start
        // also sits in the plain started list.
        ShadowActivity.IntentForResult started = shadowOf(organiser).getNextStartedActivityForResult();
        assertEquals(OrganiserFragmentActivity.VIEWFINDER_NUM, started.requestCode);
        // Drains that plain record of the start, so started() later returns only what the
        // viewfinder starts.
        shadowOf(organiser).getNextStartedActivity();
        viewfinder = Robolectric.buildActivity(AurViewActivity.class, started.intent).setup();
        // Without surfaces the GL views never start rendering.
        AppTestSupport.surfaces(viewfinder.get().findViewById(R.id.rentatix_view));
        return viewfinder.get();
    }

    private TrackingController controller() {
        // Read by reflection from the activity's field, since the controller is not exposed.
        return ReflectionHelpers.getField(viewfinder.get(), "trackingController");
    }

    private Camera camera() {
        // The camera is reached through the controller's camera handler, two private fields deep.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller(), "cameraHandler"), "camera");
    }

    /** Hands the controller a tracker event, as the engine does. */
    private void engine(TrackerEventType type, String auraId) throws Exception {
        // An aura event needs the AuraStarted type for its aura and world ids; any other event is
        // a bare TrackerEvent.
        TrackerEvent event = auraId == null ? new TrackerEvent() : new AuraStarted();
        ReflectionHelpers.setField(event, "trackerEventType", type);
        if (auraId != null) {
            ReflectionHelpers.setField(event, "auraId", auraId);
            // The world id is the content's trigger, so the event matches the content made in
            // setUp.
            ReflectionHelpers.setField(event, "worldId", content.trigger);
        }
        // Goes through the controller's handler group, the same route engine events take.
        ReflectionHelpers.<TrackerEventHandler>getField(controller(), "trackerEventHandlerGroup").onTrackerEvent(event);
        // The controller's UI changes are posted to the main looper, so idling applies them before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shows(Activity activity, int visibility, int... ids) {
        for (int id : ids) {
            // The message is the view's resource name, so a failure says which view is wrong.
            assertEquals(activity.getResources().getResourceEntryName(id), visibility,
                    activity.findViewById(id).getVisibility());
        }
    }

    /** The next activity the screen starts, once its answer from the server is in. */
    private static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        until("an activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** No request or answer of the SDK's is under way, and the main looper has nothing left to run. */
    private boolean quiet() {
        // Counts the SDK client's and the context's thread pools, so a reply still in progress
        // keeps this false.
        return ReflectionHelpers.<ThreadPoolExecutor>getField(context.getClient(), "executor").getActiveCount() == 0
                && ReflectionHelpers.<ThreadPoolExecutor>getField(context, "rentatixThreadPool").getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private boolean liked(boolean liked) {
        try {
            // Sdk.result waits for the server's answer, so this compares the state stored on the
            // server.
            LikeInfo likes = Sdk.result(handler -> SocialService.getService(context).auraLikes(content.aura,
                    new QueryOptions(true), handler));
            // Both the server and the toggle must agree, so one being ahead of the other does not
            // pass.
            return likes.isByUser() == liked && ((android.widget.ToggleButton) viewfinder.get()
                    .findViewById(R.id.rentatix_like_button)).isChecked() == liked;
        } catch (Exception e) {
            // Wraps any failure as an AssertionError, so a failing query fails the test from
            // inside the condition.
            throw new AssertionError(e);
        }
    }

    /**
     * Shows the camera a frame with the QR code, waits for the pane to show the content view of the type and taps its
     * content; returns the intent that starts, or null when it has no action.
     */
    private Intent scan(AurViewActivity view, String code, Class<? extends QRContent> type) throws Exception {
        // The QR reader scans at most every 166 ms.
        Thread.sleep(200);
        // Passes the frame through the camera's preview callback, the route real frames take.
        shadowOf(camera()).invokePreviewCallback(frameWithCode(code));
        QRInfoPane pane = view.findViewById(R.id.rentatix_qr_info);
        // The class must match exactly, so a subclass view does not pass for QRContent.
        until(type.getSimpleName(), () -> pane.getChildCount() == 1 && pane.getChildAt(0).getClass() == type
                && pane.getVisibility() == View.VISIBLE);
        pane.findViewById(R.id.qr_info_content).performClick();
        // Returns null when the tap starts nothing.
        return shadowOf(view).getNextStartedActivity();
    }

    /** An NV21 camera frame, white, with a QR code of the text in it. */
    private static byte[] frameWithCode(String text) throws Exception {
        // NV21 is a full-size luma plane followed by chroma at half the size: 640*480*3/2 = 460800
        // bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luma 0xff is white.
        Arrays.fill(frame, (byte) 0xff);
        // Chroma bytes of 0x80 carry no colour, so the frame is grey-scale.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        // A 360x360 code placed at x+100, y+60 ends at 460 and 420, inside the 640x480 frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luma is written: dark modules become black pixels at row y+60, column
                    // x+100.
                    frame[(y + 60) * WIDTH + x + 100] = 0;
                }
            }
        }
        return frame;
    }

    private static void assertSameColour(int expected, int actual) {
        // Shifts of 0, 8 and 16 compare blue, green and red, leaving alpha out.
        for (int shift = 0; shift < 24; shift += 8) {
            // Each channel may differ by at most 23: 0x102030 against 0x122530 passes with
            // differences of 2, 5 and 0.
            assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual),
                    Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
        }
    }
}
