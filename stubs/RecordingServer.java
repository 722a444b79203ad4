/*
 * Stand-in for the recording server that the SDK talks to (check, settings, init, update,
 * event batches and recording uploads) -- not the real server. It is a small working HTTP
 * server on 127.0.0.1 built on the JDK's com.sun.net.httpserver: every reply is computed
 * from its own state (API key, ids it handed out, options it was started with), and it keeps
 * what it receives so tests can ask for it through held() or GET /state.
 */
package com.cyvazo.sdk.smartlook.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingServer {

    /** Thrown by handlers to end a request with an error status. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final Set<String> POST_PATHS = Set.of("/api/v1/check", "/api/v1/settings",
            "/api/v1/init", "/api/v1/update", "/rec/v1/events", "/rec/v1/record");

    private final String apiKey;
    private boolean mobileData = true;
    private boolean apiConsent = true;
    private boolean recordingAllowed = true;
    private final boolean analyticsAllowed = true;

    private HttpServer server;
    private ExecutorService executor;
    private int port;

    private final Set<String> vids = new HashSet<>();
    private final Set<String> sids = new HashSet<>();
    private final Set<String> rids = new HashSet<>();
    private final JSONArray visitors = new JSONArray();
    private final JSONArray sessions = new JSONArray();
    private final JSONArray records = new JSONArray();
    private final JSONArray settings = new JSONArray();
    private final JSONArray updates = new JSONArray();
    private final JSONArray batches = new JSONArray();
    private final JSONArray recordings = new JSONArray();

    public RecordingServer(String apiKey) {
        this.apiKey = apiKey;
    }

    public RecordingServer mobileData(boolean allowed) { this.mobileData = allowed; return this; }
    public RecordingServer apiConsent(boolean allowed) { this.apiConsent = allowed; return this; }
    public RecordingServer recordingAllowed(boolean allowed) { this.recordingAllowed = allowed; return this; }

    public RecordingServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "recording-server-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** Deep copy of everything the server holds. */
    public synchronized JSONObject held() {
        try {
            JSONObject all = new JSONObject();
            all.put("visitors", visitors);
            all.put("sessions", sessions);
            all.put("records", records);
            all.put("settings", settings);
            all.put("updates", updates);
            all.put("batches", batches);
            all.put("recordings", recordings);
            return new JSONObject(all.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String detail = "";
        String reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JSONObject out;
            if (path.equals("/state")) {
                requireMethod(method, "GET");
                out = held();
            } else {
                if (!POST_PATHS.contains(path)) throw new Fail(404, "not found");
                requireMethod(method, "POST");
                switch (path) {
                    case "/api/v1/check": out = check(jsonObject(body)); break;
                    case "/api/v1/settings": out = settings(jsonObject(body)); break;
                    case "/api/v1/init": out = init(jsonObject(body), query); break;
                    case "/api/v1/update": out = update(jsonObject(body)); break;
                    case "/rec/v1/events": {
                        JSONArray events = jsonArray(body);
                        out = events(events, query);
                        detail = " (" + events.length() + " events)";
                        break;
                    }
                    case "/rec/v1/record": {
                        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                        out = record(parts, query);
                        byte[] video = parts.get("video_data");
                        detail = " (" + (video == null ? 0 : video.length) + " video bytes)";
                        break;
                    }
                    default: throw new Fail(404, "not found");
                }
            }
            reply = path.equals("/state") ? out.toString(2) : out.toString();
        } catch (Fail f) {
            status = f.status;
            reply = error(f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error(String.valueOf(e));
        }
        System.out.println("[stub] " + method + " " + path + " -> " + status + detail);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized JSONObject check(JSONObject body) throws Exception {
        requireKey(body.optString("key", null));
        String vid = body.optString("vid", "");
        if (!vids.contains(vid)) {
            vid = newId("v");
            vids.add(vid);
            visitors.put(vid);
        }
        JSONObject recording = new JSONObject().put("ok", recordingAllowed)
                .put("writerHost", url()).put("sensitive", false);
        JSONObject analytics = new JSONObject().put("ok", analyticsAllowed).put("writerHost", url());
        JSONObject options = new JSONObject().put("storeGroup", "default").put("mobileFramerate", 2)
                .put("mobileBitrate", 100000).put("mobileTargetHeight", 720)
                .put("maxRecordDuration", 600).put("mobileData", mobileData);
        JSONObject consent = new JSONObject().put("ip", false).put("api", apiConsent).put("forms", false);
        return ok().put("vid", vid).put("recording", recording).put("analytics", analytics)
                .put("options", options).put("consent", consent);
    }

    private synchronized JSONObject settings(JSONObject body) throws Exception {
        requireKey(body.optString("key", null));
        settings.put(body);
        return ok();
    }

    private synchronized JSONObject init(JSONObject body, Map<String, String> query) throws Exception {
        requireKey(body.optString("key", null));
        requireKnown(vids, body.optString("vid", ""), "vid");
        String sid = query.getOrDefault("sid", "");
        if (!sids.contains(sid)) {
            sid = newId("s");
            sids.add(sid);
            sessions.put(sid);
        }
        String rid = newId("r");
        rids.add(rid);
        records.put(new JSONObject().put("sid", sid).put("rid", rid));
        return ok().put("sid", sid).put("rid", rid).put("playUrl", url() + "/play/" + sid);
    }

    private synchronized JSONObject update(JSONObject body) throws Exception {
        requireKnown(vids, body.optString("vid", ""), "vid");
        updates.put(body);
        return ok();
    }

    private synchronized JSONObject events(JSONArray events, Map<String, String> query) throws Exception {
        requireKey(query.get("key"));
        requireKnown(rids, query.get("rid"), "rid");
        requireKnown(sids, query.get("sid"), "sid");
        requireKnown(vids, query.get("vid"), "vid");
        batches.put(new JSONObject().put("query", new JSONObject(query)).put("events", events));
        return ok();
    }

    private synchronized JSONObject record(Map<String, byte[]> parts, Map<String, String> query) throws Exception {
        requireKnown(rids, query.get("rid"), "rid");
        requireKnown(vids, query.get("vid"), "vid");
        byte[] video = parts.get("video_data");
        recordings.put(new JSONObject().put("query", new JSONObject(query))
                .put("video_bytes", video == null ? 0 : video.length)
                .put("event_data", text(parts.get("event_data")))
                .put("record_data", text(parts.get("record_data"))));
        return ok();
    }

    // ---------------------------------------------------------------- helpers

    private void requireKey(String key) throws Fail {
        if (key == null || !key.equals(apiKey)) throw new Fail(401, "invalid api key");
    }

    private static void requireKnown(Set<String> known, String id, String what) throws Fail {
        if (id == null || !known.contains(id)) throw new Fail(400, "unknown " + what + ": " + id);
    }

    private static void requireMethod(String method, String expected) throws Fail {
        if (!expected.equals(method)) throw new Fail(405, "method not allowed");
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message).toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    private static JSONObject jsonObject(byte[] body) throws Fail {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(400, "body is not a JSON object: " + e.getMessage());
        }
    }

    private static JSONArray jsonArray(byte[] body) throws Fail {
        try {
            return new JSONArray(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(400, "body is not a JSON array: " + e.getMessage());
        }
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Splits a multipart/form-data body into named parts; bytes pass through ISO-8859-1 unchanged. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) throws Fail {
        String boundary = null;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null || boundary.isEmpty()) throw new Fail(400, "expected multipart/form-data with a boundary");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = all.indexOf(delimiter);
        if (pos < 0) throw new Fail(400, "multipart boundary not found in body");
        while (true) {
            pos += delimiter.length();
            if (all.startsWith("--", pos)) break;                    // closing boundary
            int next = all.indexOf("\r\n" + delimiter, pos);
            if (next < 0) throw new Fail(400, "multipart body is not terminated");
            String part = all.substring(pos, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) throw new Fail(400, "multipart part without headers");
            String name = null;
            for (String header : part.substring(0, split).split("\r\n")) {
                if (!header.toLowerCase().startsWith("content-disposition:")) continue;
                for (String attr : header.split(";")) {
                    String a = attr.trim();
                    if (a.startsWith("name=")) name = a.substring(5).replace("\"", "");
                }
            }
            if (name != null) parts.put(name, part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
            pos = next + 2;
        }
        return parts;
    }

    // ---------------------------------------------------------------- standalone

    public static void main(String[] args) throws Exception {
        int port = 8099;
        String key = "demo-key";
        boolean mobile = true, consent = true, recording = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--key": key = args[++i]; break;
                case "--no-mobile-data": mobile = false; break;
                case "--no-api-consent": consent = false; break;
                case "--no-recording": recording = false; break;
                default: throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        RecordingServer server = new RecordingServer(key).mobileData(mobile).apiConsent(consent)
                .recordingAllowed(recording).start(port);
        System.out.println("[stub] recording server stand-in listening on " + server.url() + " (key " + key + ")");
        Thread.currentThread().join();
    }
}
