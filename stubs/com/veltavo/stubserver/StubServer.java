// Stands in for the app's backend (every MySeatApiClient host) and the outside web APIs that the
// app calls (Spotify Web API, Foursquare, the league stats API, Shopify's storefront GraphQL).
// A plain HTTP server on 127.0.0.1; requests arrive as /<original host>/<path>. Data lives in
// memory, seeded from seed.json beside this file.
package com.veltavo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    private static HttpServer server;

    /** Starts a fresh server (seed data reloaded) on 127.0.0.1; port 0 takes any free port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend = new Backend(loadSeed(server.getAddress().getPort()));
        OutsideApis outside = new OutsideApis(backend);
        server.createContext("/", exchange -> handle(exchange, backend, outside));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on http://127.0.0.1:" + port + "/");
    }

    /** The seed, its media host's files named at this server (http://127.0.0.1:PORT/<media host>/…), where the app fetches them. */
    private static JsonObject loadSeed(int port) throws IOException {
        String seed = new String(file("seed.json"), StandardCharsets.UTF_8);
        String media = JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("outside").get("media_url").getAsString();
        return JsonParser.parseString(seed.replace(media, "http://127.0.0.1:" + port + "/" + media.replaceFirst("^https?://", ""))).getAsJsonObject();
    }

    /** A file beside this class. */
    static byte[] file(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        if (in == null) {
            in = new FileInputStream(new File("stubs/com/veltavo/stubserver/" + name));
        }
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }

    /** One request: host, path segments, query and form parameters, raw body. */
    static final class Req {
        String method;
        String host;
        List<String> segs = new ArrayList<>();
        Map<String, String> q = new LinkedHashMap<>();
        String body;
        String auth;
        long me;

        String q(String key) {
            return q.get(key);
        }

        long qLong(String key) {
            try {
                return Long.parseLong(q.getOrDefault(key, "0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Thrown to answer with an error status and body. */
    static final class Fail extends RuntimeException {
        final int code;
        final JsonElement body;

        Fail(int code, JsonElement body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }
    }

    /** A status with a body (null body: no content). */
    static final class Res {
        final int code;
        final JsonElement body;
        byte[] png;

        Res(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex, Backend backend, OutsideApis outside) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            List<String> parts = new ArrayList<>(Arrays.asList(ex.getRequestURI().getRawPath().split("/")));
            parts.removeIf(String::isEmpty);
            r.host = parts.isEmpty() ? "" : parts.remove(0);
            for (String part : parts) {
                r.segs.add(decode(part));
            }
            parse(ex.getRequestURI().getRawQuery(), r.q);
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String trimmed = r.body.trim();
            if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                parse(r.body, r.q);
            }
            // Requests are served one at a time under the backend's lock, so, unlike the real
            // services, one slow request holds up all the others, and no handler sees the
            // in-memory data change while it runs.
            synchronized (backend) {
                res = outside.handles(r) ? outside.handle(r) : backend.handle(r);
            }
        } catch (Fail f) {
            res = new Res(f.code, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("detail", String.valueOf(e));
            res = new Res(500, err);
        }
        byte[] out = res.png != null ? res.png : res.body == null ? new byte[0] : res.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res.png != null ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(res.code, res.body == null ? -1 : out.length);
        if (res.body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) {
                continue;
            }
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
