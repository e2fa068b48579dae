// Stand-in for Microsoft's sign-in service (login.microsoftonline.com: user realm, OAuth2 token, OpenID Connect authorize), Azure AD Graph
// (graph.windows.net: applications, servicePrincipals) and Microsoft Graph (graph.microsoft.com: /v1.0/me/memberOf, /v1.0/me; /v1.0/domains,
// the tenant's domain; users
// created, updated and licensed (assignLicense; a licence with an EXCHANGE service gives the user a mailbox), written into
// the tenant's description; subscribedSkus from its licences),
// which the Office 365 module reaches over HTTPS at fixed URLs (MSRestAPIHandler). An HTTPS listener on port 443 of
// this machine, started with the program (com.adventnet.mfw.Starter) and by O365Host once a tenant is described; settings
// point those host names here (jdk.net.hosts.file) and make its certificate trusted (javax.net.ssl.keyStore and
// trustStore), both written by stubs/signin/build.sh at build time. It answers for the tenants described in
// o365tenant*.json (O365Host): a token for a described admin's password (for any password when nothing is described, as
// O365Host opens sessions), or for the client id and secret of an app registered here; each tenant's app registrations
// (ids generated, secrets as patched in) are kept in signin-apps.json of the folder -Dnativehost.org (else java.io.tmpdir).
package nativehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AzureHost {
    private static HttpsServer server;
    /** access or refresh token -> tenant domain it was issued for */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** tenant domain -> objectId -> application or service principal */
    private static final Map<String, Map<String, JSONObject>> OBJECTS = new ConcurrentHashMap<>();
    /** authorization code or access token of a signed-in user -> the user (Microsoft Graph's /v1.0/me) */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();

    private AzureHost() { }

    /** Listens once; when port 443 is taken (another instance's stand-in), says so and leaves the calls to that one. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            Path kept = kept();
            if (Files.isRegularFile(kept)) {
                JSONObject all = new JSONObject(Files.readString(kept));
                for (String tenant : all.keySet()) {
                    Map<String, JSONObject> objects = OBJECTS.computeIfAbsent(tenant, k -> new ConcurrentHashMap<>());
                    for (String id : all.getJSONObject(tenant).keySet()) objects.put(id, all.getJSONObject(tenant).getJSONObject(id));
                }
            }
            server = HttpsServer.create();
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", AzureHost::handle);
            server.bind(new InetSocketAddress("127.0.0.1", 443), 0);
            server.start();
        } catch (Exception e) {
            System.err.println("sign-in stand-in: port 443 of 127.0.0.1 not bound: " + e);
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean described = !O365Host.tenants().isEmpty();
        String host = x.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        if (host.equals("login.microsoftonline.com") && path.length == 3 && path[1].equals("userrealm")) {
            String user = path[2];
            boolean managed = !described || O365Host.tenant(user) != null;
            reply(x, 200, new JSONObject().put("ver", "1.0").put("account_type", managed ? "Managed" : "Unknown")
                .put("domain_name", user.substring(user.indexOf('@') + 1)).put("cloud_instance_name", "microsoftonline.com"));
        } else if (host.equals("login.microsoftonline.com") && path.length == 3 && path[2].equals("authorize")) {
            // OpenID Connect sign-in through an app registered in the tenant: the user login_hint names, if the tenant's
            // description has it, is signed in (no password asked) and the code and id token go back as a form post
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String user = q.getOrDefault("login_hint", ""), tenant = path[0].toLowerCase(), code = UUID.randomUUID().toString();
            JSONObject t = O365Host.tenant(user);
            boolean known = t != null && t.optString("admin").equalsIgnoreCase(user);
            JSONArray users = t == null ? null : t.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) known |= users.getJSONObject(i).optString("UserPrincipalName").equalsIgnoreCase(user);
            if (!known || OBJECTS.getOrDefault(tenant, Map.of()).values().stream().noneMatch(o -> o.optString("appId").equals(q.get("client_id")))) {
                reply(x, 400, new JSONObject().put("error", "invalid_request").put("error_description", "AADSTS50034: The user account does not exist in the directory or the app is not registered."));
                return;
            }
            // The login_hint user is signed in with no password or consent page, whereas the real
            // authorize endpoint prompts the user.
            USERS.put(code, user);
            String payload = new JSONObject().put("aud", q.get("client_id")).put("iss", "https://sts.windows.net/" + tenant + "/").put("upn", user).put("nonce", q.get("nonce"))
                .put("iat", System.currentTimeMillis() / 1000).put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
            String form = "<form method=\"post\" action=\"" + q.get("redirect_uri") + "\">";
            // The code and id token always go back as an auto-submitted form post. response_mode
            // and response_type are ignored here, unlike the real endpoint, which honours them.
            for (String[] kv : new String[][] {{"code", code}, {"id_token", jwt(payload)}, {"state", q.get("state")}, {"session_state", UUID.randomUUID().toString()}}) {
                form += "<input type=\"hidden\" name=\"" + kv[0] + "\" value=\"" + kv[1] + "\">";
            }
            byte[] b = ("<html><body onload=\"document.forms[0].submit()\">" + form + "</form></body></html>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        } else if (host.equals("login.microsoftonline.com") && path.length == 3 && path[2].equals("token")) {
            Map<String, String> f = form(body);
            String grant = f.get("grant_type"), tenant = path[0].toLowerCase(), user = f.getOrDefault("username", ""), issued = null;
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            String[] basic = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            JSONObject t = O365Host.tenant(user);
            // With no tenant described, any username and password gets a token, whereas the real
            // password grant checks the credentials.
            if ("password".equals(grant) && (!described || (t != null && t.optString("admin").equalsIgnoreCase(user) && t.optString("password").equals(f.get("password"))))) {
                issued = user.substring(user.indexOf('@') + 1).toLowerCase();
                if (!tenant.equals(issued) && !tenant.equals("common")) issued = null;
            } else if ("client_credentials".equals(grant) && secret(tenant, f.get("client_id"), f.get("client_secret"))) {
                issued = tenant;
            } else if ("authorization_code".equals(grant) && USERS.containsKey(f.getOrDefault("code", "")) && basic.length == 2
                    && secret(tenant, URLDecoder.decode(basic[0], StandardCharsets.UTF_8), URLDecoder.decode(basic[1], StandardCharsets.UTF_8))) {
                user = USERS.remove(f.get("code"));
                issued = tenant;
            } else if ("refresh_token".equals(grant) && f.get("refresh_token") != null) {
                // Any value held in TOKENS works as a refresh token here, including an access
                // token, and no client id is checked. The real refresh grant accepts only a
                // refresh token.
                issued = TOKENS.get(f.get("refresh_token"));
            }
            if (issued == null) {
                reply(x, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "AADSTS50126: Error validating credentials due to invalid username or password."));
                return;
            }
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            // Tokens are never removed or aged out, so they keep working past the advertised
            // expires_in of 3599 seconds. Real access tokens are rejected after expiry.
            TOKENS.put(access, issued);
            TOKENS.put(refresh, issued);
            if ("authorization_code".equals(grant)) USERS.put(access, user);
            long now = System.currentTimeMillis() / 1000;
            reply(x, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", "3599").put("expires_on", String.valueOf(now + 3599))
                .put("not_before", String.valueOf(now)).put("resource", f.getOrDefault("resource", "")).put("access_token", access).put("refresh_token", refresh)
                .putOpt("id_token", "authorization_code".equals(grant) ? jwt(new JSONObject().put("upn", user).put("aud", basic[0]).toString()) : null));
        } else if (host.equals("graph.microsoft.com") && String.join("/", path).equals("v1.0/me/memberOf")) {
            // the signed-in admin holds the tenant's global administrator role
            String auth = x.getRequestHeaders().getFirst("Authorization");
            boolean signedIn = auth != null && TOKENS.containsKey(auth.replaceFirst("(?i)^Bearer ", ""));
            // Every token in TOKENS, even one from a client-credentials grant, answers the same
            // single Company Administrator role. Microsoft Graph answers the caller's actual
            // memberships.
            reply(x, signedIn ? 200 : 401, signedIn ? new JSONObject().put("value", new JSONArray().put(new JSONObject()
                .put("@odata.type", "#microsoft.graph.directoryRole").put("displayName", "Company Administrator"))) : new JSONObject().put("error", "InvalidAuthenticationToken"));
        } else if (host.equals("graph.microsoft.com") && String.join("/", path).equals("v1.0/me")) {
            String auth = x.getRequestHeaders().getFirst("Authorization"), user = auth == null ? null : USERS.get(auth.replaceFirst("(?i)^Bearer ", ""));
            reply(x, user == null ? 401 : 200, user == null ? new JSONObject().put("error", "InvalidAuthenticationToken") : new JSONObject().put("userPrincipalName", user));
        } else if (host.equals("graph.microsoft.com") && String.join("/", path).equals("v1.0/domains")) {
            // the signed-in tenant's one domain, as O365Host answers Get-MsolDomain
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String tenant = auth == null ? null : TOKENS.get(auth.replaceFirst("(?i)^Bearer ", ""));
            // One verified, managed domain is answered, named after the tenant the token was
            // issued for, instead of the tenant's real domain list.
            reply(x, tenant == null ? 401 : 200, tenant == null ? new JSONObject().put("error", "InvalidAuthenticationToken") : new JSONObject().put("value", new JSONArray()
                .put(new JSONObject().put("id", tenant).put("isVerified", true).put("authenticationType", "Managed"))));
        } else if (host.equals("graph.microsoft.com") && path.length >= 2 && path[0].equals("v1.0") && (path[1].equals("users") || path[1].equals("subscribedSkus"))) {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String tenant = auth == null ? null : TOKENS.get(auth.replaceFirst("(?i)^Bearer ", ""));
            Path file = tenant == null ? null : O365Host.file(tenant);
            if (file == null) {
                reply(x, 401, new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken").put("message", "Access token is empty or invalid.")));
                return;
            }
            graph(x, path, body, file);
        } else if (host.equals("graph.windows.net") && path.length >= 2) {
            String auth = x.getRequestHeaders().getFirst("Authorization"), tenant = path[0].toLowerCase();
            if (auth == null || !tenant.equals(TOKENS.get(auth.replaceFirst("(?i)^Bearer ", "")))) {
                reply(x, 401, new JSONObject().put("odata.error", new JSONObject().put("code", "Authentication_Unauthorized")));
                return;
            }
            Map<String, JSONObject> objects = OBJECTS.computeIfAbsent(tenant, k -> new ConcurrentHashMap<>());
            JSONObject o = path.length > 2 ? objects.get(path[2]) : null;
            if (path.length == 2 && x.getRequestMethod().equals("POST")) {
                o = new JSONObject(body).put("objectType", path[1]).put("objectId", UUID.randomUUID().toString());
                if (!o.has("appId")) o.put("appId", UUID.randomUUID().toString()).put("passwordCredentials", new JSONArray());
                objects.put(o.getString("objectId"), o);
                keep();
                reply(x, 201, o);
            } else if (o == null) {
                reply(x, 404, new JSONObject().put("odata.error", new JSONObject().put("code", "Request_ResourceNotFound")));
            } else if (x.getRequestMethod().equals("PATCH")) {
                JSONObject patch = new JSONObject(body);
                for (String k : patch.keySet()) o.put(k, patch.get(k));
                keep();
                reply(x, 204, null);
            } else {
                JSONObject shown = new JSONObject(o.toString());
                JSONArray creds = shown.optJSONArray("passwordCredentials");
                for (int i = 0; creds != null && i < creds.length(); i++) creds.getJSONObject(i).put("value", JSONObject.NULL);
                reply(x, 200, shown);
            }
        } else {
            reply(x, 404, new JSONObject().put("error", "not_found"));
        }
    }

    /** Microsoft Graph's users (create, update, assignLicense) and subscribedSkus, on the tenant's description. */
    private static synchronized void graph(HttpExchange x, String[] path, String body, Path file) throws IOException {
        JSONObject t = O365Host.read(file);
        JSONArray users = t.optJSONArray("users") == null ? new JSONArray() : t.getJSONArray("users");
        JSONArray licenses = t.optJSONArray("licenses") == null ? new JSONArray() : t.getJSONArray("licenses");
        if (path[1].equals("subscribedSkus")) {
            JSONArray skus = new JSONArray();
            for (int i = 0; i < licenses.length(); i++) {
                JSONObject l = licenses.getJSONObject(i);
                String id = l.getString("AccountSkuId");
                JSONArray plans = new JSONArray(), services = l.optJSONArray("services");
                for (int j = 0; services != null && j < services.length(); j++) {
                    // The plan ids are name-based UUIDs of the service names, not Microsoft's
                    // fixed plan GUIDs.
                    plans.put(new JSONObject().put("servicePlanName", services.getString(j)).put("servicePlanId", UUID.nameUUIDFromBytes(("plan:" + services.getString(j)).getBytes()).toString()));
                }
                skus.put(new JSONObject().put("skuId", skuId(id)).put("skuPartNumber", id.substring(id.indexOf(':') + 1)).put("servicePlans", plans)
                    .put("prepaidUnits", new JSONObject().put("enabled", l.optInt("ActiveUnits"))));
            }
            reply(x, 200, new JSONObject().put("value", skus));
            return;
        }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body), u = null;
        for (int i = 0; path.length > 2 && i < users.length(); i++) {
            JSONObject r = users.getJSONObject(i);
            if (r.optString("UserPrincipalName").equalsIgnoreCase(path[2]) || O365Host.user(t, r).getString("ObjectId").equals(path[2])) u = r;
        }
        if (path.length == 2 && x.getRequestMethod().equals("POST")) {
            String upn = in.optString("userPrincipalName");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("UserPrincipalName").equalsIgnoreCase(upn)) {
                    reply(x, 400, new JSONObject().put("error", new JSONObject().put("code", "Request_BadRequest").put("message", "Another object with the same value for property userPrincipalName already exists.")));
                    return;
                }
            }
            u = new JSONObject().put("UserPrincipalName", upn).put("DisplayName", in.optString("displayName", upn)).putOpt("FirstName", in.opt("givenName"))
                .putOpt("LastName", in.opt("surname")).putOpt("UsageLocation", in.opt("usageLocation")).put("Licenses", new JSONArray());
            users.put(u);
        } else if (u == null) {
            reply(x, 404, new JSONObject().put("error", new JSONObject().put("code", "Request_ResourceNotFound").put("message", "Resource '" + (path.length > 2 ? path[2] : "") + "' does not exist.")));
            return;
        } else if (path.length == 3 && x.getRequestMethod().equals("PATCH")) {
            u.putOpt("UsageLocation", in.opt("usageLocation")).putOpt("DisplayName", in.opt("displayName"));
        } else if (path.length == 4 && path[3].equals("assignLicense") && x.getRequestMethod().equals("POST")) {
            JSONArray add = in.optJSONArray("addLicenses"), held = u.optJSONArray("Licenses") == null ? new JSONArray() : u.getJSONArray("Licenses");
            for (int i = 0; add != null && i < add.length(); i++) {
                JSONObject l = null;
                for (int j = 0; j < licenses.length(); j++) if (skuId(licenses.getJSONObject(j).getString("AccountSkuId")).equals(add.getJSONObject(i).optString("skuId"))) l = licenses.getJSONObject(j);
                if (l == null) {
                    reply(x, 400, new JSONObject().put("error", new JSONObject().put("code", "Request_BadRequest").put("message", "License " + add.getJSONObject(i).optString("skuId") + " does not correspond to a valid company License.")));
                    return;
                }
                if (!held.toList().contains(l.getString("AccountSkuId"))) held.put(l.getString("AccountSkuId"));
                // Exchange Online gives a user licensed for it a mailbox
                if (l.optJSONArray("services") != null && l.getJSONArray("services").toList().stream().anyMatch(v -> String.valueOf(v).startsWith("EXCHANGE")) && !u.has("mailbox")) u.put("mailbox", new JSONObject());
            }
            u.put("Licenses", held);
        } else {
            reply(x, 405, new JSONObject().put("error", new JSONObject().put("code", "Request_BadRequest").put("message", "Unsupported request.")));
            return;
        }
        t.put("users", users);
        Files.writeString(file, t.toString(2));
        JSONObject r = O365Host.user(t, u);
        reply(x, x.getRequestMethod().equals("PATCH") ? 204 : path.length == 2 ? 201 : 200, x.getRequestMethod().equals("PATCH") ? null
            : new JSONObject().put("id", r.get("ObjectId")).put("userPrincipalName", r.get("UserPrincipalName")).put("displayName", r.opt("DisplayName")));
    }

    private static String skuId(String accountSkuId) {
        return UUID.nameUUIDFromBytes(("sku:" + accountSkuId.substring(accountSkuId.indexOf(':') + 1)).getBytes()).toString();
    }

    private static Path kept() {
        return Paths.get(System.getProperty("nativehost.org", System.getProperty("java.io.tmpdir")), "signin-apps.json");
    }

    /** Writes the app registrations of every tenant to signin-apps.json. */
    private static synchronized void keep() throws IOException {
        Files.writeString(kept(), new JSONObject(OBJECTS).toString());
    }

    /** True when the tenant has an application with this client id holding this secret. */
    private static boolean secret(String tenant, String clientId, String secret) {
        for (JSONObject o : OBJECTS.getOrDefault(tenant, Map.of()).values()) {
            JSONArray creds = o.optJSONArray("passwordCredentials");
            for (int i = 0; o.optString("appId").equals(clientId) && creds != null && i < creds.length(); i++) {
                if (creds.getJSONObject(i).optString("value").equals(secret)) return true;
            }
        }
        return false;
    }

    /** An unsigned JSON Web Token of these claims. */
    private static String jwt(String claims) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Uses alg "none" with an empty signature part, unlike Microsoft's id tokens, which are
        // signed.
        return b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : String.valueOf(body).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void reply(HttpExchange x, int code, JSONObject body) throws IOException {
        byte[] b = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }
}
