/*
 * Stand-in: the content server's routes, on the hosts that its discovery answer names (stubs/hosts):
 * discovery, OAuth tokens and guests, users, the channels, auras, overlays, triggers and owners with ETag
 * revalidation, thumbnails and previews, sync (activeData), discoverData, image matching, create, edit,
 * overlays enabled or not (a disabled one is not found by the overlay search), remove, lists, subscriptions,
 * ratings and likes, share links, screenshots, flags, search, usage events and the
 * help page's address (a redirect to the support service's help centre);
 * for the older version's organizer, featured channels, viewed auras, the auras of an area and password resets.
 * Its state is plain JDK collections under ReplacementServer.table("content.*"). User sign-in is a plain
 * stand-in that accepts the users it registered; matching compares an 8x8 average hash of the camera frame
 * with the hashes of the trigger images it holds. Errors answer {"error","error_description"}.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ContentRoutes implements ReplacementServer.RouteSet {

    /** The preset discovery host, and the hosts that discovery names. */
    static final String OAUTH = "oauth.vendor.example";
    static final String PHONE = "phone.vendor.example";
    static final String MATCH = "match.vendor.example";
    private static final String SHARE = "http://share.host.example/";
    /** Largest Hamming distance of two image hashes that still counts as a match. */
    private static final int MATCH_DISTANCE = 10;
    private static final Pattern POINT = Pattern.compile("\\(([^,()]+),([^,()]+),([^,()]+)\\)");
    private static final ObjectMapper JSON = new ObjectMapper();

    /** An error answer, with the OAuth-style body the client parses. */
    static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its fields (query, form or multipart), uploaded files and caller. */
    static final class Call {
        final HttpExchange exchange;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> types = new LinkedHashMap<>();
        final byte[] body;
        String user;
        String client;

        Call(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
            parseForm(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                // A boundary given in quotes keeps its quotes here, and any parameter after it
                // stays attached. With either, no delimiter in the body matches, so no field or
                // file is read, where MIME parsing would strip the quotes.
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        String get(String name) {
            List<String> values = fields.get(name);
            return values == null ? null : values.get(0);
        }

        String need(String name) {
            String value = get(name);
            if (value == null || value.isEmpty()) {
                throw new Refusal(400, "invalid_request", "The field " + name + " is missing");
            }
            return value;
        }

        List<String> all(String name) {
            return fields.getOrDefault(name, Collections.emptyList());
        }

        boolean flag(String name, boolean fallback) {
            String value = get(name);
            return value == null ? fallback : Boolean.parseBoolean(value);
        }

        int number(String name, int fallback) {
            String value = get(name);
            return value == null ? fallback : Integer.parseInt(value);
        }

        Double decimal(String name) {
            String value = get(name);
            return value == null ? null : Double.valueOf(value);
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }

        /** Splits on every delimiter, the closing one too: the client opens no new part after a file part. */
        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                part = part.startsWith("--") ? part.substring(2) : part;
                part = part.startsWith("\r\n") ? part.substring(2) : part;
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String headers = part.substring(0, end);
                String content = part.substring(end + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) {
                    files.put(name.group(1), bytes);
                    // The part's type is found only when written exactly as "Content-Type:",
                    // though MIME header names ignore case; any other spelling gives
                    // application/octet-stream.
                    Matcher type = Pattern.compile("Content-Type: *([^\r\n]+)").matcher(headers);
                    types.put(name.group(1), type.find() ? type.group(1).trim() : "application/octet-stream");
                } else {
                    fields.computeIfAbsent(name.group(1), key -> new ArrayList<>())
                            .add(new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (!OAUTH.equals(host) && !PHONE.equals(host) && !MATCH.equals(host)) {
            return false;
        }
        Call call = new Call(exchange, body);
        try {
            synchronized (ContentRoutes.class) {
                if (OAUTH.equals(host)) {
                    oauth(call, path);
                } else if (MATCH.equals(host)) {
                    bearer(call);
                    match(call);
                } else {
                    phone(call, path);
                }
            }
        } catch (Refusal refusal) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", refusal.code);
            error.put("error_description", refusal.getMessage());
            // No WWW-Authenticate header goes with a 401 here, though OAuth 2 asks a server for
            // one when a Basic or Bearer authentication fails.
            ReplacementServer.send(exchange, refusal.status, "application/json", JSON.writeValueAsBytes(error));
        }
        return true;
    }

    // ---- the OAuth host: discovery, tokens, guests

    private void oauth(Call call, String path) throws IOException {
        basic(call);
        switch (path) {
            case "/discovery":
                Map<String, Object> servers = new LinkedHashMap<>();
                servers.put("oauth", "https://" + OAUTH);
                servers.put("phone", "https://" + PHONE);
                servers.put("match", "https://" + MATCH);
                servers.put("api", "https://" + PHONE);
                json(call, servers);
                break;
            case "/token":
                token(call);
                break;
            case "/user/forgotPassword":
                forgotPassword(call);
                break;
            case "/guests":
                String name = call.get("username");
                name = name == null ? "guest-" + UUID.randomUUID().toString().substring(0, 8) : name;
                if (userNamed(name) != null) {
                    throw new Refusal(409, "conflict", "The username " + name + " is taken");
                }
                Map<String, Object> guest = newDoc("users", null);
                guest.put("username", name);
                guest.put("guest", true);
                json(call, Map.of("username", name));
                break;
            default:
                throw new Refusal(404, "not_found", "No route " + path);
        }
    }

    private void token(Call call) throws IOException {
        String grant = call.need("grant_type");
        Map<String, String> old;
        if ("password".equals(grant)) {
            Map<String, Object> user = userNamed(call.need("username"));
            String password = call.get("password");
            boolean signs = user != null && (password == null ? Boolean.TRUE.equals(user.get("guest"))
                    : password.equals(user.get("password")));
            if (!signs) {
                throw new Refusal(400, "invalid_grant", "The username or password is wrong");
            }
            old = Map.of("user", (String) user.get("id"));
        } else if ("refresh_token".equals(grant)) {
            String access = refreshTokens().remove(call.need("refresh_token"));
            old = access == null ? null : tokens().remove(access);
            if (old == null) {
                throw new Refusal(400, "invalid_grant", "The refresh token is not known");
            }
        } else {
            throw new Refusal(400, "unsupported_grant_type", "Unsupported grant " + grant);
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        tokens().put(access, Map.of("user", old.get("user"), "client", call.client, "refresh", refresh));
        refreshTokens().put(refresh, access);
        call.exchange.getResponseHeaders().set("X-Rentatix-User", old.get("user"));
        // The answer carries no expires_in and no Cache-Control: no-store header, which OAuth 2
        // requires on a token answer. The tokens never expire; they go only on refresh or logout.
        json(call, Map.of("access_token", access, "refresh_token", refresh, "token_type", "bearer"));
    }

    private static void basic(Call call) {
        String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        // The scheme must be written exactly "Basic ", though HTTP scheme names ignore case. The
        // id is taken as base64 decodes it, without the form decoding OAuth 2 applies to client
        // credentials.
        String pair = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
        if (pair.indexOf(':') <= 0) {
            throw new Refusal(401, "invalid_client", "Client credentials are missing");
        }
        // Only the client id before the first colon is kept. The secret after it is never checked,
        // where an OAuth 2 server would authenticate the client.
        call.client = pair.substring(0, pair.indexOf(':'));
    }

    private static void bearer(Call call) {
        String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        // As with Basic, the scheme must be written exactly "Bearer ", in that case.
        Map<String, String> token = auth != null && auth.startsWith("Bearer ") ? tokens().get(auth.substring(7).trim()) : null;
        if (token == null) {
            throw new Refusal(401, "invalid_token", "The access token is not valid");
        }
        call.user = token.get("user");
        call.client = token.get("client");
    }

    // ---- the phone host

    private void phone(Call call, String path) throws IOException {
        if ("/user/register".equals(path)) {
            basic(call);
            register(call);
            return;
        }
        if ("/augmentation/data".equals(path)) {
            Map<String, Object> overlay = find("overlays", call.need("id"));
            ReplacementServer.send(call.exchange, 200, (String) overlay.get("mimeType"), media().get(overlay.get("id")));
            return;
        }
        bearer(call);
        Map<String, Object> me = find("users", call.user);
        switch (path) {
            case "/user/upgrade":
                if (!Boolean.TRUE.equals(me.get("guest"))) {
                    throw new Refusal(400, "invalid_request", "Only a guest can be upgraded");
                }
                String name = call.need("username");
                Map<String, Object> holder = userNamed(name);
                if (holder != null && holder != me) {
                    throw new Refusal(409, "conflict", "The username " + name + " is taken");
                }
                me.put("username", name);
                me.put("password", call.need("password"));
                me.put("email", call.get("email"));
                me.put("guest", false);
                bump(me);
                json(call, Map.of("id", me.get("id"), "username", name));
                break;
            case "/user/importData":
                // the guest by name, or by its session's token (the older version's client)
                String source = call.get("sourceToken");
                Map<String, String> session = source == null ? null : tokens().get(source);
                Map<String, Object> guest = source == null ? userNamed(call.need("username"))
                        : session == null ? null : find("users", session.get("user"));
                if (guest == null || !Boolean.TRUE.equals(guest.get("guest"))) {
                    json(call, Map.of("failed", List.of(source == null ? call.get("username") : source)));
                    break;
                }
                for (String kind : List.of("channels", "auras", "overlays", "triggers")) {
                    for (Map<String, Object> doc : docs(kind).values()) {
                        if (guest.get("id").equals(doc.get("ownerId"))) {
                            doc.put("ownerId", call.user);
                            bump(doc);
                        }
                    }
                }
                subscriptions(call.user).putAll(subscriptions((String) guest.get("id")));
                json(call, Map.of("failed", List.of()));
                break;
            case "/user/changePassword":
                if (!call.need("oldPassword").equals(me.get("password"))) {
                    throw new Refusal(403, "access_denied", "The old password is wrong");
                }
                me.put("password", call.need("newPassword"));
                bump(me);
                empty(call);
                break;
            case "/user/me":
                // without an id: the caller
                Map<String, Object> user = find("users", call.get("id") == null ? call.user : call.get("id"));
                Map<String, Object> active = new LinkedHashMap<>();
                for (String key : List.of("id", "rev", "email", "guest", "username")) {
                    active.put(key, user.get(key));
                }
                json(call, active);
                break;
            case "/user/logout":
                tokens().entrySet().removeIf(token -> {
                    boolean mine = call.user.equals(token.getValue().get("user"))
                            && call.client.equals(token.getValue().get("client"));
                    if (mine) {
                        refreshTokens().remove(token.getValue().get("refresh"));
                    }
                    return mine;
                });
                empty(call);
                break;
            case "/user/edit":
                me.put("email", call.need("email"));
                bump(me);
                json(call, Map.of("ok", true));
                break;
            case "/aura/get":
                getDoc(call, "auras");
                break;
            case "/channels/get":
                getDoc(call, "channels");
                break;
            case "/augmentation/get":
                getDoc(call, "overlays");
                break;
            case "/world/get":
                getDoc(call, "triggers");
                break;
            case "/owner/get":
                Map<String, Object> owner = find("users", call.need("id"));
                revalidated(call, owner.get("rev"), Map.of("id", owner.get("id"), "rev", owner.get("rev"),
                        "name", owner.get("username")));
                break;
            case "/app/getOwner":
                json(call, Map.of("owner", appOwner(call)));
                break;
            case "/image/thumbnail":
                byte[] thumbnail = thumbnails().get(imageId(call.need("id")));
                if (thumbnail == null) {
                    throw new Refusal(404, "not_found", "No thumbnail for " + call.get("id"));
                }
                String etag = "\"" + md5(thumbnail) + "\"";
                call.exchange.getResponseHeaders().set("ETag", etag);
                // Only a header holding exactly this one tag gives 304. A list of tags, a weak
                // form of the tag or *, each of which HTTP also matches, gives the full image.
                boolean same = etag.equals(call.exchange.getRequestHeaders().getFirst("If-None-Match"));
                ReplacementServer.send(call.exchange, same ? 304 : 200, "image/jpeg", same ? new byte[0] : thumbnail);
                break;
            case "/image/preview":
                byte[] image = images().get(imageId(call.need("id")));
                if (image == null) {
                    throw new Refusal(404, "not_found", "No image for " + call.get("id"));
                }
                ReplacementServer.send(call.exchange, 200, "image/jpeg", scaled(image, 640));
                break;
            case "/phone/activeData":
                activeData(call);
                break;
            case "/aura/discoverData":
                Map<String, Object> aura = find("auras", call.need("auraId"));
                json(call, matchResult(List.of(aura), call.flag("includeModelData", false)));
                break;
            case "/phone/help":
                call.exchange.getResponseHeaders().set("Location", "https://" + SupportRoutes.SUPPORT + "/hc/en-us");
                ReplacementServer.send(call.exchange, 302, null, new byte[0]);
                break;
            case "/phone/saveUsageEvents":
                List<?> events = JSON.readValue(call.need("data"), List.class);
                ReplacementServer.<List<Object>>table("content.usage", () -> Collections.synchronizedList(new ArrayList<>()))
                        .addAll(events);
                empty(call);
                break;
            default:
                if (!create(call, path) && !change(call, path) && !list(call, path) && !social(call, path)
                        && !organizer(call, path)) {
                    throw new Refusal(404, "not_found", "No route " + path);
                }
        }
    }

    private void register(Call call) throws IOException {
        String name = call.need("username");
        if (userNamed(name) != null) {
            throw new Refusal(409, "conflict", "The username " + name + " is taken");
        }
        Map<String, Object> user = newDoc("users", null);
        user.put("username", name);
        user.put("password", call.need("password"));
        user.put("email", call.get("email"));
        user.put("guest", false);
        json(call, Map.of("user", Map.of("id", user.get("id"), "username", name)));
    }

    /** Create routes: channels, auras, overlays and triggers. */
    private boolean create(Call call, String path) throws IOException {
        switch (path) {
            case "/channels/add":
                Map<String, Object> channel = newDoc("channels", call.user);
                channel.put("name", call.need("caption"));
                channel.put("description", call.get("description"));
                channel.put("privacy", privacy(call.get("privacy"), "public"));
                channel.put("isDefault", false);
                if (call.files.containsKey("image")) {
                    putImage((String) channel.get("id"), call.files.get("image"));
                }
                json(call, Map.of("id", channel.get("id"), "rev", channel.get("rev")));
                return true;
            case "/aura/add":
                Map<String, Object> overlay = find("overlays", call.need("augId"));
                Map<String, Object> trigger = find("triggers", call.need("worldId"));
                List<Map<String, Object>> anchors = anchors(call.need("anchorPoints"));
                Map<String, Object> target = call.get("channelId") != null
                        ? owned(call, find("channels", call.get("channelId"))) : defaultChannel(call, call.get("privacy"));
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("id", UUID.randomUUID().toString().replace("-", ""));
                link.put("layer", 0);
                link.put("overlayId", overlay.get("id"));
                link.put("anchorPoints", anchors);
                link.put("actions", List.of());
                Map<String, Object> aura = newDoc("auras", call.user);
                aura.put("channelId", target.get("id"));
                aura.put("name", call.need("name"));
                aura.put("triggerId", trigger.get("id"));
                aura.put("ratingPrompt", false);
                aura.put("latitude", trigger.get("latitude"));
                aura.put("longitude", trigger.get("longitude"));
                aura.put("links", List.of(link));
                aura.put("permissions", Map.of("allowScreenshot", true, "allowVideo", true, "allowSocialSharing", true));
                json(call, Map.of("_id", aura.get("id"), "_rev", aura.get("rev"), "auraId", aura.get("id"),
                        "channelId", target.get("id")));
                return true;
            case "/augmentation/add":
                byte[] data = call.files.get("augData");
                String mime = call.types.getOrDefault("augData", "");
                if ("application/octet-stream".equals(mime) && data != null) {
                    // a part sent without its type (the SDK sends a video's as the file URI's, which Android leaves
                    // null) is told by its content: an ISO media file opens with an "ftyp" box
                    mime = data.length > 8 && new String(data, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")
                            ? "video/mp4" : decode(data) != null ? "image/png" : mime;
                }
                if (data == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) {
                    throw new Refusal(400, "invalid_type", "The overlay needs an image or a video");
                }
                Map<String, Object> added = newDoc("overlays", call.user);
                String id = (String) added.get("id");
                if (mime.startsWith("image/")) {
                    BufferedImage picture = cropped(decode(data), call.get("crop"));
                    data = encode(picture, "png");
                    mime = "image/png";
                    added.put("width", picture.getWidth());
                    added.put("height", picture.getHeight());
                    putImage(id, data);
                }
                media().put(id, data);
                added.put("name", call.need("name"));
                added.put("type", mime.startsWith("video/") ? "video" : "image");
                added.put("mimeType", mime);
                added.put("url", "https://" + PHONE + "/augmentation/data?id=" + id);
                added.put("assets", List.of());
                added.put("status", "complete");
                added.put("rotation", call.number("rotation", 0));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("_id", id);
                answer.put("_rev", added.get("rev"));
                answer.put("augType", added.get("type"));
                answer.put("rotation", added.get("rotation"));
                answer.put("augData", added.get("url"));
                answer.put("name", added.get("name"));
                answer.put("fromPhone", true);
                answer.put("creator", call.user);
                answer.put("creationTime", added.get("creationTime"));
                json(call, answer);
                return true;
            case "/world/add":
                byte[] picture = call.files.get("image");
                if (picture == null || decode(picture) == null) {
                    throw new Refusal(400, "invalid_request", "The trigger needs an image");
                }
                Map<String, Object> world = newDoc("triggers", call.user);
                world.put("name", call.get("name"));
                world.put("latitude", call.decimal("latitude"));
                world.put("longitude", call.decimal("longitude"));
                world.put("status", "complete");
                world.put("type", "visual");
                hashes().put((String) world.get("id"), hash(decode(picture)));
                putImage((String) world.get("id"), picture);
                json(call, Map.of("id", world.get("id"), "rev", world.get("rev"), "ok", true));
                return true;
            default:
                return false;
        }
    }

    /** Edit and remove routes, each checking the owner and the revision the client holds. */
    private boolean change(Call call, String path) throws IOException {
        switch (path) {
            case "/aura/move":
                Map<String, Object> aura = current(call, "auras", call.need("id"), call.need("rev"));
                aura.put("channelId", owned(call, find("channels", call.need("to"))).get("id"));
                bump(aura);
                json(call, Map.of("id", aura.get("id"), "rev", aura.get("rev")));
                return true;
            case "/channels/changePrivacy":
                Map<String, Object> channel = current(call, "channels", call.need("channelId"), call.need("channelRev"));
                channel.put("privacy", privacy(call.need("privacy"), null));
                bump(channel);
                json(call, Map.of("id", channel.get("id"), "rev", channel.get("rev")));
                return true;
            case "/channels/remove":
                String channelId = (String) current(call, "channels", call.need("channelId"), call.need("channelRev")).get("id");
                docs("channels").remove(channelId);
                docs("auras").values().removeIf(doc -> channelId.equals(doc.get("channelId")));
                Map<String, Map<String, Long>> subscribers = ReplacementServer.table("content.subscriptions", ContentRoutes::map);
                for (Map<String, Long> subscribed : subscribers.values()) {
                    subscribed.remove(channelId);
                }
                empty(call);
                return true;
            case "/aura/remove":
                docs("auras").remove(current(call, "auras", call.need("linkId"), call.need("linkRev")).get("id"));
                empty(call);
                return true;
            case "/augmentation/enable":
                Map<String, Object> enabled = current(call, "overlays", call.need("_id"), call.need("_rev"));
                enabled.put("enabled", Boolean.parseBoolean(call.need("enabled")));
                bump(enabled);
                json(call, Map.of("id", enabled.get("id"), "rev", enabled.get("rev")));
                return true;
            case "/augmentation/remove":
                String overlayId = (String) current(call, "overlays", call.need("_id"), call.need("_rev")).get("id");
                docs("overlays").remove(overlayId);
                media().remove(overlayId);
                empty(call);
                return true;
            default:
                return false;
        }
    }

    /** List routes: each answers {"results":[...]} paged by limit and skip. */
    private boolean list(Call call, String path) throws IOException {
        switch (path) {
            case "/channels/listOwned":
                page(call, select("channels", doc -> call.user.equals(doc.get("ownerId"))), ContentRoutes::idRevDoc);
                return true;
            case "/channels/listSuper":
                page(call, select("channels", doc -> "public".equals(doc.get("privacy"))), ContentRoutes::idRevDoc);
                return true;
            case "/augmentation/listOwned":
                page(call, select("overlays", doc -> call.user.equals(doc.get("ownerId"))), ContentRoutes::idRevDoc);
                return true;
            case "/world/listOwned":
                page(call, select("triggers", doc -> call.user.equals(doc.get("ownerId"))), ContentRoutes::idRevDoc);
                return true;
            case "/aura/byChannel":
                String channelId = call.need("channelId");
                page(call, select("auras", doc -> channelId.equals(doc.get("channelId"))), ContentRoutes::idRevDoc);
                return true;
            case "/aura/byOverlay":
                String overlayId = call.need("overlayId");
                page(call, select("auras", doc -> overlays(doc).contains(overlayId)), ContentRoutes::idRevDoc);
                return true;
            case "/channels/listSubscribed":
                Map<String, Long> since = subscriptions(call.user);
                page(call, select("channels", doc -> since.containsKey(doc.get("id"))), doc -> {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("id", doc.get("id"));
                    result.put("pending", false);
                    result.put("reason", "user");
                    result.put("since", since.get(doc.get("id")) / 1000);
                    result.put("doc", doc);
                    return result;
                });
                return true;
            case "/search/global":
                String type = call.get("type");
                Predicate<Map<String, Object>> found = matcher(call.get("searchText"), "name", "description");
                List<Map<String, Object>> hits = new ArrayList<>();
                if (type == null || "channel".equals(type)) {
                    hits.addAll(select("channels", doc -> "public".equals(doc.get("privacy")) && found.test(doc)));
                }
                if (type == null || "aura".equals(type)) {
                    hits.addAll(select("auras", doc -> isPublic(doc) && found.test(doc)));
                }
                page(call, hits, doc -> {
                    Map<String, Object> result = idRevDoc(doc);
                    result.put("type", docs("auras").containsKey(doc.get("id")) ? "aura" : "channel");
                    return result;
                });
                return true;
            case "/augmentation/search":
                Set<String> shown = new LinkedHashSet<>();
                for (Map<String, Object> doc : select("auras", ContentRoutes::isPublic)) {
                    shown.addAll(overlays(doc));
                }
                Predicate<Map<String, Object>> named = matcher(call.get("searchText"), "name");
                String augType = call.get("augType");
                page(call, select("overlays", doc -> shown.contains(doc.get("id")) && !Boolean.FALSE.equals(doc.get("enabled")) && named.test(doc)
                        && (augType == null || augType.equals(doc.get("type")))), doc -> {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("_id", doc.get("id"));
                    result.put("_rev", doc.get("rev"));
                    for (String key : List.of("name", "streamUrl", "width", "height", "rotation")) {
                        result.put(key, doc.get(key));
                    }
                    result.put("augType", doc.get("type"));
                    result.put("augDataUrl", doc.get("url"));
                    return result;
                });
                return true;
            default:
                return false;
        }
    }

    /** Subscriptions, ratings and likes, share links, screenshots and flags. */
    private boolean social(Call call, String path) throws IOException {
        switch (path) {
            case "/channels/subscriptions":
                for (String id : call.all("addId")) {
                    subscriptions(call.user).putIfAbsent((String) find("channels", id).get("id"), System.currentTimeMillis());
                }
                for (String id : call.all("removeId")) {
                    subscriptions(call.user).remove(id);
                }
                empty(call);
                return true;
            case "/aura/getRating":
            case "/channels/getRating":
            case "/app/getRating":
                String rated = path.startsWith("/app") ? "app:" + call.client
                        : (String) find(path.startsWith("/aura") ? "auras" : "channels", call.need("id")).get("id");
                Set<String> likers = likes(rated);
                json(call, Map.of("liked", likers.contains(call.user), "score", likers.size()));
                return true;
            case "/aura/like":
                likes((String) find("auras", call.need("id")).get("id")).add(call.user);
                empty(call);
                return true;
            case "/channels/like":
                likes((String) find("channels", call.need("channelId")).get("id")).add(call.user);
                empty(call);
                return true;
            case "/aura/unlike":
            case "/channels/unlike":
                likes(call.need("id")).remove(call.user);
                empty(call);
                return true;
            case "/app/like":
                likes("app:" + call.client).add(call.user);
                empty(call);
                return true;
            case "/app/unlike":
                likes("app:" + call.client).remove(call.user);
                empty(call);
                return true;
            case "/channels/shareLink":
                String channelId = (String) find("channels", call.need("id")).get("id");
                json(call, Map.of("shareLink", shareLink("channel?action=subscribe&channelid=" + channelId)));
                return true;
            case "/app/shareLink":
                json(call, Map.of("shareLink", shareLink("app?action=install&app=" + call.client)));
                return true;
            case "/phone/addScreenshot":
                BufferedImage shot = decode(call.files.getOrDefault("data", new byte[0]));
                if (shot == null) {
                    throw new Refusal(400, "invalid_request", "The screenshot needs an image");
                }
                if (call.flag("addWatermark", true)) {
                    Graphics2D pen = shot.createGraphics();
                    pen.setColor(new Color(255, 255, 255, 160));
                    pen.fillRect(shot.getWidth() * 3 / 4, shot.getHeight() * 7 / 8, shot.getWidth() / 4, shot.getHeight() / 8);
                    pen.dispose();
                }
                Map<String, Object> screenshot = newDoc("screenshots", call.user);
                screenshot.put("auraIds", call.all("auraId"));
                screenshot.put("triggerEventIds", call.all("triggerEventId"));
                screenshot.put("latitude", call.decimal("latitude"));
                screenshot.put("longitude", call.decimal("longitude"));
                putImage((String) screenshot.get("id"), encode(shot, "png"));
                json(call, Map.of("id", screenshot.get("id"), "ok", true, "rev", screenshot.get("rev"),
                        "url", "https://" + PHONE + "/image/preview?id=" + screenshot.get("id")));
                return true;
            case "/aura/isFlagged":
                String flagged = (String) find("auras", call.need("id")).get("id");
                json(call, List.of(Map.of("id", flagged, "flagged", flags(flagged).contains(call.user))));
                return true;
            case "/aura/flagAsInappropriate":
                flags((String) find("auras", call.need("id")).get("id")).add(call.user);
                empty(call);
                return true;
            default:
                return false;
        }
    }

    // ---- the older version's organizer: featured channels, viewed auras, auras in an area, password resets

    /**
     * A reset of the named user's password: kept with the e-mail the reset goes to (no mail is sent here).
     */
    private void forgotPassword(Call call) throws IOException {
        Map<String, Object> user = userNamed(call.need("username"));
        if (user == null || Boolean.TRUE.equals(user.get("guest"))) {
            throw new Refusal(404, "not_found", "No user " + call.get("username"));
        }
        ReplacementServer.<List<Object>>table("content.passwordResets", () -> Collections.synchronizedList(new ArrayList<>()))
                .add(Map.of("userId", user.get("id"), "email", String.valueOf(user.get("email")),
                        "time", System.currentTimeMillis()));
        json(call, Map.of("ok", true));
    }

    private boolean organizer(Call call, String path) throws IOException {
        switch (path) {
            case "/channels/listFeatured":
                // public channels that the server's operator features (a "featured" flag on the channel)
                page(call, select("channels", doc -> "public".equals(doc.get("privacy"))
                        && Boolean.TRUE.equals(doc.get("featured"))), ContentRoutes::idRevDoc);
                return true;
            case "/aura/listViewed":
                // the auras the caller's usage events say started (1007), latest first, each once
                Set<String> viewed = new LinkedHashSet<>();
                List<Object> events = ReplacementServer.table("content.usage", () -> Collections.synchronizedList(new ArrayList<>()));
                synchronized (events) {
                    for (int i = events.size() - 1; i >= 0; i--) {
                        Map<?, ?> event = (Map<?, ?>) events.get(i);
                        if (call.user.equals(event.get("userId")) && "1007".equals(String.valueOf(event.get("eventType")))
                                && event.get("eventData") instanceof Map) {
                            viewed.add(String.valueOf(((Map<?, ?>) event.get("eventData")).get("auraId")));
                        }
                    }
                }
                List<Map<String, Object>> auras = new ArrayList<>();
                for (String id : viewed) {
                    if (docs("auras").containsKey(id)) {
                        auras.add(docs("auras").get(id));
                    }
                }
                page(call, auras, ContentRoutes::idRevDoc);
                return true;
            case "/aura/searchArea":
                // the auras the caller may see whose place is inside the area: its centre and spans in degrees
                double latitude = call.decimal("latitude");
                double longitude = call.decimal("longitude");
                double halfHeight = call.decimal("latitudeSpan") / 2;
                double halfWidth = call.decimal("longitudeSpan") / 2;
                Map<String, Long> subscribed = subscriptions(call.user);
                page(call, select("auras", aura -> {
                    Map<String, Object> channel = docs("channels").get(aura.get("channelId"));
                    return channel != null && aura.get("latitude") != null && aura.get("longitude") != null
                            && ("public".equals(channel.get("privacy")) || call.user.equals(channel.get("ownerId"))
                                    || subscribed.containsKey(channel.get("id")))
                            && Math.abs((Double) aura.get("latitude") - latitude) <= halfHeight
                            && Math.abs((Double) aura.get("longitude") - longitude) <= halfWidth;
                }), ContentRoutes::idRevDoc);
                return true;
            default:
                return false;
        }
    }

    // ---- sync and matching

    /**
     * The auras active for the caller (in channels it owns or subscribes to, and, with includeSupers, in
     * public channels near its position), sent where the client holds another revision or none, up to the
     * limit; with their triggers, overlays and model data. What the client holds and is gone is "deleted",
     * what is no longer active for it is "inactive".
     */
    private void activeData(Call call) throws IOException {
        Map<String, Long> subscribed = subscriptions(call.user);
        boolean supers = call.flag("includeSupers", false);
        Double latitude = call.decimal("latitude");
        Double longitude = call.decimal("longitude");
        double distance = call.get("distance") == null ? 0 : Double.parseDouble(call.get("distance"));
        List<Map<String, Object>> active = select("auras", aura -> {
            Map<String, Object> channel = docs("channels").get(aura.get("channelId"));
            if (channel == null) {
                return false;
            }
            if (call.user.equals(channel.get("ownerId")) || subscribed.containsKey(channel.get("id"))) {
                return true;
            }
            return supers && "public".equals(channel.get("privacy")) && (latitude == null || aura.get("latitude") == null
                    || Math.abs((Double) aura.get("latitude") - latitude) <= distance
                    && Math.abs((Double) aura.get("longitude") - longitude) <= distance);
        });
        int limit = call.number("limit", 20);
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> deleted = new LinkedHashMap<>();
        Map<String, Object> inactive = new LinkedHashMap<>();
        Set<String> triggerIds = new LinkedHashSet<>();
        Set<String> overlayIds = new LinkedHashSet<>();
        List<Map<String, Object>> auras = new ArrayList<>();
        for (Map<String, Object> aura : active) {
            triggerIds.add((String) aura.get("triggerId"));
            overlayIds.addAll(overlays(aura));
            if (auras.size() < limit && !aura.get("rev").equals(call.get("a_" + aura.get("id")))) {
                auras.add(aura);
            }
        }
        Map<String, Set<String>> wanted = Map.of("auras", ids(active), "triggers", triggerIds,
                "overlays", call.flag("includeOverlays", false) ? overlayIds : Set.of());
        for (String kind : List.of("auras", "triggers", "overlays")) {
            String prefix = kind.substring(0, 1) + "_";
            List<Map<String, Object>> sent = kind.equals("auras") ? auras : new ArrayList<>();
            List<String> gone = new ArrayList<>();
            List<String> idle = new ArrayList<>();
            for (String id : wanted.get(kind)) {
                Map<String, Object> doc = docs(kind).get(id);
                if (!kind.equals("auras") && doc != null && !doc.get("rev").equals(call.get(prefix + id))) {
                    sent.add(doc);
                }
            }
            for (String field : call.fields.keySet()) {
                String id = field.substring(Math.min(2, field.length()));
                if (field.startsWith(prefix) && !wanted.get(kind).contains(id)) {
                    (docs(kind).containsKey(id) ? idle : gone).add(id);
                }
            }
            answer.put(kind, sent);
            deleted.put(kind, gone);
            inactive.put(kind, idle);
        }
        answer.put("deleted", deleted);
        answer.put("inactive", inactive);
        answer.put("modelData", call.flag("includeModelData", false) ? models(ids(castList(answer.get("triggers")))) : List.of());
        json(call, answer);
    }

    /** Compares the frame's hash with each trigger image's; answers the matched auras the caller may see. */
    private void match(Call call) throws IOException {
        BufferedImage frame = decode(call.body);
        if (frame == null) {
            throw new Refusal(400, "invalid_request", "The body is not an image");
        }
        long frameHash = hash(frame);
        Set<String> matched = new LinkedHashSet<>();
        for (Map.Entry<String, Long> trigger : hashes().entrySet()) {
            if (Long.bitCount(trigger.getValue() ^ frameHash) <= MATCH_DISTANCE) {
                matched.add(trigger.getKey());
            }
        }
        Map<String, Long> subscribed = subscriptions(call.user);
        List<Map<String, Object>> auras = select("auras", aura -> {
            Map<String, Object> channel = docs("channels").get(aura.get("channelId"));
            return matched.contains(aura.get("triggerId")) && channel != null && ("public".equals(channel.get("privacy"))
                    || call.user.equals(channel.get("ownerId")) || subscribed.containsKey(channel.get("id")));
        });
        Map<String, Object> answer = matchResult(auras, call.flag("includeModelData", false));
        if (!call.flag("includeDocs", false)) {
            answer.put("results", List.of());
        }
        json(call, answer);
    }

    private Map<String, Object> matchResult(List<Map<String, Object>> auras, boolean withModels) {
        Set<String> triggerIds = new LinkedHashSet<>();
        for (Map<String, Object> aura : auras) {
            triggerIds.add((String) aura.get("triggerId"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", auras);
        answer.put("modelData", withModels ? models(triggerIds) : List.of());
        return answer;
    }

    /** A trigger's model: its image hash, signed with its md5. */
    private List<Map<String, Object>> models(Set<String> triggerIds) {
        List<Map<String, Object>> models = new ArrayList<>();
        for (String id : triggerIds) {
            Map<String, Object> trigger = docs("triggers").get(id);
            Long hash = hashes().get(id);
            if (trigger != null && hash != null) {
                String data = Base64.getEncoder().encodeToString(Long.toHexString(hash).getBytes(StandardCharsets.UTF_8));
                models.add(Map.of("id", id, "rev", trigger.get("rev"), "signature", md5(data.getBytes(StandardCharsets.UTF_8)),
                        "data", data));
            }
        }
        return models;
    }

    // ---- documents

    private static Map<String, Map<String, Object>> docs(String kind) {
        return ReplacementServer.table("content." + kind, ContentRoutes::map);
    }

    private static <V> Map<String, V> map() {
        return Collections.synchronizedMap(new LinkedHashMap<>());
    }

    private static Map<String, Object> newDoc(String kind, String ownerId) {
        Map<String, Object> doc = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString().replace("-", "");
        doc.put("id", id);
        doc.put("rev", "1-" + UUID.randomUUID().toString().substring(0, 8));
        doc.put("creationTime", System.currentTimeMillis());
        doc.put("updateTime", System.currentTimeMillis());
        if (ownerId != null) {
            doc.put("ownerId", ownerId);
        }
        docs(kind).put(id, doc);
        return doc;
    }

    private static void bump(Map<String, Object> doc) {
        int count = Integer.parseInt(((String) doc.get("rev")).split("-")[0]);
        doc.put("rev", (count + 1) + "-" + UUID.randomUUID().toString().substring(0, 8));
        doc.put("updateTime", System.currentTimeMillis());
    }

    private static Map<String, Object> find(String kind, String id) {
        Map<String, Object> doc = docs(kind).get(id);
        if (doc == null) {
            throw new Refusal(404, "not_found", "No " + kind + " document " + id);
        }
        return doc;
    }

    private static Map<String, Object> owned(Call call, Map<String, Object> doc) {
        if (!call.user.equals(doc.get("ownerId"))) {
            throw new Refusal(403, "access_denied", "The document " + doc.get("id") + " is not the caller's");
        }
        return doc;
    }

    /** The caller's document at the revision it names. */
    private static Map<String, Object> current(Call call, String kind, String id, String rev) {
        Map<String, Object> doc = owned(call, find(kind, id));
        if (!rev.equals(doc.get("rev"))) {
            throw new Refusal(409, "conflict", "Document update conflict");
        }
        return doc;
    }

    private static List<Map<String, Object>> select(String kind, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> doc : new ArrayList<>(docs(kind).values())) {
            if (filter.test(doc)) {
                selected.add(doc);
            }
        }
        return selected;
    }

    private static Set<String> ids(List<Map<String, Object>> docs) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> doc : docs) {
            ids.add((String) doc.get("id"));
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castList(Object list) {
        return (List<Map<String, Object>>) list;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> overlays(Map<String, Object> aura) {
        Set<String> ids = new LinkedHashSet<>();
        for (Object link : (List<Object>) aura.getOrDefault("links", List.of())) {
            ids.add((String) ((Map<String, Object>) link).get("overlayId"));
        }
        return ids;
    }

    private static boolean isPublic(Map<String, Object> aura) {
        Map<String, Object> channel = docs("channels").get(aura.get("channelId"));
        return channel != null && "public".equals(channel.get("privacy"));
    }

    private static Map<String, Object> userNamed(String username) {
        for (Map<String, Object> user : select("users", user -> username.equals(user.get("username")))) {
            return user;
        }
        return null;
    }

    /** The owner of the app the token was issued to: an owner record made on first use. */
    private static String appOwner(Call call) {
        Map<String, String> apps = ReplacementServer.table("content.apps", ContentRoutes::map);
        return apps.computeIfAbsent(call.client, client -> {
            Map<String, Object> owner = newDoc("users", null);
            owner.put("username", client);
            owner.put("guest", false);
            return (String) owner.get("id");
        });
    }

    /** The caller's default channel, made on first use; a privacy given overrides its own. */
    private static Map<String, Object> defaultChannel(Call call, String privacy) {
        for (Map<String, Object> channel : select("channels", doc -> call.user.equals(doc.get("ownerId"))
                && Boolean.TRUE.equals(doc.get("isDefault")))) {
            if (privacy != null && !privacy.equals(channel.get("privacy"))) {
                channel.put("privacy", privacy(privacy, null));
                bump(channel);
            }
            return channel;
        }
        Map<String, Object> channel = newDoc("channels", call.user);
        channel.put("name", find("users", call.user).get("username"));
        channel.put("privacy", privacy(privacy, "private"));
        channel.put("isDefault", true);
        return channel;
    }

    private static String privacy(String privacy, String fallback) {
        if (privacy == null && fallback != null) {
            return fallback;
        }
        if (!"public".equals(privacy) && !"private".equals(privacy)) {
            throw new Refusal(400, "invalid_request", "Unknown privacy " + privacy);
        }
        return privacy;
    }

    /** "(x,y,z) (x,y,z) (x,y,z)" as three points. */
    private static List<Map<String, Object>> anchors(String text) {
        List<Map<String, Object>> points = new ArrayList<>();
        Matcher point = POINT.matcher(text);
        while (point.find()) {
            points.add(Map.of("x", Double.valueOf(point.group(1)), "y", Double.valueOf(point.group(2)),
                    "z", Double.valueOf(point.group(3))));
        }
        if (points.size() != 3) {
            throw new Refusal(400, "invalid_request", "The anchors need three points");
        }
        return points;
    }

    private static Predicate<Map<String, Object>> matcher(String searchText, String... keys) {
        String text = searchText == null || "*".equals(searchText) ? "" : searchText.toLowerCase();
        return doc -> {
            for (String key : keys) {
                if (doc.get(key) != null && doc.get(key).toString().toLowerCase().contains(text)) {
                    return true;
                }
            }
            return false;
        };
    }

    private static Map<String, Long> subscriptions(String userId) {
        Map<String, Map<String, Long>> all = ReplacementServer.table("content.subscriptions", ContentRoutes::map);
        return all.computeIfAbsent(userId, key -> map());
    }

    private static Set<String> likes(String id) {
        Map<String, Set<String>> all = ReplacementServer.table("content.likes", ContentRoutes::map);
        return all.computeIfAbsent(id, key -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static Set<String> flags(String id) {
        Map<String, Set<String>> all = ReplacementServer.table("content.flags", ContentRoutes::map);
        return all.computeIfAbsent(id, key -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static Map<String, String> refreshTokens() {
        return ReplacementServer.table("content.refreshTokens", ContentRoutes::map);
    }

    private static Map<String, Map<String, String>> tokens() {
        return ReplacementServer.table("content.tokens", ContentRoutes::map);
    }

    private static Map<String, Long> hashes() {
        return ReplacementServer.table("content.hashes", ContentRoutes::map);
    }

    private static Map<String, byte[]> media() {
        return ReplacementServer.table("content.media", ContentRoutes::map);
    }

    private static Map<String, byte[]> images() {
        return ReplacementServer.table("content.images", ContentRoutes::map);
    }

    private static Map<String, byte[]> thumbnails() {
        return ReplacementServer.table("content.thumbnails", ContentRoutes::map);
    }

    private static String shareLink(String path) {
        String code = Base64.getEncoder().encodeToString((SHARE + path).getBytes(StandardCharsets.UTF_8));
        return SHARE + code.replace("/", "%2F");
    }

    // ---- images

    /** An image and its thumbnail, under the id of what they show. */
    private static void putImage(String id, byte[] image) {
        images().put(id, image);
        thumbnails().put(id, scaled(image, 128));
    }

    /** An aura shows its trigger's image. */
    private static String imageId(String id) {
        Map<String, Object> aura = docs("auras").get(id);
        return aura == null ? id : (String) aura.get("triggerId");
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedImage plain = image;
            if ("jpg".equals(format) && image.getColorModel().hasAlpha()) {
                plain = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                plain.getGraphics().drawImage(image, 0, 0, null);
            }
            ImageIO.write(plain, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The image scaled to fit a square of the given side, as JPEG; bytes that are no image stay as they are. */
    private static byte[] scaled(byte[] bytes, int side) {
        BufferedImage image = decode(bytes);
        if (image == null) {
            return bytes;
        }
        double scale = Math.min(1.0, (double) side / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = small.createGraphics();
        pen.drawImage(image, 0, 0, width, height, null);
        pen.dispose();
        return encode(small, "jpg");
    }

    /** The image cut to the client's "x,y,w,h" crop, when one is given. */
    private static BufferedImage cropped(BufferedImage image, String crop) {
        if (image == null) {
            throw new Refusal(400, "invalid_type", "The overlay image can't be read");
        }
        if (crop == null) {
            return image;
        }
        int[] box = Arrays.stream(crop.split(",")).mapToInt(value -> Integer.parseInt(value.trim())).toArray();
        return image.getSubimage(box[0], box[1], box[2], box[3]);
    }

    /** An 8x8 average hash: one bit a cell, set where the cell is brighter than the mean. */
    private static long hash(BufferedImage image) {
        BufferedImage small = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = small.createGraphics();
        pen.drawImage(image, 0, 0, 8, 8, null);
        pen.dispose();
        int[] grey = new int[64];
        int total = 0;
        for (int i = 0; i < 64; i++) {
            int rgb = small.getRGB(i % 8, i / 8);
            grey[i] = ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
            total += grey[i];
        }
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            hash |= grey[i] * 64 > total ? 1L << i : 0;
        }
        return hash;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- answers

    private static void getDoc(Call call, String kind) throws IOException {
        Map<String, Object> doc = find(kind, call.need("id"));
        revalidated(call, doc.get("rev"), doc);
    }

    /** The document with its revision as ETag, or 304 when the client holds that revision. */
    private static void revalidated(Call call, Object rev, Object doc) throws IOException {
        String etag = "\"" + rev + "\"";
        call.exchange.getResponseHeaders().set("ETag", etag);
        // Only a header holding exactly this one tag gives 304. A list of tags, a weak form of the
        // tag or *, which HTTP also matches, gives the full document.
        if (etag.equals(call.exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            ReplacementServer.send(call.exchange, 304, null, new byte[0]);
        } else {
            json(call, doc);
        }
    }

    private static Map<String, Object> idRevDoc(Map<String, Object> doc) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", doc.get("id"));
        result.put("rev", doc.get("rev"));
        result.put("doc", doc);
        return result;
    }

    /** One page of results; docs only with includeDocs, thumbnails (base64 imageData) only with includeImages. */
    private static void page(Call call, List<Map<String, Object>> docs,
            Function<Map<String, Object>, Map<String, Object>> shape) throws IOException {
        int skip = Math.min(call.number("skip", 0), docs.size());
        int limit = call.number("limit", 10);
        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, byte[]> thumbnails = thumbnails();
        for (Map<String, Object> doc : docs.subList(skip, Math.min(docs.size(), skip + limit))) {
            Map<String, Object> result = new LinkedHashMap<>(shape.apply(doc));
            byte[] thumbnail = thumbnails.get(imageId((String) doc.get("id")));
            boolean withImage = call.flag("includeImages", false) && thumbnail != null;
            String image = withImage ? Base64.getEncoder().encodeToString(thumbnail) : null;
            if (result.containsKey("doc") && !call.flag("includeDocs", false)) {
                result.remove("doc");
            } else if (result.containsKey("doc") && withImage) {
                Map<String, Object> withData = new LinkedHashMap<>(doc);
                withData.put("imageData", image);
                result.put("doc", withData);
            } else if (!result.containsKey("doc") && withImage) {
                result.put("imageData", image);
            }
            results.add(result);
        }
        json(call, Map.of("results", results));
    }

    private static void json(Call call, Object value) throws IOException {
        ReplacementServer.send(call.exchange, 200, "application/json", JSON.writeValueAsBytes(value));
    }

    private static void empty(Call call) throws IOException {
        ReplacementServer.send(call.exchange, 200, "application/json", new byte[0]);
    }
}
