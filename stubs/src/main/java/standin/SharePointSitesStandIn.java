// Stand-in for the REST endpoints of cloud SharePoint sites, on the REST directory stand-in (its
// token endpoint and bearer check): under each site's "_api/web", its site users and site groups
// (read with $filter/$orderby/$skip/$top/$expand, create, merge, delete, add and remove members),
// answered in the JSON light shape ("value", "odata.id", "odata.type", "odata.error"); the
// tenant's sign-in (the client.svc challenge, the access-control token path, client assertions
// checked against the client's certificate) and the search API's site query; HTTP or HTTPS.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: SharePointSitesStandIn PORT SEED_FILE [KEYSTORE PASSWORD] (port 0 takes a free port;
 * with a key store, one keytool makes, it listens with HTTPS under its key). The seed is the REST
 * directory stand-in's ("clients", "collections"...) plus
 * <pre>
 * { "refreshTokens": {"TOKEN": "SUBJECT"},   refresh tokens the token endpoint accepts once
 *   "tenant": "TENANT_ID", "resource": "ID",  the realm and client_id of the client.svc challenge
 *   "certificates": {"CLIENT_ID": "PEM"},     the certificate a client's assertions are checked against
 *   "sites": {"/sites/hr": {"Title", "users": [{"Id", "LoginName", "Title", "Email", "IsSiteAdmin", "PrincipalType"}],
 *                           "groups": [{"Id", "Title", "Description", ..., "members": [user ids]}]}} }
 * </pre>
 * Every call past the bearer check is answered here (the store of this stand-in holds nothing).
 * Client ids given as "ID@TENANT" (the tenant's grants) stand for ID; the access-control token
 * path "/TENANT/tokens/OAuth/2" takes the client-credentials grant as the token path does.
 */
public class SharePointSitesStandIn extends RestDirectoryStandIn {

    private static final Pattern GROUP = Pattern.compile("sitegroups(?:/getbyid|/removebyid)?\\((\\d+)\\)(/users(/removebyloginname)?)?");

    /** Site path (lower case) to {"path", "users", "groups"}. */
    private final Map<String, Map<String, Object>> sites = new LinkedHashMap<>();
    private long nextId;

    public static void main(String[] args) throws Exception {
        boolean https = args.length > 3;
        SharePointSitesStandIn standIn = new SharePointSitesStandIn(Integer.parseInt(args[0]), Paths.get(args[1]),
                https ? tls(Paths.get(args[2]), args[3]) : null);
        System.out.println("SharePoint sites stand-in listening on " + (https ? "https" : "http") + "://127.0.0.1:" + standIn.getPort());
    }

    /** A TLS context whose server key is the key entry of the key store. */
    public static SSLContext tls(Path keyStore, String password) throws GeneralSecurityException, IOException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), password.toCharArray()), password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    public SharePointSitesStandIn(int port, Path seedFile) throws IOException {
        this(port, seedFile, null);
    }

    /** Listens with HTTPS when given a TLS context. */
    @SuppressWarnings("unchecked")
    public SharePointSitesStandIn(int port, Path seedFile, SSLContext tls) throws IOException {
        super(port, seedFile, tls);
        refreshTokens.putAll((Map<String, String>) seed.getOrDefault("refreshTokens", new HashMap<>()));
        Map<String, Object> seeded = (Map<String, Object>) seed.get("sites");
        for (Map.Entry<String, Object> e : seeded.entrySet()) {
            Map<String, Object> site = new HashMap<>((Map<String, Object>) e.getValue());
            site.put("path", e.getKey());
            sites.put(e.getKey().toLowerCase(), site);
            for (Map<String, Object> p : principals(site)) {
                nextId = Math.max(nextId, ((Number) p.get("Id")).longValue());
            }
        }
        action("/_api/search/query", this::search);
        action("", this::site);
    }

    /** client.svc challenges a call without a token with the tenant; the access-control path hands out tokens. */
    @Override
    protected Response handle(Request r) throws Exception {
        if (r.path.endsWith("/_vti_bin/client.svc/") && !r.headers.containsKey("Authorization")) {
            Response challenge = new Response(401, null);
            challenge.headers.put("WWW-Authenticate", "Bearer realm=\"" + seed.get("tenant") + "\",client_id=\"" + seed.get("resource") + "\"");
            return challenge;
        }
        return "POST".equals(r.method) && r.path.endsWith("/" + seed.get("tenant") + "/tokens/OAuth/2") ? token(r) : super.handle(r);
    }

    /**
     * Takes the tenant off the client id; a client assertion (the certificate grant) stands for
     * the client's secret once it checks out.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Response token(Request r) {
        Map<String, String> f = r.body instanceof Map ? (Map<String, String>) r.body : new HashMap<>();
        String id = String.valueOf(f.get("client_id")).replaceFirst("@" + Pattern.quote(String.valueOf(seed.get("tenant"))) + "$", "");
        f.put("client_id", id);
        if (f.containsKey("client_assertion")) {
            checkAssertion(r, f.get("client_assertion"), id);
            f.put("client_secret", String.valueOf(((Map<String, Object>) seed.get("clients")).get(id)));
        }
        r.body = f;
        return super.token(r);
    }

    /**
     * A client assertion checks out when it is a JWT signed (RS256) with the key of the client's
     * seeded certificate, names that certificate by its thumbprint (x5t), is addressed to this
     * token URL (aud) and has not expired.
     */
    @SuppressWarnings("unchecked")
    private void checkAssertion(Request r, String assertion, String client) {
        try {
            String[] jwt = assertion.split("\\.");
            String pem = ((Map<String, String>) seed.getOrDefault("certificates", new HashMap<>())).get(client);
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
            Base64.Decoder base64 = Base64.getUrlDecoder();
            Map<String, Object> header = GSON.fromJson(new String(base64.decode(jwt[0]), StandardCharsets.UTF_8), Map.class);
            Map<String, Object> claims = GSON.fromJson(new String(base64.decode(jwt[1]), StandardCharsets.UTF_8), Map.class);
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(certificate.getPublicKey());
            rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            String thumbprint = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
            if (rs256.verify(base64.decode(jwt[2])) && thumbprint.equals(header.get("x5t"))
                    && (r.base + r.path).equals(claims.get("aud")) && ((Number) claims.get("exp")).longValue() * 1000 > System.currentTimeMillis()) {
                return;
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            // no certificate for the client, or not a JWT: refused below
        }
        throw new RequestException(401, "invalid_client", "The client assertion of " + client + " does not check out against its certificate.");
    }

    /**
     * The search API's query: the sites whose properties (Title, Path, contentclass STS_site)
     * match every term of querytext ("property:value", a value ending in * as a prefix, or free
     * text anywhere), rows startrow to startrow + rowlimit.
     */
    private synchronized Response search(Request r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> site : sites.values()) {
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("Title", site.get("Title"));
            properties.put("Path", r.base + site.get("path"));
            properties.put("contentclass", "STS_site");
            if (matchesQuery(properties, literal(r.query.getOrDefault("querytext", "")))) {
                rows.add(Map.of("Cells", properties.entrySet().stream()
                        .map(p -> Map.of("Key", p.getKey(), "Value", String.valueOf(p.getValue()), "ValueType", "Edm.String"))
                        .collect(Collectors.toList())));
            }
        }
        int start = Math.min(rows.size(), Integer.parseInt(r.query.getOrDefault("startrow", "0")));
        List<Map<String, Object>> page = rows.subList(start, Math.min(rows.size(), start + Integer.parseInt(r.query.getOrDefault("rowlimit", "10"))));
        return new Response(200, Map.of("PrimaryQueryResult", Map.of("RelevantResults",
                Map.of("RowCount", page.size(), "TotalRows", rows.size(), "Table", Map.of("Rows", page)))));
    }

    private static boolean matchesQuery(Map<String, Object> properties, String query) {
        for (String term : query.trim().split("\\s+")) {
            int colon = term.indexOf(':');
            String value = term.substring(colon + 1).replace("\"", "").toLowerCase();
            boolean prefix = value.endsWith("*");
            String wanted = prefix ? value.substring(0, value.length() - 1) : value;
            boolean found = term.isEmpty();
            for (Map.Entry<String, Object> p : properties.entrySet()) {
                String actual = String.valueOf(p.getValue()).toLowerCase();
                found |= colon < 0 ? actual.contains(wanted) : p.getKey().equalsIgnoreCase(term.substring(0, colon))
                        && (prefix ? actual.startsWith(wanted) : actual.equals(wanted));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Revokes every access token handed out so far (the next call with one is answered 401). */
    public void revokeTokens() {
        tokens.clear();
    }

    @SuppressWarnings("unchecked")
    private synchronized Response site(Request r) {
        String path = r.path;
        int api = path.toLowerCase().indexOf("/_api/web/");
        Map<String, Object> site = api < 0 ? null : sites.get(path.substring(0, api).toLowerCase());
        if (site == null) {
            return new Response(404, error("404 FILE NOT FOUND"));
        }
        String base = r.base + site.get("path");
        String rest = path.substring(api + "/_api/web/".length()).toLowerCase();
        Map<String, String> query = r.query;
        Map<String, Object> body = r.body instanceof Map ? (Map<String, Object>) r.body : new HashMap<>();
        String method = r.method;
        if ("GET".equals(method) && rest.equals("siteusers")) {
            List<Map<String, Object>> users = page(users(site), query);
            return new Response(200, Map.of("value", users.stream()
                    .map(u -> user(site, u, base, expands(query, "Groups"))).collect(Collectors.toList())));
        } else if ("GET".equals(method) && rest.equals("siteusers(@v)")) {
            Map<String, Object> u = userByLogin(site, literal(query.getOrDefault("@v", "")));
            return u == null ? new Response(404, error("User cannot be found."))
                    : new Response(200, user(site, u, base, expands(query, "Groups")));
        } else if ("GET".equals(method) && rest.equals("sitegroups")) {
            return new Response(200, Map.of("value", page(groups(site), query).stream()
                    .map(g -> group(site, g, base, expands(query, "Users"))).collect(Collectors.toList())));
        } else if ("POST".equals(method) && rest.equals("sitegroups")) {
            if (body.get("Title") == null || groupByTitle(site, (String) body.get("Title")) != null) {
                return new Response(400, error("The specified name is already in use."));
            }
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("Id", ++nextId);
            g.put("members", new ArrayList<Object>());
            merge(g, body);
            groups(site).add(g);
            return new Response(201, group(site, g, base, false));
        }
        Matcher m = GROUP.matcher(rest);
        Map<String, Object> g = m.matches() ? groupById(site, Long.parseLong(m.group(1))) : null;
        if (g == null) {
            return new Response(404, error(m.matches() ? "Group cannot be found." : "404 FILE NOT FOUND"));
        } else if ("GET".equals(method) && m.group(2) == null) {
            return new Response(200, group(site, g, base, expands(query, "Users")));
        } else if ("POST".equals(method) && rest.contains("removebyid")) {
            groups(site).remove(g);
            return new Response(200, Map.of("odata.null", true));
        } else if ("POST".equals(method) && m.group(2) == null && "MERGE".equalsIgnoreCase(r.headers.get("X-HTTP-Method"))) {
            Map<String, Object> other = body.get("Title") == null ? null : groupByTitle(site, (String) body.get("Title"));
            if (other != null && other != g) {
                return new Response(400, error("The specified name is already in use."));
            }
            merge(g, body);
            return new Response(204, null);
        } else if ("POST".equals(method) && m.group(3) != null) {
            Map<String, Object> u = userByLogin(site, String.valueOf(body.get("loginName")));
            if (u == null || !members(g).remove(u.get("Id"))) {
                return new Response(404, error("User cannot be found."));
            }
            return new Response(200, Map.of("odata.null", true));
        } else if ("POST".equals(method) && m.group(2) != null) {
            Map<String, Object> u = ensureUser(site, (String) body.get("LoginName"));
            if (!members(g).contains(u.get("Id"))) {
                members(g).add(u.get("Id"));
            }
            return new Response(201, user(site, u, base, false));
        }
        return new Response(400, error("The operation is not supported: " + method + " " + rest));
    }

    // ---- the site's data ----

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> users(Map<String, Object> site) {
        return (List<Map<String, Object>>) site.computeIfAbsent("users", k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> groups(Map<String, Object> site) {
        return (List<Map<String, Object>>) site.computeIfAbsent("groups", k -> new ArrayList<>());
    }

    private static List<Map<String, Object>> principals(Map<String, Object> site) {
        List<Map<String, Object>> all = new ArrayList<>(users(site));
        all.addAll(groups(site));
        return all;
    }

    /** Member ids of a group, held as numbers; the list is normalised to Long ids. */
    @SuppressWarnings("unchecked")
    private static List<Object> members(Map<String, Object> group) {
        List<Object> ids = (List<Object>) group.computeIfAbsent("members", k -> new ArrayList<>());
        ids.replaceAll(id -> ((Number) id).longValue());
        return ids;
    }

    private static Map<String, Object> userByLogin(Map<String, Object> site, String login) {
        return users(site).stream().filter(u -> login.equalsIgnoreCase((String) u.get("LoginName"))).findFirst().orElse(null);
    }

    private static Map<String, Object> groupById(Map<String, Object> site, long id) {
        return groups(site).stream().filter(g -> ((Number) g.get("Id")).longValue() == id).findFirst().orElse(null);
    }

    private static Map<String, Object> groupByTitle(Map<String, Object> site, String title) {
        return groups(site).stream().filter(g -> title.equalsIgnoreCase((String) g.get("Title"))).findFirst().orElse(null);
    }

    /** A login added to a group becomes a site user first, as the service does. */
    private Map<String, Object> ensureUser(Map<String, Object> site, String login) {
        if (login == null || login.isBlank()) {
            throw new RequestException(400, "BadRequest", "The parameter LoginName is missing.");
        }
        Map<String, Object> u = userByLogin(site, login);
        if (u == null) {
            String name = login.substring(login.lastIndexOf('|') + 1);
            u = new LinkedHashMap<>();
            u.put("Id", ++nextId);
            u.put("LoginName", login);
            u.put("Title", name);
            u.put("Email", name.contains("@") ? name : "");
            u.put("IsSiteAdmin", false);
            u.put("PrincipalType", login.startsWith("i:0#.f|membership|") ? 1 : 4);
            users(site).add(u);
        }
        return u;
    }

    /** Copies the posted properties; "true"/"false" become booleans, the type marker is dropped. */
    private static void merge(Map<String, Object> group, Map<String, Object> body) {
        body.forEach((k, v) -> {
            if (!k.startsWith("odata.") && !k.equals("Id") && !k.equals("members")) {
                group.put(k, "true".equalsIgnoreCase(String.valueOf(v)) || "false".equalsIgnoreCase(String.valueOf(v))
                        ? Boolean.valueOf(String.valueOf(v)) : v);
            }
        });
    }

    // ---- answers ----

    private Map<String, Object> user(Map<String, Object> site, Map<String, Object> u, String base, boolean withGroups) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("odata.type", "SP.User");
        out.put("odata.id", base + "/_api/Web/GetUserById(" + u.get("Id") + ")");
        out.putAll(u);
        if (withGroups) {
            out.put("Groups", groups(site).stream().filter(g -> members(g).contains(((Number) u.get("Id")).longValue()))
                    .map(g -> group(site, g, base, false)).collect(Collectors.toList()));
        }
        return out;
    }

    private Map<String, Object> group(Map<String, Object> site, Map<String, Object> g, String base, boolean withUsers) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("odata.type", "SP.Group");
        out.put("odata.id", base + "/_api/Web/SiteGroups/GetById(" + g.get("Id") + ")");
        out.putAll(g);
        out.remove("members");
        out.put("LoginName", g.get("Title"));
        out.put("PrincipalType", 8);
        if (withUsers) {
            out.put("Users", users(site).stream().filter(u -> members(g).contains(((Number) u.get("Id")).longValue()))
                    .map(u -> user(site, u, base, false)).collect(Collectors.toList()));
        }
        return out;
    }

    private static Map<String, Object> error(String message) {
        return Map.of("odata.error", Map.of("code", "-2146232832, Microsoft.SharePoint.SPException",
                "message", Map.of("lang", "en-US", "value", message)));
    }

    private static boolean expands(Map<String, String> query, String property) {
        for (String p : query.getOrDefault("$expand", "").split(",")) {
            if (p.trim().equalsIgnoreCase(property)) {
                return true;
            }
        }
        return false;
    }

    private List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> query) {
        List<Map<String, Object>> list = new ArrayList<>(all);
        list.removeIf(m -> !matches(m, query.get("$filter")));
        String[] order = query.getOrDefault("$orderby", "").trim().split("\\s+");
        if (!order[0].isEmpty()) {
            Comparator<Map<String, Object>> c = Comparator.comparing(m -> String.valueOf(m.get(order[0])));
            list.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        int skip = Math.min(list.size(), Integer.parseInt(query.getOrDefault("$skip", "0")));
        int top = Integer.parseInt(query.getOrDefault("$top", "100"));
        return list.subList(skip, Math.min(list.size(), skip + top));
    }
}
