/*
 * Lets the user post a link, taken from the starting Intent, with an editable message to their
 * Facebook feed through the Facebook SDK's Session and Request API. Pressing post calls
 * postStatusUpdate. If needed, it first opens a session by clicking the login button, then
 * requests the publish_actions permission, and only then sends a POST to me/feed. Session changes
 * come back through the StatusCallback into onSessionStateChange, which resumes those same steps.
 * The clickedPost and askedForPermissions flags carry state between these calls, so a post started
 * before login can continue once the session is ready. Every lifecycle method forwards to
 * uiHelper, which onCreate must build first.
 */
package com.rentatix.aurasmaplugin.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.CustomOptions;
import com.rentatix.aurasmaplugin.CustomisableResource;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.util.ALog;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;

/**
 * Activity for sharing links on Facebook.
 * <p/>
 * <pre>
 * If started with an Intent:
 *  It will also expect to receive the following data as extras within the intent:
 *      - POSTING_URL_KEY = Link to post on Facebook
 *      - "CustomOptions" = CustomOptions instance to use for this SDK
 * </pre>
 */
public class FacebookPosting extends Activity implements ErrorDialog.ErrorDialogFragmentListener {
    /**
     * Intent extra key for the link; when it is missing, onCreate shows an error dialog and wires
     * up neither button.
     */
    public static final String POSTING_URL_KEY = "postingUrl";
    private static final ALog LOG = new ALog("FacebookPosting");
    /**
     * The Uri to post.
     */
    private String postingUrl;
    /**
     * Set only when the user presses post, so onSessionStateChange restarts the post after login
     * or permission instead of posting on any session change.
     */
    private boolean clickedPost = false;
    /**
     * Set by getPermissions; once true, an opened session that still lacks publish_actions shows a
     * permission-not-granted dialog instead of requesting again.
     */
    private boolean askedForPermissions = false;
    /**
     * Forwards activity lifecycle and result events to the Facebook SDK, so sessions open, survive
     * recreation and report state changes to callback.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Routes every Facebook session state change into onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Receives the outcome of Facebook flows that return through onActivityResult; it only logs
     * and never changes the posting flags.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            LOG.error("Error: " + error.toString());
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            LOG.debug("Facebook Success!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before anything else because onResume, onPause, onSaveInstanceState and
        // onDestroy all call uiHelper unconditionally.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.rentatix_facebook_posting);

        // Get the URL of the posting from the intent extra data
        postingUrl = getIntent().getStringExtra(POSTING_URL_KEY);
        // Without a link there is nothing to post, so only an error dialog is shown; onErrorClick
        // finishes the activity when that dialog reports a click.
        if (postingUrl == null) {
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error, R.string.rentatix_facebook_no_link_to_post, true, null);
        } else {
            // Reset so each creation starts with no pending post and no earlier permission
            // request.
            clickedPost = false;
            askedForPermissions = false;

            Button postButton = (Button) findViewById(R.id.rentatix_facebook_posting_button);
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marked before posting so that, if login or permission has to happen first,
                    // the session callback knows to retry the post.
                    clickedPost = true;
                    postStatusUpdate();
                }
            });

            LoginButton loginButton = (LoginButton) findViewById(R.id.rentatix_facebook_login_button);
            loginButton.setOnErrorListener(new LoginButton.OnErrorListener() {
                @Override
                public void onError(FacebookException error) {
                    LOG.error("Facebook error: " + error.getMessage(), error);
                }
            });

            CustomOptions customOptions;
            // Options passed by the caller take precedence; otherwise the copy kept in shared
            // preferences is used.
            if (getIntent().hasExtra("CustomOptions")) {
                customOptions = getIntent().getParcelableExtra("CustomOptions");
            } else {
                customOptions = CustomOptions.getFromSharedPrefs(this);
            }

            int custFBText = customOptions.getCustomisableResourceValue(CustomisableResource.facebookText);
            // Both 0 and -1 mean no custom text, which leaves the layout's default; any other
            // value is passed to setText(int) as a string resource id.
            if (custFBText != 0 && custFBText != -1) {
                EditText editText = (EditText) findViewById(R.id.rentatix_facebook_posting_message_box);
                editText.setText(custFBText);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing dialogCallback lets the helper finish login, permission and dialog flows whose
        // results come back to this activity.
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    /**
     * Moves one step toward posting: login if the session is not open, otherwise permission if it
     * is missing, otherwise the request itself. The first two steps return at once and rely on
     * onSessionStateChange to call back here while clickedPost is true.
     */
    private void postStatusUpdate() {
        final Session session = Session.getActiveSession();
        if (!session.isOpened()) {
            // Use the login button to log in
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clicking the LoginButton in code starts the SDK login flow, whose outcome
                    // arrives through callback.
                    findViewById(R.id.rentatix_facebook_login_button).performClick();
                }
            });
        } else {
            if (!hasPublishPermission()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getPermissions();
                    }
                });
            } else {
                final EditText editText = (EditText) findViewById(R.id.rentatix_facebook_posting_message_box);
                String message = editText.getText().toString();
                Bundle params = new Bundle();
                params.putString("message", message);
                params.putString("link", postingUrl);
                // Dismissed inside the request callback on both success and failure.
                final ProgressDialog progressDialog = new ProgressDialog(FacebookPosting.this, R.style.ThemeColorDialogAccent);
                progressDialog.setMessage(getString(R.string.rentatix_facebook_posting_to_facebook));
                progressDialog.show();
                // Sending message and link to me/feed creates a post on the user's own timeline;
                // the response is handled via runOnUiThread before it touches the dialog or views.
                Request request = new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(final Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // On success, a toast is shown and the activity finishes; on
                                // failure, the error is logged and an error dialog is shown.
                                if (response.getError() == null) {
                                    Toast.makeText(FacebookPosting.this, R.string.rentatix_facebook_posted_to_facebook, Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    LOG.error("Facebook posting failed: " + response.getError().getErrorMessage(), response.getError().getException());
                                    ErrorDialog.showErrorDialog(FacebookPosting.this, R.string.rentatix_error, R.string.rentatix_facebook_posting_to_facebook_failed, null);
                                }
                            }
                        });
                    }
                });
                request.executeAsync();
            }
        }
    }

    /**
     * Sets the flag before requesting, so a refusal reported through onSessionStateChange ends in
     * an error dialog rather than another request.
     */
    private void getPermissions() {
        askedForPermissions = true;
        Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this, "publish_actions"));
    }

    private boolean hasPublishPermission() {
        boolean hasPublishPermission;
        Session session = Session.getActiveSession();
        // A null active session counts as having no permission instead of throwing.
        hasPublishPermission = session != null && session.getPermissions().contains("publish_actions");
        return hasPublishPermission;
    }

    /**
     * Called for every session state change. A cancel or authorization exception shows a dialog
     * whose text depends on the session: if it is open, login worked and the permission step was
     * refused; if it is closed, login was cancelled. Otherwise, an opened session without
     * publish_actions triggers one permission request, and an opened session with it resumes a
     * pending post.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if ((exception instanceof FacebookOperationCanceledException) || (exception instanceof FacebookAuthorizationException)) {
            ErrorDialog.showErrorDialog(this, R.string.rentatix_facebook_action_cancelled, state.isOpened() ? R.string.rentatix_facebook_permission_not_granted : R.string.rentatix_facebook_login_cancelled, null);
        } else {
            if (state.isOpened()) {
                if (!hasPublishPermission()) {
                    if (!askedForPermissions) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getPermissions();
                            }
                        });

                    } else {
                        ErrorDialog.showErrorDialog(this, R.string.rentatix_facebook_action_cancelled, R.string.rentatix_facebook_permission_not_granted, null);
                    }

                } else {
                    // Only resumes when the user pressed post, so opening the activity with an
                    // existing session does not post on its own.
                    if (clickedPost) {
                        postStatusUpdate();
                    }
                }
            }
        }
    }

    @Override
    public void onErrorClick() {
        // Closes the activity once an error dialog is acknowledged.
        finish();
    }
}
