/*
 * Runs the organizer's tab activity and its screens (Explore, Find with its map, Me, the move
 * screen and the sign-in screen) under Robolectric, against a replacement server whose documents
 * the tests seed and read back through Sdk.serverDocs and ReplacementServer tables. Most tests
 * sign in through the DataManager's session, build OrganizerTabActivity with a TabFrom extra, and
 * reach the shown screen through the tab group nested in it. Each step acts on views, then waits
 * with Screens.until or AppTestSupport.await until the screen or the server documents show the
 * effect. setUp and tearDown rebuild or restore the process-wide state that the tests and the
 * client change.
 */
package com.rentatix.rentatix2.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.maps.GeoPoint;
import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.ShadowActivityGroups;
import com.rentatix.aurasmaplugin.ShadowManagedDialogs;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix2.views.AuraRefreshHeaderView;
import com.rentatix.rentatix2.views.AurasMapView;
import com.rentatix.rentatix2.views.FindResultView;
import com.rentatix.rentatix4.Screens;
import com.rentatix.rentatix4.organiser.ChannelInfoActivity;
import com.rentatix.rentatix4.organiser.CreateChannelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServer;

/**
 * The older version's organizer behind the licence check, with its tabs running as on Android: the shell,
 * Explore, Find with its map, Me and the sign-in screen, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowManagedDialogs.class, ShadowActivityGroups.Group.class, ShadowActivityGroups.Tabs.class,
        ShadowActivityGroups.Host.class, ShadowActivityGroups.Spec.class, ShadowActivityGroups.Sandbox.class})
public class OrganizerTest {

    // Set anew by setUp before each test.
    private Application app;
    // The context that behindLicence returns, which the SDK services and Sdk.create take.
    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // tearDown passes null to the same call to undo it.
        context = AppTestSupport.behindLicence(app);
        // Clears the static singleton so that DataManager.init below does not start from the
        // instance and session the previous test left.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        DataManager.init(app);
    }

    @After
    public void tearDown() throws Exception {
        // The first test sets this static flag to true, so it is put back here or later tests
        // would finish on back as well.
        FeatureFlags.finishWithResultOnBack = false;
        // the old client turns redirects off for the whole process
        HttpURLConnection.setFollowRedirects(true);
        AppTestSupport.behindLicence(null);
    }

    /** Registers a new user through the old session and signs in as it, the main SDK too; returns its name. */
    private String signIn() throws Exception {
        // A fresh name from Sdk.unique, because every test registers on the same replacement
        // server.
        String name = Sdk.unique("user");
        SessionManager session = DataManager.getInstance().getSessionManager();
        // With a name and password this registers. The settings test passes three nulls instead to
        // get a guest.
        session.signUp(name, "secret", null);
        AuthService auth = AuthService.getService(context);
        // Sign-up completes asynchronously. Both the old session's user id and the SDK's
        // AuthService state are awaited, because later steps read the id and call services that
        // need a signed-in user.
        AppTestSupport.await("the login", () -> session.getUserId() != null && auth.getState() == AuthState.User);
        return name;
    }

    // setup() takes the activity through create, start and resume. The TabFrom extra comes back in
    // the result intent on some paths: organizer(420) later finishes with TabFrom 420.
    private static OrganizerTabActivity organizer(int tabFrom) {
        return Robolectric.buildActivity(OrganizerTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrganizerTabActivity.class).putExtra("TabFrom", tabFrom)).setup().get();
    }

    /** The screen that the organizer's current tab shows. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T screen(OrganizerTabActivity organizer) {
        // Two levels: the organizer's current activity is a BaseTab group, and that group's
        // current activity is the screen. The unchecked cast lets the caller choose the type, so a
        // wrong choice fails at the caller's assignment.
        return (T) ((BaseTab) organizer.getCurrentActivity()).getCurrentActivity();
    }

    private static void touch(View view) {
        // Down and up share one timestamp at the point (1,1). This gives a tap with no movement
        // that goes through the view's touch handling, which performClick would skip.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void theShellShowsItsTabsSwitchesShowsHelpAndEndsWithItsResults() throws Exception {
        String name = signIn();
        OrganizerTabActivity organizer = organizer(0);
        TabHost tabs = organizer.getTabHost();
        // The tab widget holds five tabs.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(screen(organizer) instanceof ExploreActivity);
        // The title follows the tab: Explore shows its string resource, and Me shows the signed-in
        // user's name.
        assertEquals(app.getString(R.string.rentatix_browse_tab_name), organizer.getActivityTitle());

        tabs.setCurrentTabByTag("Me");
        assertTrue(screen(organizer) instanceof MeActivity);
        assertEquals(name, organizer.getActivityTitle());

        // help shows the tabs' tooltips over the organizer
        ((ToggleButton) organizer.findViewById(R.id.rentatix_activity_title_help)).setChecked(true);
        assertNotNull(organizer.getWindow().getDecorView().findViewById(R.id.rentatix_tooltipTitle));

        // Create ends the organizer for the create screens, with the tab it was on
        touch(organizer.createTabView);
        // The result's TabFrom is 511 although the organizer was started with 0, so on this path
        // the value does not come from the start extra.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf((Activity) organizer).getResultCode());
        assertEquals(511, shadowOf((Activity) organizer).getResultIntent().getIntExtra("TabFrom", 0));

        // the Track tab takes touches once the organizer has shown a while, and goes back to the camera
        OrganizerTabActivity onFind = organizer(420);
        assertTrue(screen(onFind) instanceof FindActivity);
        // Advances the main looper clock two seconds. Per the comment above, the Track tab ignores
        // touches until the organizer has been shown a while, so without this step no result is
        // set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(onFind.trackTabView);
        // Unlike Create, the result code is 2 and TabFrom is the 420 that the organizer was
        // started with.
        assertEquals(2, shadowOf((Activity) onFind).getResultCode());
        assertEquals(420, shadowOf((Activity) onFind).getResultIntent().getIntExtra("TabFrom", 0));

        // With this flag set, back finishes the activity with RESULT_OK. tearDown clears the flag
        // again.
        FeatureFlags.finishWithResultOnBack = true;
        OrganizerTabActivity back = organizer(0);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf((Activity) back).getResultCode());
    }

    /** The grid cell that shows the name, once it shows its picture too. */
    private static GridCell cell(View grid, String name) throws InterruptedException {
        // Waits for both the text and the cell's image, because the grid may bind a cell's name
        // before its picture. The lookup is repeated after the wait rather than kept, since cells
        // can be rebound while the grid loads.
        Screens.until(name, () -> Screens.withText(grid, name) != null
                && ((GridCell) Screens.withText(grid, name).getParent()).hasImage());
        return (GridCell) Screens.withText(grid, name).getParent();
    }

    @Test
    public void exploreShowsTheRecentFeaturedAndViewedAurasReloadsAndOpensThem() throws Exception {
        signIn();
        // Empties the server's channels so the grid shows only what this test creates.
        Sdk.serverDocs("channels").clear();
        // another user's featured public channel, whose aura the user has viewed: its auras show as a super channel's
        Sdk.Content theirs = Sdk.create(context);
        // Gives the channel another owner and marks it featured, so it appears under the featured
        // filter and not among the user's own channels.
        Sdk.serverDocs("channels").get(theirs.channel).put("ownerId", "someone else");
        Sdk.serverDocs("channels").get(theirs.channel).put("featured", true);
        // The table is created on first use as a synchronized list. The row ties the signed-in
        // user id to the aura, which is what the viewed filter shows later.
        ReplacementServer.<List<Object>>table("content.usage", () -> Collections.synchronizedList(new ArrayList<>()))
                .add(Map.of("userId", DataManager.getInstance().getSessionManager().getUserId(), "eventType", "1007",
                        "eventData", Map.of("auraId", theirs.aura)));
        OrganizerTabActivity organizer = organizer(0);
        ExploreActivity explore = screen(organizer);
        View grid = explore.findViewById(R.id.rentatix_aurasGrid);
        // Waits until the grid has loaded the other user's aura with its picture.
        cell(grid, "Aura " + theirs.word);
        // A second aura is created only after the grid loaded. The label still reads one, so the
        // count covers what the grid holds, and the new aura shows only after the reload below.
        Sdk.Content more = Sdk.create(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("each aura counted once", app.getString(R.string.rentatix_Filter_Auras) + " (1)",
                ((TextView) explore.findViewById(R.id.rentatix_filter_auras)).getText().toString());

        // a pull of the grid loads it again, with what the server holds now
        ((AuraRefreshHeaderView) explore.findViewById(R.id.rentatix_aurasHeader)).onPull(-100);
        // The grid's scroll listener is reached through AbsListView's private field and told the
        // scroll went idle, which ends the pull the way a release would.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(grid, "mOnScrollListener")
                .onScrollStateChanged((AbsListView) grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Clicking an aura cell opens a dialog with the larger view. The dialog's channel button
        // opens the channel page.
        cell(grid, "Aura " + more.word).performClick();
        Dialog large = ShadowDialog.getLatestDialog();
        assertEquals("Aura " + more.word, ((TextView) large.findViewById(R.id.rentatix_explore_large_image_title)).getText().toString());
        large.findViewById(R.id.rentatix_explore_channel_info_btn).performClick();
        assertChannelPage(more.channel);

        // Featured shows channels, and only the other user's channel is marked featured.
        explore.findViewById(R.id.rentatix_filter_featured).performClick();
        cell(grid, "Channel " + theirs.word).performClick();
        assertChannelPage(theirs.channel);
        // back from another tab, the featured channels show again
        organizer.getTabHost().setCurrentTabByTag("Me");
        // The Auras tag brings back the Explore tab.
        organizer.getTabHost().setCurrentTabByTag("Auras");
        cell(grid, "Channel " + theirs.word);

        explore.findViewById(R.id.rentatix_filter_viewed).performClick();
        // Viewed shows only the aura in the usage row, not the user's own newer aura.
        GridCell viewed = cell(grid, "Aura " + theirs.word);
        assertNull(Screens.withText(grid, "Aura " + more.word));
        // a late load of the aura that a reused cell showed before leaves the cell to the one it shows now
        new ExploreActivity.AuraCellCallback(explore, viewed).onTaskDone(new Aura(DataManager.getInstance().getObjectMapper()
                .readValue(new ObjectMapper().writeValueAsString(Sdk.serverDocs("auras").get(more.aura)), com.rentatix.aurasmasdk.Aura.class)));
        // The callback carries the aura of `more` but is bound to the cell now showing the viewed
        // aura. The cell keeps its current aura, so `more` must not appear.
        assertNull(Screens.withText(grid, "Aura " + more.word));

        // the channel's auras came first, then an empty recent list: no blank cell joins them
        explore.findViewById(R.id.rentatix_filter_auras).performClick();
        // Waits until the channel list is loaded and empty and no aura load is running. This way
        // the hand-delivered result below is not followed by a real one that would replace it.
        Screens.until("the channel's auras", () -> explore.channelIds != null && explore.channelIds.isEmpty() && explore.aurasTask == null);
        // Delivers an empty recent list by hand, after the channel's auras are already in the
        // grid.
        new ExploreActivity.RecentAurasListener(explore).handleResult(new ArrayList<>(), null);
        GridItemList items = explore.gridController.getItems(FilterMode.AURAS);
        assertTrue(items.containsAll(explore.channelAuras));
        // The placeholder is a shared static item, so its absence shows the empty list added no
        // blank cell.
        assertFalse(items.contains(ExploreActivity.noAurasPlaceholder));
        // the only recent aura deleted, the channel's auras still fill the grid: no "no auras" over them
        new ExploreActivity.RecentAurasListener(explore).handleResult(new ArrayList<>(List.of(new BasicCouchObject("gone", "1-a"))), null);
        // Removing the only recent aura leaves the recent list empty, yet the load-information
        // view stays GONE while channel auras fill the grid.
        explore.onAuraRemoved("gone");
        assertEquals(View.GONE, explore.findViewById(R.id.rentatix_explore_load_information).getVisibility());
    }

    /** The main version's channel page was opened on the channel. */
    private void assertChannelPage(String channelId) {
        // getNextStartedActivity takes the next recorded start off the queue, so each call checks
        // the following start in turn.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(channelId, page.getStringExtra("channelId"));
    }

    private static void enter(View view) {
        // Enter, down then up, is how the find box starts a search.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The ids of the auras that the map pins. */
    private static List<String> pins(AurasMapView map) {
        List<String> ids = new ArrayList<>();
        // Reads the auras list from the map's private overlay by reflection, since the overlay
        // exposes no getter here.
        for (Aura aura : ReflectionHelpers.<List<Aura>>getField(ReflectionHelpers.getField(map, "auraOverlay"), "auras")) {
            ids.add(aura.getId());
        }
        return ids;
    }

    private static void placeAura(String auraId, GeoPoint place) {
        // GeoPoint holds micro-degrees and the server documents hold degrees: 51500000 / 1E6 gives
        // 51.5.
        Sdk.serverDocs("auras").get(auraId).put("latitude", place.getLatitudeE6() / 1E6);
        Sdk.serverDocs("auras").get(auraId).put("longitude", place.getLongitudeE6() / 1E6);
    }

    /** What a Find row shows under its name: by or in whom, the aura count if shown, the likes. */
    private static List<String> details(View row) {
        List<String> details = new ArrayList<>();
        for (int id : new int[] {R.id.rentatix_by, R.id.rentatix_creatorName, R.id.rentatix_find_aura_count, R.id.rentatix_find_no_likes}) {
            // Only fields that are shown and non-empty count, in the fixed order by, creator, aura
            // count, likes. A hidden field with leftover text from a reused row is therefore left
            // out.
            if (row.findViewById(id).isShown() && ((TextView) row.findViewById(id)).length() > 0) {
                details.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return details;
    }

    @Test
    public void findShowsWhatTheServerFindsAndTheAurasOfTheAreaTheMapShows() throws Exception {
        String name = signIn();
        Sdk.Content found = Sdk.create(context);
        SocialService social = SocialService.getService(context);
        // One like each, so both the aura's and the channel's rows read as a single like.
        Sdk.<String>result(handler -> social.likeAura(found.aura, handler));
        Sdk.<String>result(handler -> social.likeChannel(found.channel, handler));
        // Placed at 51.5, -0.12, the same point the simulated location reports later, so the map's
        // area search finds this aura.
        placeAura(found.aura, new GeoPoint(51500000, -120000));
        OrganizerTabActivity organizer = organizer(410);
        FindActivity find = screen(organizer);
        EditText box = find.findViewById(R.id.rentatix_findTextView);
        box.setText(found.word);
        enter(box);
        View results = find.findViewById(R.id.rentatix_searchListView);
        Screens.until("the results", () -> Screens.withText(results, "Channel " + found.word) != null
                && Screens.withText(results, "Aura " + found.word) != null);
        // The result text sits two levels inside its row, so the row is the text view's
        // grandparent.
        View auraRow = (View) Screens.withText(results, "Aura " + found.word).getParent().getParent();
        assertTrue(auraRow instanceof FindResultView);
        // an aura's row: in its channel, its likes; a channel's: by its owner, its auras and likes
        View channelRow = (View) Screens.withText(results, "Channel " + found.word).getParent().getParent();
        // The single-like string formatted with a count of 1.
        String oneLike = app.getString(R.string.rentatix_single_like, 1);
        // An aura row reads "in" and its channel; a channel row reads "by", the owner, the aura
        // count and the likes.
        assertEquals(List.of(app.getString(R.string.rentatix_in_text), "Channel " + found.word, oneLike), details(auraRow));
        assertEquals(List.of(app.getString(R.string.rentatix_by), name, "1 " + app.getString(R.string.rentatix_aura_text), oneLike),
                details(channelRow));
        auraRow.performClick();
        assertChannelPage(found.channel);

        // the same results found again, their rows bound again keep their names
        Screens.until("the icons", () -> ((ImageView) auraRow.findViewById(R.id.rentatix_iconImageView)).getDrawable() != null);
        enter(box);
        // The hidden progress bar marks the end of the second search.
        Screens.until("the second search", () -> !find.findViewById(R.id.rentatix_find_progress_bar).isShown());
        assertNotNull(Screens.withText(results, "Aura " + found.word));
        assertNotNull(Screens.withText(results, "Channel " + found.word));

        // each new search reuses the row, which shows only its own item's details
        Sdk.Content plain = Sdk.create(context);
        // Each entry is a query followed by the row's expected details. The channel without likes
        // shows no likes text, and the alternating kinds make one reused row show a channel, then
        // an aura, then a channel again.
        String[][] searches = {{"Channel " + found.word, app.getString(R.string.rentatix_by), name, "1 " + app.getString(R.string.rentatix_aura_text), oneLike},
                {"Aura " + found.word, app.getString(R.string.rentatix_in_text), "Channel " + found.word, oneLike},
                {"Channel " + plain.word, app.getString(R.string.rentatix_by), name, "1 " + app.getString(R.string.rentatix_aura_text)}};
        for (String[] search : searches) {
            box.setText(search[0]);
            enter(box);
            // A count of one ensures the row shown is this search's only result, not one left from
            // the previous search.
            Screens.until(search[0], () -> Screens.withText(results, search[0]) != null && ((AbsListView) results).getCount() == 1);
            // subList(1, ...) drops the query and keeps the expected details.
            assertEquals(List.of(search).subList(1, search.length), details((View) Screens.withText(results, search[0]).getParent().getParent()));
        }

        // A unique query matches nothing, which brings up the information message.
        box.setText(Sdk.unique("nothing"));
        enter(box);
        Screens.until("the message", () -> find.findViewById(R.id.rentatix_find_information_message).isShown());

        // the map finds the device and shows the auras of the area around it
        ((ToggleButton) find.findViewById(R.id.rentatix_find_mode_toggle)).setChecked(true);
        // The map lives in the locationSearch child activity of the Find screen's
        // LocalActivityManager.
        AurasMapView map = ((LocationSearchActivity) find.getLocalActivityManager().getActivity("locationSearch")).getMapView();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        // Robolectric's shadow LocationManager delivers this fix to the listeners the map
        // registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Screens.until("the area's auras", () -> pins(map).contains(found.aura));
        // The map is centred on the fix: 51.5 degrees becomes 51500000 micro-degrees.
        assertEquals(51500000, map.getMapCenter().getLatitudeE6());

        // dragged, the map finds the auras of the area it moved to
        Sdk.Content there = Sdk.create(context);
        // A drag of 200 pixels to the right. The new aura is placed at the map's centre after the
        // move and before the up event, so the search that follows the drag finds it there.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 100, 0));
        placeAura(there.aura, map.getMapCenter());
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 100, 0));
        Screens.until("the dragged-to area's auras", () -> pins(map).contains(there.aura));
    }

    /** The button of the latest dialog. */
    private static void answer(int buttonId) throws InterruptedException {
        // Clicks the given button on the most recent dialog.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // The condition is true at once, so this does not wait for the answer's effects; callers
        // wait for those with Screens.until.
        AppTestSupport.await("the answer", () -> true);
    }

    @Test
    public void meListsTheFollowedChannelsAndTheUsersChannelsAndAurasByFilterOnAMapAndDeletesAndMovesThem() throws Exception {
        signIn();
        Sdk.Content open = Sdk.create(context);
        // The second content is private, and its aura is the only one given a position.
        Sdk.Content own = Sdk.create(context, ChannelPrivacy.Private);
        placeAura(own.aura, new GeoPoint(48850000, 2350000));
        // Subscriptions are kept per user id as a map from channel id to a time. Adding the public
        // channel puts it in the followed list.
        Map<String, Object> subscribed = Sdk.serverDocs("subscriptions").computeIfAbsent(
                DataManager.getInstance().getSessionManager().getUserId(), user -> Collections.synchronizedMap(new HashMap<>()));
        subscribed.put(open.channel, System.currentTimeMillis());
        OrganizerTabActivity organizer = organizer(510);
        MeActivity me = screen(organizer);
        Screens.until("the followed channel", () -> Screens.withText(me.followingList, "Channel " + open.word) != null);

        me.myAurasButton.performClick();
        // The first filter shows the private aura and not the public one. The public filter below
        // shows the public aura.
        cell(me.myAurasGrid, "Aura " + own.word);
        assertNull(Screens.withText(me.myAurasGrid, "Aura " + open.word));
        me.mapButton.setChecked(true);
        // Child 1 of the flipper is the map.
        assertEquals(1, me.flipper.getDisplayedChild());
        // Only the private aura, the one with a position, is pinned.
        assertEquals(List.of(own.aura), pins(me.aurasMap));
        me.mapButton.setChecked(false);

        // the public aura goes
        me.publicButton.performClick();
        // Edit mode reveals the delete and move buttons on the cells.
        me.editButton.setChecked(true);
        cell(me.myAurasGrid, "Aura " + open.word).findView(R.id.rentatix_grid_delete_button).performClick();
        answer(R.id.rentatix_okButton);
        // Waits for both the server document to go and the cell to leave the grid.
        Screens.until("the deletion", () -> !Sdk.serverDocs("auras").containsKey(open.aura)
                && Screens.withText(me.myAurasGrid, "Aura " + open.word) == null);

        // the private aura moves to the public channel
        me.privateButton.performClick();
        // The move button only records a start of MoveAuraActivity, so the test builds that
        // activity from the recorded intent.
        cell(me.myAurasGrid, "Aura " + own.word).findView(R.id.rentatix_grid_move_button).performClick();
        Intent moving = shadowOf(app).getNextStartedActivity();
        MoveAuraActivity move = Robolectric.buildActivity(MoveAuraActivity.class, moving).setup().get();
        Screens.until("the channels", () -> move.channelsLoaded);
        // Adding a channel starts the create-channel screen. Checking it here also takes that
        // start off the queue.
        move.findViewById(R.id.rentatix_add_channel_create_aura_button).performClick();
        assertEquals(CreateChannelActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The public list holds only the public channel, and the aura ends up there. The refusal
        // test shows that an empty public list asks for a channel instead.
        move.publicToggle.setChecked(true);
        move.findViewById(R.id.rentatix_finish_move_aura_button).performClick();
        answer(R.id.rentatix_okButton);
        Screens.until("the move", () -> move.isFinishing());
        // A completed move finishes with RESULT_OK and updates the aura's channelId on the server.
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        assertEquals(open.channel, Sdk.serverDocs("auras").get(own.aura).get("channelId"));

        // the private channel goes
        cell(me.myAurasGrid, "Channel " + own.word).findView(R.id.rentatix_grid_delete_button).performClick();
        // Confirms the delete that the channel cell's button asked about.
        answer(R.id.rentatix_okButton);
        Screens.until("the channel's deletion", () -> !Sdk.serverDocs("channels").containsKey(own.channel)
                && Screens.withText(me.myAurasGrid, "Channel " + own.word) == null);
    }

    /** The message of the dialog that shows next, which it then closes unanswered (its OK may act: Screens.customDialogMessage). */
    private static String message() throws InterruptedException {
        // Waits for a showing dialog that has an error message view. Dismissing it makes the next
        // call wait for a new dialog, because the isShowing check skips this one.
        Screens.until("a message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_errorMessage) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // The text is read after dismiss; the dismissed view still holds it.
        return ((TextView) dialog.findViewById(R.id.rentatix_errorMessage)).getText().toString();
    }

    private static void form(Activity screen, String userName, String password, String confirmation) {
        // The login form is given an empty confirmation.
        Screens.type(screen, R.id.rentatix_txt_username, userName);
        Screens.type(screen, R.id.rentatix_txt_password, password);
        Screens.type(screen, R.id.rentatix_txt_confirm_password, confirmation);
        screen.findViewById(R.id.rentatix_btnAction).performClick();
    }

    /** Picks the new user's (0) or the existing user's (1) form. */
    private static void newOrExisting(Activity screen, int choice) {
        ((RadioGroup) screen.findViewById(R.id.rentatix_new_existing_radios)).getChildAt(choice).performClick();
    }

    @Test
    public void meSettingsRegisterChangeTheEmailLogOutRefuseAWrongPasswordResetItAndLogIn() throws Exception {
        // a guest, as the start makes one (without a user, the Me screen's loads fail, told at their own time)
        SessionManager session = DataManager.getInstance().getSessionManager();
        // Three nulls sign up a guest rather than a user.
        session.signUp(null, null, null);
        AuthService auth = AuthService.getService(context);
        AppTestSupport.await("the guest", () -> auth.getState() == AuthState.Guest);
        // The cast to MeActivity below relies on this TabFrom opening the Me tab.
        OrganizerTabActivity organizer = organizer(531);
        MeActivity me = screen(organizer);
        String name = Sdk.unique("user");
        // Without a choice made, the form rejects the empty password with the invalid-password
        // message.
        form(me, name, "", "");
        assertEquals(app.getString(R.string.rentatix_InvalidPassword), message());

        // Picks the new-user form, then registers the name.
        newOrExisting(me, 0);
        form(me, name, "secret", "secret");
        Screens.until("the new user", () -> me.findViewById(R.id.rentatix_edit_details_layout).isShown());
        assertEquals(name, organizer.getActivityTitle());
        // The id is kept for checking server documents after logout.
        String userId = session.getUserId();

        EditText email = me.findViewById(R.id.rentatix_email_et);
        // The Done action on the field saves the e-mail to the user's server document.
        email.setText("new@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.until("the e-mail", () -> "new@example.com".equals(Sdk.serverDocs("users").get(userId).get("email")));

        me.findViewById(R.id.rentatix_logout_button).performClick();
        answer(R.id.rentatix_okButton);
        Screens.until("the logout", () -> me.findViewById(R.id.rentatix_me_login_layout).isShown());
        // After logout the session has no user, not even a guest.
        assertTrue(session.isNoUser());

        newOrExisting(me, 1);
        // The existing-user form with a wrong password is refused with the combined
        // username-or-password message.
        form(me, name, "wrong", "");
        assertEquals(app.getString(R.string.rentatix_InvalidExistingUsernameOrPassword), message());

        me.findViewById(R.id.rentatix_forgot_password).performClick();
        Screens.until("the reset", () -> app.getString(R.string.rentatix_password_reset_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The server's password-reset table records a reset for the logged-out user's id.
        assertTrue(ReplacementServer.<List<Map<String, Object>>>table("content.passwordResets", ArrayList::new).stream()
                .anyMatch(reset -> userId.equals(reset.get("userId"))));

        // The existing-user form stays selected, so the right password logs back in.
        form(me, name, "secret", "");
        Screens.until("the login", () -> me.findViewById(R.id.rentatix_edit_details_layout).isShown());
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void theSignInScreenRefusesAnEmptyOrMismatchedFormRegistersAndLogsIn() throws Exception {
        // Built on its own, outside the organizer, and before any sign-in.
        LoginAndRegisterActivity register = Robolectric.buildActivity(LoginAndRegisterActivity.class).setup().get();
        newOrExisting(register, 0);
        form(register, "", "secret", "secret");
        // An empty username is refused before the password is checked.
        assertEquals(app.getString(R.string.rentatix_InvalidUsername), message());
        String name = Sdk.unique("user");
        form(register, name, "secret", "other");
        assertEquals(app.getString(R.string.rentatix_noMatchPassword), message());
        form(register, name, "secret", "secret");
        // A successful registration finishes the screen with RESULT_OK.
        Screens.until("the registration", register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        SessionManager session = DataManager.getInstance().getSessionManager();
        // Logs out through the session, not the screen, then reopens the screen for the login.
        session.logOut();
        Screens.until("the logout", session::isNoUser);
        LoginAndRegisterActivity login = Robolectric.buildActivity(LoginAndRegisterActivity.class).setup().get();
        // The existing-user form is used with no confirmation.
        form(login, name, "secret", "");
        Screens.until("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void mePasswordChangesOnlyFromTheCurrentOneToAConfirmedOne() throws Exception {
        String name = signIn();
        MeActivity me = screen(organizer(531));
        EditText email = me.findViewById(R.id.rentatix_email_et);
        // The focus listener is called directly. The field is unchanged (no e-mail), so no dialog
        // must appear.
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertFalse("leaving the e-mail field as it was (none) changes nothing", ShadowDialog.getLatestDialog() != null);
        // Clicking the details layout reveals the password fields.
        me.findViewById(R.id.rentatix_edit_details_layout).performClick();
        EditText current = me.findViewById(R.id.rentatix_password_et);
        current.setText("wrong");
        // Next on a wrong current password is refused with the message that it does not match the
        // old one.
        current.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(app.getString(R.string.rentatix_password_does_not_match_old), message());

        Screens.type(me, R.id.rentatix_new_password_et, "better");
        EditText confirmation = me.findViewById(R.id.rentatix_confirm_password_et);
        confirmation.setText("better");
        // The new password and its confirmation agree, but the current password is still wrong, so
        // the same refusal comes.
        confirmation.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.rentatix_password_does_not_match_old), message());
        current.setText("secret");
        confirmation.setText("other");
        // With the current password right, a mismatched confirmation is refused instead.
        confirmation.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.rentatix_noMatchPassword), message());
        confirmation.setText("better");
        confirmation.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String userId = DataManager.getInstance().getSessionManager().getUserId();
        // Once accepted, the server document's password changes and its username stays the same.
        Screens.until("the new password", () -> "better".equals(Sdk.serverDocs("users").get(userId).get("password")));
        assertFalse(me.findViewById(R.id.rentatix_new_password_et).isShown());
        assertEquals(name, Sdk.serverDocs("users").get(userId).get("username"));
    }

    @Test
    public void moveAsksForAChannelAndShowsTheServersRefusalOfAnAuraThatChangedMeanwhile() throws Exception {
        signIn();
        Sdk.Content own = Sdk.create(context, ChannelPrivacy.Private);
        // The server document is written to JSON with a plain ObjectMapper and read back with the
        // app's mapper into the SDK Aura, which the app's Aura then wraps: a copy as the app would
        // have loaded it.
        Aura seen = new Aura(DataManager.getInstance().getObjectMapper().readValue(new ObjectMapper().writeValueAsString(
                Sdk.serverDocs("auras").get(own.aura)), com.rentatix.aurasmasdk.Aura.class));
        // The server's revision changes after the copy was taken, so the move sends a revision the
        // server no longer holds.
        Sdk.serverDocs("auras").get(own.aura).put("rev", "2-changed");
        MoveAuraActivity move = Robolectric.buildActivity(MoveAuraActivity.class,
                new Intent(app, MoveAuraActivity.class).putExtra("auraBeingMoved", seen)).setup().get();
        Screens.until("the channels", () -> move.channelsLoaded);

        move.publicToggle.setChecked(true);
        move.findViewById(R.id.rentatix_finish_move_aura_button).performClick();
        // The user has no public channel, so choosing public asks for a channel instead of moving.
        assertEquals(app.getString(R.string.rentatix_move_choose_channel), message());

        move.privateToggle.setChecked(true);
        // The private list contains the aura's own channel, so the move is asked to be confirmed
        // and then sent.
        move.findViewById(R.id.rentatix_finish_move_aura_button).performClick();
        answer(R.id.rentatix_okButton);
        // The server refuses the stale revision, which shows an error dialog, and the screen stays
        // open.
        assertEquals(app.getString(R.string.rentatix_error_dialog), message());
        assertFalse(move.isFinishing());
    }
}
