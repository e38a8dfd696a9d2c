/*
 * Checks search against the stub server: a signed-in user's content is created, and SearchActivity
 * is opened with its list. A search that matches nothing must show the empty view, and the
 * content's word must then list the channel, the aura and the creator and hide that view. Clicking
 * the aura row opens the channel page for a result, and a JUST_EDITED_RESULT from that page is
 * passed on as the search screen's own result when it is backed out. search() types the text,
 * fires the search action and waits until the spinner is hidden.
 */
package com.rentatix.rentatix4.organiser;

import static com.rentatix.rentatix4.Screens.until;
import static com.rentatix.rentatix4.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Search: public channels and auras found by a word, the empty view, and a row leading to the channel page. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aWordFindsTheServersChannelAndAuraAndARowOpensTheChannel() throws Exception {
        String creator = Sdk.signIn(context);
        Sdk.Content content = Sdk.create(context);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.rentatix_searchListView);

        // Prefixing "nowhere" gives a word that the created channel and aura names do not match,
        // so the empty view must show.
        search(search, "nowhere" + content.word);
        assertEquals(View.VISIBLE, search.findViewById(R.id.rentatix_search_empty).getVisibility());

        search(search, content.word);
        // The results list the channel, the aura and the name of the user who created them.
        until("the channel and the aura", () -> withText(list, "Channel " + content.word) != null
                && withText(list, "Aura " + content.word) != null && withText(list, creator) != null);
        assertEquals(View.GONE, search.findViewById(R.id.rentatix_search_empty).getVisibility());
        ((View) withText(list, "Aura " + content.word).getParent().getParent()).performClick();
        ShadowActivity.IntentForResult channel = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(ChannelInfoActivity.class.getName(), channel.intent.getComponent().getClassName());
        assertEquals(content.channel, channel.intent.getStringExtra("channelId"));

        // The channel page reports an edit, and after back the search screen ends with that same
        // code, so the screen that opened it hears of the edit.
        shadowOf(search).receiveResult(channel.intent, OrganiserFragmentActivity.JUST_EDITED_RESULT, new Intent());
        search.onBackPressed();
        assertEquals(OrganiserFragmentActivity.JUST_EDITED_RESULT, shadowOf(search).getResultCode());
    }

    private static void search(SearchActivity search, String text) throws InterruptedException {
        EditText field = search.findViewById(R.id.rentatix_search_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search has completed once the spinner is no longer visible.
        until("the search", () -> search.findViewById(R.id.rentatix_search_grid_spinner).getVisibility() != View.VISIBLE);
    }
}
