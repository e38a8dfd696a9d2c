/*
 * Stand-in: Facebook's and Twitter's sign-in and social services, the parts the served client libraries
 * (facebook-android-sdk 3.23.1, twitter4j 4.0.7) call. Sign-in is plain: the login pages sign in one user and
 * grant what is asked, with no page to fill in. Tokens, grants, posts and tweets are kept in the store:
 * - api.twitter.com: OAuth 1.0a request token, the authenticate page (redirects to the callback with a
 *   verifier), access token, and `1.1/statuses/update_with_media.json` (the text and image of a tweet).
 * - m.facebook.com: the OAuth login dialog (redirects to its redirect_uri with a token and the granted scopes).
 * - graph.facebook.com: `me`, `me/permissions`, `me/feed` (message and link; needs publish_actions) and batches.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class SocialRoutes implements ReplacementServer.RouteSet {

    static final String TWITTER = "api.twitter.com";
    static final String FACEBOOK_DIALOG = "m.facebook.com";
    static final String GRAPH = "graph.facebook.com";
    /** The one user each sign-in page signs in. */
    private static final String TWITTER_USER = "1001";
    private static final String FACEBOOK_USER = "2002";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final ObjectMapper JSON = new ObjectMapper();

    /** A Graph API error: its code and message, as Facebook answers them. */
    private static final class GraphError extends RuntimeException {
        final int code;

        GraphError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (!TWITTER.equals(host) && !FACEBOOK_DIALOG.equals(host) && !GRAPH.equals(host)) {
            return false;
        }
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        ContentRoutes.Call call = new ContentRoutes.Call(exchange, body);
        synchronized (SocialRoutes.class) {
            if (TWITTER.equals(host)) {
                twitter(call, path);
            } else if (FACEBOOK_DIALOG.equals(host)) {
                facebookLogin(call, path);
            } else {
                graph(call, path);
            }
        }
        return true;
    }

    // ---- Twitter

    private void twitter(ContentRoutes.Call call, String path) throws IOException {
        Map<String, String> oauth = oauthHeader(call);
        switch (path) {
            case "/oauth/request_token": {
                // Only the presence of the consumer key and callback is checked here: unlike
                // Twitter, which verifies the OAuth 1.0a signature of every request, no signature
                // is checked on this or any later Twitter route.
                if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
                    twitterError(call, 401, 32, "Could not authenticate you.");
                    return;
                }
                String token = random();
                Map<String, String> request = new LinkedHashMap<>();
                request.put("consumer", oauth.get("oauth_consumer_key"));
                request.put("callback", oauth.get("oauth_callback"));
                table("twitter.requestTokens").put(token, request);
                // The token secret is random and never stored, so unlike on Twitter nothing later
                // is signed with it or checked against it; the same holds for the access token
                // secret below.
                text(call, 200, "oauth_token=" + token + "&oauth_token_secret=" + random() + "&oauth_callback_confirmed=true");
                break;
            }
            case "/oauth/authenticate": {
                String token = call.get("oauth_token");
                Map<String, String> request = table("twitter.requestTokens").get(token);
                if (request == null) {
                    text(call, 403, "This page is no longer valid.");
                    return;
                }
                request.put("verifier", random());
                String callback = request.get("callback");
                redirect(call, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
                        + "&oauth_verifier=" + request.get("verifier"));
                break;
            }
            case "/oauth/access_token": {
                Map<String, String> request = table("twitter.requestTokens").get(oauth.get("oauth_token"));
                if (request == null || request.get("verifier") == null
                        || !request.get("verifier").equals(oauth.get("oauth_verifier"))) {
                    twitterError(call, 401, 89, "Invalid or expired token.");
                    return;
                }
                table("twitter.requestTokens").remove(oauth.get("oauth_token"));
                String access = TWITTER_USER + "-" + random();
                Map<String, String> user = new LinkedHashMap<>();
                user.put("user", TWITTER_USER);
                user.put("consumer", request.get("consumer"));
                table("twitter.accessTokens").put(access, user);
                text(call, 200, "oauth_token=" + access + "&oauth_token_secret=" + random() + "&user_id=" + TWITTER_USER
                        + "&screen_name=user" + TWITTER_USER);
                break;
            }
            case "/1.1/statuses/update_with_media.json": {
                if (table("twitter.accessTokens").get(oauth.get("oauth_token")) == null) {
                    twitterError(call, 401, 89, "Invalid or expired token.");
                    return;
                }
                String status = call.get("status");
                byte[] media = call.files.get("media[]");
                if (status == null || status.codePointCount(0, status.length()) > 140) {
                    twitterError(call, 403, 186, "Status is over 140 characters.");
                    return;
                }
                List<Map<String, Object>> tweets = list("twitter.tweets");
                for (Map<String, Object> tweet : tweets) {
                    if (status.equals(tweet.get("text"))) {
                        twitterError(call, 403, 187, "Status is a duplicate.");
                        return;
                    }
                }
                Map<String, Object> tweet = new LinkedHashMap<>();
                tweet.put("id", (long) tweets.size() + 1);
                tweet.put("text", status);
                tweet.put("media", media);
                tweets.add(tweet);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("id", tweet.get("id"));
                answer.put("id_str", String.valueOf(tweet.get("id")));
                answer.put("text", status);
                answer.put("user", Map.of("id", Long.parseLong(TWITTER_USER), "screen_name", "user" + TWITTER_USER));
                send(call, 200, answer);
                break;
            }
            default:
                twitterError(call, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** The OAuth parameters of the request: its oauth_ fields and those of its Authorization header. */
    private static Map<String, String> oauthHeader(ContentRoutes.Call call) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> field : call.fields.entrySet()) {
            if (field.getKey().startsWith("oauth_")) {
                params.put(field.getKey(), field.getValue().get(0));
            }
        }
        String header = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void twitterError(ContentRoutes.Call call, int status, int code, String message) throws IOException {
        send(call, status, Map.of("errors", List.of(Map.of("code", code, "message", message))));
    }

    // ---- Facebook

    /** The login dialog: signs the user in, grants the scope asked and returns a token to the redirect URI. */
    private void facebookLogin(ContentRoutes.Call call, String path) throws IOException {
        String redirect = call.get("redirect_uri");
        if (!path.replaceFirst("^/v\\d+\\.\\d+", "").equals("/dialog/oauth") || redirect == null || call.get("client_id") == null) {
            text(call, 404, "This page is not available.");
            return;
        }
        String scope = call.get("scope");
        Set<String> granted = grants(call.get("client_id"));
        granted.add("public_profile");
        if (scope != null && !scope.isEmpty()) {
            Collections.addAll(granted, scope.split(","));
        }
        String token = random();
        table("facebook.tokens").put(token, Map.of("user", FACEBOOK_USER, "app", call.get("client_id")));
        // The expires_in value is fixed and never enforced: a token put in facebook.tokens stays
        // valid for the whole run, while Facebook's tokens expire.
        redirect(call, redirect + "#access_token=" + token + "&expires_in=5183999&granted_scopes="
                + (scope == null || scope.isEmpty() ? "public_profile" : scope) + "&denied_scopes=");
    }

    private void graph(ContentRoutes.Call call, String path) throws IOException {
        Object answer;
        int status = 200;
        if (path.equals("/") || path.isEmpty()) {
            // Each batch result carries only code and body, whereas Facebook's batch answers also
            // give each result a headers list.
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object request : JSON.readValue(call.need("batch"), List.class)) {
                Map<?, ?> one = (Map<?, ?>) request;
                String url = (String) one.get("relative_url");
                Map<String, List<String>> fields = new LinkedHashMap<>(call.fields);
                fields.remove("batch");
                int query = url.indexOf('?');
                if (query >= 0) {
                    for (String pair : url.substring(query + 1).split("&")) {
                        int equals = pair.indexOf('=');
                        fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                                List.of(URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8)));
                    }
                    url = url.substring(0, query);
                }
                Map<String, Object> result = new LinkedHashMap<>();
                try {
                    result.put("body", JSON.writeValueAsString(graphCall((String) one.get("method"), "/" + url, fields)));
                    result.put("code", 200);
                } catch (GraphError error) {
                    result.put("body", JSON.writeValueAsString(graphError(error)));
                    result.put("code", 400);
                }
                results.add(result);
            }
            answer = results;
        } else {
            try {
                answer = graphCall(call.exchange.getRequestMethod(), path, call.fields);
            } catch (GraphError error) {
                answer = graphError(error);
                status = 400;
            }
        }
        send(call, status, answer);
    }

    private Object graphCall(String method, String path, Map<String, List<String>> fields) {
        path = path.replaceFirst("^/v\\d+\\.\\d+", "");
        List<String> tokens = fields.get("access_token");
        Map<String, String> token = tokens == null ? null : table("facebook.tokens").get(tokens.get(0));
        if (token == null) {
            throw new GraphError(190, "Invalid OAuth access token.");
        }
        Set<String> granted = grants(token.get("app"));
        if ("GET".equals(method) && "/me".equals(path)) {
            return Map.of("id", token.get("user"), "name", "User " + token.get("user"));
        } else if ("GET".equals(method) && "/me/permissions".equals(path)) {
            List<Map<String, String>> data = new ArrayList<>();
            for (String permission : granted) {
                data.add(Map.of("permission", permission, "status", "granted"));
            }
            return Map.of("data", data);
        } else if ("POST".equals(method) && "/me/feed".equals(path)) {
            if (!granted.contains("publish_actions")) {
                throw new GraphError(200, "(#200) The user hasn't authorized the application to perform this action");
            }
            List<Map<String, Object>> posts = list("facebook.posts");
            Map<String, Object> post = new LinkedHashMap<>();
            post.put("id", token.get("user") + "_" + (posts.size() + 1));
            post.put("message", fields.containsKey("message") ? fields.get("message").get(0) : null);
            post.put("link", fields.containsKey("link") ? fields.get("link").get(0) : null);
            posts.add(post);
            return Map.of("id", post.get("id"));
        }
        throw new GraphError(2500, "Unknown path components: " + path);
    }

    private static Map<String, Object> graphError(GraphError error) {
        return Map.of("error", Map.of("message", error.getMessage(), "type", "OAuthException", "code", error.code));
    }

    /** The permissions the Facebook user has granted an app. */
    private static Set<String> grants(String app) {
        return ReplacementServer.<Map<String, Set<String>>>table("facebook.grants",
                () -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .computeIfAbsent(FACEBOOK_USER + "/" + app, key -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    // ---- both

    private static Map<String, Map<String, String>> table(String name) {
        return ReplacementServer.table(name, () -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private static List<Map<String, Object>> list(String name) {
        return ReplacementServer.table(name, () -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void redirect(ContentRoutes.Call call, String location) throws IOException {
        call.exchange.getResponseHeaders().set("Location", location);
        ReplacementServer.send(call.exchange, 302, "text/html", new byte[0]);
    }

    private static void text(ContentRoutes.Call call, int status, String text) throws IOException {
        ReplacementServer.send(call.exchange, status, "text/plain", text);
    }

    private static void send(ContentRoutes.Call call, int status, Object value) throws IOException {
        ReplacementServer.send(call.exchange, status, "application/json", JSON.writeValueAsBytes(value));
    }
}
