/*
 * Serves every request through one handler. It merges the query and the body into one form map,
 * logs it, and, under the object's lock, picks an answer by host, path and the form's test code.
 * Account requests go to other classes once the id and the password, sent with a leading "6",
 * match. start creates the server only once, and each call reloads seed.json and clears the
 * accounts, logs, outbox and records, so every start begins from the seed. Image paths get one
 * placeholder image, and unknown requests get 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
    private static final String PORTAL = "app3.citylot.example";
    private static final String GEODATA = "https://" + PORTAL + "/portal/geodata.php";
    static final String ADVERTS = "www.app-assets.example";
    private static Backend running;

    private final HttpsServer server;
    private final byte[] placeholderImage;
    private final Random random = new Random();

    public JSONObject seed;
    /** Accounts by the id that the app sends ("6" + username). */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Each request received, in order: the host, the path and the form. */
    public final List<Map<String, String>> requests = new ArrayList<>();
    /** The e-mails that the backend has sent: "to", "subject" and "body". */
    public final List<Map<String, String>> outbox = new ArrayList<>();
    /** The ids of the adverts clicked. */
    public final List<String> advertClicks = new ArrayList<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>();

    /** Starts the server once, and (re)sets its state to the seed data. */
    public static synchronized Backend start() throws Exception {
        if (running == null) running = new Backend();
        running.reseed();
        return running;
    }

    public synchronized Account account(String username) {
        return accounts.get("6" + username);
    }

    /** The requests received so far whose form has the given "test". */
    public synchronized List<Map<String, String>> requests(String test) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (test.equals(request.get("test"))) found.add(request);
        }
        return found;
    }

    private synchronized void reseed() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        accounts.clear();
        requests.clear();
        outbox.clear();
        advertClicks.clear();
        records.clear();
        JSONArray seedAccounts = seed.getJSONArray("accounts");
        for (int i = 0; i < seedAccounts.length(); i++) {
            Account account = new Account(seedAccounts.getJSONObject(i));
            accounts.put(account.id(), account);
        }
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
        placeholderImage = Files.readAllBytes(Paths.get("stubs/backend/placeholder.png"));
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
                    type = path.matches(".*\\.(png|jpe?g)") ? "image/png" : "text/html; charset=utf-8";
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
        Map<String, String> request = new HashMap<>(form);
        request.put("host", host);
        request.put("path", path);
        requests.add(request);
        if (path.matches(".*\\.(png|jpe?g)")) return placeholderImage;
        String test = form.getOrDefault("test", "");
        if (host.equals(PORTAL) && path.equals("/portal/main.php")) {
            switch (test) {
                case "2": return register(form);
                case "3": return login(form);
                case "5": return resetPassword(form);
            }
        }
        if (host.equals(PORTAL) && path.equals("/portal/geodata.php")) return findZone(form);
        if (host.equals(ADVERTS) && path.equals("/advert/main.php")) return Parking.advert(this, form);
        JSONObject council = council(host.substring(0, host.indexOf('.')));
        if (council != null && path.matches("/(flexi|app)/main\\.php")) {
            Account account = accounts.get(form.get("id"));
            // The settings screens send the password as "oldpass" (their "secret" and "pass" are
            // the new IC and password), and Settings checks it.
            if (account != null && test.matches("[67]")) return Settings.handle(this, council, account, form);
            // The password comes as "secret", or as "pass" from some screens (the receipt e-mail).
            if (account == null || !("6" + account.password).equals(form.getOrDefault("secret", form.get("pass")))) {
                return new JSONObject().put("status", "fail").put("msg", "Please log in again.");
            }
            switch (test) {
                case "1": return Parking.account(this, council, account, form);
                case "28": return Parking.pay(this, council, account, form);
                case "4": return Compounds.handle(this, council, account, form);
                case "40": case "42": return Reload.handle(this, council, account, form);
                case "17": case "18": case "19": case "33": return Transfers.handle(this, council, account, form);
                case "20": case "22": case "25": case "29": case "31": return Receipts.handle(this, council, account, form);
                // The locations list and the compound history both send test=21; only the first
                // sends app_web "Android".
                case "21": return "Android".equals(form.get("app_web"))
                        ? Gated.handle(this, council, account, form) : Receipts.handle(this, council, account, form);
                case "51": return Gated.handle(this, council, account, form);
            }
        }
        if (host.equals("www.citypay.example") && path.startsWith("/payment/")) return Reload.payment(this, path, form);
        if (host.equals("pay.gateway.example")) return Reload.gateway(this, path, form);
        return null;
    }

    /** Records of one kind that an area of the backend keeps (cleared with the rest of the state). */
    public synchronized List<JSONObject> records(String kind) {
        return records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** The payment gateway's stand-in answers unpaid; only a test's own call marks a payment paid. */
    public synchronized void markPaid(String reference) throws Exception {
        Reload.markPaid(this, reference);
    }

    /** Hands the backend an SMS that the phone sent to its number, as the SMS network would. */
    public synchronized void receiveSms(String from, String text) throws Exception {
        Settings.receiveSms(this, from, text);
    }

    /** The seed's council whose domain is the first label of a council host name, or null. */
    JSONObject council(String domain) throws Exception {
        JSONArray councils = seed.getJSONArray("councils");
        for (int i = 0; i < councils.length(); i++) {
            if (councils.getJSONObject(i).getString("domain").equals(domain)) return councils.getJSONObject(i);
        }
        return null;
    }

    /** Log in (test=3): the account, its councils as "::" lists, and the zones of each (pbtDetect). */
    private JSONObject login(Map<String, String> form) throws Exception {
        Account account = accounts.get(form.get("id"));
        boolean good = account != null && ("6" + account.password).equals(form.get("secret"));
        JSONObject reply = new JSONObject();
        reply.put("phone_number", good ? account.phone : "");
        reply.put("login_msg", good ? "Login successful." : "Wrong username or password.");
        reply.put("msg", good ? "Welcome, " + account.name + "." : "");
        reply.put("title_msg", "Smart Selangor Parking");
        reply.put("reset_required", !good ? "2" : account.mustChangePassword ? "1" : "0");
        reply.put("name", good ? account.name : "");
        reply.put("icnum", good ? "6" + account.ic : "");
        reply.put("email", good ? "6" + account.email : "");
        reply.put("dob", good ? account.dob : "");
        reply.put("agree", good ? account.agree : "no");
        councilLists(reply);
        reply.put("mapkey", seed.getString("mapkey"));
        reply.put("geodata", GEODATA);
        return reply;
    }

    /**
     * The councils as the app reads them after login and in every account reply: "::" lists in
     * one order, and pbtDetect, each council's "location=mode" followed by its zones as
     * "name=max=rate=next" (the rate of each hour after the first).
     */
    void councilLists(JSONObject reply) throws Exception {
        String[] keys = {"pbt", "pbtDesc", "pbtDomain", "pbtLoc", "pbtPic", "pbtMsg", "pbtTitle", "pbtGreetPic", "pbtDetect"};
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (String key : keys) lists.put(key, new ArrayList<>());
        JSONArray councils = seed.getJSONArray("councils");
        for (int i = 0; i < councils.length(); i++) {
            JSONObject council = councils.getJSONObject(i);
            String domain = council.getString("domain");
            lists.get("pbt").add(council.getString("pbt"));
            lists.get("pbtDesc").add(council.getString("desc"));
            lists.get("pbtDomain").add(domain);
            lists.get("pbtLoc").add(council.getString("loc"));
            lists.get("pbtPic").add("https://www.citypay.example/images/" + domain + ".png");
            lists.get("pbtMsg").add(council.getString("msg"));
            lists.get("pbtTitle").add(council.getString("title"));
            lists.get("pbtGreetPic").add("https://www.citypay.example/images/greet_" + domain + ".png");
            StringBuilder detect = new StringBuilder(council.getString("loc") + "=" + council.getString("mode"));
            JSONArray zones = council.getJSONArray("zones");
            for (int z = 0; z < zones.length(); z++) {
                JSONObject zone = zones.getJSONObject(z);
                detect.append(',').append(zone.getString("name")).append('=').append(zone.getString("max"))
                        .append('=').append(zone.getString("rate")).append('=').append(zone.getString("next"));
            }
            lists.get("pbtDetect").add(detect.toString());
        }
        for (String key : keys) reply.put(key, String.join("::", lists.get(key)));
        reply.put("pbtDetectVersion", seed.getString("detectVersion"));
    }

    /**
     * The zone lookup by coordinates (the geodata URL that the login names): the zone of the seed
     * data nearest to the fix, within about 5 km, and its council's location name.
     */
    private JSONObject findZone(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject().put("city_found", "").put("loc_found", "");
        if (!seed.getString("mapkey").equals(form.get("mapKey"))) return reply;
        double latitude = Double.parseDouble(form.get("latitude"));
        double longitude = Double.parseDouble(form.get("longitude"));
        double nearest = 0.05 * 0.05;
        JSONArray councils = seed.getJSONArray("councils");
        for (int i = 0; i < councils.length(); i++) {
            JSONArray zones = councils.getJSONObject(i).getJSONArray("zones");
            for (int z = 0; z < zones.length(); z++) {
                JSONObject zone = zones.getJSONObject(z);
                double dLat = zone.getDouble("lat") - latitude, dLng = zone.getDouble("lng") - longitude;
                if (dLat * dLat + dLng * dLng <= nearest) {
                    nearest = dLat * dLat + dLng * dLng;
                    reply.put("city_found", councils.getJSONObject(i).getString("loc")).put("loc_found", zone.getString("name"));
                }
            }
        }
        return reply;
    }

    /** Register (test=2): a new account from the form, unless its username is taken. */
    private JSONObject register(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject().put("promo_msg", "");
        if (accounts.containsKey(form.get("id"))) {
            return reply.put("new", "0").put("msg", "This username is already registered.");
        }
        JSONObject fields = new JSONObject()
                .put("username", form.get("id").substring(1))
                .put("password", form.get("pass").substring(1))
                .put("name", form.get("name"))
                .put("ic", form.get("secret").substring(1))
                .put("email", form.get("email").substring(1))
                .put("phone", form.get("phone"))
                .put("dob", form.get("dob"))
                .put("agree", form.get("agree"))
                .put("balance", 0)
                .put("cars", new JSONArray());
        Account account = new Account(fields);
        accounts.put(account.id(), account);
        return reply.put("new", "1").put("msg", "Registration successful. Please log in.");
    }

    /** Reset password (test=5): a temporary password, e-mailed, when the e-mail and IC match. */
    private JSONObject resetPassword(Map<String, String> form) throws Exception {
        Account account = accounts.get(form.get("id"));
        JSONObject reply = new JSONObject().put("phone_number", account == null ? "" : account.phone);
        if (account == null || !("6" + account.email).equals(form.get("email"))
                || !("6" + account.ic).equals(Account.plainIc(form.getOrDefault("secret", "")))) {
            return reply.put("new", "0").put("msg", "The details do not match our records.");
        }
        account.password = String.format("%06d", random.nextInt(1000000));
        account.mustChangePassword = true;
        Map<String, String> mail = new HashMap<>();
        mail.put("to", account.email);
        mail.put("subject", "Temporary password");
        mail.put("body", account.password);
        outbox.add(mail);
        return reply.put("new", "3").put("msg", "A temporary password has been sent to " + account.email + ".");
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
