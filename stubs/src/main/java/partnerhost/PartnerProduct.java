// Stand-in for a partner product of the same suite on another host (a log management product that embeds this
// product's reports): a plain local HTTP host with its product name, its URL and its handshake key. register(url) hands
// the product at url its registration as the suite's DB sync does (/RestAPI/DBSync: its ADSProducts row and its API
// HSKEY_AUTHENTICATOR and GET_SSO_TICKET_DETAILS; a partner that registered with that product before, as any instance of
// this name, re-registers as an update of those rows, matched by its name, with its new address), and it serves those APIs:
// HSKEY_AUTHENTICATOR "Success" when the posted HANDSHAKE_KEY is its key, else "Failure"; GET_SSO_TICKET_DETAILS the
// details of a single sign-on ticket it issued (issueTicket: its user signed in, whose CUSTOM_SSO_TICKET cookie the
// browser brings to the product), as the suite's ticket JSON, and for any other ticket one that is not valid. It
// registers its own sync receiver too (com.calvodex.ads.fw.dbsync.DBSyncAPI at /RestAPI/DBSync, as the product's): it keeps
// the rows of the sync events the product sends it (received()) and answers each with "Success".
// call(...) calls an API of the product with its name and key.
package partnerhost;

import com.adventnet.persistence.Row;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerProduct {
    public final String name;
    public final String key = UUID.randomUUID().toString();
    private final HttpServer http;
    /** The registrations the partner product has made, as "product URL name": kept by the partner, past its restarts. */
    private static final Set<String> registrations = ConcurrentHashMap.newKeySet();
    /** The single sign-on tickets the partner has issued, by ticket value. */
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    /** The sync rows the product has sent the partner, in the order they came. */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public PartnerProduct(String name) throws Exception {
        this.name = name;
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/RestAPI/HSKeyAuthenticator", x -> answer(x, key.equals(formParam(x, "HANDSHAKE_KEY")) ? "Success" : "Failure"));
        http.createContext("/RestAPI/GetSSOTicketDetails", x -> {
            JSONObject ticket = tickets.get(String.valueOf(formParam(x, "ticket")));
            answer(x, (ticket != null ? ticket : new JSONObject().put("isValidTicket", "false")).toString());
        });
        http.createContext("/RestAPI/DBSync", x -> {
            JSONArray rows = new JSONObject(String.valueOf(formParam(x, "EVENT"))).getJSONArray("ROWS"), results = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                received.add(rows.getJSONObject(i));
                results.put("Success");
            }
            answer(x, new JSONObject().put("RESULTS", results).toString());
        });
        http.start();
    }

    /** The sync rows ({MODULE_NAME, OPERATION, COLUMNS}) the product has sent the partner. */
    public List<JSONObject> received() {
        return received;
    }

    /** The value of the parameter name in the posted form, or null. */
    private static String formParam(HttpExchange x, String name) throws java.io.IOException {
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void answer(HttpExchange x, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /**
     * Signs the partner's user loginName in: issues a ticket, valid for half an hour, for a user of its own (local)
     * authentication (domainName null) or of the Active Directory domain domainName; answers the ticket's value.
     */
    public String issueTicket(String loginName, String domainName) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new JSONObject().put("userId", tickets.size() + 1).put("loginId", tickets.size() + 1).put("loginName", loginName)
            .put("domainName", domainName == null ? name + " Authentication" : domainName).put("roles", "[]").put("localeId", 1)
            .put("localeLanguage", "en").put("localeCountry", "US").put("ticket", ticket).put("applicationName", name).put("serviceName", "System")
            .put("hostName", "localhost").put("ipAddress", "127.0.0.1").put("isValidTicket", "true").put("isDomainAuthentication", String.valueOf(domainName != null))
            .put("validUpTo", System.currentTimeMillis() / 1000L + 1800));
        return ticket;
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** Registers with the product at productUrl; its answer (the result of each row). */
    public String register(String productUrl) throws Exception {
        int operation = registrations.add(productUrl + " " + name) ? Row.INSERT : Row.UPDATE;
        JSONObject product = row("ADSProducts", operation, "PRODUCT_NAME", name, "DISPLAY_NAME", name, "PRODUCT_URL", url(), "IS_PRIMARY_PRODUCT", "false", "IS_CUSTOM_APP", "false");
        JSONObject api = row("ADSProductAPIs", operation, "PRODUCT_NAME", name, "API_NAME", "HSKEY_AUTHENTICATOR", "API_URL", "/RestAPI/HSKeyAuthenticator", "IS_HS_REQUIRED", "false");
        JSONObject ticketApi = row("ADSProductAPIs", operation, "PRODUCT_NAME", name, "API_NAME", "GET_SSO_TICKET_DETAILS", "API_URL", "/RestAPI/GetSSOTicketDetails", "IS_HS_REQUIRED", "false");
        JSONObject syncApi = row("ADSProductAPIs", operation, "PRODUCT_NAME", name, "API_NAME", "com.calvodex.ads.fw.dbsync.DBSyncAPI", "API_URL", "/RestAPI/DBSync", "IS_HS_REQUIRED", "false");
        String event = new JSONObject().put("ROWS", new JSONArray().put(product).put(api).put(ticketApi).put(syncApi)).toString();
        return send(productUrl + "/RestAPI/DBSync", "EVENT=" + URLEncoder.encode(event, StandardCharsets.UTF_8));
    }

    /** Calls the API at path of the product at productUrl with the query (name=value&...), its product name and its key. */
    public String call(String productUrl, String path, String query) throws Exception {
        return send(productUrl + path, query + "&PRODUCT_NAME=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&HANDSHAKE_KEY=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    public void stop() {
        http.stop(0);
    }

    /** A sync row: an insert (1), or an update (2) whose rows are matched by their unique columns' values (ORIGINAL_VALUE). */
    private static JSONObject row(String module, int operation, String... kv) {
        JSONArray columns = new JSONArray();
        for (int i = 0; i + 1 < kv.length; i += 2) columns.put(new JSONObject().put("NAME", kv[i]).put("VALUE", kv[i + 1]).put("ORIGINAL_VALUE", operation == Row.INSERT ? JSONObject.NULL : kv[i + 1]));
        return new JSONObject().put("MODULE_NAME", module).put("OPERATION", operation).put("COLUMNS", columns);
    }

    private static String send(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            java.io.InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
