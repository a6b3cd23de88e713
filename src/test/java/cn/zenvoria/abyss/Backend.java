package cn.zenvoria.abyss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The app's backend for tests: a server on 127.0.0.1 serving the files a test puts here, and a
 * URLStreamHandlerFactory, installed once per JVM, that sends every https address to it
 * (https://host/path is served as /host/path). Other protocols stay with the JDK.
 */
public final class Backend {
    private static final Map<String, Integer> CODES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String key = ex.getRequestURI().getPath().substring(1);
                byte[] body = BODIES.getOrDefault(key, new byte[0]);
                int code = CODES.getOrDefault(key, 404);
                HITS.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            });
            server.start();
            // A test class loaded again in another sandbox starts its own server; the one factory
            // reads the port each time.
            System.setProperty("backend.port", String.valueOf(server.getAddress().getPort()));
            if (System.getProperty("backend.routed") == null) {
                System.setProperty("backend.routed", "yes");
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                        : new URLStreamHandler() {
                            @Override
                            protected URLConnection openConnection(URL u) throws IOException {
                                return new URL("http", "127.0.0.1", Integer.getInteger("backend.port"),
                                        "/" + u.getHost() + u.getFile()).openConnection();
                            }
                        });
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Backend() {
    }

    /** Serves body under an https address (query left out) with the given status. */
    public static void serve(String address, int code, byte[] body) {
        String key = address.replaceFirst("^https://", "");
        CODES.put(key, code);
        BODIES.put(key, body);
        HITS.remove(key);
    }

    public static void serve(String address, String body) {
        serve(address, 200, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static int hits(String address) {
        AtomicInteger n = HITS.get(address.replaceFirst("^https://", ""));
        return n == null ? 0 : n.get();
    }

    /** Runs the main looper until the app's background threads have made cond true. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }
}
