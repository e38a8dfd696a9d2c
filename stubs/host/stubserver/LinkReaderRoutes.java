/*
 * Stand-in: the link reader library's servers, on the replacement server. The LPP resolver
 * (lookup*.api-host.example) answers /resolver/resolve?triggerid= from the payoffs stored under
 * "linkreader.payoffs" (trigger id -> payoff JSON), 404 for an unknown id. The portal
 * (www.portal-host.example) serves the icon repository stored under "linkreader.icons" with its
 * ETag, and the QR domain lists stored under "linkreader.resolverDomains" and
 * "linkreader.stegasisDomains". Its client-authorisation (token) route is the library's licence
 * check and always refuses. The web pages that payoffs link to (www.pages-host.example) are served
 * from "linkreader.pages" (path -> content type and body). While "linkreader.offline" is set, every
 * one of these hosts drops the connection unanswered, as with no network.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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

    /** Path to {content type, body bytes} of the pages on www.pages-host.example. */
    public static Map<String, Object[]> pages() {
        return ReplacementServer.table("linkreader.pages", ConcurrentHashMap::new);
    }

    public static AtomicBoolean offline() {
        return ReplacementServer.table("linkreader.offline", AtomicBoolean::new);
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (offline().get() && host.matches("lookup(-preprod|-sandbox)?\\.api-host\\.example|www\\.(portal|pages)-host\\.example")) {
            return true;
        }
        if (host.equals("www.pages-host.example")) {
            Object[] page = pages().get(path);
            if (page == null) {
                ReplacementServer.send(exchange, 404, "text/html", "<html><head><title>Not found</title></head></html>");
            } else {
                ReplacementServer.send(exchange, 200, (String) page[0], (byte[]) page[1]);
            }
            return true;
        }
        if (host.matches("lookup(-preprod|-sandbox)?\\.api-host\\.example") && path.equals("/resolver/resolve")) {
            String triggerId = new ContentRoutes.Call(exchange, body).get("triggerid");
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

    private static String jsonArray(List<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (String value : values) {
            json.append(json.length() > 1 ? "," : "").append('"').append(value.replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }
}
