/*
 * Stand-in for the app's CMS server (the real one can't be had here): a small HTTP server on
 * 127.0.0.1 that serves the APIs the app calls from a folder of sample content.
 *  - GET/HEAD/POST of a path serves the file of that path under the content folder (a folder
 *    serves its index.json; a missing ".json" is added), with Last-Modified and X-Last-Modified
 *    set to the file's modification time. "{{base}}" in text files becomes this server's URL.
 *  - POST .../auth answers {"token": t, "data": {"token": t}} with a fresh bearer token.
 *  - Paths under /v2/ and /beacons need "Authorization: Bearer <token>" (else 401).
 *  - POST .../heatmap keeps the posted body (see received()) and logs it.
 *  - Every request is logged and kept as "METHOD path" (see requests()).
 * Run: java stubs/cmsserver/CmsServer.java [port (8085)] [content folder (stubs/cms-content)]
 * Tests: CmsServer server = CmsServer.start(0, dir); server.getBaseUrl(); server.stop();
 */
package cmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CmsServer {

    private final File root;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean failing = false;

    private CmsServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static CmsServer start(int port, File root) throws IOException {
        CmsServer cms = new CmsServer(port, root);
        cms.server.start();
        return cms;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** While set, every request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Bodies posted to heatmap paths, as "path body". */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Every request so far, as "METHOD path". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            byte[] body = readAll(exchange.getRequestBody());
            System.out.println(method + " " + path);
            requests.add(method + " " + path);
            if (failing) {
                send(exchange, 500, json("{\"error\":\"server failure\"}"), null);
            } else if (method.equals("POST") && path.endsWith("/auth")) {
                if (body.length == 0) {
                    send(exchange, 401, json("{\"error\":\"missing key\"}"), null);
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, json("{\"token\":\"" + token + "\",\"data\":{\"token\":\"" + token + "\"}}"), new Date());
            } else if (needsToken(path) && !tokens.contains(bearer(exchange))) {
                send(exchange, 401, json("{\"error\":\"not authorized\"}"), null);
            } else if (method.equals("POST") && path.endsWith("/heatmap")) {
                String text = new String(body, StandardCharsets.UTF_8);
                received.add(path + " " + text);
                System.out.println("received " + text);
                send(exchange, 200, json("{\"success\":true}"), new Date());
            } else {
                File file = fileFor(path);
                if (file == null) {
                    send(exchange, 404, json("{\"error\":\"not found\"}"), null);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                    send(exchange, 200, content(file), new Date(file.lastModified()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private boolean needsToken(String path) {
        return path.startsWith("/v2/") || path.startsWith("/beacons");
    }

    private String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    /** The file for a URL path, kept inside the content folder; null if there is none. */
    private File fileFor(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)) return null;
        if (file.isDirectory()) file = new File(file, "index.json");
        if (!file.isFile()) file = new File(file.getPath() + ".json");
        return file.isFile() ? file : null;
    }

    private byte[] content(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (name.endsWith(".json") || name.endsWith(".kml") || name.endsWith(".html")) {
            return new String(bytes, StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    private void send(HttpExchange exchange, int status, byte[] body, Date lastModified) throws IOException {
        if (lastModified != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(lastModified);
            exchange.getResponseHeaders().set("Last-Modified", date);
            exchange.getResponseHeaders().set("X-Last-Modified", date);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".kml")) return "application/vnd.google-earth.kml+xml";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File dir = new File(args.length > 1 ? args[1] : "stubs/cms-content");
        CmsServer cms = start(port, dir);
        System.out.println("CMS stand-in serving " + cms.root + " at " + cms.getBaseUrl());
    }
}
