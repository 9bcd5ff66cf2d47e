/*
 * Stand-in for the YouTube Data API v3 at https://www.googleapis.com, which tests cannot reach.
 * It is an HTTPS server on 127.0.0.1:443 (the JVM's hosts file maps www.googleapis.com there) using
 * the key pair "googleapis" from the keystore named by the system property "stub.keystore"
 * (default target/stub-keystore.jks, password "changeit"), and it computes its answers from a
 * catalog file, re-read on every request:
 *
 *   {"videos": [{"id": "...", "title": "...", "description": "...", "channelId": "...",
 *                "channelTitle": "...", "publishedAt": "2018-05-01T10:00:00Z",
 *                "duration": "PT4M5S", "viewCount": 12345, "playlists": ["PL..."]}, ...]}
 *
 * Other keys, such as "_comment", are ignored.
 *
 * Endpoints (the "key" and "fields" parameters are ignored; "part" picks the parts returned):
 *   /youtube/v3/playlistItems  playlistId, maxResults, pageToken: the playlist's videos in catalog
 *                              order; 404 playlistNotFound when no video lists that playlist.
 *   /youtube/v3/search         q (every word must occur in title or description, any case),
 *                              channelId, order (date = newest first, otherwise catalog order),
 *                              type (only "video" finds anything), maxResults, pageToken.
 *   /youtube/v3/videos         id (comma list): the known ones, in the order asked.
 * maxResults defaults to 5 and must be 0..50. Page tokens are "p" + offset (e.g. "p20");
 * nextPageToken is present only while more results remain. One server per JVM (see JvmWide):
 * start() again only switches the catalog file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * serve reads the query with queryParams and reloads the catalog through loadVideos and plain for
 * each request, then hands both to the endpoint method its path names; those methods page their
 * matches with maxResults, offset and listResponse, while an ApiError or any other exception
 * becomes a 4xx or a 500 backendError body from error.
 */
public final class YouTubeApiStub {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 443;
    public static final String KEYSTORE_PROPERTY = "stub.keystore";
    public static final String DEFAULT_KEYSTORE = "target/stub-keystore.jks";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static final int DEFAULT_MAX_RESULTS = 5;
    private static final int MAX_MAX_RESULTS = 50;

    private static HttpsServer sServer;
    private static volatile File sCatalog;

    private YouTubeApiStub() {
    }

    /**
     * Starts the server once per JVM; later calls only switch the catalog file.
     */
    public static void start(File catalog) throws Exception {
        Class<?> shared = JvmWide.sharedCopy(YouTubeApiStub.class);
        if (shared != null) {
            JvmWide.call(shared, "start", new Class<?>[]{File.class}, catalog);
            return;
        }
        startHere(catalog);
    }

