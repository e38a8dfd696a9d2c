/*
 * Wraps twitter4j for a single Android context. The constructor loads consumer details and user
 * access data from preferences and decrypts them. getTwitter then lazily builds one cached client
 * from whichever of those are complete, and the setters and clearAccessData keep the fields,
 * preferences and that client in step. Each public network call runs a TwitterTask subclass whose
 * doInBackground returns a Pair of result and ErrorPackage; onPostExecute then passes one or the
 * other to the caller's TwitterCallback. Login takes two calls in order: getOAuthURL yields a URL
 * and a RequestToken, and setAccessTokenFromURL later exchanges that token plus the redirect's
 * verifier for stored access data. After that, postTweet can post.
 */
package com.rentatix.aurasmaplugin.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Pair;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.File;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Keeps Twitter consumer details and user access data in the private "RentatixTwitter" shared
 * preferences, with both secrets AES-encrypted and Base64-encoded. Network calls run as AsyncTasks
 * and report to a TwitterCallback on the UI thread.
 */
public class TwitterHelper {

    private static final ALog LOG = new ALog("TwitterHelper");

    static {
        // Stops class loading with a clear message when twitter4j is absent, instead of a
        // NoClassDefFoundError at first use.
        try {
            Class.forName("twitter4j.Twitter");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Cannot find the Twitter4j library on the application classpath. Add 'org.twitter4j:twitter4j-core:+' on dependencies list for gradle build. Or add twitter4j-core-<version>.jar to libs", e);
        }
    }

    private static final String TWITTER_CONSUMER_KEY_TAG = "twitterConsumerKey";
    private static final String TWITTER_CONSUMER_SECRET_TAG = "twitterConsumerSecret";

    /**
     * Source of the AES key bytes for encryptMsg and decryptMsg; its byte length must be a valid
     * AES key size, or Cipher.init throws and both methods return null.
     */
    private static final String SUBURBAN_COOKIE = "Aing6ahmuzi1naiZ";
    private static final String TWITTER_CALLBACK_URL_TAG = "twitterCallbackUrl";
    private static final String TWITTER_ACCESS_TOKEN_TAG = "twitterAccessToken";
    private static final String TWITTER_ACCESS_SECRET_TAG = "twitterAccessSecret";
    /**
     * Plain-text copies of the stored values; each is null when not stored or when its decryption
     * failed.
     */
    private String consumerKey;
    private String consumerSecret;
    private String callbackURL;
    private String accessTokenString;
    private String accessSecret;
    private final Context context;
    /**
     * Cached client built by getTwitter; setConsumerDetails and clearAccessData set it to null so
     * the next getTwitter rebuilds it.
     */
    private Twitter twitter;

    /**
     * Instantiate a TwitterHelper, using the details from the SharedPreferences on the system. These can be set using setConsumerDetails and setAccessData.
     *
     * @param context Context to use
     */
    public TwitterHelper(Context context) {
        // Everything is read up front; a missing or undecryptable secret leaves its field null, so
        // haveConsumerDetails or haveAccess returns false rather than the constructor failing.
        if (context == null) {
            throw new InvalidParameterException("Context cannot be null for TwitterHelper");
        }

        this.context = context;
        SharedPreferences sharedPrefs = getSharedPreferences();
        callbackURL = sharedPrefs.getString(TWITTER_CALLBACK_URL_TAG, null);
        consumerKey = sharedPrefs.getString(TWITTER_CONSUMER_KEY_TAG, null);
        consumerSecret = decryptMsg(sharedPrefs.getString(TWITTER_CONSUMER_SECRET_TAG, null), "consumer");
        accessTokenString = sharedPrefs.getString(TWITTER_ACCESS_TOKEN_TAG, null);
        accessSecret = decryptMsg(sharedPrefs.getString(TWITTER_ACCESS_SECRET_TAG, null), "access");


    }

    /**
     * Return the callback URL to be used.
     *
     * @return Callback URL
     */
    public String getCallbackURL() {
        return callbackURL;
    }

    /**
     * Check if API key and secret are set.
     *
     * @return True if consumer information is set, else false
     */
    public boolean haveConsumerDetails() {
        // The callback URL is required too, because RequestTwitterLoginTask passes it to the
        // request-token call.
        return consumerKey != null &&
                consumerSecret != null &&
                callbackURL != null;
    }

