/*
 * Inflates the older views from their layouts under Robolectric and drives them by hand: the
 * pull-to-refresh header with a refreshable grid, a centre-cropped picture, the aura grid loading
 * cell images through a guest session, and the guide pager with its indicator. Each test gets a
 * freshly initialised DataManager and a bare Activity to host the views. The refresh test reads
 * the DataManager's refresh state as the signal a pull produced. tearDown puts back the
 * process-wide redirect setting and clears the licence context that the grid test installs through
 * AppTestSupport.behindLicence.
 */
package com.rentatix.rentatix2.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ImageLoadAction;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.addaura.URLLoadingImageView;
import com.rentatix.rentatix2.graphics.ReferenceCountedDrawable;
import com.rentatix.rentatix2.organizer.FilterMode;
import com.rentatix.rentatix2.views.guide.FlaggedGuidePage;
import com.rentatix.rentatix2.views.guide.GuidePage;
import com.rentatix.rentatix2.views.guide.GuidePager;
import com.rentatix.rentatix2.views.guide.PageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The older version's views, inflated from their layouts: Gotham faces, pull to refresh, the aura grid with its images, cropped pictures, the guide. */
@RunWith(RobolectricTestRunner.class)
public class OldViewsTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static instance field is nulled before init, so each test builds its DataManager
        // from a cleared field and no refresh flag or session from an earlier test can leak in.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        DataManager.init(app);
        // setup() takes the activity through its create, start and resume steps, so views given to
        // setContentView get attached and laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // the old client turns redirects off for the whole process
        HttpURLConnection.setFollowRedirects(true);
        // Passing null undoes the licence context that
        // theGridLaysOutItsCellsAndLoadsTheirImagesThroughTheSession sets up with
        // behindLicence(app).
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aPulledHeaderTurnsItsArrowAsksForARefreshAndGoesBackOnRelease() throws Exception {
        AuraRefreshHeaderView header = (AuraRefreshHeaderView) LayoutInflater.from(activity)
                .inflate(R.layout.rentatix_aura_refresh_header, null);
        TextView text = header.findViewById(R.id.rentatix_refreshHeader);
        assertEquals("fonts/Gotham-Bold.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        NoAnimationRotateArrow arrow = header.findViewById(R.id.rentatix_ptr_arrow);
        activity.setContentView(header);
        // The grid is never added to the window; the test feeds it overscroll calls directly, and
        // it reports pull distances to the header it is given as refresh listener.
        RefreshableGridView grid = new RefreshableGridView(activity, Robolectric.buildAttributeSet().build());
        grid.setRefreshListener(header);
        DataManager.RefreshState refresh = DataManager.getInstance().getRefreshState();

        // In FEATURED mode even a full 100 pixel pull must leave the refresh flag unset, which
        // shows that mode gates the request.
        header.setMode(FilterMode.FEATURED);
        grid.overScrollBy(0, -40, 0, -100, 0, 0, 0, 0, true);
        assertFalse(refresh.isRefreshRequested());

        header.setMode(FilterMode.AURAS);
        // A 50 pixel pull in AURAS mode only turns the arrow (to -90) and does not yet request a
        // refresh, so the threshold lies above 50 and at or below 100.
        grid.overScrollBy(0, -40, 0, -50, 0, 0, 0, 0, true);
        assertEquals(-90, (int) ReflectionHelpers.getField(arrow, "rotation"));
        assertFalse(refresh.isRefreshRequested());
        grid.overScrollBy(0, -40, 0, -100, 0, 0, 0, 0, true);
        assertTrue(refresh.isRefreshRequested());
        // The header's bottom follows the pull distance, so a 100 pixel pull shows 100 pixels of
        // header.
        assertEquals(100, header.getBottom());
        // The patience message is posted with a delay, so the looper is run forward 500 ms before
        // the text is checked.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(app.getString(R.string.rentatix_browse_patience_message), text.getText().toString());

        grid.scrollTo(0, -60);
        // Releasing at -60 and then going idle snaps the grid back to 0 and collapses the header
        // to a bottom of 0.
        grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, grid.getScrollY());
        assertEquals(0, header.getBottom());

        // the next full pull asks for a refresh again
        refresh.setRefreshRequested(false);
        grid.overScrollBy(0, -40, 0, -100, 0, 0, 0, 0, true);
        assertTrue(refresh.isRefreshRequested());
    }

    @Test
    public void aTallPictureIsCroppedAboutItsCentre() {
        FadingCenterCroppedImageView image = new FadingCenterCroppedImageView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
        // Idling lets the view be laid out at 100x100 first, so the crop matrix is computed
        // against the cell's real size when the drawable arrives.
        shadowOf(activity.getMainLooper()).idle();
        // The 50x100 bitmap is scaled by the larger of 100/50 and 100/100, which is 2, giving
        // 100x200.
        image.setDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888)), false);
        shadowOf(activity.getMainLooper()).idle();
        float[] values = new float[9];
        // frontMatrix is the private matrix the view draws the current picture with; its Y
        // translation shows where the crop falls.
        ReflectionHelpers.<Matrix>getField(image, "frontMatrix").getValues(values);
        // scaled to 100x200, half of the 100 that overflows goes above the cell
        assertEquals(-50f, values[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void theGridLaysOutItsCellsAndLoadsTheirImagesThroughTheSession() throws Exception {
        RentatixContext context = AppTestSupport.behindLicence(app);
        AuthService auth = AuthService.getService(context);
        // Signing up with all-null details leaves the session as a guest, and the test waits for
        // AuthService to report that state before any image is requested.
        DataManager.getInstance().getSessionManager().signUp(null, null, null);
        AppTestSupport.await("the guest", () -> auth.getState() == AuthState.Guest);
        // the main SDK makes the content as the old session's guest
        String url = "https://phone.vendor.example/image/thumbnail?id=" + Sdk.create(context, ChannelPrivacy.Private).aura;

        AtomicReference<Integer> selected = new AtomicReference<>();
        AKGridView grid = new AKGridView(activity, Robolectric.buildAttributeSet().build());
        // Four items laid out in 3 columns give 2 rows: a full row of 3 and a second row holding 1
        // cell.
        grid.setAdapter(new AuraGridDataSource() {
            @Override
            public int getItemCount() {
                return 4;
            }

            @Override
            public int getRowCount() {
                return 2;
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FixedViewGridCell cell = (FixedViewGridCell) (convertView != null ? convertView
                        : LayoutInflater.from(activity).inflate(R.layout.rentatix_aura_grid_cell, parent, false));
                // Each bound cell starts its own load of the same thumbnail through DataManager,
                // and the callback puts the bitmap into the cell inside a
                // ReferenceCountedDrawable.
                DataManager.getInstance().execute(new ImageLoadAction(url, false, false,
                        (bitmap, error) -> cell.setImage(new ReferenceCountedDrawable(bitmap), false)));
                return cell;
            }

            @Override
            public void onItemSelected(int position) {
                selected.set(position);
            }

            @Override
            public void onEndReached() {
            }
        });
        activity.setContentView(grid);
        GridListView list = AppTestSupport.find(grid, GridListView.class);
        AppTestSupport.await("the rows", () -> list.getChildCount() == 2);
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        ViewGroup second = (ViewGroup) list.getChildAt(1);
        assertEquals(3, first.getChildCount());
        assertEquals(1, second.getChildCount());
        // Each cell is a third of the screen width, one share for each of the 3 columns.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 3, first.getChildAt(2).getWidth());
        AppTestSupport.await("the images", () -> ((FixedViewGridCell) first.getChildAt(0)).isImageBound()
                && ((FixedViewGridCell) first.getChildAt(2)).isImageBound()
                && ((FixedViewGridCell) second.getChildAt(0)).isImageBound());
        second.getChildAt(0).performClick();
        // The lone cell of the second row is item 3: row 1 times 3 columns plus column 0.
        assertEquals(3, (int) selected.get());

        // The same URL is loaded through URLLoadingImageView, whose loading indicator must be
        // hidden once the bitmap has come back.
        URLLoadingImageView image = new URLLoadingImageView(activity, Robolectric.buildAttributeSet().build());
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        image.loadImage(url, new URLLoadingImageView.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                loaded.set(bitmap);
            }

            @Override
            public void onLoadFailed() {
            }
        }, null);
        AppTestSupport.await("the image", () -> loaded.get() != null);
        assertEquals(View.GONE, image.findViewById(R.id.rentatix_imageLoading).getVisibility());
    }

    @Test
    public void theGuidePagesThroughItsPagesAndHidesTheIndicatorOnAFlaggedOne() throws Exception {
        activity.setContentView(R.layout.rentatix_start);
        GuidePager guide = activity.findViewById(R.id.rentatix_ftg);
        guide.addPage(new GuidePage(new TextView(activity)));
        guide.addPage(new GuidePage(new TextView(activity)));
        // Only the third page is flagged, and it is the page on which the indicator must be
        // hidden.
        guide.addPage(new FlaggedGuidePage(new TextView(activity)));
        ViewPager pager = AppTestSupport.find(guide, ViewPager.class);
        PageIndicator indicator = AppTestSupport.find(guide, PageIndicator.class);
        assertEquals(3, pager.getAdapter().getCount());

        guide.showLastPage();
        AppTestSupport.await("the last page", () -> pager.getCurrentItem() == 2);
        // On the flagged last page (index 2) the indicator is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        // Going back to page 1, which is not flagged, shows the indicator again.
        pager.setCurrentItem(1);
        AppTestSupport.await("the second page", () -> pager.getCurrentItem() == 1);
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }
}
