/*
 * Smoke-tests that each screen and fragment in the app inflates and opens under Robolectric. The
 * app is set up as a guest behind the licence, and a JPEG of a blank 640×480 bitmap is written to
 * the external cache for the screens that take a file path or image bytes. open() only records
 * intents in the screens list, with extras chained onto the recorded object, and the loop then
 * starts each one through start(), which checks that the content view has children. The organiser,
 * the overlay picker and the channel pickers are checked through shown(), which searches nested
 * fragments, while add() attaches further fragments to the organiser's container. The test ends
 * with the licence refused, adding Explore again and sending an aura-edited broadcast and a
 * network loss and return.
 */
package com.rentatix.rentatix4.organiser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.AurViewActivity;
import com.rentatix.aurasmaplugin.FirstTimeGuideActivity;
import com.rentatix.aurasmaplugin.SaveFileActivity;
import com.rentatix.aurasmaplugin.ScreenshotActivity;
import com.rentatix.aurasmaplugin.ScreenshotShareActivity;
import com.rentatix.aurasmaplugin.SplashActivity;
import com.rentatix.aurasmaplugin.VideoPlayback;
import com.rentatix.aurasmaplugin.social.FacebookPosting;
import com.rentatix.aurasmaplugin.social.TwitterPosting;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginActivity;
import com.rentatix.rentatix4.LoginOptionActivity;
import com.rentatix.rentatix4.create.AddOverlayActivity;
import com.rentatix.rentatix4.create.DeviceOverlaysTab;
import com.rentatix.rentatix4.create.NameAuraActivity;
import com.rentatix.rentatix4.create.OverlayPreview;
import com.rentatix.rentatix4.create.PositionOverlayActivity;
import com.rentatix.rentatix4.create.RentatixLibraryOverlaysTab;
import com.rentatix.rentatix4.create.SelectOverlayTabsActivity;
import com.rentatix.rentatix4.create.ShareAuraActivity;
import com.rentatix.rentatix4.create.TakePictureFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Behind the licence check every screen of the app inflates its layout and opens, and so does each fragment. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void everyActivityAndFragmentOpens() throws Exception {
        // The application from AppTestSupport.device is put behind the licence and then signed in
        // as a guest.
        Application app = AppTestSupport.device(0x20000);
        AppTestSupport.guest(AppTestSupport.behindLicence(app));
        // The bitmap compressed at JPEG quality 90 is both written to the file and passed directly
        // as "fullImageBytes".
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = new File(app.getExternalCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
        }
        // The crop runs from (100,100) to (300,300), a 200×200 square inside the 640×480 picture.
        Rect crop = new Rect(100, 100, 300, 300);
        // The overlay travels in a Bundle under "overlay" for the positioning screen and, later,
        // as "overlayObject" in OverlayPreview's arguments.
        Overlay overlay = new Overlay("overlay1", "1-a", 0, "https://phone.vendor.example/augmentation/data?id=overlay1",
                null, false, false);
        Bundle overlayBundle = new Bundle();
        overlayBundle.putParcelable("overlay", overlay);

        // open only records the intent; the extras chained after it go onto the recorded object,
        // so all of them are in place before the loop below starts it.
        open(app, SplashActivity.class);
        open(app, FirstTimeGuideActivity.class);
        open(app, LoginActivity.class);
        open(app, LoginOptionActivity.class);
        open(app, RentatixWebActivity.class).putExtra("webUrl", "https://support.example/hc/en-us");
        open(app, ScreenshotActivity.class).putExtra("screenshotFilePath", file.getPath());
        open(app, ScreenshotShareActivity.class).putExtra("screenshotShareFilePath", file.getPath());
        open(app, SaveFileActivity.class).putExtra("VideoLocation", file.getPath());
        open(app, VideoPlayback.class).putExtra("VideoLocation", file.getPath());
        // The share screen opens Facebook posting only when the app has a Facebook application id.
        com.facebook.Settings.setApplicationId("1234");
        open(app, FacebookPosting.class).putExtra("postingUrl", "http://share.host.example/x");
        open(app, TwitterPosting.class).putExtra("twitterMessage", "hi").putExtra("twitterPostingFilepath", file.getPath());
        open(app, AurViewActivity.class);
        open(app, ChannelInfoActivity.class).putExtra("channelId", "c1");
        open(app, CreateChannelActivity.class);
        open(app, SearchActivity.class);
        open(app, AddOverlayActivity.class).putExtra("overlayPath", file.getPath());
        open(app, PositionOverlayActivity.class).putExtra("overlay", overlayBundle)
                .putExtra("fullImageBytes", jpeg.toByteArray()).putExtra("cropRect", crop);
        open(app, ShareAuraActivity.class).putExtra("auraname", "Mural").putExtra("auraid", "a1")
                .putExtra("fullImageBytes", jpeg.toByteArray()).putExtra("cropRect", crop);

        // Each screen starts in the order it was recorded, and its class is taken back from the
        // intent's component name.
        for (Intent screen : screens) {
            start(screen, Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class));
        }

        // On opening, the organiser already holds the Me, Explore, camera and My Auras fragments.
        OrganiserFragmentActivity organiser = start(new Intent(app, OrganiserFragmentActivity.class), OrganiserFragmentActivity.class);
        shown(organiser, MeTab.class, ExploreTab.class, TakePictureFragment.class, MyAurasMeTab.class);
        FragmentTabHost meTabs = organiser.findViewById(android.R.id.tabhost);
        // Tab 1 of the Me page holds FollowingMeTab, and tab 2 holds AccountMeTab.
        meTabs.setCurrentTab(1);
        AppTestSupport.await("the following tab", () -> true);
        shown(organiser, FollowingMeTab.class);
        meTabs.setCurrentTab(2);
        AppTestSupport.await("the account tab", () -> true);
        shown(organiser, AccountMeTab.class);
        // These fragments are never shown by the organiser itself, so they are attached to its
        // container directly.
        add(organiser, new ChangePasswordTab());
        add(organiser, new FeedbackFragment());
        Fragment preview = new OverlayPreview();
        Bundle args = new Bundle();
        args.putParcelable("overlayObject", overlay);
        preview.setArguments(args);
        add(organiser, preview);
        // The aura preview opens as a dialog rather than in the container, so its view is checked
        // on the fragment itself.
        AuraPreviewDialogFragment auraPreview = AuraPreviewDialogFragment.newInstance("a1", "c1", picture, true);
        auraPreview.show(organiser.getSupportFragmentManager(), "preview");
        AppTestSupport.await("the aura preview", () -> true);
        assertNotNull("AuraPreviewDialogFragment has no view", auraPreview.getView());

        // The overlay picker needs the image bytes and the crop, and its tab host uses the app's
        // own id rather than the platform one.
        SelectOverlayTabsActivity overlays = start(new Intent(app, SelectOverlayTabsActivity.class)
                .putExtra("fullImageBytes", jpeg.toByteArray()).putExtra("cropRect", crop), SelectOverlayTabsActivity.class);
        shown(overlays, RentatixLibraryOverlaysTab.class);
        ((FragmentTabHost) overlays.findViewById(R.id.tabhost)).setCurrentTab(1);
        AppTestSupport.await("the device tab", () -> true);
        shown(overlays, DeviceOverlaysTab.class);

        // Both the move screen and the naming screen host the same channel-choosing fragment.
        shown(start(new Intent(app, MoveToChannelActivity.class).putExtra("auraid", "a1").putExtra("channelId", "c1"),
                MoveToChannelActivity.class), SelectChannelFragment.class);
        shown(start(new Intent(app, NameAuraActivity.class).putExtra("overlayID", "overlay1")
                .putExtra("fullImageBytes", jpeg.toByteArray())
                .putExtra("cropRect", crop), NameAuraActivity.class), SelectChannelFragment.class);

        // restored while the licence is refused, Explore has no services: an edited aura and a reconnection load nothing
        AppTestSupport.behindLicence(null);
        // Added after the licence has been refused, as the comment above describes.
        add(organiser, new ExploreTab());
        // The aura-edited broadcast carries an aura id under "auraEditedAuraId", as sent after an
        // aura is edited.
        LocalBroadcastManager.getInstance(organiser).sendBroadcast(
                new Intent("com.rentatix.rentatix.auraedited").putExtra("auraEditedAuraId", "a1"));
        ConnectivityManager connectivity = (ConnectivityManager) organiser.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be restored once the loss has been
        // broadcast.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        AppTestSupport.await("the lost connection", () -> true);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the saved network and broadcasting again stands for the connection coming
        // back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        AppTestSupport.await("the connection back", () -> true);
    }

    /** The screens that host no fragment, opened in turn once their extras are set. */
    private final List<Intent> screens = new ArrayList<>();

    /**
     * Records the intent and hands it back so that its extras can be chained on.
     */
    private Intent open(Application app, Class<? extends Activity> screen) {
        Intent intent = new Intent(app, screen);
        screens.add(intent);
        return intent;
    }

    /**
     * Builds and sets up the activity, then asserts that its content view has at least one child,
     * that is, that its layout inflated.
     */
    private static <T extends Activity> T start(Intent intent, Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppTestSupport.await(screen.getSimpleName(), () -> true);
        // The share screen has no layout of its own: it shows only its upload progress.
        assertTrue(screen.getSimpleName() + " has no layout", screen == ScreenshotShareActivity.class ||
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        return activity;
    }

    /**
     * Each class must match at least one fragment that has a view; when several match, the last
     * one in the depth-first walk is the one checked.
     */
    private static void shown(FragmentActivity host, Class<?>... fragments) {
        for (Class<?> type : fragments) {
            Fragment found = null;
            for (Fragment fragment : all(host.getSupportFragmentManager().getFragments())) {
                if (type.isInstance(fragment)) {
                    found = fragment;
                }
            }
            assertNotNull(type.getSimpleName() + " not added", found);
            assertNotNull(type.getSimpleName() + " has no view", found.getView());
        }
    }

    /**
     * Collects fragments depth first, each fragment followed by all of its child fragments, so tab
     * contents nested inside a fragment are found.
     */
    private static List<Fragment> all(List<Fragment> fragments) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment fragment : fragments) {
            all.add(fragment);
            all.addAll(all(fragment.getChildFragmentManager().getFragments()));
        }
        return all;
    }

    /**
     * commitNow runs the transaction at once, so the fragment has a view, if it inflated one, by
     * the time of the assertion.
     */
    private static void add(FragmentActivity host, Fragment fragment) throws Exception {
        host.getSupportFragmentManager().beginTransaction().add(R.id.rentatix_organiser_fragment_parent, fragment).commitNow();
        AppTestSupport.await(fragment.getClass().getSimpleName(), () -> true);
        assertNotNull(fragment.getClass().getSimpleName() + " has no view", fragment.getView());
    }
}