    private static synchronized void startHere(File catalog) throws Exception {
        sCatalog = catalog;
        if (sServer != null) {
            return;
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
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
        Class<?> shared = JvmWide.sharedCopy(YouTubeApiStub.class);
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

    private static SSLContext sslContext() throws Exception {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** An API error, answered as the API's error object. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        Object body;
        try {
            Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/youtube/v3/playlistItems")) {
                body = playlistItems(params, loadVideos());
            } else if (path.equals("/youtube/v3/search")) {
                body = search(params, loadVideos());
            } else if (path.equals("/youtube/v3/videos")) {
                body = videos(params, loadVideos());
            } else {
                throw new ApiError(404, "notFound", "Not Found");
            }
        } catch (ApiError e) {
            code = e.code;
            body = error(e.code, e.reason, e.getMessage());
        } catch (Exception e) {
            code = 500;
            body = error(500, "backendError", String.valueOf(e.getMessage()));
        }
        try {
            byte[] bytes = new JSONObject((Map<?, ?>) body).toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> queryParams(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> loadVideos() throws IOException {
        String text = new String(Files.readAllBytes(sCatalog.toPath()), "UTF-8");
        try {
            Map<String, Object> catalog = (Map<String, Object>) plain(new JSONObject(text));
            return (List<Map<String, Object>>) (List<?>) catalog.get("videos");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The parsed JSON as plain maps, lists and values. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return json;
    }

    // ---- endpoints ----

    private static Map<String, Object> playlistItems(Map<String, String> params, List<Map<String, Object>> videos)
            throws ApiError {
        List<String> parts = parts(params);
        String playlistId = params.get("playlistId");
        if (playlistId == null || playlistId.isEmpty()) {
            throw new ApiError(400, "required", "Required parameter: playlistId");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> video : videos) {
            List<?> playlists = (List<?>) video.get("playlists");
            if (playlists != null && playlists.contains(playlistId)) {
                found.add(video);
            }
        }
        // For a playlist that exists but is empty, the real API answers 200 with no items, but
        // here a playlist exists only through the videos that list it, so an empty one always
        // answers 404.
        if (found.isEmpty()) {
            throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
        }

        int max = maxResults(params);
        int offset = offset(params, found.size());
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + max); i++) {
            Map<String, Object> video = found.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#playlistItem");
            item.put("id", playlistId + "." + video.get("id"));
            if (parts.contains("snippet")) {
                Map<String, Object> snippet = snippet(video);
                snippet.put("playlistId", playlistId);
                snippet.put("position", (long) i);
                Map<String, Object> resourceId = new LinkedHashMap<>();
                resourceId.put("kind", "youtube#video");
                resourceId.put("videoId", video.get("id"));
                snippet.put("resourceId", resourceId);
                item.put("snippet", snippet);
            }
            if (parts.contains("contentDetails")) {
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("videoId", video.get("id"));
                details.put("videoPublishedAt", video.get("publishedAt"));
                item.put("contentDetails", details);
            }
            items.add(item);
        }
        return listResponse("youtube#playlistItemListResponse", items, offset, max, found.size());
    }

    private static Map<String, Object> search(Map<String, String> params, List<Map<String, Object>> videos)
            throws ApiError {
        List<String> parts = parts(params);
        String type = params.get("type");
        String channelId = params.get("channelId");
        String q = params.get("q");
        String[] words = q == null ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("\\s+");

        List<Map<String, Object>> found = new ArrayList<>();
        // Without a type, the real API also returns channels and playlists; here a missing type
        // finds videos only.
        if (type == null || type.contains("video")) {
            for (Map<String, Object> video : videos) {
                if (channelId != null && !channelId.equals(video.get("channelId"))) {
                    continue;
                }
                String text = (text(video, "title") + "\n" + text(video, "description")).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String word : words) {
                    if (!text.contains(word)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    found.add(video);
                }
            }
        }
        // The real API orders by relevance by default, which is not imitated here.
        if ("date".equals(params.get("order"))) {
            // newest first; the sort is stable, so equal dates keep catalog order
            Collections.sort(found, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return published(b).compareTo(published(a));
                }
            });
        }

        int max = maxResults(params);
        int offset = offset(params, found.size());
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + max); i++) {
            Map<String, Object> video = found.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#searchResult");
            Map<String, Object> id = new LinkedHashMap<>();
            id.put("kind", "youtube#video");
            id.put("videoId", video.get("id"));
            item.put("id", id);
            if (parts.contains("snippet")) {
                item.put("snippet", snippet(video));
            }
            items.add(item);
        }
        return listResponse("youtube#searchListResponse", items, offset, max, found.size());
    }

    private static Map<String, Object> videos(Map<String, String> params, List<Map<String, Object>> videos)
            throws ApiError {
        List<String> parts = parts(params);
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> video : videos) {
            byId.put(text(video, "id"), video);
        }
        List<Object> items = new ArrayList<>();
        String ids = params.get("id");
        // The real API rejects a videos request that names no filter such as id; here a missing id
        // answers 200 with an empty list.
        if (ids != null) {
            for (String videoId : ids.split(",")) {
                Map<String, Object> video = byId.get(videoId.trim());
                if (video == null) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("kind", "youtube#video");
                item.put("id", video.get("id"));
                if (parts.contains("snippet")) {
                    item.put("snippet", snippet(video));
                }
                if (parts.contains("contentDetails")) {
                    Map<String, Object> details = new LinkedHashMap<>();
                    details.put("duration", video.get("duration"));
                    item.put("contentDetails", details);
                }
                if (parts.contains("statistics")) {
                    Map<String, Object> statistics = new LinkedHashMap<>();
                    // the API sends counts as strings
                    statistics.put("viewCount", text(video, "viewCount"));
                    item.put("statistics", statistics);
                }
                items.add(item);
            }
        }
        return listResponse("youtube#videoListResponse", items, 0, items.size(), items.size());
    }

    // ---- helpers ----

    private static List<String> parts(Map<String, String> params) throws ApiError {
        String part = params.get("part");
        if (part == null || part.isEmpty()) {
            throw new ApiError(400, "required", "Required parameter: part");
        }
        List<String> parts = new ArrayList<>();
        for (String p : part.split(",")) {
            parts.add(p.trim());
        }
        return parts;
    }

    private static int maxResults(Map<String, String> params) throws ApiError {
        String value = params.get("maxResults");
        if (value == null) {
            return DEFAULT_MAX_RESULTS;
        }
        try {
            // ASCII digits only, as the API reads them
            int max = value.matches("[0-9]+") ? Integer.parseInt(value) : -1;
            if (max >= 0 && max <= MAX_MAX_RESULTS) {
                return max;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(400, "invalidParameter", "Invalid value for maxResults: " + value);
    }

    /** The offset that pageToken stands for ("p" + offset); 0 without a token. */
    private static int offset(Map<String, String> params, int total) throws ApiError {
        String token = params.get("pageToken");
        if (token == null || token.isEmpty()) {
            return 0;
        }
        try {
            if (token.startsWith("p")) {
                // The real API's page tokens are opaque strings, whereas these are readable
                // offsets that a client could build itself.
                int offset = Integer.parseInt(token.substring(1));
                if (offset >= 0 && offset <= total) {
                    return offset;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
    }

    private static Map<String, Object> listResponse(String kind, List<Object> items, int offset, int max, int total) {
        // Unlike the real API, neither this response nor its items carry an etag.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", kind);
        if (offset + max < total) {
            response.put("nextPageToken", "p" + (offset + max));
        }
        if (offset > 0) {
            response.put("prevPageToken", "p" + Math.max(0, offset - max));
        }
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("totalResults", (long) total);
        pageInfo.put("resultsPerPage", (long) max);
        response.put("pageInfo", pageInfo);
        response.put("items", items);
        return response;
    }

    private static Map<String, Object> snippet(Map<String, Object> video) {
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("publishedAt", video.get("publishedAt"));
        snippet.put("channelId", video.get("channelId"));
        snippet.put("title", video.get("title"));
        snippet.put("description", video.get("description"));
        snippet.put("channelTitle", video.get("channelTitle"));
        return snippet;
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        // Entries in the real API's errors list also carry a domain field, which is left out here.
        detail.put("reason", reason);
        detail.put("message", message);
        List<Object> errors = new ArrayList<>();
        errors.add(detail);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", (long) code);
        error.put("message", message);
        error.put("errors", errors);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("error", error);
        return response;
    }

    private static String text(Map<String, Object> video, String key) {
        Object value = video.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static Instant published(Map<String, Object> video) {
        return Instant.parse(text(video, "publishedAt"));
    }
}
