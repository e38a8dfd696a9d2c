package com.rentatix.aurasmasdk.http.request;

import android.net.Uri;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.errors.RentatixServerErrorObject;
import com.rentatix.aurasmasdk.errors.RentatixServerException;
import com.rentatix.aurasmasdk.errors.RentatixServerRetryException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.RentatixPair;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The master class that must be extended by all Rentatix JSON HTTP requests.
 * 
 * @param <RESPONSETYPE> The class the response should be deserialized into, constructed by consuming implementations of the Request class.
 */
public abstract class Request<RESPONSETYPE> implements Callable<RESPONSETYPE> {

    /**
     * Shared by all requests. Unknown properties are ignored so that extra fields in server JSON
     * do not break deserialization.
     */
    protected static final ObjectMapper JACKSON_MAPPER = new ObjectMapper();
    static {
        JACKSON_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES); 
    }
    protected static final TypeFactory TYPE_FACTORY = TypeFactory.defaultInstance();

    protected static final ALog LOG = new ALog( "Request" );
    
    /**
     * One value per header name: adding a header again replaces it, and the order headers go onto
     * the connection is not fixed.
     */
    private final Map<String, String> requestHeaders = new HashMap<String, String>();
    /**
     * A list keeps order and duplicates, so a query field may appear several times.
     */
    private final List<RentatixPair<String, String>> requestQueryParams = new LinkedList<RentatixPair<String, String>>();
    private boolean acceptGzipEncoding = false;
    private String endpoint;
    private Uri externalUri;
    private ServerType serverType;
    private String method;
    private boolean alwaysUseBasicAuth;
    
    /**
     * Tasks that must finish before call() sends anything; a set holds each task once.
     */
    private final Set<RequestFutureTask> dependencies = new HashSet<RequestFutureTask>();
    
    /*
     * Connection is injected before call() runs.
     */
    private HttpURLConnectionWrapper<RESPONSETYPE> injectedConnection;
    /**
     * Must be called before call(); validate throws NullPointerException if no connection was
     * injected.
     */
    public final void injectConnection( HttpURLConnectionWrapper injectedConnection ) {
        this.injectedConnection = injectedConnection;
    }
    /**
     * Hands back the connection and clears the field, so a later call() needs a new injection.
     */
    public final HttpURLConnectionWrapper unjectConnection() {
        HttpURLConnectionWrapper<RESPONSETYPE> unjectedConnection = injectedConnection;
        this.injectedConnection = null;
        return unjectedConnection;
    }

    /**
     * Builds the path of the request from the end point and the query parameters.
     * @return a builder holding the path and query
     */
    public Uri.Builder buildPathWithQuery() {
        // Values are added unencoded and Uri.Builder encodes them. acceptGzipEncoding=true is
        // appended last, and nothing is added when the flag is false.
        Uri.Builder ub = new Uri.Builder();
        ub.path(endpoint);
        for (final RentatixPair<String, String> queryParam : requestQueryParams) {
            ub.appendQueryParameter(queryParam.first, queryParam.second);
        }
        if (acceptGzipEncoding) {
            ub.appendQueryParameter("acceptGzipEncoding", String.valueOf(acceptGzipEncoding));
        }
        return ub;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final RESPONSETYPE call() throws Exception {
        
        // Read into a local once so the whole call works on one connection, even if the field is
        // injected or cleared meanwhile.
        HttpURLConnectionWrapper<RESPONSETYPE> injectedConnection = this.injectedConnection;

        validate( injectedConnection );

        // Rentatix server requests depend on the current access token request.
        RequestFutureTask rentatixTokenDependency = null;
        // Only Rentatix server requests wait on the token request. The task is kept so it can be
        // passed on if the server rejects the token.
        if( this.isRentatixServerRequest() ) {
            rentatixTokenDependency = injectedConnection.getTokenStore().getCurrentTokenRequest();
            this.makeDependent( rentatixTokenDependency );
        }
        try {
            this.waitForDependencies();
        } catch (ExecutionException e) {
            // Rethrow the underlying cause of a failed dependency.
            Throwable innerThrowable = e.getCause();
            if( innerThrowable instanceof Exception ) {
                // A failed dependency's own exception is rethrown, so callers see the token
                // request's failure rather than an ExecutionException; non-Exception causes stay
                // wrapped.
                throw (Exception) innerThrowable;
            }
            throw e;
        }
                
        // Need to call setRequestMethod on this connection before using it any more
        this.setPropertiesOnConnection( injectedConnection );
        // Order: properties, method, headers, then the body, and connect() last.
        this.setMethodOnConnection( injectedConnection );

        this.addHeadersToConnection( injectedConnection );
        
        // Only a POST writes a body.
        if (this.hasPostBody()) {
            this.writeOutputStream( injectedConnection );
        }
        
        try {
            injectedConnection.connect();
        }
        catch( IOException ioe ) {
            // Only the connect failure becomes CANNOT_CONNECT; exceptions from writing the body
            // propagate unchanged.
            throw new RentatixException( null, ioe, RentatixErrorType.CANNOT_CONNECT );
        }
        
        int statusCode = injectedConnection.getResponse().getStatusCode();

        RESPONSETYPE result = null;
        
        // For Rentatix requests any error stream is handled as a server error whatever the status
        // code; everything else goes through handleResponseStream.
        if (isRentatixServerRequest() && injectedConnection.getErrorStream() != null ) {
            //Currently all our server errors are formed the same way
            
            //Do we have a retry after error
            String retryAfter = injectedConnection.getResponse().getResponseHeader("Retry-After");
            if ( retryAfter != null ) {
                // Retry-After is whole seconds in base 10, or an HTTP date counted from now.
                throw new RentatixServerRetryException((int) ConnectionHelpers.retryAfterSeconds(retryAfter), RentatixErrorType.RETRY_AFTER.getMessage()+": "+retryAfter, RentatixErrorType.RETRY_AFTER.getMessage(), statusCode );
            }
            
            RentatixServerErrorObject rentatixServerErrorObject;
            try{
                rentatixServerErrorObject = JACKSON_MAPPER.readValue(
                        injectedConnection.getErrorStream(), RentatixServerErrorObject.class );
            }
            catch (JsonMappingException mappingException) {
                // An error body that is not the expected JSON becomes a generic server error that
                // keeps the original status code.
                LOG.debug( "Exception in decoding error json.", mappingException );
                throw new RentatixServerException(
                        "Unknown Error", "Unknown error", statusCode );
            }
            catch (JsonParseException parseException) {
                LOG.debug( "Exception in decoding error json.", parseException );
                throw new RentatixServerException(
                        "Unknown Error", "Unknown error", statusCode );  
            }

            /*
             * While authentication is carried in the header a rejection of an authentication will be an EXPIRED_TOKEN or INVALID_TOKEN error.
             * In these cases we refresh the access token and retry the request.
             */
            RentatixErrorType rentatixErrorType = RentatixErrorType.getRentatixErrorTypeFromServerMessage( rentatixServerErrorObject.getError() );
            if( RentatixErrorType.EXPIRED_TOKEN.equals( rentatixErrorType )
             || RentatixErrorType.INVALID_TOKEN.equals( rentatixErrorType ) ) {

                // Passes the token request this call depended on, which may be null if the store
                // had no current token request.
                injectedConnection.getTokenStore().notifyTokenRefreshNeeded( rentatixTokenDependency );
                
                // get() blocks until the retried request finishes, and its result becomes this
                // call's result. A failure there arrives as ExecutionException.
                result = (RESPONSETYPE) injectedConnection.getReconnectionHandler().reconnectRequest( this ).get();
            }
            else  {
                 // If we don't have a retriable error message, just throw.
                 throw new RentatixServerException( rentatixServerErrorObject.getErrorDescription(), rentatixServerErrorObject.getError(), statusCode );
             }

        }
        else { 
            result = handleResponseStream( injectedConnection, statusCode );
        }

        return result;
    }
    
    private RESPONSETYPE handleResponseStream( HttpURLConnectionWrapper<RESPONSETYPE> injectedConnection, int statusCode ) throws Exception {
        // If it's an error code, pass back the error
        if( statusCode >= 400 ){
            String errorMessage;
            
            if( injectedConnection.getErrorStream() != null ) {
                /*
                 * For a error we return the entire HTTP body to caller so they
                 * can log it.
                 */
                try {
                    BufferedReader r = new BufferedReader( 
                            new InputStreamReader( injectedConnection.getErrorStream(), "UTF-8" ) );

                    StringBuilder total = new StringBuilder();
                    // readLine drops line breaks, so a multi-line error body is joined into one
                    // line.
                    for( String line; ( line = r.readLine() ) != null; ) {
                        total.append( line );
                    }
                    
                    errorMessage = total.toString();
                }
                catch( IOException e ) {
                    // Even when the error body cannot be read, the exception still reports the
                    // status code.
                    throw new ConnectException( "Error code: " + statusCode + ", message: Server error with no further details" );
                }
            }
            else {
                errorMessage = "Server error with no further details";
            }
            
            throw new ConnectException( "Error code: " + statusCode + ", message: " + errorMessage );
        }
        
        return this.readResponse( injectedConnection.getResponse() );

    }

    /**
     * Every request needs a connection. Rentatix server requests also need a token store.
     */
    private void validate( HttpURLConnectionWrapper<RESPONSETYPE> injectedConnection ) throws NullPointerException {
        if( injectedConnection == null ) {
            throw new NullPointerException( "Download request called without having injected a connection" );
        }
        if( isRentatixServerRequest()
         && injectedConnection.getTokenStore() == null ) {
            throw new NullPointerException( "All Rentatix requests need a token store." );
        }
        if( isRentatixServerRequest()
         && serverType == null ) {
            throw new NullPointerException( "All Rentatix requests need a server type." );
        }
    }

    /**
     * Waits on each dependency in turn. The first failure is thrown, and the dependencies after it
     * are not awaited.
     */
    private void waitForDependencies() throws ExecutionException, InterruptedException {
        for( RequestFutureTask requestFuture : dependencies ) {
            requestFuture.get();
        }
    }
    
    /**
     * Add a dependency.  This call ensures the future tasks are complete before this request runs.
     * 
     * A slightly artificial example: If the Request A retrieves an image and Request B invokes OCR,
     * then B.makeDependent( A );
     * the image must be downloaded before OCR can be performed.
     * 
     * @param operandTask 
     */
    protected void makeDependent( RequestFutureTask operandTask ) {
        if( operandTask == null ) {
            return;
        }
        // Avoid making automatic self-dependencies.
        if( this.equals( operandTask.getRequest() ) ) {
            return;
        }
        
        dependencies.add( operandTask );
    }

    
    /**
     * Test a declared dependency on another request.
     * @return TRUE if there is a dependency between the operand and us.
     */
    private boolean dependsOn( RequestFutureTask operandTask ) {
        return dependencies.contains( operandTask );
    }

    /**
     * Add all headers to the connection that have been established for this
     * request.
     * 
     * @param connection
     *            the connection to write the headers to
     * @throws UnsupportedEncodingException
     */
    @IncreasedVisibilityForTests
    protected void addHeadersToConnection( final HttpURLConnectionWrapper connection )
            throws UnsupportedEncodingException, RentatixException {

        // Headers from addRequestHeader go on first, so the Accept-Encoding set below replaces any
        // value given that way.
        for (final Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
            connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
        }
        
        if ( acceptGzipEncoding ) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        else {
            // Explicitly decline gzip unless it was specifically requested
            connection.setRequestProperty("Accept-Encoding", "gzip;q=0");
        }
        
        if( isRentatixServerRequest() ) {
            // Bearer auth except for OAUTH and DISCOVERY servers or when basic auth is forced
            connection.applyAuthHeaders(getRentatixServerType() != ServerType.OAUTH 
                    && getRentatixServerType() != ServerType.DISCOVERY && !alwaysUseBasicAuth);
        }
        
    }
    
    /**
     * Once set, applyAuthHeaders receives false for every server type.
     */
    public void shouldOverrideToUseBasicAuth() {
        this.alwaysUseBasicAuth = true;
    }
    
    /**
     * Set the request method provided by the subclass onto the connection.
     * @param connection 
     */
    @IncreasedVisibilityForTests
    protected void setMethodOnConnection(HttpURLConnectionWrapper connection) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    /**
     * Set specific properties on this connection that should always be set on any request of this class.
     * @param connection 
     */
    @IncreasedVisibilityForTests
    protected void setPropertiesOnConnection(HttpURLConnectionWrapper connection) {
        connection.setInstanceFollowRedirects(this.getShouldFollowRedirects());
    }
    
    
    
    /**
     * Determines whether this Request has a body to write, which is the case for POST requests.
     */
    private boolean hasPostBody() {
        // The match is exact and case-sensitive; "post" would send no body.
        return "POST".equals(method);
    }

    /**
     * The abstract function that a PostRequest must override to draw content into the connection.
     * @param httpURLConnectionWrapper connection to get the output stream from
     * @throws Exception Called needs to handle any exception that might occur during this process.
     */
    protected abstract void writeOutputStream(final HttpURLConnectionWrapper httpURLConnectionWrapper) throws Exception;
    
    /**
     * Redirects are followed unless a subclass turns them off.
     */
    private boolean followsRedirects = true;
    
    private boolean getShouldFollowRedirects() {
        return this.followsRedirects;
    }
    protected void setFollowsRedirects( boolean followsRedirects ) {
        this.followsRedirects = followsRedirects;
    }
    
    public final boolean isRentatixServerRequest() {
        // A request counts as an Rentatix server request exactly when it has a server type.
        return serverType != null;
    }
    public final URL getExternalURL() throws MalformedURLException {
        if( externalUri == null ) {
            throw new NullPointerException( "Tried to get an external URL without one set. Were you using an Rentatix request?" );
        }
        return new URL( externalUri.toString() );
    }

    protected final void setExternalUri( final Uri uri ) {
        // An external URI must be set before any server type, because a set server type makes this
        // throw.
        if( serverType != null ) {
            throw new IllegalArgumentException( "Can't set external uri when Rentatix server type is used." );
        }
        this.externalUri = uri;
    }
    
    protected final void setAcceptGzipEncoding(boolean acceptGzipEncoding) {
        this.acceptGzipEncoding = acceptGzipEncoding;
    }

    public final void setEndpoint( final String endpoint ) {
        this.endpoint = endpoint;
    }
    
    @IncreasedVisibilityForTests
    public final String getEndpoint() {
        return endpoint;
    }
    
    public final ServerType getRentatixServerType () {
        return this.serverType;
    }
    
    public final void setRentatixServerType(ServerType serverType ) {
        this.serverType = serverType;
    }
    
    protected abstract RESPONSETYPE readResponse( HttpResponse response ) throws Exception;
    
    /**
     * Set the HTTP method for this request
     */
    protected final void setRequestMethod( final String method ) {
        this.method = method;
    }

    /**
     * Add an HTTP header to this request.
     * @param field Naming of the header to set.
     * @param value The value of the header to set.
     */
    public final void addRequestHeader( final String field, final String value ) {
        // Replaces any value already stored under the same name.
        this.requestHeaders.put( field, value );
    }
    
    /**
     * Add an HTTP query parameter to this request.
     * @param field The field to set.
     * @param value The value to set.
     */
    public final void addRequestQueryParam( final String field, final String value ) {
        // Duplicates are kept and order is preserved; the value is encoded later by
        // buildPathWithQuery.
        requestQueryParams.add(new RentatixPair<String,String>( field, value ) );
    }
    
    /**
     * Gets a printable string representing the request object for the purposes of logging & debugging.
     * 
     * @return String containing the server and end point, or the external URI if one is set.
     */
    public String getURLDetails() {
        
        if ( this.externalUri == null ) {
            
            // With no external URI this needs a server type, otherwise name() throws
            // NullPointerException.
            return "server: " + this.serverType.name() + "endpoint: " + this.endpoint; 
            
        } else {
        
            return this.externalUri.toString();
        }
    }
    
    /**
     * Get the HTTP header value based upon the name provided.
     * @param field The header to retrieve.
     * @return The String representation of the HTTP header, null if the header has not been set.
     */
    @IncreasedVisibilityForTests
    public final String getRequestHeader( String field ) {
        return this.requestHeaders.get(field);
    }
    
    /**
     * Get the query parameter values from the request. The values are non URI encoded.
     * @param field The header name to retrieve.
     * @return The values of that header, will not return a null list, if the header is not set the response will return an empty list.
     */
    @IncreasedVisibilityForTests
    public final List<String> getRequestQueryParams( final String field ) {
        final List<String> paramValues = new LinkedList<String>();
        for (RentatixPair<String, String> queryParam : requestQueryParams) {
            if (field.equals(queryParam.first)) {
                paramValues.add(queryParam.second);
            }
        }
        
        return paramValues;
    }
    /**
     * Removes the header only when its stored value equals value exactly.
     */
    protected final void removeRequestHeaderIfValue( String field, String value ) {
        String headerValue = this.requestHeaders.get(field);
        if ( headerValue != null
                &&
             headerValue.equals( value )) {
            this.requestHeaders.remove(field);
        }
    }
    
    /**
     * Compares configuration only; dependencies, the injected connection and alwaysUseBasicAuth
     * are left out. makeDependent relies on this to skip tasks for any equal request, not just the
     * same object.
     */
    @Override
    public boolean equals( Object o ) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        if (followsRedirects != request.followsRedirects) return false;
        if (acceptGzipEncoding != request.acceptGzipEncoding) return false;
        if (endpoint != null ? !endpoint.equals(request.endpoint) : request.endpoint != null) return false;
        if (externalUri != null ? !externalUri.equals(request.externalUri) : request.externalUri != null) return false;
        if (method != null ? !method.equals(request.method) : request.method != null) return false;
        if (!requestHeaders.equals(request.requestHeaders)) return false;
        if (!requestQueryParams.equals(request.requestQueryParams)) return false;
        if (serverType != request.serverType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal requests always hash the same.
        int result = requestHeaders.hashCode();
        result = 31 * result + requestQueryParams.hashCode();
        result = 31 * result + (acceptGzipEncoding ? 1 : 0);
        result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
        result = 31 * result + (externalUri != null ? externalUri.hashCode() : 0);
        result = 31 * result + (serverType != null ? serverType.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (followsRedirects ? 1 : 0);
        return result;
    }

}
