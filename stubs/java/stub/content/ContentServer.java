/*
 * Stand-in for the content API that Carnage calls (it can't be had): a small HTTP server on this
 * machine that answers each of Carnage's calls from stubs/server/data.json and serves the files in
 * stubs/server/files (with Range). The content lists are computed from the content's data (latest
 * by time_uploaded, popular by views, featured and sponsored by their flags, in pages of the
 * data's page_size from the offset asked for), search matches titles, descriptions and tags, and
 * like, unlike, follow and unfollow change the metrics, kept in memory while it runs. User account
 * and signup belong to a sign-in service, which is not rebuilt: it keeps the account it was sent
 * and gives it back, with no checks. API requests and thumbnails must carry the app's Key and the
 * Signature that Carnage makes (HMAC-SHA512 of the end path with the app's secret), else 401;
 * unknown ids get 404. Requests carrying an api-debug header are logged with its value. "{base}"
 * in the data stands for the server's own address, as the absolute URLs of a real server would.
 * Under /ws/ it also answers the im360 web service's queries from the data's ws_channels: the
 * channel tree's root, a channel with its child channels and its sources' videos and packages,
 * and a source.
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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
    /** Content counts as like, unlike, follow and unfollow change them while the server runs. */
    private final java.util.Map<String, Integer> counts = new java.util.HashMap<>();
    /** The account that signup and edits sent, and how many signed up. */
    private volatile JSONObject account;
    private int signups;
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
                return;
            }
            boolean api = path.startsWith(API + "/");
            // a content thumbnail is asked for by its screenshot's path, outside the API's prefix
            boolean thumbnail = !api && path.startsWith("/content/");
            if (api) path = path.substring(API.length());
            String endpath = path + (query != null ? "?" + query : "");
            String debugKey = ex.getRequestHeaders().getFirst("api-debug");
            if (api && debugKey != null) {
                debugKeys.add(debugKey);
                System.out.println("content server: " + ex.getRequestMethod() + " " + endpath + " with api-debug " + debugKey);
            }
            if ((api || thumbnail) && (!data.getString("key").equals(ex.getRequestHeaders().getFirst("Key"))
                    || !sign(data.getString("secret"), endpath).equals(ex.getRequestHeaders().getFirst("Signature")))) {
                send(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String requestBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object body = thumbnail ? new File(dir, "files/" + path.substring("/content/".length()))
                    : answer(ex.getRequestMethod(), path, query, requestBody);
            if (body instanceof File) {
                serveFile(ex, (File) body);
            } else {
                send(ex, body == null ? 404 : 200, body == null ? "{\"error\":\"not found\"}" : body.toString());
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
        }
    }

    /** The answer to a request (JSON, or a File for an image), or null for none. */
    private Object answer(String method, String path, String query, String requestBody) throws Exception {
        Matcher m;
        if ((m = Pattern.compile("/content/([^/]+)/(like|follow)").matcher(path)).matches()
                && (method.equals("POST") || method.equals("DELETE"))) {
            return metrics(m.group(1), m.group(2) + "s", method.equals("POST") ? 1 : -1);
        }
        if (method.equals("POST") && path.equals("/content/search")) {
            JSONObject search = new JSONObject(requestBody);
            String text = search.optString("query").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject c : content()) {
                String words = c.optString("title") + "\n" + c.optString("description") + "\n" + c.optJSONArray("tags").join("\n");
                if (words.toLowerCase(Locale.ROOT).contains(text)) found.add(c);
            }
            return new JSONObject().put("search", page(found, search.optInt("offset"), search.optInt("limit", data.getInt("page_size"))));
        }
        // the sign-in service's part: it keeps the account it was sent and gives it back
        if (method.equals("POST") && path.equals("/signup")) {
            JSONObject sent = new JSONObject(requestBody);
            if (!sent.has("id")) sent.put("id", "user" + (++signups));
            if (!sent.has("avatar")) sent.put("avatar", data.getString("avatar"));
            account = sent;
            return new JSONObject().put("success", "Account created for " + sent.optString("screen_name"));
        }
        if (method.equals("PUT") && path.equals("/user/account")) {
            if (account == null) return null;
            JSONObject changes = new JSONObject(requestBody);
            for (Iterator<String> keys = changes.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!key.equals("id")) account.put(key, changes.get(key));
            }
            return account.getString("id");
        }
        if (!method.equals("GET")) return null;
        if (path.equals("/user/account")) {
            return account == null ? null : new JSONObject().put("account", account);
        }
        if ((m = Pattern.compile("/user/([^/]+)/avatar").matcher(path)).matches()) {
            return account == null || !account.getString("id").equals(m.group(1)) ? null : file(account.getString("avatar"));
        }
        if (path.equals("/organizations/list")) {
            return new JSONObject().put("organizations", new JSONArray(values("organizations")));
        }
        if ((m = Pattern.compile("/organizations/([^/]+)").matcher(path)).matches()) {
            JSONObject org = find("organizations", m.group(1));
            return org == null ? null : file(org.getString("logo"));
        }
        if (path.equals("/notifications/latest")) {
            return new JSONObject().put("notifications", data.getJSONArray("notifications"));
        }
        if ((m = Pattern.compile("/content/(sponsored|latest|popular|featured)").matcher(path)).matches()) {
            String kind = m.group(1);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : content()) {
                if (!kind.equals("sponsored") && !kind.equals("featured") || c.optBoolean(kind)) list.add(c);
            }
            if (kind.equals("latest")) list.sort(Comparator.comparing((JSONObject c) -> c.optString("time_uploaded")).reversed());
            if (kind.equals("popular")) list.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("views")).reversed());
            Matcher offset = Pattern.compile("(^|&)offset=(\\d+)").matcher(query == null ? "" : query);
            return new JSONObject().put(kind, page(list, offset.find() ? Integer.parseInt(offset.group(2)) : 0, data.getInt("page_size")));
        }
        if ((m = Pattern.compile("/content/([^/]+)/meta").matcher(path)).matches()) {
            JSONObject c = find("content", m.group(1));
            return c == null ? null : new JSONObject().put("meta", c.getJSONObject("meta"));
        }
        if ((m = Pattern.compile("/content/([^/]+)/metrics").matcher(path)).matches()) {
            return metrics(m.group(1), null, 0);
        }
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
            for (JSONObject channel : values("ws_channels")) {
                JSONArray sources = channel.getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    if (m.group(1).equals(sources.getJSONObject(i).optString("sourceId"))) return sources.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The channel with its child channels (those naming it as their parent), without their sources. */
    private JSONObject withChildChannels(JSONObject channel) throws Exception {
        JSONArray children = new JSONArray();
        for (JSONObject kept : values("ws_channels")) {
            JSONObject child = new JSONObject(kept.toString());
            if (child.getLong("channelParentId") == channel.getLong("channelId")) {
                child.remove("sources");
                children.put(child);
            }
        }
        return channel.put("channels", children);
    }

    /** A content item's views, likes and follows, the one named changed by the given step first (never below 0). */
    private synchronized JSONObject metrics(String id, String changed, int step) throws Exception {
        JSONObject c = find("content", id);
        if (c == null) return null;
        JSONObject metrics = new JSONObject();
        for (String kind : new String[] {"views", "likes", "follows"}) {
            int count = counts.computeIfAbsent(id + "." + kind, k -> c.optInt(kind));
            if (kind.equals(changed)) counts.put(id + "." + kind, count = Math.max(0, count + step));
            metrics.put(kind, count);
        }
        return new JSONObject().put("metrics", metrics);
    }

    private static JSONArray page(List<JSONObject> items, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), items.size());
        return new JSONArray(items.subList(from, Math.min(from + Math.max(limit, 0), items.size())));
    }

    private List<JSONObject> content() throws Exception {
        return values("content");
    }

    private List<JSONObject> values(String table) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject t = data.getJSONObject(table);
        for (Iterator<String> ids = t.keys(); ids.hasNext();) list.add(t.optJSONObject(ids.next()));
        return list;
    }

    /** A file of the data's, named by its server path (/files/...). */
    private File file(String serverPath) {
        return new File(dir, serverPath.substring(1));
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
