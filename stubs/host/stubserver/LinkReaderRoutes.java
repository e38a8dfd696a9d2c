/*
 * Stand-in: the link reader library's servers, on the replacement server. The LPP resolver
 * (lookup*.api-host.example) answers /resolver/resolve?triggerid= from the payoffs stored under
 * "linkreader.payoffs" (trigger id -> payoff JSON), 404 for an unknown id. The portal
 * (www.portal-host.example) serves the icon repository stored under "linkreader.icons" with its
 * ETag, and the QR domain lists stored under "linkreader.resolverDomains" and
 * "linkreader.stegasisDomains". Its client-authorisation (token) route is the library's licence
 * check and always refuses.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LinkReaderRoutes implements ReplacementServer.RouteSet {
    private static final String JSON = "application/json";

    /** Trigger id to the payoff JSON object the resolver returns for it. */
    public static Map<String, String> payoffs() {
        return ReplacementServer.table("linkreader.payoffs", ConcurrentHashMap::new);
    }

    /** The icon repository JSON; empty until a test or run stores one. */
    public static Map<String, String> icons() {
        return ReplacementServer.table("linkreader.icons", ConcurrentHashMap::new);
    }

    public static List<String> resolverDomains() {
        return ReplacementServer.table("linkreader.resolverDomains", CopyOnWriteArrayList::new);
    }

    public static List<String> stegasisDomains() {
        return ReplacementServer.table("linkreader.stegasisDomains", CopyOnWriteArrayList::new);
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (host.matches("lookup(-preprod|-sandbox)?\\.api-host\\.example") && path.equals("/resolver/resolve")) {
            String triggerId = query(exchange, "triggerid");
            String payoff = triggerId == null ? null : payoffs().get(triggerId);
            if (payoff == null) {
                ReplacementServer.send(exchange, 404, JSON, "{\"error\":\"unknown trigger\"}");
            } else {
                ReplacementServer.send(exchange, 200, JSON, "{\"payoff\":" + payoff + "}");
            }
            return true;
        }
        if (!host.equals("www.portal-host.example")) {
            return false;
        }
        switch (path) {
            case "/auth/v1/token":
                ReplacementServer.send(exchange, 401, JSON, "{\"error\":\"invalid_client\"}");
                return true;
            case "/icons":
                String repository = icons().getOrDefault("repository", "");
                exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(repository.hashCode()) + "\"");
                ReplacementServer.send(exchange, 200, JSON, repository);
                return true;
            case "/qr_resolver_domains":
                ReplacementServer.send(exchange, 200, JSON, "{\"resolver_domains\":" + jsonArray(resolverDomains())
                        + ",\"stegasisDomains\":" + jsonArray(stegasisDomains()) + "}");
                return true;
            default:
                return false;
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String jsonArray(List<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (String value : values) {
            json.append(json.length() > 1 ? "," : "").append('"').append(value.replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }
}
