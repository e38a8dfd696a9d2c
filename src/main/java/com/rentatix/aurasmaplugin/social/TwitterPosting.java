/*
 * Lets the user edit a tweet and post it together with a screenshot image, keeping within a
 * 140-character limit. The launching intent supplies the starting text and the image path;
 * onCreate fills the message box and preview from them, and the post button calls doTwitterShare.
 * If TwitterHelper already has access, postToTwitter sends the tweet. Otherwise loginToTwitter
 * fetches an OAuth URL and opens RentatixWebActivity for a result, and onActivityResult exchanges
 * the returned URL for an access token before posting. The progressDialogFragment field is shared
 * by every asynchronous step: each step shows it before starting and dismisses it in each
 * callback.
 */
package com.rentatix.aurasmaplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.ProgressDialogFragment;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.File;

import twitter4j.auth.RequestToken;

/**
 * Screen for editing a tweet and posting it with the screenshot whose path comes in the launching
 * intent. If no access token is stored, it signs in through RentatixWebActivity first.
 */
public class TwitterPosting extends Activity {
    /**
     * The message box; doTwitterShare reads the text again by view id rather than through this
     * field.
     */
    private EditText description;
    private static final ALog LOG = new ALog("TwitterPosting");
    private ProgressDialogFragment progressDialogFragment;

    /**
     * Request code passed to startActivityForResult in loginToTwitter and matched in
     * onActivityResult to recognise the sign-in result.
     */
    private static final int TWITTER_INTENT = 2;
    /**
     * Extra key used three ways: the launching intent's initial text, the message handed to the
     * web activity, and the message read back from its result.
     */
    public static final String TWITTER_MESSAGE = "twitterMessage";
    /**
     * Extra key for the screenshot path, read from the launching intent both for the preview and
     * again for the upload in postToTwitter.
     */
    public static final String TWITTER_POSTING_FILEPATH_KEY = "twitterPostingFilepath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rentatix_twitter_posting);

