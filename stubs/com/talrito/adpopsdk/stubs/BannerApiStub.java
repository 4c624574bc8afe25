/*
 * Stand-in for the ad SDK's banner API and for a file server, which can't be had here. It is not the real API:
 * a small HTTP server on 127.0.0.1, at a free port, that answers the banner request (any path not served as a
 * file; Loader.requestBottomBaner reaches it through the JVM's http.proxyHost and http.proxyPort settings)
 * with a small HTML banner built from the parameters in the request's body, and serves the files put into it
 * for Loader.loading to download.
 */
package com.talrito.adpopsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BannerApiStub {
    private final HttpServer server;

    public BannerApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = parse(readAll(exchange.getRequestBody()));
            String html = "<html><body><div style=\"width:" + params.get("bannerWidth") + "px;height:"
                    + params.get("bannerHeight") + "px\">Ad for " + params.get("idPublisher") + "</div></body></html>";
            send(exchange, html.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves body at path; returns the file's URL. */
    public String serve(String path, byte[] body) {
        server.createContext(path, exchange -> send(exchange, body));
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
