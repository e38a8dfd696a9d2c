/*
 * Drives channel creation end to end under Robolectric, starting from the screen that moves an
 * aura to another channel. A signed-in user's content from Sdk.create opens MoveToChannelActivity,
 * whose create button starts CreateChannelActivity for a result. The test runs that screen from
 * the same intent, fills in the name, description, privacy and a picked icon, and then checks the
 * stub server's channel document and its thumbnail. It then hands the created channel's result
 * back to the mover and checks that the mover selects the new channel and returns it. setUp and
 * tearDown put the licence state in place around each test.
 */
package com.rentatix.rentatix4.organiser;

import static com.rentatix.rentatix4.Screens.dialogMessage;
import static com.rentatix.rentatix4.Screens.type;
import static com.rentatix.rentatix4.Screens.until;
import static com.rentatix.rentatix4.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.QueryService;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/** Creating a channel from the channel chooser: a name is needed; name, description, privacy and icon reach the server. */
@RunWith(RobolectricTestRunner.class)
public class CreateChannelTest {

    /**
     * Set fresh by setUp before each test; every Sdk and service call in the test uses it.
     */
    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
    }

    @After
    public void tearDown() throws Exception {
        // Null leaves the licence refused, so no test carries this one's licence state into the
        // next.
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aNamedPrivateChannelWithAnIconIsCreatedAndChosen() throws Exception {
        Sdk.signIn(context);
        Sdk.Content content = Sdk.create(context);
        // The mover needs the aura's id and its current channel under "auraid" and "channelId",
        // and the content made by Sdk.create supplies both.
        Intent move = new Intent().putExtra("auraid", content.aura).putExtra("channelId", content.channel);
        MoveToChannelActivity mover = Robolectric.buildActivity(MoveToChannelActivity.class, move).setup().get();
        // The created channel appears in the owned list only once that list has loaded, so the
        // create button is pressed on a loaded screen.
        until("the owned channels", () -> withText(mover.findViewById(R.id.rentatix_select_channel_list), "Channel " + content.word) != null);
        mover.findViewById(R.id.rentatix_moveaura_createChannel_button).performClick();
        // The create screen is started for a result, which is how the new channel's id gets back
        // to the mover later in the test.
        ShadowActivity.IntentForResult started = shadowOf(mover).getNextStartedActivityForResult();
        assertEquals(CreateChannelActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the intent the mover started, so it gets exactly the extras the mover passed.
        CreateChannelActivity create = Robolectric.buildActivity(CreateChannelActivity.class, started.intent).setup().get();
        // Pressing done with an empty name must stop at a dialog whose message is the name hint.
        create.findViewById(R.id.rentatix_createchannel_done).performClick();
        assertEquals(create.getString(R.string.rentatix_name_hint), dialogMessage());
        // A unique name keeps this channel apart from the other channels in the stub server's
        // documents.
        String name = Sdk.unique("Garden ");
        type(create, R.id.rentatix_channel_name, name);
        type(create, R.id.rentatix_channel_desc, "Flowers");
        create.findViewById(R.id.rentatix_createchannel_private).performClick();
        create.findViewById(R.id.rentatix_channelicon_image).performClick();
        // The icon tap starts an ACTION_PICK for a result, and the test answers it in place of a
        // picker.
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Robolectric has no media store, so the content URI is registered with the shadow
        // resolver and reading it yields the two-colour PNG made below.
        Uri icon = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Sdk.picture(Color.MAGENTA, Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(create.getContentResolver()).registerInputStream(icon, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(icon));
        assertNotNull(((ImageView) create.findViewById(R.id.rentatix_channelicon_image)).getDrawable());
        create.findViewById(R.id.rentatix_createchannel_done).performClick();
        // Done sends the channel to the server, and the activity finishes only when that request
        // has completed.
        until("the new channel", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        String channelId = shadowOf(create).getResultIntent().getStringExtra("channelId");
        // The returned id is the key of the new document in the stub server's channels.
        Map<String, Object> channel = Sdk.serverDocs("channels").get(channelId);
        assertEquals(name, channel.get("name"));
        assertEquals("Flowers", channel.get("description"));
        assertEquals("private", channel.get("privacy"));
        // A thumbnail for the new id shows that the picked icon was uploaded along with the
        // channel.
        assertNotNull(Sdk.<Bitmap>result(handler -> QueryService.getService(context).getThumbnail(channelId, null, handler)));

        // Delivers the create screen's result to the mover as the system would, matched to the
        // intent it started.
        shadowOf(mover).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        ListView channels = mover.findViewById(R.id.rentatix_select_channel_list);
        // The new channel must both be listed and be the checked row, which means the mover has
        // chosen it.
        until("the new channel chosen", () -> withText(channels, name) != null
                && channels.isItemChecked(channels.getPositionForView(withText(channels, name))));
        mover.findViewById(R.id.rentatix_moveaura_done).performClick();
        assertEquals(channelId, shadowOf(mover).getResultIntent().getStringExtra("channelId"));
    }
}