        Button postButton = (Button) findViewById(R.id.rentatix_twitter_posting_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTwitterShare();
            }
        });

        description = (EditText) findViewById(R.id.rentatix_twitter_posting_message_box);
        final TextView charsLeftTextView = (TextView) findViewById(R.id.rentatix_charsLeft);
        description.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Update the label to show how many characters are left.
                int charsLeft = 140 - description.getText().toString().length();
                // For example, 150 characters gives charsLeft = -10, and the label then shows 10
                // characters too many.
                String charsLeftString;
                // Only a negative count switches to the "too many" text; exactly 140 characters
                // shows zero left, in black.
                if (charsLeft < 0) {
                    charsLeftString = getString(R.string.rentatix_twitter_too_many_characters,
                            Integer.toString(-charsLeft));
                    // ARGB colour values: opaque red for over the limit, opaque black otherwise.
                    charsLeftTextView.setTextColor(0xFFFF0000);
                } else {
                    charsLeftString = getString(R.string.rentatix_twitter_characters_left,
                            Integer.toString(charsLeft));
                    charsLeftTextView.setTextColor(0xFF000000);
                }
                charsLeftTextView.setText(charsLeftString);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Extract the description text from the Intent.
        String twitterText = getIntent().getStringExtra(TWITTER_MESSAGE);
        ((EditText)findViewById(R.id.rentatix_twitter_posting_message_box)).setText(twitterText);

        // Display the screen shot in the dialog.
        ((ImageView) findViewById(R.id.rentatix_tweetScreenshot)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(TWITTER_POSTING_FILEPATH_KEY)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled sign-in, is ignored without a message.
        if (requestCode == TWITTER_INTENT && resultCode == Activity.RESULT_OK) {
            // extract the return url
            if (data == null) {
                showDialogOnUIThread(R.string.rentatix_twitter_general);
                return;
            }

            String twitterResultUrl = data.getStringExtra("twitterReturnUrl");
            // The request token and message are read under the same keys that loginToTwitter used
            // when it launched the web activity.
            final RequestToken requestToken = (RequestToken) data.getSerializableExtra("twitterResponseToken");
            final String message = data.getStringExtra(TWITTER_MESSAGE);

            // If any of the three values is missing, the general error is shown, and no progress
            // dialog has been opened yet.
            if (twitterResultUrl == null || requestToken == null || message == null) {
                showDialogOnUIThread(R.string.rentatix_twitter_general);
                return;
            }

            showProgressDialogOnUIThread(R.string.rentatix_twitter_posting, R.string.rentatix_pleasewait);

            // A fresh helper is created here. Access is judged by haveAccess after the token is
            // set, not by the Boolean the callback receives.
            final TwitterHelper twitterHelper = new TwitterHelper(this);
            twitterHelper.setAccessTokenFromURL(Uri.parse(twitterResultUrl), requestToken, new TwitterHelper.TwitterCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    dismissProgressDialog();
                    if (twitterHelper.haveAccess()) {
                        postToTwitter(twitterHelper, message);
                    } else {
                        showDialogOnUIThread(R.string.rentatix_twitter_general);
                    }
                }

                @Override
                public void onCancelled(Boolean result) {
                    // A cancel only closes the spinner and shows no message, so the user stays on
                    // the edit screen.
                    dismissProgressDialog();
                }

                @Override
                public void onError(TwitterHelper.ErrorPackage error) {
                    dismissProgressDialog();
                    // TwitterHelper maps the error package to a string resource id, which
                    // showDialogOnUIThread passes to ErrorDialog.
                    showDialogOnUIThread(TwitterHelper.getErrorMessage(error));
                }
            });
        }
    }

    public void doTwitterShare() {
        final String message = ((EditText) findViewById(R.id.rentatix_twitter_posting_message_box)).getText().toString();
        // Same limit as the counter: 140 characters is still accepted, and 141 or more shows the
        // too-long alert.
        if (message.length() > 140) {
            // A tweet that is too long - show an alert.
            showDialogOnUIThread(R.string.rentatix_twitter_too_long);
        } else {

            final TwitterHelper twitterHelper = new TwitterHelper(this);
            // Without a stored access token, posting continues later in onActivityResult, after
            // the user signs in.
            if (twitterHelper.haveAccess()) {
                // use existing access token
                postToTwitter(twitterHelper, message);
            } else {
                // need access token
                loginToTwitter(twitterHelper, message);
            }
        }
    }

    private void postToTwitter(final TwitterHelper twitterHelper, String message) {
        showProgressDialogOnUIThread(R.string.rentatix_twitter_posting, R.string.rentatix_pleasewait);
        // The file is built from the launching intent's path on each call, so the image that is
        // uploaded is the one shown in the preview.
        twitterHelper.postTweet(message, new File(getIntent().getStringExtra(TWITTER_POSTING_FILEPATH_KEY)),
                new TwitterHelper.TwitterCallback<String>() {

                    @Override
                    public void onCompleted(String result) {
                        dismissProgressDialog();
                        // A null result counts as failure. On success, a toast is shown and finish
                        // closes this screen.
                        if (result != null) {
                            Toast.makeText(TwitterPosting.this, R.string.rentatix_twitter_posted_to_twitter, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            showDialogOnUIThread(R.string.rentatix_twitter_posting_to_twitter_failed);
                        }
                    }

                    @Override
                    public void onCancelled(String result) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(TwitterHelper.ErrorPackage error) {
                        dismissProgressDialog();
                        showDialogOnUIThread(TwitterHelper.getErrorMessage(error));
                    }
                });
    }

    private void loginToTwitter(final TwitterHelper twitterHelper, final String message) {
        showProgressDialogOnUIThread(R.string.rentatix_twitter_logging_in, R.string.rentatix_pleasewait);
        twitterHelper.getOAuthURL(
                new TwitterHelper.TwitterCallback<TwitterHelper.OAuthRequestObject>() {

                    @Override
                    public void onCompleted(TwitterHelper.OAuthRequestObject result) {
                        dismissProgressDialog();
                        if (result == null) {
                            showDialogOnUIThread(R.string.rentatix_twitter_login_to_twitter_failed);
                        } else {
                            // The message travels with the intent so that onActivityResult can
                            // post it after sign-in, even though the message box may have changed.
                            final Intent intent = new Intent(TwitterPosting.this, RentatixWebActivity.class);
                            intent.putExtra("twitterCallbackUrl", twitterHelper.getCallbackURL());
                            intent.putExtra("twitterResponseToken", result.requestToken);
                            intent.putExtra(TWITTER_MESSAGE, message);
                            intent.putExtra("webUrl", result.authenticationURL);
                            intent.putExtra("webLoadSource", RentatixWebActivity.WebLoadSource.Other);

                            // Posted with runOnUiThread so the activity is started on the UI
                            // thread, whatever thread the callback runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(intent, TWITTER_INTENT);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(TwitterHelper.OAuthRequestObject result) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(TwitterHelper.ErrorPackage error) {
                        dismissProgressDialog();
                        showDialogOnUIThread(TwitterHelper.getErrorMessage(error));
                    }
                });
    }

    private void dismissProgressDialog() {
        // Null until the first progress dialog is created, so this is a no-op before then.
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissLoadingDialog();
        }
    }

    private void showProgressDialogOnUIThread(final int title, final int message) {
        // Closes any current spinner before a new one is queued. The field is only reassigned when
        // the runnable runs, so a dismiss before then still reaches the previous fragment.
        dismissProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialogFragment = ProgressDialogFragment.newInstance(title, message);
                progressDialogFragment.show(getFragmentManager(), "tag");
            }
        });
    }

    private void showDialogOnUIThread(final int message) {
        // The spinner is dismissed first, either directly or by posting it ahead of the runnable
        // that ErrorDialog posts, so the error dialog is not shown under a progress dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });


        // A null throwable adds no extra explanation line. ErrorDialog shows nothing if the
        // activity is finishing or destroyed.
        ErrorDialog.showErrorDialog(this, message, null);
    }


}
