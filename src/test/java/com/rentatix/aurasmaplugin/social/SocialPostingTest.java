/*
 * Drives the Twitter and Facebook posting activities under Robolectric and checks what reaches the
 * ReplacementServer's tables. Each test builds a posting activity from an intent, fills in its
 * message box and clicks post. The screen then starts a sign-in activity for a result. The test
 * builds that activity itself, runs its web view through AppTestSupport.browse and hands its
 * result back with receiveResult. Each wait goes through AppTestSupport.await, which polls a
 * condition. The Facebook active session is static, so tearDown clears it between tests.
 */
package com.rentatix.aurasmaplugin.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.rentatix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer;

/** Posting to Twitter and Facebook through their screens, signed in at their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialPostingTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The application set up here serves every intent and string lookup in the tests, and the
        // ReplacementServer is started before each test.
        app = AppTestSupport.device(0x20000);
        // granted when the app is installed
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ReplacementServer.start();
    }

    @After
    public void tearDown() {
        // Clearing the static active session keeps a Facebook login from one test out of the next.
        Session.setActiveSession(null);
    }

    @Test
    public void aTweetIsCountedRefusedOverTheLimitThenSignedInAndPostedWithItsImage() throws Exception {
        // The consumer details are stored before the activity is built, so they are in place when
        // the posting screen signs in.
        new TwitterHelper(app).setConsumerDetails("rentatix://twitter", "consumer-key", "consumer-secret");
        File image = new File(app.getCacheDir(), "screenshot.jpg");
        // A real 32x24 JPEG goes into the cache, so its bytes can be compared with the media the
        // server records.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", image);
        Intent intent = new Intent(app, TwitterPosting.class).putExtra(TwitterPosting.TWITTER_MESSAGE, "Made with it!")
                .putExtra(TwitterPosting.TWITTER_POSTING_FILEPATH_KEY, image.getPath());
        TwitterPosting posting = Robolectric.buildActivity(TwitterPosting.class, intent).setup().get();
        EditText box = posting.findViewById(R.id.rentatix_twitter_posting_message_box);
        TextView left = posting.findViewById(R.id.rentatix_charsLeft);
        // "Made with it!" is 13 characters and 127 are left, which puts the limit at 140.
        assertEquals(app.getString(R.string.rentatix_twitter_characters_left, "127"), left.getText().toString());

        box.setText(new String(new char[143]).replace('\0', 'x'));
        // 143 characters against that limit of 140 gives 3 too many.
        assertEquals(app.getString(R.string.rentatix_twitter_too_many_characters, "3"), left.getText().toString());
        posting.findViewById(R.id.rentatix_twitter_posting_button).performClick();
        AppTestSupport.await("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.rentatix_twitter_too_long),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused tweet started no sign-in activity.
        assertNull(shadowOf(posting).getNextStartedActivityForResult());

        box.setText("Made with it! #aura");
        posting.findViewById(R.id.rentatix_twitter_posting_button).performClick();
        // getNextStartedActivityForResult takes the entry off the queue. Once a non-null one is
        // seen, the reference keeps it and later polls leave it alone.
        AtomicReference<ShadowActivity.IntentForResult> signIn = new AtomicReference<>();
        AppTestSupport.await("the sign-in page", () -> signIn.updateAndGet(
                started -> started != null ? started : shadowOf(posting).getNextStartedActivityForResult()) != null);
        // Robolectric only records activities started for result, so the sign-in intent is built
        // into a real activity here.
        RentatixWebActivity web = Robolectric.buildActivity(RentatixWebActivity.class, signIn.get().intent).setup().get();
        AppTestSupport.browse(web.findViewById(R.id.rentatix_web_view));
        assertTrue(web.isFinishing());
        // The web activity's result code and intent go back to the posting screen as its activity
        // result, which lets it go on and post the tweet.
        shadowOf(posting).receiveResult(signIn.get().intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        AppTestSupport.await("the tweet", posting::isFinishing);

        assertEquals(app.getString(R.string.rentatix_twitter_posted_to_twitter), ShadowToast.getTextOfLatestToast());
        // The first row of the twitter.tweets table is the tweet just posted.
        Map<String, Object> tweet = ReplacementServer.<List<Map<String, Object>>>table("twitter.tweets", null).get(0);
        assertEquals("Made with it! #aura", tweet.get("text"));
        // The media is compared byte for byte with the file written above.
        assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) tweet.get("media"));
    }

    @Test
    public void facebookPostsTheMessageAndLinkAfterItsLoginAndThePublishPermission() throws Exception {
        Intent intent = new Intent(app, FacebookPosting.class)
                .putExtra(FacebookPosting.POSTING_URL_KEY, "http://share.host.example/c2NyZWVuc2hvdA==");
        FacebookPosting posting = Robolectric.buildActivity(FacebookPosting.class, intent).setup().get();
        ((EditText) posting.findViewById(R.id.rentatix_facebook_posting_message_box)).setText("Look at this");
        // Clicking post with a message starts the Facebook login for a result.
        posting.findViewById(R.id.rentatix_facebook_posting_button).performClick();
        // There are two rounds, as the test's name says: the first for the login and the second
        // for the publish permission.
        signInToFacebook(posting);
        signInToFacebook(posting);
        AppTestSupport.await("the post", posting::isFinishing);

        assertEquals(app.getString(R.string.rentatix_facebook_posted_to_facebook), ShadowToast.getTextOfLatestToast());
        Map<String, Object> post = ReplacementServer.<List<Map<String, Object>>>table("facebook.posts", null).get(0);
        assertEquals("Look at this", post.get("message"));
        // The link reaches the post unchanged from the intent extra.
        assertEquals("http://share.host.example/c2NyZWVuc2hvdA==", post.get("link"));
    }

    /** Runs the Facebook login screen the posting screen starts, through its web dialog, and hands back its result. */
    private void signInToFacebook(Activity posting) throws Exception {
        // The login is polled for in the same way as the Twitter sign-in, keeping the first
        // started intent once it is taken off the queue.
        AtomicReference<ShadowActivity.IntentForResult> login = new AtomicReference<>();
        AppTestSupport.await("the Facebook login", () -> login.updateAndGet(
                started -> started != null ? started : shadowOf(posting).getNextStartedActivityForResult()) != null);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.get().intent);
        // The calling package is set on the activity before setup runs its lifecycle, so it is
        // there from creation.
        shadowOf(controller.get()).setCallingPackage(app.getPackageName());
        LoginActivity loginActivity = controller.setup().get();
        AppTestSupport.await("the login dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The WebView is found in the login dialog's decor view and browsed through.
        AppTestSupport.browse(AppTestSupport.find(dialog.getWindow().getDecorView(), WebView.class));
        // LoginActivity finishing shows that the login has handed back its result, which is then
        // passed to the posting screen.
        AppTestSupport.await("the token", loginActivity::isFinishing);
        shadowOf(posting).receiveResult(login.get().intent, shadowOf(loginActivity).getResultCode(),
                shadowOf(loginActivity).getResultIntent());
    }
}
