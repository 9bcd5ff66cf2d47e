/*
 * Stand-in for the feed site "news.example" that the app's first feed points at
 * (http://news.example/feed/). That site does not exist, so tests run this plain HTTP server on
 * 127.0.0.1:80 (the JVM's hosts file maps news.example there) and it serves files from a folder:
 * the request path names a file under the folder, and a path ending in "/" serves "index.xml" in
 * that sub-folder, so "/feed/" answers with <folder>/feed/index.xml. To change what the feed holds,
 * write that file. Missing files answer 404. One server per JVM (see JvmWide): start() again only
 * switches the folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class NewsSiteStub {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 80;

    /** File served for a path that ends in "/". */
    public static final String INDEX_FILE = "index.xml";

    private static HttpServer sServer;
    private static volatile File sRoot;

    private NewsSiteStub() {
    }

    /**
     * Starts the server once per JVM; later calls only switch the folder that is served.
     */
    public static void start(File root) throws Exception {
        Class<?> shared = JvmWide.sharedCopy(NewsSiteStub.class);
        if (shared != null) {
            JvmWide.call(shared, "start", new Class<?>[]{File.class}, root);
            return;
        }
        startHere(root);
    }

    private static synchronized void startHere(File root) throws IOException {
        sRoot = root;
        if (sServer != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        sServer = server;
    }

    public static void stop() {
        Class<?> shared = JvmWide.sharedCopy(NewsSiteStub.class);
        if (shared != null) {
            JvmWide.callUnchecked(shared, "stop");
            return;
        }
        stopHere();
    }

    private static synchronized void stopHere() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The file that a request path is answered from (it may not exist). */
    private static File fileFor(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        if (relative.isEmpty() || relative.endsWith("/")) {
            relative += INDEX_FILE;
        }
        return new File(sRoot, relative);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            File file = fileFor(exchange.getRequestURI().getPath());
            // Only files inside the served folder are answered.
            boolean inside = file.getCanonicalPath().startsWith(sRoot.getCanonicalPath() + File.separator);
            if (!inside || !file.isFile()) {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes("UTF-8"));
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "text/xml; charset=UTF-8";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
