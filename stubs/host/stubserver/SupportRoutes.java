/*
 * Stand-in: the support service's ticket route on support.example (stubs/hosts), where the feedback screen
 * posts. It takes a JSON ticket with a subject and a comment body from a caller with Basic credentials, keeps
 * it in ReplacementServer.table("support.tickets") with a new id and answers 201 with it; a post without
 * credentials answers 401, a ticket without subject or body 422.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SupportRoutes implements ReplacementServer.RouteSet {

    static final String SUPPORT = "support.example";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The tickets posted so far, each the JSON object posted under "ticket" with its "id". */
    public static List<Map<String, Object>> tickets() {
        return ReplacementServer.table("support.tickets", CopyOnWriteArrayList::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (!SUPPORT.equals(host) || !"/api/v2/tickets.json".equals(path) || !"POST".equals(exchange.getRequestMethod())) {
            return false;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            ReplacementServer.send(exchange, 401, "application/json", "{\"error\":\"Couldn't authenticate you\"}");
            return true;
        }
        Map<String, Object> ticket;
        try {
            ticket = (Map<String, Object>) JSON.readValue(body, Map.class).get("ticket");
        } catch (IOException | ClassCastException e) {
            ticket = null;
        }
        Object comment = ticket == null ? null : ticket.get("comment");
        if (ticket == null || ticket.get("subject") == null || !(comment instanceof Map) || ((Map<?, ?>) comment).get("body") == null) {
            ReplacementServer.send(exchange, 422, "application/json", "{\"error\":\"RecordInvalid\"}");
            return true;
        }
        synchronized (tickets()) {
            ticket.put("id", tickets().size() + 1);
            tickets().add(ticket);
        }
        ReplacementServer.send(exchange, 201, "application/json", JSON.writeValueAsString(Map.of("ticket", ticket)));
        return true;
    }
}
