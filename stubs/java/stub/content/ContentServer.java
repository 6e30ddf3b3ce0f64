/*
 * Stand-in for the content API that Carnage calls (it can't be had): a small HTTP server on this
 * machine that answers Carnage's requests from stubs/server/data.json and serves the files in
 * stubs/server/files (with Range). API requests must carry the app's Key and the Signature that
 * Carnage makes (HMAC-SHA512 of the end path with the app's secret), else 401; unknown ids get 404.
 * Requests carrying an api-debug header are logged with its value. "{base}" in the data stands for
 * the server's own address, as the absolute URLs of a real server would. Under /ws/ it also
 * answers the im360 web service's queries from the data's ws_channels: the channel tree's root,
 * a channel with its child channels and its sources' videos and packages, and a source.
 */
package stub.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ContentServer {
    private static final String API = "/api/v1.1";
    private final HttpServer server;
    private final File dir;
    private final JSONObject data;
    private final java.util.Map<String, Integer> requestCounts = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile int fileBytesPerSecond;
    /** The api-debug values of the requests received, in order. */
    public final List<String> debugKeys = Collections.synchronizedList(new ArrayList<String>());

    public ContentServer(File dir, int port) throws Exception {
        this.dir = dir;
        this.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free port of 127.0.0.1 and points the app's settings (carnage.host, carnage.port, cms.host, ws360.url) at it. */
    public static ContentServer startLocal() throws Exception {
        ContentServer s = new ContentServer(new File(System.getProperty("stub.data", "stubs/server")), 0);
        s.start();
        System.setProperty("carnage.host", "127.0.0.1");
        System.setProperty("carnage.port", String.valueOf(s.getPort()));
        System.setProperty("cms.host", "http://127.0.0.1:" + s.getPort());
        System.setProperty("ws360.url", "http://127.0.0.1:" + s.getPort() + "/ws/");
        return s;
    }

    /** Serves files no faster than this many bytes a second, as a slow network would; 0 for no limit. */
    public void throttleFiles(int bytesPerSecond) {
        fileBytesPerSecond = bytesPerSecond;
    }

    /** How many requests for this path (without the API prefix) came in. */
    public int requests(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requestCounts.merge(path.startsWith(API) ? path.substring(API.length()) : path, 1, Integer::sum);
            if (path.startsWith("/files/")) {
                serveFile(ex, new File(dir, path.substring(1)));
            } else if (path.startsWith(API + "/")) {
                String endpath = path.substring(API.length()) + (query != null ? "?" + query : "");
                String debugKey = ex.getRequestHeaders().getFirst("api-debug");
                if (debugKey != null) {
                    debugKeys.add(debugKey);
                    System.out.println("content server: " + ex.getRequestMethod() + " " + endpath + " with api-debug " + debugKey);
                }
                if (!data.getString("key").equals(ex.getRequestHeaders().getFirst("Key"))
                        || !sign(data.getString("secret"), endpath).equals(ex.getRequestHeaders().getFirst("Signature"))) {
                    send(ex, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                Object body = answer(ex.getRequestMethod(), path.substring(API.length()));
                if (body == null) {
                    send(ex, 404, "{\"error\":\"not found\"}");
                } else {
                    send(ex, 200, body.toString());
                }
            } else {
                Object body = answer(ex.getRequestMethod(), path);
                send(ex, body == null ? 404 : 200, body == null ? "{\"error\":\"not found\"}" : body.toString());
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
        }
    }

    /** The JSON answer for a request path, or null for none. */
    private Object answer(String method, String path) throws Exception {
        if (!method.equals("GET")) return null;
        Matcher m;
        if ((m = Pattern.compile("/application/([^/]+)").matcher(path)).matches()) {
            return wrap("application", find("applications", m.group(1)));
        }
        if ((m = Pattern.compile("/application/([^/]+)/assets").matcher(path)).matches()) {
            JSONObject app = find("applications", m.group(1));
            return app == null ? null : new JSONObject().put("assets", app.getJSONArray("assets"));
        }
        if ((m = Pattern.compile("/(organization|property|collection)/([^/]+)").matcher(path)).matches()) {
            String kind = m.group(1);
            return wrap(kind, find(kind.equals("property") ? "properties" : kind + "s", m.group(2)));
        }
        if ((m = Pattern.compile("/content/([^/]+)").matcher(path)).matches()) {
            return find("content", m.group(1));
        }
        if ((m = Pattern.compile("/embed/(live/)?([^/]+)/details").matcher(path)).matches()) {
            return find(m.group(1) != null ? "embed_live" : "embed", m.group(2));
        }
        if (path.equals("/ws/channels/tree/root")) {
            return withChildChannels(new JSONObject().put("channelId", 0));
        }
        if ((m = Pattern.compile("/ws/channels/([^/]+)").matcher(path)).matches()) {
            JSONObject channel = find("ws_channels", m.group(1));
            return channel == null ? null : withChildChannels(new JSONObject(channel.toString()));
        }
        if ((m = Pattern.compile("/ws/sources/([^/]+)").matcher(path)).matches()) {
            JSONObject channels = data.getJSONObject("ws_channels");
            for (java.util.Iterator<String> ids = channels.keys(); ids.hasNext();) {
                JSONArray sources = channels.getJSONObject(ids.next()).getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    if (m.group(1).equals(sources.getJSONObject(i).optString("sourceId"))) return sources.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The channel with its child channels (those naming it as their parent), without their sources. */
    private JSONObject withChildChannels(JSONObject channel) throws Exception {
        JSONObject channels = data.getJSONObject("ws_channels");
        JSONArray children = new JSONArray();
        for (java.util.Iterator<String> ids = channels.keys(); ids.hasNext();) {
            JSONObject child = new JSONObject(channels.getJSONObject(ids.next()).toString());
            if (child.getLong("channelParentId") == channel.getLong("channelId")) {
                child.remove("sources");
                children.put(child);
            }
        }
        return channel.put("channels", children);
    }

    private JSONObject find(String table, String id) {
        JSONObject t = data.optJSONObject(table);
        return t == null ? null : t.optJSONObject(id);
    }

    private static JSONObject wrap(String key, JSONObject value) throws Exception {
        return value == null ? null : new JSONObject().put(key, value);
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        long length = file.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        String name = file.getName().toLowerCase();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches()) {
            from = Math.min(Long.parseLong(m.group(1)), length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            ex.sendResponseHeaders(206, length - from);
        } else {
            ex.sendResponseHeaders(200, length);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            int rate = fileBytesPerSecond;
            byte[] buffer = new byte[rate > 0 ? Math.max(1, Math.min(16384, rate / 10)) : 16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
                if (rate > 0) {
                    try {
                        Thread.sleep(read * 1000L / rate);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.replace("{base}", "http://127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String sign(String secret, String endpath) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(endpath.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
