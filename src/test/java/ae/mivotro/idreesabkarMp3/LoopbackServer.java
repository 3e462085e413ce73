package ae.mivotro.idreesabkarMp3;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server that the JVM's proxy settings point at, so that the app's example.com
 * URLs are answered here. Tests share it; close() clears the proxy settings.
 */
final class LoopbackServer implements AutoCloseable {

    private final HttpServer server;

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on their own threads, so that close() never waits for one that is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Answers requests for path with the handler. */
    LoopbackServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    /** Answers requests for path with status, content type and body. */
    LoopbackServer serve(String path, int status, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Answers requests for path with head and, once gate opens (5 s at the most), tail; asked
     * opens as each request arrives.
     */
    LoopbackServer hold(String path, CountDownLatch asked, CountDownLatch gate, byte[] head, byte[] tail) {
        return handle(path, exchange -> {
            asked.countDown();
            exchange.sendResponseHeaders(200, head.length + tail.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(head);
                out.flush();
                gate.await(5, TimeUnit.SECONDS);
                out.write(tail);
            } catch (InterruptedException ignored) {
            }
        });
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
