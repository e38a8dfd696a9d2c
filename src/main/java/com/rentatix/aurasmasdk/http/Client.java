package com.rentatix.aurasmasdk.http;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.rentatix.aurasmasdk.Rentatix;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.concurrency.ClientExecutor;
import com.rentatix.aurasmasdk.http.concurrency.ClientExecutorImpl;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.GetJsonRequest;
import com.rentatix.aurasmasdk.http.request.Request;
import com.rentatix.aurasmasdk.http.util.RentatixSSLSocketFactory;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;
import com.rentatix.aurasmasdk.http.util.PhoneCapability;
import com.rentatix.aurasmasdk.util.ALog;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client for interfacing with the Rentatix API. Each Request represents a
 * single API call.
 *
 * The Client has a shared thread pool for processing requests.
 *
 * The Client can process multiple Requests simultaneously.
 *
 * <small>
 * Some object descriptions may also apply to objects that are under reorganization.<br/>
 * All methods and classes of this package are subject to change without notice.
 * </small>
 */
public class Client {

    // ====================================================================================
    // == CONSTANTS
    // ====================================================================================

    private static final ALog LOG = new ALog("Client");
    /**
     * This host is preset for ServerType.DISCOVERY. Every other server type gets its host from the
     * discovery response.
     */
    public static final String DISCOVERY_HOST = "oauth.vendor.example";
    public static final int DEFAULT_RETRY_AFTER_SECS = 120;
    public static final String SDK_TAG = "RentatixSDK";

    // A permanent and hopefully globally unique installation ID for the phone
    private static final String INSTALL_ID_KEY = "InstallId";

    // ====================================================================================
    // == PUBLIC FUNCTIONS
    // ====================================================================================

    /**
     * Constructs a new HTTP Client.
     *
     * @param userAgentName name of the app for the User-Agent header. Additional
     *                      Rentatix SDK version information follows this.
     */
    public Client(final RentatixContext context, final String clientId,
            final String clientSecret, final String userAgentName) {
        // This delegates first so that every final field, including tokenStore, is set before
        // restoreFromContext uses it.
        this(new ClientExecutorImpl(context), new PhoneCapability(),
                new RentatixSSLSocketFactory(Rentatix.getKeyStore()), context,
                new TokenStore(context, clientId, clientSecret), userAgentName );

        // installId is static, so only the first Client in a process reads the install ID from
        // prefs. Every Client reads its stored tokens from prefs.
        restoreFromContext(context);

        final File httpCacheDir = new File(rentatixCtx.getAndroidContext().getCacheDir(), "http");
        // Cache takes its size in bytes: 20 * 1024 * 1024 = 20,971,520, which is the 20 MB below.
        final long sizeKb = 20 * 1024 * 1024;
        // 20 MB of cache in the http directory
        final Cache responseCache = new Cache(httpCacheDir, sizeKb);

        setResponseCache(responseCache);
    }

    /**
     * Tests can swap in their own cache here.
     */
    @IncreasedVisibilityForTests
    protected void setResponseCache(Cache responseCache) {
        okHttpClient.setCache(responseCache);
    }

    /**
     * Submits a Request for execution, returns a RequestFutureTask.
     *
     * @param request to execute
     * @param <TYPE>  return Type for the Request's result
     * @return a RequestFutureTask which can be used to retrieve the response
     */
    public <TYPE> RequestFutureTask<TYPE> submit(Request<TYPE> request) {
        return executor.submitRequest(request);
    }

    /**
     * Package-private. While this is null, afterExecute reports no invalid-grant errors.
     */
    void setInvalidGrantNotifier(InvalidGrantNotifier invalidGrantNotifier) {
        this.invalidGrantNotifier = invalidGrantNotifier;
    }

    // ====================================================================================
    // == PRIVATE MEMBERS
    // ====================================================================================

    private volatile ClientExecutor executor;
    private final TokenStore tokenStore;

    private String extraUserAgent;
    private final String userAgentName;
    private final RentatixContext rentatixCtx;
    private final PhoneCapability phoneCapability;
    private final RentatixSSLSocketFactory sslSocketFactory;
    private final OkHttpClient okHttpClient;

