/*
 * Holds the string constants for the SDK's HTTP layer: base URLs for each environment, which
 * LPPType builds its constants from, grant and scope values, and nested groups of header names and
 * values, HTTP method names and form field names. Interface fields are implicitly public static
 * final, so a type that implements this interface, such as LPPType, can use them without
 * qualification.
 */
package com.hp.linkreadersdk.api;

public interface LinkAPIConstants {

    /**
     * Each endpoint kind has a production, a staging and a dev URL, and LPPType stores one of each
     * per environment. The resolver bases end without a slash because LinkHttpCalls appends
     * "/resolver/resolve".
     */
    String RESOLVER_PRODUCTION_URL = "https://lookup.api-host.example";
    String RESOLVER_STAGING_URL = "https://lookup-preprod.api-host.example";
    String RESOLVER_DEV_URL = "https://lookup-sandbox.api-host.example";

    String AUTHORIZATION_PRODUCTION_URL = "https://auth.api-host.example";
    String AUTHORIZATION_STAGING_URL = "https://auth-preprod.api-host.example";
    String AUTHORIZATION_DEV_URL = "https://auth-sandbox.api-host.example";

    String IMAGINATOR_PRODUCTION_URL = "https://checker.portal-host.example/validate";
    String IMAGINATOR_STAGING_URL = "https://checker-preprod.portal-host.example/validate";
    String IMAGINATOR_DEV_URL = "https://checker-sandbox.portal-host.example/validate";


    public String SCOPE_LINK_APP = "link_app";
    public String GRANT_TYPE_PASSWORD = "password";

    public String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    interface Headers {
        String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
        String ACCEPT_HEADER = "Accept";
        String CONTENT_TYPE_HEADER = "Content-Type";
        String AUTHORIZATION_HEADER = "Authorization";
        String X_USER_INFO_HEADER = "X-user-info";

        /**
         * Values that go with the header names above; identity in Accept-Encoding asks the server
         * for an uncompressed body.
         */
        interface Values {
            String IDENTITY = "identity";
            String APPLICATION_JSON = "application/json";
            String TEXT_HTML = "text/html";
            String APPLICATION_URL_ENCODED = "application/x-www-form-urlencoded";
        }

        /**
         * Each scheme keeps its trailing space so a credential can be appended directly, as
         * LinkHttpCalls does when it builds "Bearer " plus the access token.
         */
        interface AuthorizationTypes {
            String AUTHORIZATION_TYPE_BASIC = "Basic ";
            String AUTHORIZATION_TYPE_BEARER = "Bearer ";
        }
    }

    /**
     * Method names that LinkHttpClient passes straight to HttpURLConnection.setRequestMethod.
     */
    interface Calls {
        String GET = "GET";
        String POST = "POST";
        String HEAD = "HEAD";
        String PUT = "PUT";
        String DELETE = "DELETE";
        String OPTIONS = "OPTIONS";
        String TRACE = "TRACE";
    }

    interface Fields {
        String GRANT_TYPE = "grant_type";
        String SCOPE = "scope";
        String USERNAME = "username";
        String PASSWORD = "password";
        String REFRESH_TOKEN = "refresh_token";
    }

}
