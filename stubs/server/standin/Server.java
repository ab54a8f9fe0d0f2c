/*
 * Stand-in server for every https://NAME.example host the app talks to (the real servers can't be
 * had here). One JDK HttpServer on 127.0.0.1 answers them all: Route sends each https://HOST/path
 * to http://127.0.0.1:PORT/HOST/path, and the host's class computes the answer from the data in
 * memory, which a test or the start seeds from JSON ({"rpg": {...}, "work": {...}, "rel": {...},
 * "spirit": {...}}).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Server {
    private static Server one;

    private final HttpServer http;
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    private JSONObject data = new JSONObject();
    /** "HOST METHOD /path?query" of every request, oldest first. */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private Server() throws IOException {
        hosts.put("rpg-api.example", new RpgHost());
        hosts.put("rpg-web.example", new PageHost());
        WorkHost work = new WorkHost();
        hosts.put("tasks-backend.example", work);
        hosts.put("tasks.example", work);
        hosts.put("rel-api.example", new RelHost());
        hosts.put("spirit-sync.example", new SpiritHost());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server once and routes the .example hosts to it. */
    public static synchronized Server get() {
        if (one == null) {
            try { one = new Server(); } catch (IOException e) { throw new IllegalStateException(e); }
        }
        Route.to(one.http.getAddress().getPort());
        return one;
    }

    /** Replaces all data with the given JSON and forgets the request log. */
    public synchronized Server seed(String json) {
        try {
            data = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        log.clear();
        return this;
    }

    /** The live data of one host group ("rpg", "work", "rel", "spirit"), made when missing. */
    public synchronized JSONObject data(String section) {
        JSONObject o = data.optJSONObject(section);
        if (o == null) {
            o = new JSONObject();
            try { data.put(section, o); } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
        }
        return o;
    }

    public List<String> log() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI u = ex.getRequestURI();
            String raw = u.getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            String path = slash < 0 ? "/" : raw.substring(slash);
            Request r = new Request(host, ex.getRequestMethod(), path, u.getRawQuery(),
                    ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            log.add(host + " " + r.method + " " + path + (r.query == null ? "" : "?" + r.query));
            Host h = hosts.get(host);
            synchronized (this) {
                reply = h == null ? Reply.text(404, "no such host") : h.handle(r, this);
            }
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        for (Map.Entry<String, List<String>> e : reply.headers.entrySet())
            for (String v : e.getValue()) ex.getResponseHeaders().add(e.getKey(), v);
        byte[] out = reply.body;
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        ex.close();
    }

    /** One request as a host sees it. */
    public static final class Request {
        public final String host, method, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] bytes;

        Request(String host, String method, String path, String query,
                Map<String, List<String>> headers, byte[] bytes) {
            this.host = host; this.method = method; this.path = path; this.query = query;
            this.headers = headers; this.bytes = bytes;
        }

        public String body() { return new String(bytes, StandardCharsets.UTF_8); }

        public JSONObject json() throws org.json.JSONException { return bytes.length == 0 ? new JSONObject() : new JSONObject(body()); }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
                    return e.getValue().get(0);
            return null;
        }

        /** A query parameter, or null. */
        public String param(String name) {
            if (query == null) return null;
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                if (k.equals(name)) return i < 0 ? "" : java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            }
            return null;
        }

        /** The value of one cookie the client sent, or null. */
        public String cookie(String name) {
            String all = header("Cookie");
            if (all == null) return null;
            for (String c : all.split(";")) {
                String t = c.trim();
                if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
            }
            return null;
        }
    }

    /** A host's answer. */
    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            if (type != null) header("Content-Type", type);
        }

        public static Reply json(int status, Object body) {
            return new Reply(status, String.valueOf(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply text(int status, String body) {
            return new Reply(status, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        public Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    /** One group of hosts. */
    interface Host {
        Reply handle(Request r, Server s) throws Exception;
    }
}
