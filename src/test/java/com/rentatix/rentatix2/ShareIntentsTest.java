package com.rentatix.rentatix2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.rentatix.aurasmaplugin.util.ShareUrlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older version's share intents (the helper ShareIntents): a channel's link built from its id
 * leads back to the channel as a share link does, by each way of sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentsTest {

    @Test
    public void aChannelsLinkBuiltFromItsIdSubscribesToItByTextAndOnTwitter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String channelId = "c0ffee+/=";

        Intent sms = ShareIntents.channelShareIntent(channelId, app, ShareIntents.SHARE_SMS);
        String link = sms.getStringExtra("sms_body");
        assertEquals(channelId, ShareUrlHelper.getShareChannelFromUri(Uri.parse(link)));

        Intent tweet = ShareIntents.channelShareIntent(channelId, app, ShareIntents.SHARE_TWITTER);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals(link, tweet.getData().getQueryParameter("text"));
    }
}