    /**
     * Shared by all Client instances and sent on every Rentatix request as X-Rentatix-InstallID.
     */
    private static String installId;
    /**
     * Holds authorities such as "host:port", not full URLs. Reads happen without a lock, and
     * discovery fills the map under the Client lock.
     */
    private final Map<ServerType, String> discoveredServers =
            new EnumMap<ServerType, String>( ServerType.class );
    private InvalidGrantNotifier invalidGrantNotifier;


    // ====================================================================================
    // == PRIAVTE FUNCTIONS
    // ====================================================================================

    @IncreasedVisibilityForTests
    Client( final ClientExecutor Executor,
            final PhoneCapability phoneCapability,
            final RentatixSSLSocketFactory sslSocketFactory,
            final RentatixContext context,
            final TokenStore tokenstore,
            final String userAgentName ){

        executor = Executor;
        // Field initializers run before this body, so executionInterceptor is already assigned. It
        // must be set before the first submit, or requests run without a connection.
        executor.setExecutionInterceptor(executionInterceptor);

        rentatixCtx = context;
        this.phoneCapability = phoneCapability;
        this.sslSocketFactory = sslSocketFactory;
        okHttpClient = new OkHttpClient();
        // Every connection opened through okHttpClient uses this socket factory and the 60-second
        // connect and read timeouts.
        okHttpClient.setSslSocketFactory(this.sslSocketFactory);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);