    /**
     * Returns true if we have an access token/secret pair
     *
     * @return True if we have access data for twitter.
     */
    public boolean haveAccess() {
        return accessTokenString != null &&
                accessSecret != null;
    }

    /**
     * Set the details required to use Twitter. These are required for each and every different app.
     * <ol>
     * <li> consumer key </li>
     * <li> consumer secret </li>
     * </ol>
     *
     * @param callbackURL    URL to assign to this app and key
     * @param consumerKey    Your consumer key
     * @param consumerSecret Your consumer secret
     */
    public void setConsumerDetails(String callbackURL, String consumerKey, String consumerSecret) {
        // Rejecting nulls guarantees the fields set below make haveConsumerDetails true.
        if (callbackURL == null || consumerKey == null || consumerSecret == null) {
            throw new InvalidParameterException("None of callbackURL, consumerKey or consumerSecret can be null");
        }

        SharedPreferences prefs = getSharedPreferences();

        //store them in the shared prefs
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(TWITTER_CALLBACK_URL_TAG, callbackURL);
        edit.putString(TWITTER_CONSUMER_KEY_TAG, consumerKey);
        edit.putString(TWITTER_CONSUMER_SECRET_TAG, encryptMsg(consumerSecret));
        // apply writes to disk asynchronously; the fields below are set at once so this instance
        // sees the new values straight away.
        edit.apply();

        this.callbackURL = callbackURL;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        // Drops the cached client so the next getTwitter builds one with these consumer details.
        twitter = null;
    }

    /**
     * Encodes the API key and the user secret
     *
     * @param msg String to encode
     * @return Encoded string
     */
    private static String encryptMsg(String msg) {
        // Returns null when msg is null or encryption throws; a caller that stores that null
        // removes the preference.
        String encrypted = null;
        if (msg == null) {
            LOG.warn("Failed to encrypt secret, so no twitter");
        } else {
            try {
                SecretKey key = new SecretKeySpec(SUBURBAN_COOKIE.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                // The ciphertext is Base64-encoded so it can be stored as a preference string.
                byte[] ciphertext = cipher.doFinal(msg.getBytes());
                encrypted = Base64.encodeToString(ciphertext, Base64.DEFAULT);
            } catch (Exception e) {
                LOG.error("Failed to encode secret, so no twitter", e);
            }
        }

        return encrypted;
    }

    /**
     * Decrypt a string
     *
     * @param encodedString Encoded string
     * @param type          String indicating type of msg that we're decoding
     * @return Decrypted string
     */
    private static String decryptMsg(String encodedString, String type) {
        // Reverses encryptMsg: Base64-decodes, decrypts with the same key and transformation, and
        // reads the bytes as UTF-8. A null input or any exception, such as bad padding, gives null
        // and a log entry naming type.
        String stringKey = null;
        if (encodedString == null) {
            LOG.error("Failed to get twitter secret of type " + type);
        } else {
            try {
                SecretKey key = new SecretKeySpec(SUBURBAN_COOKIE.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] encoded = Base64.decode(encodedString, Base64.DEFAULT);
                stringKey = new String(cipher.doFinal(encoded), "UTF-8");
            } catch (Exception e) {
                LOG.error("Failed to decode secret, so no twitter", e);
            }
        }
        return stringKey;
    }

    /**
     * Clear all access data.
     * Will clear both shared preference data and anything held locally by this instance of TwitterHelper
     */
    public void clearAccessData() {
        SharedPreferences sharedPrefs = getSharedPreferences();

        SharedPreferences.Editor edit = sharedPrefs.edit();
        // Writing null for a key removes it, so the next constructor reads null and haveAccess
        // returns false.
        edit.putString(TWITTER_ACCESS_TOKEN_TAG, null);
        edit.putString(TWITTER_ACCESS_SECRET_TAG, null);
        edit.apply();

        accessTokenString = null;
        accessSecret = null;

        if (twitter != null) {
            // Removes the token from the old client and drops it; the next getTwitter builds a
            // client with consumer details only.
            twitter.setOAuthAccessToken(null);
            twitter = null;
        }
    }

    /**
     * Store the access token and secret
     *
     * @param accessTokenString Access token for this user
     * @param accessSecret      Access secret for this user
     */
    public void setAccessData(String accessTokenString, String accessSecret) {
        // Accepts nulls: a null accessSecret makes encryptMsg return null, which removes the
        // stored secret, while the field is set to null directly.
        SharedPreferences sharedPrefs = getSharedPreferences();
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(TWITTER_ACCESS_TOKEN_TAG, accessTokenString);
        edit.putString(TWITTER_ACCESS_SECRET_TAG, encryptMsg(accessSecret));
        edit.apply();

        this.accessTokenString = accessTokenString;
        this.accessSecret = accessSecret;
    }

    /**
     * Get the URL to direct the user to authorize your application in their Twitter account.
     * Errors will be returned through the callback.
     */
    public void getOAuthURL(TwitterCallback<OAuthRequestObject> callback) {
        // Returns immediately; the URL and token, or an ErrorPackage, arrive on the UI thread
        // through callback.
        new RequestTwitterLoginTask(callback).execute();
    }

    /**
     * Receive an access token from a uri provided by the webview.
     */
    public void setAccessTokenFromURL(final Uri returnedUri, final RequestToken requestToken, TwitterCallback<Boolean> callback) {
        // requestToken must be the one returned alongside the URL by getOAuthURL for this login;
        // on success, callback receives haveAccess() after the new token and secret are stored.
        new RequestTwitterAccessTokenTask(returnedUri, requestToken, callback).execute();
    }

    /**
     * file is optional: with a file, the message is posted with it as media via uploadPic; without
     * one, as a plain status. callback receives the posted status text.
     */
    public void postTweet(String message, File file, TwitterCallback<String> callback) {
        new PostToTwitterTask(message, file, callback).execute();
    }

    /**
     * Get the twitter object to use. If it needs to be set up, do that.
     */
    private Twitter getTwitter() {

        // Built from TwitterFactory defaults plus whichever consumer and access details are
        // complete at that moment; later changes reach it only after the cache is cleared.
        Twitter resultTwitter;
        if (twitter != null) {
            resultTwitter = twitter;
        } else {
            twitter = new TwitterFactory().getInstance();
            if (haveConsumerDetails()) {
                twitter.setOAuthConsumer(consumerKey, consumerSecret);
            }
            if (haveAccess()) {
                AccessToken token = new AccessToken(accessTokenString, accessSecret);
                twitter.setOAuthAccessToken(token);
            }
            resultTwitter = twitter;
        }

        return resultTwitter;
    }

    private SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE keeps the preference file readable only by this app.
        return context.getSharedPreferences("RentatixTwitter", Context.MODE_PRIVATE);
    }

