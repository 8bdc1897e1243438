package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the app's backend, which can't be had: a small HTTPS server on 127.0.0.1:443
 * that answers every host name the app calls (stubs/backend/hosts points them here, and the
 * test JVM trusts its certificate, made by build/prepare.sh). It keeps its state in memory,
 * seeded from stubs/backend/seed.json, and computes each answer from that state and the
 * form that the app posts, dispatching on the form's "test" (and "flag" / "setting").
 */
public class Backend {
    private static Backend running;

    private final HttpsServer server;

    public static synchronized Backend start() throws Exception {
        if (running == null) running = new Backend();
        return running;
    }

    private Backend() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] body;
            String type = "application/json; charset=utf-8";
            int status = 200;
            synchronized (this) {
                Object reply = answer(host, path, form);
                if (reply == null) {
                    status = 404;
                    body = new byte[0];
                } else if (reply instanceof byte[]) {
                    body = (byte[]) reply;
                    type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
                } else {
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** The answer to one request: a JSONObject, a byte[] (page, image) or null for "no such page". */
    private Object answer(String host, String path, Map<String, String> form) throws Exception {
        return null;
    }

    private static Map<String, String> parseForm(String encoded) throws Exception {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
