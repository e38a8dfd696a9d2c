/*
 * Exercises SocialService and SearchService on content made by a newly signed-in user. It covers
 * likes on an aura and a channel, subscribing through a channel's share link and unsubscribing,
 * and flagging an aura. It also shares a screenshot and reads its preview back, then searches
 * public content and accessories by the unique word in the content's names. setUp gives each test
 * a fresh context, user and content, so like counts start at zero and the word matches only this
 * test's objects.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;

import com.rentatix.aurasmasdk.util.SocialHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Likes, subscriptions, share links and flags through SocialService; search through SearchService. */
@RunWith(RobolectricTestRunner.class)
public class SocialSearchTest {

    private RentatixContext context;
    private Sdk.Content content;

    @Before
    public void setUp() throws Exception {
        context = BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication());
        Sdk.signIn(context);
        content = Sdk.create(context);
    }

    @Test
    public void likesSubscriptionsShareLinksAndFlags() throws Exception {
        SocialService social = SocialService.getService(context);
        Sdk.<String>result(h -> social.likeAura(content.aura, h));
        LikeInfo liked = Sdk.result(h -> social.auraLikes(content.aura, null, h));
        // One like by the signed-in user gives a count of 1, marked as the user's own.
        assertEquals(1, liked.getCount());
        assertTrue(liked.isByUser());
        Sdk.<String>result(h -> social.unlikeAura(content.aura, h));
        // Unliking brings the count back to 0.
        assertEquals(0, Sdk.<LikeInfo>result(h -> social.auraLikes(content.aura, null, h)).getCount());
        Sdk.<String>result(h -> social.likeChannel(content.channel, h));
        assertEquals(1, Sdk.<LikeInfo>result(h -> social.channelLikes(content.channel, null, h)).getCount());

        // The channel's share link subscribes whoever opens it.
        String link = Sdk.result(h -> social.shareLinkForChannel(content.channel, h));
        // handleSubscribeURL returns true when it takes the link, but the subscription lands
        // later, so until polls listSubscribed.
        assertTrue(new SocialHelper(context).handleSubscribeURL(Uri.parse(link), Collections.emptySet()));
        Sdk.until(() -> subscribed(social).contains(content.channel));
        // A null first list and a list holding the channel removes it; the check right after
        // expects the removal done once the handler answers.
        Sdk.<Boolean>result(h -> social.editSubscribedPlugin(null, List.of(content.channel), h));
        assertFalse(subscribed(social).contains(content.channel));

        assertFalse(Sdk.<Boolean>result(h -> social.isAuraFlaggedAsInappropriate(content.aura, h)));
        Sdk.<Void>result(h -> social.flagAuraAsInappropriate(content.aura, h));
        // Flagging turns the aura's flagged answer from false to true.
        assertTrue(Sdk.<Boolean>result(h -> social.isAuraFlaggedAsInappropriate(content.aura, h)));

        ScreenshotBitmap screenshot = new ScreenshotBitmap(Sdk.picture(Color.CYAN, Color.MAGENTA),
                new ScreenshotInfo(null, List.of(content.aura), null));
        Uri shared = Sdk.result(h -> social.shareLinkPlugin(screenshot, true, h));
        // The returned link's id query parameter names the preview. Width 64 matches Sdk.picture.
        assertEquals(64, Sdk.<android.graphics.Bitmap>result(h -> QueryService.getService(context)
                .getImagePreview(shared.getQueryParameter("id"), null, h)).getWidth());
    }

    @Test
    public void searchFindsPublicContentByItsText() throws Exception {
        SearchService search = SearchService.getService(context);
        ListOptions options = new ListOptions(false, false, false, 100, 0);
        List<String> found = ids(Sdk.result(h -> search.findPublicContent(content.word, null, options, h)));
        // The expected list holds the channel, then the aura; the overlay, also named with the
        // word, is found through findAccessories instead.
        assertEquals(List.of(content.channel, content.aura), found);
        // An empty text restricted to ObjectType.Aura still lists this aura.
        assertTrue(ids(Sdk.result(h -> search.findPublicContent("", ObjectType.Aura, options, h))).contains(content.aura));

        List<Overlay> accessories = Sdk.result(h -> search.findAccessories(content.word, null, options, h));
        assertEquals(content.overlay, accessories.get(0).getId());
        // Filtered to OverlayType.Video, the same word finds no accessories.
        assertTrue(Sdk.<List<Overlay>>result(h -> search.findAccessories(content.word, OverlayType.Video, options, h)).isEmpty());
    }

    /**
     * Wraps any exception in an AssertionError so the method can sit inside Sdk.until's
     * BooleanSupplier, which cannot throw checked exceptions.
     */
    private static List<String> subscribed(SocialService social) {
        try {
            List<String> ids = new ArrayList<>();
            for (ChannelSubscriptionInfo info : Sdk.<List<ChannelSubscriptionInfo>>result(h -> social.listSubscribed(null, h))) {
                ids.add(info.getId());
            }
            return ids;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps the results' order, so the equality check on the channel and aura also checks their
     * order.
     */
    private static List<String> ids(List<SearchResult> results) {
        List<String> ids = new ArrayList<>();
        for (SearchResult result : results) {
            ids.add(result.getId());
        }
        return ids;
    }
}
