// Stand-in for the Atlas back end, which can't be had here: an HTTP server on 127.0.0.1 that
// checks the signed headers of POST /user/initial_info and /user/device_info as AtlasRequest
// makes them, and keeps each accepted JSON body by path.
package net.talveren.atlas.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AtlasBackend {

    private static final List<String> PATHS = List.of("/user/initial_info", "/user/device_info");

    private final String mAppId;
    private final String mConsumerSecret;
    private final Map<String, String> mBodies = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public AtlasBackend(String appId, String consumerSecret) throws IOException {
        mAppId = appId;
        mConsumerSecret = consumerSecret;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The last accepted body for the path, or null. */
    public String getBody(String path) {
        return mBodies.get(path);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (!"POST".equals(exchange.getRequestMethod()) || !PATHS.contains(path)) {
            answer(exchange, 404, error(404, "Not Found: " + path));
            return;
        }
        String accessKey = exchange.getRequestHeaders().getFirst("X-Auth-Access-Key");
        String expectedKey = Base64.getEncoder().encodeToString(mAppId.getBytes(StandardCharsets.UTF_8));
        if (!expectedKey.equals(accessKey)) {
            answer(exchange, 401, error(401001, "Invalid Access Key"));
            return;
        }
        String file = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        String signed = String.join("\n", "POST", file,
                String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-Nonce")),
                String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-Date")),
                body);
        if (!sign(signed).equals(exchange.getRequestHeaders().getFirst("X-Auth-Signature"))) {
            answer(exchange, 401, error(401002, "Invalid Signature"));
            return;
        }
        mBodies.put(path, body);
        answer(exchange, 200, "{\"result\":\"OK\"}");
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mConsumerSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int code, String message) {
        return "{\"result\":\"NG\",\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
