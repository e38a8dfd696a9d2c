/*
 * Stand-in: the reader library's resolver (resolver.talbemex.net and labs-resolver.talbemex.net), on the
 * replacement server. It answers the signed POST of a payload's fast path: the Authorization header
 * "<user>:<signature>" must carry the Base64 HMAC-SHA512, keyed by the user's secret in
 * "talbemex.resolver.credentials" (user -> secret), of "POST\n<Date>\n<Content-Type>\n<body length>\n<path>",
 * else 401. A signed request gets the content items stored for the path under "talbemex.resolver.content"
 * (fast path -> JSON array of {"title", "description", "fastPath"}) as {"items": [...]}, or 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TalbemexResolverRoutes implements ReplacementServer.RouteSet {
    private static final String JSON = "application/json";

    /** Resolver user to the secret the requests are signed with. */
    public static Map<String, String> credentials() {
        return ReplacementServer.table("talbemex.resolver.credentials", ConcurrentHashMap::new);
    }

    /** A payload's fast path (e.g. "/<obscured payload path>") to the JSON array of its content items. */
    public static Map<String, String> content() {
        return ReplacementServer.table("talbemex.resolver.content", ConcurrentHashMap::new);
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (!host.equals("resolver.talbemex.net") && !host.equals("labs-resolver.talbemex.net")) {
            return false;
        }
        String rawPath = exchange.getRequestURI().getRawPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            ReplacementServer.send(exchange, 405, JSON, "{\"error\":\"POST only\"}");
        } else if (!signedByKnownUser(exchange, rawPath, body)) {
            ReplacementServer.send(exchange, 401, JSON, "{\"error\":\"invalid credentials\"}");
        } else if (!content().containsKey(rawPath)) {
            ReplacementServer.send(exchange, 404, JSON, "{\"error\":\"unknown payload\"}");
        } else {
            ReplacementServer.send(exchange, 200, JSON, "{\"items\":" + content().get(rawPath) + "}");
        }
        return true;
    }

    private static boolean signedByKnownUser(HttpExchange exchange, String rawPath, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int colon = authorization == null ? -1 : authorization.indexOf(':');
        String secret = colon < 0 ? null : credentials().get(authorization.substring(0, colon));
        if (secret == null) {
            return false;
        }
        String signed = "POST\n" + exchange.getRequestHeaders().getFirst("Date") + "\n"
                + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.length + "\n" + rawPath;
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            byte[] expected = Base64.getEncoder().encode(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected, authorization.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }
}