    /**
     * Categories produced by processError and turned into user-facing strings by getErrorMessage.
     */
    public enum ErrorType {
        RE_LOGIN,
        DUPLICATE,
        TOO_MANY_POSTS,
        TOO_LONG,
        RATE_LIMIT,
        NETWORK_ERROR,
        TWITTER_DOWN,
        OTHER
    }

    /**
     * Parcelable so it can travel in Intents or saved state; errorMessage may be null.
     */
    public static class ErrorPackage implements Parcelable {
        final ErrorType errorType;
        final String errorMessage;

        public ErrorPackage(ErrorType errorType, String errorMessage) {
            this.errorType = errorType;
            this.errorMessage = errorMessage;
        }

        public static final Parcelable.Creator<ErrorPackage> CREATOR = new Parcelable.Creator<ErrorPackage>() {
            public ErrorPackage createFromParcel(Parcel in) {
                // Read order must match writeToParcel: the enum as Serializable, then an int flag,
                // then the message only when the flag is non-zero.
                ErrorType loadedType = (ErrorType) in.readSerializable();
                int hasErrorMessage = in.readInt();
                String loadedErrorMessage;
                if (hasErrorMessage == 0) {
                    loadedErrorMessage = null;
                } else {
                    loadedErrorMessage = in.readString();
                }
                return new ErrorPackage(loadedType, loadedErrorMessage);
            }

            public ErrorPackage[] newArray(int size) {
                return new ErrorPackage[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(errorType);
            // A 0/1 presence flag is written first because writeString alone would not mark a
            // missing message for the reader.
            dest.writeInt(errorMessage == null ? 0 : 1);
            if (errorMessage != null) {
                dest.writeString(errorMessage);
            }
        }

        @Override
        public String toString() {
            return "Error message: " + errorMessage + ", errorType: " + errorType.name();
        }
    }

    /**
     * Maps an ErrorPackage to a string resource id; a null package, and types with no case such as
     * OTHER, fall back to the general message. For example, a DUPLICATE package gives
     * rentatix_twitter_duplicate.
     */
    public static int getErrorMessage(ErrorPackage errorPackage) {

        int result = R.string.rentatix_twitter_general;
        if (errorPackage != null) {
            switch (errorPackage.errorType) {

                case RE_LOGIN:
                    result = R.string.rentatix_twitter_relogin;
                    break;

                case DUPLICATE:
                    result = R.string.rentatix_twitter_duplicate;
                    break;

                case NETWORK_ERROR:
                    result = R.string.rentatix_twitter_general_network;
                    break;

                case RATE_LIMIT:
                    result = R.string.rentatix_twitter_rate_limit;
                    break;

                case TOO_MANY_POSTS:
                    result = R.string.rentatix_twitter_too_many_posts;
                    break;

                case TOO_LONG:
                    result = R.string.rentatix_twitter_too_long;
                    break;

                case TWITTER_DOWN:
                    result = R.string.rentatix_twiter_down;
                    break;
            }
        }

        return result;
    }

    /**
     * Receives a task's outcome on the UI thread; AsyncTask runs either onPostExecute or
     * onCancelled, so each task triggers one of these three methods.
     */
    public abstract static class TwitterCallback<TYPE> {
        public abstract void onCompleted(TYPE result);

        public abstract void onError(ErrorPackage errorPackage);

        public abstract void onCancelled(TYPE result);
    }

    /**
     * Pairs the URL to show the user with the RequestToken that must be kept and passed back to
     * setAccessTokenFromURL.
     */
    public class OAuthRequestObject {
        public final String authenticationURL;
        public final RequestToken requestToken;

        public OAuthRequestObject(String url, RequestToken requestToken) {
            authenticationURL = url;
            this.requestToken = requestToken;
        }
    }

    /**
     * Subclasses return either (result, null) or (null, error) from doInBackground, and this class
     * dispatches the Pair to the callback.
     */
    private abstract class TwitterTask<TYPE> extends AsyncTask<Void, Void, Pair<TYPE, ErrorPackage>> {

        private final TwitterCallback<TYPE> callback;

        /**
         * Simple AsyncTask with an TwitterHelper callback to return the error if any to the UI thread
         *
         * @param callback Class to call in the UI thread
         */
        public TwitterTask(TwitterCallback<TYPE> callback) {
            this.callback = callback;
        }

        @Override
        protected void onCancelled(Pair<TYPE, ErrorPackage> result) {
            // result may be null when the task was cancelled before doInBackground returned.
            callback.onCancelled(result != null ? result.first : null);
        }

        @Override
        protected void onCancelled() {
            callback.onCancelled(null);
        }

        @Override
        protected void onPostExecute(Pair<TYPE, ErrorPackage> results) {
            // A null Pair counts as a successful completion with a null result.
            if (results != null) {
                if (results.second != null) {
                    callback.onError(results.second);
                } else {
                    callback.onCompleted(results.first);
                }
            } else {
                callback.onCompleted(null);
            }
        }

        /**
         * Turns any exception from a background call into an ErrorPackage; only a TwitterException
         * supplies a message. Its error code picks the type, so code 187 becomes DUPLICATE and an
         * unlisted code becomes OTHER. Outside TwitterException, an IllegalStateException becomes
         * RE_LOGIN and everything else becomes OTHER.
         */
        protected ErrorPackage processError(Exception e) {
            LOG.error("Error in twitter: ", e);
            ErrorType errorType;
            String errorMessage = null;

            if (e instanceof TwitterException) {
                TwitterException te = (TwitterException) e;
                errorMessage = te.getErrorMessage();
                switch (te.getErrorCode()) {
                    // Re-Logins
                    case 32:
                    case 64:
                    case 89:
                    case 135:
                    case 215:
                        errorType = ErrorType.RE_LOGIN;
                        break;

                    // Rate limit exceeded
                    case 88:
                        errorType = ErrorType.RATE_LIMIT;
                        break;

                    // Too many posts too quickly
                    case 185:
                        errorType = ErrorType.TOO_MANY_POSTS;
                        break;

                    // Duplicate tweet error
                    case 187:
                        errorType = ErrorType.DUPLICATE;
                        break;

                    // Status too long
                    case 186:
                        errorType = ErrorType.TOO_LONG;
                        break;

                    // Network errors
                    case -1:
                        // Code -1 carries no API error code, so the cause decides between a
                        // network error and OTHER.
                        if (te.isCausedByNetworkIssue()) {
                            errorType = TwitterHelper.ErrorType.NETWORK_ERROR;
                        } else {
                            errorType = TwitterHelper.ErrorType.OTHER;
                        }
                        break;

                    // Twitter errors
                    case 130:
                    case 131:
                        errorType = ErrorType.TWITTER_DOWN;
                        break;

                    default:
                        errorType = ErrorType.OTHER;
                }
            } else {
                if (e instanceof IllegalStateException) {
                    errorType = ErrorType.RE_LOGIN;
                } else {
                    errorType = ErrorType.OTHER;
                }
            }

            ErrorPackage errorPackage = new ErrorPackage(errorType, errorMessage);
            return errorPackage;
        }
    }

    private class RequestTwitterLoginTask extends TwitterTask<OAuthRequestObject> {

        public RequestTwitterLoginTask(TwitterCallback<OAuthRequestObject> callback) {
            super(callback);
        }

        @Override
        protected Pair<OAuthRequestObject, ErrorPackage> doInBackground(Void... params) {
            Pair<OAuthRequestObject, ErrorPackage> result;
            try {
                // callbackURL is sent with the request; the returned token must be kept for the
                // later access-token exchange.
                RequestToken requestToken = getTwitter().getOAuthRequestToken(callbackURL);
                String url = requestToken.getAuthenticationURL();
                result = new Pair<OAuthRequestObject, ErrorPackage>(new OAuthRequestObject(url, requestToken), null);
            } catch (Exception e) {
                result = new Pair<OAuthRequestObject, ErrorPackage>(null, processError(e));
            }

            return result;
        }
    }

    private class RequestTwitterAccessTokenTask extends TwitterTask<Boolean> {

        private final Uri returnedUri;
        private final RequestToken requestToken;

        public RequestTwitterAccessTokenTask(final Uri returnedUri, final RequestToken requestToken, TwitterCallback<Boolean> callback) {
            super(callback);
            this.returnedUri = returnedUri;
            this.requestToken = requestToken;
        }

        @Override
        protected Pair<Boolean, ErrorPackage> doInBackground(Void... params) {
            Pair<Boolean, ErrorPackage> result;
            try {
                // The verifier is the oauth_verifier query parameter of the redirect Uri; a null
                // Uri throws here and is reported through processError.
                String oauthVerifier = returnedUri.getQueryParameter("oauth_verifier");
                AccessToken accessToken = getTwitter().getOAuthAccessToken(requestToken, oauthVerifier);
                // Stores and caches the new pair before reporting; the result is haveAccess(),
                // which is true when both token and secret are non-null.
                setAccessData(accessToken.getToken(), accessToken.getTokenSecret());
                result = new Pair<Boolean, ErrorPackage>(haveAccess(), null);
            } catch (Exception e) {
                result = new Pair<Boolean, ErrorPackage>(null, processError(e));
            }

            return result;
        }
    }

    private class PostToTwitterTask extends TwitterTask<String> {

        private final String message;
        private final File file;

        public PostToTwitterTask(String message, File file, TwitterCallback<String> callback) {
            super(callback);
            this.message = message;
            this.file = file;
        }

        @Override
        protected Pair<String, ErrorPackage> doInBackground(Void... params) {
            Pair<String, ErrorPackage> result;
            try {
                twitter4j.Status status;

                if (file != null) {
                    status = uploadPic(file, message, getTwitter());
                } else {
                    status = getTwitter().updateStatus(message);
                }
                // Only the posted text reaches the caller.
                result = new Pair<String, ErrorPackage>(status.getText(), null);
            } catch (Exception e) {
                result = new Pair<String, ErrorPackage>(null, processError(e));
            }

            return result;
        }
    }

    /**
     * Public and synchronous, unlike postTweet, so callers must run it off the UI thread; it posts
     * message with file attached as media, using the given client.
     */
    public twitter4j.Status uploadPic(File file, String message, Twitter twitter) throws TwitterException {
        StatusUpdate status = new StatusUpdate(message);
        status.setMedia(file);
        return twitter.updateStatus(status);
    }
}