        tokenStore = tokenstore;
        this.userAgentName = userAgentName;
        // Without this entry the discovery request could not resolve its own host and would fail
        // with CANNOT_GET_DISCOVERY.
        discoveredServers.put( ServerType.DISCOVERY, DISCOVERY_HOST );
    }

    private final HttpURLConnectionWrapper.ReconnectionHandler defaultReconnectionHandler =
            new HttpURLConnectionWrapper.ReconnectionHandler() {
                @Override
                public RequestFutureTask reconnectRequest(final Request request) throws ExecutionException, InterruptedException {

                    // The current connection is detached so that beforeExecute can inject a fresh
                    // one for the resubmitted run.
                    final HttpURLConnectionWrapper shelvedConnection = request.unjectConnection();
                    final RequestFutureTask reconnectedFuture = submit(request);

                    // The old connection is put back only after the resubmitted run has finished.
                    // Restoring it earlier would race that run's own inject and unject.
                    reconnectedFuture.get(); // Wait synchronously for the resubmitted request
                    request.injectConnection(shelvedConnection);

                    return reconnectedFuture;
                }
            };

    private HttpURLConnectionWrapper.ReconnectionHandler getDefaultReconnectionHandler() {
        return defaultReconnectionHandler;
    }

    private void restoreFromContext(final RentatixContext rentatixCtx) {
        if( installId == null ) {

            // Restore any installational code we might have from prefs.
            final SharedPreferences sharedPrefs = rentatixCtx.getAndroidContext().getSharedPreferences(SDK_TAG, 0);
            final String installId = sharedPrefs.getString(INSTALL_ID_KEY, null);
            if (installId != null) {
                Client.installId = installId;
            }

            // Get or generate a new one
            if (Client.installId == null) {
                // A random UUID with the dashes removed, giving 32 hex characters.
                Client.installId = UUID.randomUUID().toString().replaceAll("-","");
                final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                prefsEditor.putString(INSTALL_ID_KEY, Client.installId);
                // commit writes synchronously, so the ID is on disk before any request sends it.
                prefsEditor.commit();
            }

        }
        tokenStore.getTokensFromSharedPrefs();
    }

    /**
     * The OAuth client credentials and the user's tokens; the older version's SessionManager signs in with them.
     */
    public TokenStore getTokenStore() {
        return tokenStore;
    }

    protected void setAccessTokens( final String accessToken, final String refreshToken ){
        tokenStore.setAccessTokens(accessToken, refreshToken);
    }

    private final ClientExecutor.ExecutionInterceptor executionInterceptor = new ClientExecutor.ExecutionInterceptor(){
        @Override
        public void beforeExecute( final Request<?> request ) throws Throwable {
            // If the socket factory failed to set up, every request fails with that original
            // exception instead of connecting.
            if( !sslSocketFactory.isGood() ) {
                throw sslSocketFactory.getOriginalException();
            }

            // Rentatix requests get their host from discovery. All other requests use their
            // external URL unchanged.
            final HttpURLConnectionWrapper httpURLConnection =
                    new HttpURLConnectionWrapper<HttpURLConnection>( tokenStore,
                            request.isRentatixServerRequest() ?
                                    buildRentatixURLConnection( request ) :
                                    buildVanillaURLConnection( request ) );

            httpURLConnection.setLocaleAndUserAgent(getLocale(), getUserAgent());
            httpURLConnection.setReconnectionHandler(getDefaultReconnectionHandler());

            // The request is injected last, so it only ever receives a fully configured
            // connection.
            request.injectConnection( httpURLConnection );
        }

        @Override
        public void afterExecute( final Request<?> request, final Throwable thrown ) {
            // Clean up any reference to connection
            request.unjectConnection();

            //Proactive check to report all invalid grant errors
            if ((invalidGrantNotifier != null) && (thrown != null) && (thrown instanceof RentatixException)) {
                final RentatixException rentatixException = (RentatixException) thrown;
                // The URL details are attached before the notifier runs, so the rethrown exception
                // carries them.
                rentatixException.putExtra(request.getURLDetails());

                final RentatixErrorType rentatixErrorType = rentatixException.getErrorType();
                switch (rentatixErrorType) {
                    // Only these three token errors reach the notifier. Every other error type is
                    // ignored here.
                    case INVALID_GRANT:
                    case ACCESS_TOKEN_IS_NULL:
                    case REFRESH_TOKEN_IS_NULL:
                        LOG.info("calling invalidGrantNotifier.invalidGrantFound(); due to error: "+rentatixErrorType.toString());
                        invalidGrantNotifier.invalidGrantFound();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private HttpURLConnection buildVanillaURLConnection( final Request<?> request )
            throws MalformedURLException {
        final URL url = request.getExternalURL();
        return new OkUrlFactory(okHttpClient).open(url);
    }

    private HttpURLConnection buildRentatixURLConnection( final Request<?> request )
            throws Throwable {

        // The scheme is always https, and only the authority comes from discovery.
        final String urlString =
                request.buildPathWithQuery()
                .scheme( "https" )
                .authority(checkedSynchronousGetHostnameForServer(request.getRentatixServerType()))
                .build().toString();

        final URL url = new URL( urlString );
        final HttpURLConnection connection = new OkUrlFactory(okHttpClient).open(url);
        connection.setRequestProperty( "X-Rentatix-Capabilities",
                phoneCapability.getCapabilities() );
        connection.setRequestProperty( "X-Rentatix-InstallID", installId);
        return connection;
    }

    private String checkedSynchronousGetHostnameForServer( final ServerType serverType )
            throws Throwable {
        // This lock-free lookup handles every call once discovery has filled the map.
        String hostname = discoveredServers.get( serverType );
        if( hostname == null ) {
            if( serverType == ServerType.DISCOVERY ) {
                throw new RentatixException( null, null,
                        RentatixErrorType.CANNOT_GET_DISCOVERY );
            } else {
                // The map is checked again under the lock, so concurrent first calls share a
                // single DiscoveryRequest.
                synchronized (this) {
                    // This will guarantee there is only one real discovery request.

                    // Set the hostname again, in case it changed while we were waiting for the lock.
                    hostname = discoveredServers.get( serverType );
                    if( hostname == null ) {
                        try {
                            // This blocks while holding the lock. The DiscoveryRequest resolves
                            // through the preset DISCOVERY entry, so it never comes back into this
                            // branch.
                            final Map<ServerType, String> discoveryData =
                                    submit( new DiscoveryRequest() ).get();

                            final Set<Map.Entry<ServerType, String>> entrySet =
                                    discoveryData.entrySet();
                            for( final Map.Entry<ServerType, String> discoveredServer : entrySet ) {

                                // Reduce the Url down to it's Authority and store that.
                                final URI serverURI = new URI( discoveredServer.getValue() );
                                discoveredServers.put( discoveredServer.getKey(),
                                        serverURI.getAuthority());
                            }
                        } catch( final InterruptedException ex ) {
                            throw ex;
                        } catch( final ExecutionException ex ) {
                            // The request had some error...Let's see what we have.
                            throw ex.getCause();
                        }

                        // Set the hostname to the newly discovered value.
                        hostname = discoveredServers.get( serverType );
                        // Discovery succeeded but returned no entry for this server type.
                        if( hostname == null ) {
                            final RentatixException rentatixException =
                                    new RentatixException( "Required: " + serverType, null,
                                            RentatixErrorType.DID_NOT_GET_CORRECT_SERVER );
                            throw rentatixException;
                        }
                    }
                }
            }
        }
        return hostname;
    }

    public static String getLocale() {
        String locale;
        final Locale localeJava = Locale.getDefault();
        // For fr-FR this gives "fr-FR, fr;q=0.9, en-US;q=0.8". For a bare "fr" it gives "fr,
        // en-US;q=0.8".
        if ("".equals(localeJava.getCountry())) {
            locale = localeJava.getLanguage() + ", en-US;q=0.8";
        } else {
            locale = localeJava.getLanguage() + "-" + localeJava.getCountry() + ", " + localeJava
                    .getLanguage() + ";q=0.9, en-US;q=0.8";
        }
        return locale;
    }

    // It is the responsibility of the client to ensure that this method
    // only contains URL-encoded text
    public void setUserAgentAdditionalInformation(final String extraUserAgent) {
        // Passing null drops the extra part. The value is appended after the SDK token without
        // encoding.
        this.extraUserAgent = extraUserAgent;
    }

    public String getUserAgent() {
        String appName = null;
        try {
            //fetch the versionName specified in the AndroidManifest (specific to the app)
            appName = rentatixCtx.getAndroidContext().getPackageManager().getPackageInfo(rentatixCtx.getAndroidContext().getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            LOG.error("Unable to get app build version number");
        }
        String userAgent;
        // "0.0.0" is used when the app's versionName cannot be read.
        final String appUserAgent = Uri.encode(userAgentName) + "/" + (appName == null ? "0.0.0" : appName);
        final String rentatixUserAgent = Uri.encode(Client.SDK_TAG) + "/" + Rentatix
                .rentatixVersion().toString();
        final String rentatixUserAgentWithExtra = extraUserAgent == null ? rentatixUserAgent : rentatixUserAgent + " " + extraUserAgent;
        final String defaultUserAgent = System.getProperty("http.agent");
        // This needs http.agent to be set and to contain a space, otherwise it throws. "Name/1.0
        // (details)" becomes " (details)", keeping the leading space.
        final String defaultUserAgentVersions = defaultUserAgent.substring(
                defaultUserAgent.indexOf(' '));
        userAgent = appUserAgent + " " + defaultUserAgentVersions + " " + rentatixUserAgentWithExtra;
        return userAgent;
    }

    /**
     * Keys go through ServerType.fromString, so unknown names all land on NONE and overwrite one
     * another.
     */
    public static class DiscoveryRequest extends GetJsonRequest<EnumMap<ServerType, String>> {
        public static final String DISCOVERY_ENDPOINT = "/discovery";

        public DiscoveryRequest() {
            super( TYPE_FACTORY
                    .constructMapType( EnumMap.class, ServerType.class, String.class ) );
            setRentatixServerType( ServerType.DISCOVERY );
            setEndpoint( DISCOVERY_ENDPOINT );
        }
    }

    public void cancelAllActions() {
        // The new executor has no interceptor until it is set again. Without one, requests would
        // run with no connection.
        executor.shutdownNow();
        executor = new ClientExecutorImpl(rentatixCtx);
        //set the interception again on the new `executor`
        executor.setExecutionInterceptor(executionInterceptor);
    }

}
