/*
 * Stand-in: the one local replacement server for the servers the project talks to and that can't be had
 * (the reader library's resolver, the link reader's resolver and portal, the content server). It serves
 * HTTPS on port 443 and HTTP on port 80 of the address that the JVM hosts file (target/hosts, made from
 * stubs/hosts) gives the code's host names. Each area adds its routes as a RouteSet; their state is kept in
 * plain JDK collections under store(), so that tests reach it from any class loader.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    /** One area's routes: answers the exchange and returns true, or returns false when the route is not its own. */
    public interface RouteSet {
        boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException;
    }

    /** The route sets, in the order they are asked. Each area adds its class name here. */
    private static final String[] ROUTE_SETS = {"stubserver.LinkReaderRoutes", "stubserver.ContentRoutes",
            "stubserver.SupportRoutes", "stubserver.SocialRoutes",
            "stubserver.TalbemexResolverRoutes", "stubserver.VideoSearchRoutes"};

    private static final Map<String, Object> STORE = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    private ReplacementServer() {
    }

    /** Starts the server once per JVM, in the system class loader, whatever loader calls it. */
    public static synchronized void start() throws Exception {
        Class<?> shared = ClassLoader.getSystemClassLoader().loadClass(ReplacementServer.class.getName());
        if (shared != ReplacementServer.class) {
            shared.getMethod("start").invoke(null);
            return;
        }
        if (https != null) {
            return;
        }
        List<RouteSet> routes = new ArrayList<>();
        for (String name : ROUTE_SETS) {
            routes.add((RouteSet) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        HttpHandler handler = exchange -> dispatch(routes, exchange);
        String address = System.getProperty("stub.server.address", "127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        https.start();
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", handler);
        http.start();
    }

    /** The server's state: tables by name, each a JDK collection. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> store() {
        try {
            Class<?> shared = ClassLoader.getSystemClassLoader().loadClass(ReplacementServer.class.getName());
            return shared == ReplacementServer.class ? STORE : (Map<String, Object>) shared.getMethod("store").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A table of the store, made on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T table(String name, java.util.function.Supplier<T> create) {
        return (T) store().computeIfAbsent(name, key -> create.get());
    }

    private static void dispatch(List<RouteSet> routes, HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            byte[] body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            for (RouteSet route : routes) {
                if (route.handle(exchange, host, path, body)) {
                    return;
                }
            }
            send(exchange, 404, "text/plain", "no route for " + host + path);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body.length == 0 || status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
