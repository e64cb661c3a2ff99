package com.velvozo.ad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad, tracking, DMP and error-report servers that the library's fixed URLs name
 * (hosts mapped to 127.0.0.1 by stubs/hosts). It answers HTTPS on 443 and HTTP on 80:
 * <ul>
 * <li>an ad request (a path ending in app.json, with z=ZONE): the file zones/ZONE.json of the data
 * folder, or {"result":"0"} for a zone that has none;</li>
 * <li>a VAST request (a path ending in vast.xml, with z=ZONE): the file vast/ZONE.xml, or 404;</li>
 * <li>a path /status/NNN: an empty answer with that status code;</li>
 * <li>any other path that names a file of the data folder: that file (creatives, third-party
 * tracking lists);</li>
 * <li>every other path: 200 with an empty body.</li>
 * </ul>
 * Every request is kept, so a test can read what was sent.
 */
public class AdServer {

    /** One request that reached the server. */
    public static class Request {
        public final String method;
        public final String host;
        public final String uri;
        public final String body;

        Request(String method, String host, String uri, String body) {
            this.method = method;
            this.host = host;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + uri;
        }
    }

    private final Path data;
    private final List<Request> requests = new ArrayList<Request>();
    private HttpsServer https;
    private HttpServer http;

    public AdServer(Path data) {
        this.data = data;
    }

    /**
     * Starts both listeners on 127.0.0.1; the key store is a PKCS12 file with password "adserver".
     * The JDK's own TLS provider serves. Its classes set themselves up once per JVM from the
     * providers that come first; where another one (Robolectric's Conscrypt) comes first, that set-up
     * fails, so it is done here with that provider set aside for the moment.
     */
    public void start(Path keyStore, int httpsPort, int httpPort) throws Exception {
        Provider first = Security.getProviders()[0];
        boolean setAside = !"SUN".equals(first.getName());
        if (setAside) Security.removeProvider(first.getName());
        try {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
        } finally {
            if (setAside) Security.insertProviderAt(first, 1);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, "adserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "adserver".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    public synchronized void clear() {
        requests.clear();
    }

    /** Waits up to timeoutMillis for a request that matches, and returns it, or null. */
    public Request await(Predicate<Request> match, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (this) {
            while (true) {
                for (Request r : requests) {
                    if (match.test(r)) return r;
                }
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) return null;
                wait(left);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        String uri = ex.getRequestURI().toString();
        synchronized (this) {
            requests.add(new Request(ex.getRequestMethod(), host == null ? "" : host.replaceFirst(":\\d+$", ""), uri, body));
            notifyAll();
        }
        String path = ex.getRequestURI().getPath();
        String zone = param(ex.getRequestURI().getRawQuery(), "z");
        int status = 200;
        byte[] out = new byte[0];
        if (path.endsWith("app.json")) {
            Path f = zone == null ? null : file("zones/" + zone + ".json");
            out = f != null ? Files.readAllBytes(f) : "{\"result\":\"0\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("vast.xml")) {
            Path f = zone == null ? null : file("vast/" + zone + ".xml");
            if (f != null) out = Files.readAllBytes(f);
            else status = 404;
        } else if (path.matches("/status/\\d{3}")) {
            status = Integer.parseInt(path.substring(8));
        } else {
            Path f = file(path.substring(1));
            if (f != null) out = Files.readAllBytes(f);
        }
        ex.getResponseHeaders().set("Content-Type", type(path));
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Path file(String relative) {
        if (relative.isEmpty()) return null;
        Path f = data.resolve(relative).normalize();
        return f.startsWith(data) && Files.isRegularFile(f) ? f : null;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String type(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".xml")) return "text/xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".html")) return "text/html";
        return "text/plain";
    }

    /** Runs the server by itself: AdServer DATA_FOLDER KEYSTORE, until it is stopped. */
    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(Paths.get(args[0]).toAbsolutePath().normalize());
        server.start(Paths.get(args[1]), 443, 80);
        System.out.println("ad server stand-in on 127.0.0.1:443 (HTTPS) and :80 (HTTP), data " + args[0]);
    }
}
