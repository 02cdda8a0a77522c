// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// server itself. An HttpsServer on 127.0.0.1:443 answers every made-up API host the app names
// (they all resolve to this machine), routing by path only; it parses query strings, form,
// multipart and JSON bodies, identifies the caller (id + token, or a Bearer JWT) and serves the
// stored files under /uploads/. The endpoints live in AuthApi, VideoApi, UserApi, ChannelApi,
// PlaylistApi and WalletApi; the data in Store, seeded from seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** Every picture and video URL the server sends starts with this. */
    public static final String FILES = "https://storage.app.example/uploads/";
    static final long JWT_SECONDS = 24 * 3600;

    private static final Store STORE = new Store();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static final byte[] SECRET = new byte[32];
    private static boolean started;

    static {
        new SecureRandom().nextBytes(SECRET);
        AuthApi.routes();
        VideoApi.routes();
        UserApi.routes();
        ChannelApi.routes();
        PlaylistApi.routes();
        WalletApi.routes();
    }

    private Backend() {
    }

    /** Starts the server once per JVM, seeded from seed.json. */
    public static synchronized void start() {
        if (started) return;
        reset();
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            File p12 = new File(System.getProperty("testTlsDir", "target/test-tls"), "server.p12");
            try (InputStream in = new FileInputStream(p12)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // The loopback address that the build's hosts file maps the app's host names to.
            String address = System.getProperty("backendAddress", "127.0.0.1");
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", Backend::serve);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (BindException e) {
            System.err.println("backend: port 443 is already in use (a backend started earlier); not starting another");
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start: " + e, e);
        }
        started = true;
    }

    /** Puts the store back to the seed. */
    public static synchronized void reset() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("backend: /backend/seed.json is not on the classpath");
            STORE.load(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend: bad seed.json: " + e, e);
        }
    }

    public static Store store() {
        return STORE;
    }

    // ---- routing ----

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segments = path.substring(1).split("/");
            this.handler = handler;
        }

        /** The {name} parts of the path, or null when the path does not fit. */
        Map<String, String> match(String[] parts) {
            if (parts.length != segments.length) return null;
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{")) vars.put(segments[i].substring(1, segments[i].length() - 1), parts[i]);
                else if (!segments[i].equals(parts[i])) return null;
            }
            return vars;
        }
    }

    /** Registers an endpoint; the first route that fits a request wins, so literal paths go before {vars}. */
    static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path, handler));
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                serveFile(ex, path.substring("/uploads/".length()));
                return;
            }
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            Route route = null;
            Map<String, String> vars = null;
            boolean pathKnown = false;
            for (Route rt : ROUTES) {
                Map<String, String> m = rt.match(parts);
                if (m == null) continue;
                pathKnown = true;
                if (rt.method.equals(ex.getRequestMethod())) {
                    route = rt;
                    vars = m;
                    break;
                }
            }
            if (route == null) {
                send(ex, pathKnown ? 405 : 404, fail("No such endpoint: " + ex.getRequestMethod() + " " + path));
                return;
            }
            Req req = new Req(ex, vars);
            Object out;
            try {
                synchronized (STORE) {
                    out = route.handler.handle(req);
                }
            } catch (NoSession e) {
                out = fail(103, "Your session has expired. Please sign in again.");
            } catch (Exception e) {
                e.printStackTrace();
                out = fail("Server error: " + e);
            }
            send(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Files received at run time first, then the ones shipped in stubs/backend/uploads/ (and its policies/). */
    private static void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data = null;
        if (name.matches("(policies/)?[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            Store.Upload up;
            synchronized (STORE) {
                up = STORE.uploads.get(name);
            }
            if (up != null) {
                data = up.bytes;
            } else {
                try (InputStream in = Backend.class.getResourceAsStream("/backend/uploads/" + name)) {
                    if (in != null) data = in.readAllBytes();
                }
            }
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(name));
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    // ---- requests ----

    /** Thrown by Req.needUser(); the server answers error_code 103, which makes the app sign out. */
    static final class NoSession extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** One parsed request: query and body fields together in params, file parts in files, a JSON body in json. */
    static final class Req {
        final String method;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Store.Upload> files = new HashMap<>();
        final Map<String, String> vars;
        JSONObject json = new JSONObject();
        private final String authorization;

        Req(HttpExchange ex, Map<String, String> vars) throws IOException {
            this.method = ex.getRequestMethod();
            this.vars = vars;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            this.authorization = auth == null ? "" : auth.trim();
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            if (body.length == 0) return;
            String lower = type.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (lower.startsWith("multipart/form-data")) {
                parseMultipart(body, type);
            } else if (lower.contains("json")) {
                try {
                    Object v = new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
                    if (v instanceof JSONObject) json = (JSONObject) v;
                } catch (JSONException ignored) {
                    // a GET from Volley may carry "{}" or nothing; anything unreadable is ignored
                }
            }
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    params.put(k, v);
                }
            }
        }

        /** multipart/form-data as Apache httpmime and OkHttp write it: text parts to params, file parts to files. */
        private void parseMultipart(byte[] body, String type) {
            String boundary = null;
            for (String p : type.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
            if (boundary == null) return;
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the boundary
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0 || headersEnd > next) break;
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int contentStart = headersEnd + 4, contentEnd = next - 2; // CRLF before the boundary
                String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
                if (name != null && contentEnd >= contentStart) {
                    if (fileName != null) {
                        Store.Upload up = new Store.Upload();
                        up.fileName = fileName;
                        up.bytes = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
                        files.put(name, up);
                    } else {
                        params.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String headerParam(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** A field's value, trimmed; "" when absent. */
        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int intParam(String key, int fallback) {
            return param(key).matches("-?\\d{1,9}") ? Integer.parseInt(param(key)) : fallback;
        }

        /** A numeric {name} of the path; 0 when it is not a number. */
        int var(String key) {
            return toInt(vars.get(key));
        }

        /** The caller: id + session token, a JWT sent as the token field, or the Bearer JWT; null if none is valid. */
        Store.User user() {
            String token = param("token");
            Store.User u = STORE.user(intParam("id", 0));
            if (u != null && !token.isEmpty() && token.equals(u.token)) return u;
            u = jwtUser(token);
            if (u == null && authorization.startsWith("Bearer ")) u = jwtUser(authorization.substring(7).trim());
            return u;
        }

        Store.User needUser() {
            Store.User u = user();
            if (u == null) throw new NoSession();
            return u;
        }
    }

    /** A number, or 0 for anything else. */
    static int toInt(String s) {
        return s != null && s.trim().matches("-?\\d{1,9}") ? Integer.parseInt(s.trim()) : 0;
    }

    /** skip/take paging; take falls back to the endpoint's page size. */
    static <T> List<T> page(List<T> all, Req r, int defaultTake) {
        int skip = Math.max(0, r.intParam("skip", 0));
        int take = r.intParam("take", defaultTake);
        if (take <= 0) take = defaultTake;
        if (skip >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(skip, Math.min(all.size(), skip + take)));
    }

    // ---- JWT (HS256) and session tokens ----

    /** A signed JWT for the user: {"sub": id, "iat", "exp"}. */
    public static String jwtFor(int userId) {
        long now = Store.now();
        String head = b64(obj("alg", "HS256", "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        String claims = b64(obj("sub", String.valueOf(userId), "iat", now, "exp", now + JWT_SECONDS)
                .toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + claims + "." + sign(head + "." + claims);
    }

    /** The user a JWT names, if its signature is ours and it has not expired. */
    static Store.User jwtUser(String jwt) {
        String[] p = jwt.split("\\.");
        if (p.length != 3) return null;
        byte[] expected = sign(p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, p[2].getBytes(StandardCharsets.US_ASCII))) return null;
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
            if (claims.optLong("exp") <= Store.now()) return null;
            return STORE.user(claims.optInt("sub"));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A random token (session tokens, reset tokens). */
    static String randomToken() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return b64(b);
    }

    // ---- JSON ----

    /** A JSON object from key/value pairs; null values become "" (the app reads JSON null as "null"). */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key + ": " + e.getMessage());
        }
        return o;
    }

    static <T> JSONArray array(List<T> items, Function<T, Object> f) {
        JSONArray a = new JSONArray();
        for (T t : items) a.put(f.apply(t));
        return a;
    }

    static JSONObject ok(String message) {
        return obj("success", true, "message", message);
    }

    static JSONObject fail(String message) {
        return obj("success", false, "error_messages", message);
    }

    static JSONObject fail(int code, String message) {
        return obj("success", false, "error_code", code, "error_messages", message);
    }

    /** A file name, or an outside URL as given (social avatars), as an absolute URL. */
    static String url(String name) {
        if (name == null || name.isEmpty()) return "";
        return name.startsWith("http://") || name.startsWith("https://") ? name : FILES + name;
    }

    static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }
}
