// Stand-in for the SDK's collector and growth servers (see server-protocol.md), for local runs and
// tests: java stubs/server/StandInServer.java [port] [data folder]. JDK only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInServer {
    /** Every line the server prints, in order, for tests to poll. */
    public final LinkedBlockingQueue<String> printed = new LinkedBlockingQueue<>();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data;
    private final Map<String, String> uids = new ConcurrentHashMap<>();          // paid -> last uid
    private final Map<String, Set<String>> fetched = new ConcurrentHashMap<>();  // paid -> "mid\ncid"

    private StandInServer(HttpServer http, ExecutorService pool, Path data) {
        this.http = http;
        this.pool = pool;
        this.data = data;
    }

    public static StandInServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        StandInServer s = new StandInServer(http, pool, dataDir.toAbsolutePath().normalize());
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        try {
            pool.submit(http::start).get(); // started from a daemon thread, its dispatcher is one too
        } catch (Exception e) {
            throw new IOException(e);
        }
        s.print("StandInServer listening on " + s.address());
        return s;
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/server/data"));
        Thread.currentThread().join();
    }

    private void print(String line) {
        System.out.println(line);
        printed.offer(line);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            String api = path.replaceFirst("^/api/devmode/", "/api/").replaceFirst("/$", "");
            Object out;
            if (method.equals("POST") && path.equals("/")) {
                out = collect(x.getRequestHeaders().getFirst("t"), body(in));
            } else if (method.equals("PUT") && api.startsWith("/api/")) {
                out = growth(api, body(in));
            } else if (method.equals("GET") && path.startsWith("/hooks/")) {
                print("hook " + path);
                out = Map.of();
            } else if (method.equals("GET")) {
                Path f = data.resolve(path.substring(1)).normalize();
                if (!f.startsWith(data) || !Files.isRegularFile(f)) out = null;
                else {
                    send(x, 200, type(f.toString()), Files.readAllBytes(f));
                    return;
                }
            } else out = null;
            if (out == null) send(x, 404, "application/json", bytes("{\"error\":\"not found\"}"));
            else send(x, 200, "application/json", bytes(json(out)));
        } catch (RuntimeException e) {
            send(x, 400, "application/json", bytes(json(Map.of("error", String.valueOf(e.getMessage())))));
        } finally {
            x.close();
        }
    }

    private Object collect(String t, Map<String, Object> b) {
        String paid = str(b.get("paid"));
        if ("u".equals(t)) {
            if (Boolean.TRUE.equals(b.get("deleteUser"))) {
                uids.remove(paid);
                fetched.remove(paid);
            } else if (b.containsKey("uid")) {
                uids.put(paid, str(b.get("uid")));
            }
        }
        print((t == null ? "?" : t) + " " + json(b));
        return Map.of();
    }

    private Object growth(String api, Map<String, Object> b) throws IOException {
        String paid = str(b.get("paid"));
        Set<String> done = fetched.computeIfAbsent(paid, k -> ConcurrentHashMap.newKeySet());
        List<Map<String, Object>> unfetched = new ArrayList<>();
        for (Object o : (List<?>) load("messages.json", List.of())) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            String key = str(m.get("mid")) + "\n" + str(m.get("cid"));
            if (api.equals("/api/inapp/getmessage")) {
                if (key.equals(str(b.get("mid")) + "\n" + str(b.get("cid")))) {
                    done.add(key);
                    return rewrite(m);
                }
            } else if (!done.contains(key)) {
                Map<String, Object> head = new LinkedHashMap<>();
                head.put("mid", m.get("mid"));
                head.put("cid", m.get("cid"));
                unfetched.add(head);
            }
        }
        switch (api) {
            case "/api/inapp/count": return Map.of("count", unfetched.size());
            case "/api/inapp/newUnFetched": return Map.of("metadata", unfetched);
            case "/api/user-personalization/gettags":
                Object tags = ((Map<?, ?>) load("tags.json", Map.of())).get(uids.getOrDefault(paid, ""));
                return Map.of("tags", json(Map.of("tags", tags instanceof List ? tags : List.of())));
            default: return null;
        }
    }

    /** Makes every imageUrl and action that starts with "/" a full URL on this server. */
    private Object rewrite(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, e) -> r.put((String) k, (k.equals("imageUrl") || k.equals("action"))
                    && e instanceof String s && s.startsWith("/") ? address() + s : rewrite(e)));
            return r;
        }
        if (v instanceof List<?> l) return l.stream().map(this::rewrite).toList();
        return v;
    }

    private Object load(String name, Object none) throws IOException {
        Path f = data.resolve(name);
        return Files.isRegularFile(f) ? parse(Files.readString(f)) : none;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(byte[] in) {
        Object v = parse(new String(in, StandardCharsets.UTF_8));
        if (!(v instanceof Map)) throw new IllegalArgumentException("body is not a JSON object");
        return (Map<String, Object>) v;
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": case "gif": case "webp": return "image/" + ext;
            case "jpg": case "jpeg": return "image/jpeg";
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String str(Object v) {
        return v == null ? "" : v instanceof String s ? s : json(v);
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Double ----

    static Object parse(String s) {
        Json p = new Json(s);
        Object v = p.value();
        p.ws();
        if (p.i < s.length()) throw p.err();
        return v;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection<?> l) {
            b.append('[');
            String sep = "";
            for (Object e : l) {
                b.append(sep);
                write(b, e);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Number n) {
            double d = n.doubleValue();
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
        } else if (v == null || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        b.append('"');
    }

    private static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        IllegalArgumentException err() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw err();
        }

        Object value() {
            ws();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        ws();
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do l.add(value()); while (eat(','));
                    expect(']');
                }
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : w.equals("true");
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                i = start;
                throw err();
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                } else if (i < s.length()) {
                    char e = s.charAt(i++);
                    int at = "\"\\/bfnrt".indexOf(e);
                    if (at >= 0) b.append("\"\\/\b\f\n\r\t".charAt(at));
                    else if (e == 'u' && i + 4 <= s.length()) {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else throw err();
                }
            }
            throw err();
        }
    }
}
