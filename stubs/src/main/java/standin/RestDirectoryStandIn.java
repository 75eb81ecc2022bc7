// Stand-in for the REST (OData) web APIs the cloud connectors call (directory, CRM and ERP
// services) and for their OAuth2 token endpoint: one generic in-memory store of JSON objects on
// the JDK's HTTP server, seeded from a JSON file, listening on loopback.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;

/**
 * Usage: RestDirectoryStandIn PORT SEED_FILE (port 0 takes a free port). Seed file:
 * <pre>
 * { "clients": {"CLIENT_ID": "SECRET"},              client credentials the token endpoint accepts
 *   "login": {"collection": "/v1.0/users", "user": "userPrincipalName", "password": "password"},
 *                                                      where the password grant looks (optional)
 *   "pageSize": 100,                                   page size when the client asks for none
 *   "singleValued": ["manager"],                       navigation properties holding one object
 *   "inverse": {"members": "memberOf"},                a link added on one side shows on the other
 *   "lookupValueField": "_%s_value",                   single links also shown as this field (optional),
 *                                                      with the linked object's name (its collection's
 *                                                      "nameField", else "name") as the field's
 *                                                      FormattedValue annotation when Prefer asks for it
 *   "hiddenFields": ["password"],                      never sent back
 *   "returnRepresentation": false,                     POST answers the object even without Prefer
 *   "collections": { "/api/data/v9.0/roles": {"key": "roleid", "altKeys": [...], "objects": [ {...} ],
 *                    "defaults": {"field": value}} } }   fields a POST without them gets
 * </pre>
 * A collection is addressed by its path; its objects by {@code path(key)}, {@code path('key')},
 * {@code path(a='x',b='y')} (composite or alternate keys) or {@code path/key}. A key of
 * {@code ["a","b"]} makes a composite key. Objects (seed and POST/PATCH bodies) bind navigation
 * links with {@code "nav@odata.bind": "/coll(id)"} (one) or {@code [...]} (many); the target is
 * found by the collection's last path segment, or by id in any collection. Links are read with
 * {@code $expand=nav($select=..)}, {@code GET obj/nav}, {@code GET obj/nav/$ref} and changed with
 * {@code POST|PUT obj/nav/$ref} (body {@code {"@odata.id": url}}), {@code DELETE obj/nav(id)/$ref},
 * {@code obj/nav/id/$ref} or {@code obj/nav/$ref?$id=url}.
 * <p>
 * Lists page by {@code Prefer: odata.maxpagesize=N} or {@code $top=N} and give an
 * {@code @odata.nextLink} with a {@code $skiptoken}; {@code $filter} takes {@code eq}/{@code ne}
 * terms joined by {@code and}, {@code or}, {@code not} and parentheses, {@code f in (...)},
 * {@code startswith(f,'x')} and {@code f/any(c:c eq 'x')}; {@code GET path/delta} gives changes since its {@code @odata.deltaLink}.
 * Every store call needs a bearer token from a POST to any path ending in {@code /token}
 * (client_credentials, password, refresh_token). Subclasses and callers extend it through
 * {@link #action}: handlers chosen by the suffix of the path, tried before the store.
 */
public class RestDirectoryStandIn implements Closeable {

    /** One HTTP call as the handlers see it; the query is decoded, the body parsed (JSON or form). */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public Object body;
        /** scheme://host:port of the call, for the links the answer carries */
        public String base;

        public String prefer(String name) {
            for (String part : headers.getOrDefault("Prefer", "").split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv[0].trim().equalsIgnoreCase(name)) {
                    return kv.length > 1 ? kv[1].trim() : "";
                }
            }
            return null;
        }
    }

    /** An answer: status, headers and a body (a JSON value, or null for none). */
    public static class Response {
        public int status;
        public Object body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Answers the calls whose path ends with the suffix it is registered under. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** An object's address: the collection path and the object's key. */
    public static class Ref {
        public final String collection;
        public final String id;

        public Ref(String collection, String id) {
            this.collection = collection;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Ref && ((Ref) o).collection.equals(collection) && ((Ref) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return collection.hashCode() * 31 + id.hashCode();
        }
    }

    protected static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();
    private static final String FORMATTED_VALUE = "OData.Community.Display.V1.FormattedValue";
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|,|[^\\s(),']+)");

    protected final Map<String, Object> seed;
    /** collection path -> key -> object, in insertion order */
    protected final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();
    /** (object, navigation name) -> linked objects */
    protected final Map<Ref, Map<String, Set<Ref>>> links = new HashMap<>();
    protected final Set<String> singleValued = new HashSet<>();
    /** last change number of each object, and of the deleted ones, for delta queries */
    protected final Map<Ref, Long> versions = new HashMap<>();
    protected final Map<Ref, Long> deleted = new HashMap<>();
    protected long changes;
    protected final Map<String, Long> tokens = new ConcurrentHashMap<>();
    protected final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** handlers by path suffix, tried before the store in the order registered */
    protected final Map<String, Handler> actions = new LinkedHashMap<>();
    private int failures;
    private int failureStatus;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        RestDirectoryStandIn standIn = new RestDirectoryStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("REST directory stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    /** Loads the seed and starts listening on 127.0.0.1; port 0 takes a free port. */
    public RestDirectoryStandIn(int port, Path seedFile) throws IOException {
        this(port, seedFile, null);
    }

    /** The same, listening with HTTPS when given a TLS context (its key is the server's). */
    @SuppressWarnings("unchecked")
    public RestDirectoryStandIn(int port, Path seedFile, SSLContext tls) throws IOException {
        seed = GSON.fromJson(Files.readString(seedFile), Map.class);
        singleValued.addAll((Collection<String>) seed.getOrDefault("singleValued", new ArrayList<>()));
        Map<String, Map<String, Object>> collections = (Map<String, Map<String, Object>>) seed.get("collections");
        for (Map.Entry<String, Map<String, Object>> c : collections.entrySet()) {
            store.put(c.getKey(), new LinkedHashMap<>());
        }
        List<Object[]> binds = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> c : collections.entrySet()) {
            for (Map<String, Object> o : (List<Map<String, Object>>) c.getValue().getOrDefault("objects", new ArrayList<>())) {
                Map<String, Object> copy = new LinkedHashMap<>(o);
                binds.add(new Object[] { put(c.getKey(), copy), copy });
            }
        }
        for (Object[] b : binds) {
            bind((Ref) b[0], (Map<String, Object>) b[1]);
        }
        action("/delta", this::delta);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Calls whose path ends with the suffix go to the handler (tried in the order registered). */
    public void action(String pathSuffix, Handler handler) {
        actions.put(pathSuffix, handler);
    }

    /** The next count store calls are answered with this status (e.g. 429), with Retry-After: 0. */
    public synchronized void failNext(int status, int count) {
        failureStatus = status;
        failures = count;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The object as stored (not a copy), or null. */
    public synchronized Map<String, Object> object(String collection, String id) {
        Map<String, Map<String, Object>> objects = store.get(collection);
        return objects == null ? null : objects.get(id);
    }

    /** The keys of the objects linked to an object under a navigation name. */
    public synchronized List<String> linked(String collection, String id, String nav) {
        List<String> ids = new ArrayList<>();
        for (Ref r : linkSet(new Ref(collection, id), nav, false)) {
            ids.add(r.id);
        }
        return ids;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        Response response;
        try {
            Request request = read(ex);
            synchronized (this) {
                response = handle(request);
            }
        } catch (RequestException e) {
            response = error(e.status, e.code, e.getMessage());
        } catch (Exception e) {
            response = error(500, "InternalError", String.valueOf(e));
        }
        byte[] bytes = response.body == null ? new byte[0]
                : (response.body instanceof String ? (String) response.body : GSON.toJson(response.body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        r.path = uri.getPath();
        r.query = form(uri.getRawQuery());
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k, String.join(",", v)));
        r.base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        String text;
        try (InputStream in = ex.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!text.isBlank()) {
            r.body = r.headers.getOrDefault("Content-Type", "").contains("x-www-form-urlencoded")
                    ? form(text) : GSON.fromJson(text, Object.class);
        }
        return r;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    /** Token endpoint, then the bearer check, then actions by suffix, then the store. */
    protected Response handle(Request r) throws Exception {
        if ("POST".equals(r.method) && r.path.endsWith("/token")) {
            return token(r);
        }
        String auth = r.headers.getOrDefault("Authorization", "");
        // Any unexpired token from the token endpoint opens every path, whatever client or user it
        // was issued for. Unlike a real directory or CRM service, no scope, role, audience or
        // per-object permission is checked, so a call a real service would refuse with 403
        // succeeds here.
        Long expiry = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            Response denied = error(401, "InvalidAuthenticationToken", "Access token is missing, unknown or expired.");
            denied.headers.put("WWW-Authenticate", "Bearer");
            return denied;
        }
        if (failures > 0) {
            failures--;
            Response busy = error(failureStatus, "TooManyRequests", "The service is busy; retry later.");
            busy.headers.put("Retry-After", "0");
            return busy;
        }
        for (Map.Entry<String, Handler> a : actions.entrySet()) {
            if (r.path.endsWith(a.getKey())) {
                return a.getValue().handle(r);
            }
        }
        return storeCall(r);
    }

    // ---- token endpoint ----

    @SuppressWarnings("unchecked")
    protected Response token(Request r) {
        Map<String, String> f = r.body instanceof Map ? (Map<String, String>) r.body : new HashMap<>();
        Map<String, Object> clients = (Map<String, Object>) seed.getOrDefault("clients", new HashMap<>());
        String grant = String.valueOf(f.get("grant_type"));
        boolean clientOk = f.get("client_id") != null && clients.containsKey(f.get("client_id"))
                && (f.get("client_secret") == null || f.get("client_secret").equals(clients.get(f.get("client_id"))));
        String subject;
        if ("client_credentials".equals(grant)) {
            subject = clientOk && f.get("client_secret") != null ? f.get("client_id") : null;
            if (subject == null) {
                return oauthError(401, "invalid_client", "Invalid client secret provided for client " + f.get("client_id") + ".");
            }
        } else if ("password".equals(grant)) {
            subject = clientOk && checkPassword(f.get("username"), f.get("password")) ? f.get("username") : null;
            if (subject == null) {
                return oauthError(400, "invalid_grant", "Error validating credentials due to invalid username or password.");
            }
        } else if ("refresh_token".equals(grant)) {
            subject = clientOk ? refreshTokens.remove(String.valueOf(f.get("refresh_token"))) : null;
            if (subject == null) {
                return oauthError(400, "invalid_grant", "The client credentials are wrong, or the refresh token is unknown or was already used.");
            }
        } else {
            return oauthError(400, "unsupported_grant_type", "Grant type " + grant + " is not supported.");
        }
        // The access token is a random UUID known only to the in-memory token map, not a signed
        // token carrying claims. It lasts an hour and is lost when the process stops.
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + 3600_000L);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3600);
        answer.put("access_token", token);
        if (!"client_credentials".equals(grant)) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, subject);
            answer.put("refresh_token", refresh);
        }
        return new Response(200, answer);
    }

    /** The password grant: the user and password fields of the "login" seed entry. */
    @SuppressWarnings("unchecked")
    protected boolean checkPassword(String user, String password) {
        Map<String, String> login = (Map<String, String>) seed.get("login");
        if (login == null || user == null || password == null) {
            return false;
        }
        for (Map<String, Object> o : store.getOrDefault(login.get("collection"), new HashMap<>()).values()) {
            if (user.equalsIgnoreCase(String.valueOf(o.get(login.get("user"))))) {
                return password.equals(String.valueOf(field(o, login.get("password"))));
            }
        }
        return false;
    }

    private static Response oauthError(int status, String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return new Response(status, body);
    }

    // ---- the store ----

    /** What a path names: a collection, one object, and a navigation of it with a linked object. */
    protected static class Target {
        String collection;
        String keyText;
        String nav;
        String navKey;
        boolean ref;
    }

    protected Target parse(String path) {
        String collection = null;
        for (String c : store.keySet()) {
            if (path.startsWith(c) && (path.length() == c.length() || "(/".indexOf(path.charAt(c.length())) >= 0)
                    && (collection == null || c.length() > collection.length())) {
                collection = c;
            }
        }
        if (collection == null) {
            throw new RequestException(404, "ResourceNotFound", "No collection at " + path);
        }
        Target t = new Target();
        t.collection = collection;
        String rest = path.substring(collection.length());
        if (rest.endsWith("/$ref")) {
            t.ref = true;
            rest = rest.substring(0, rest.length() - 5);
        }
        String[] first = splitKey(rest);
        t.keyText = first[0];
        rest = first[1];
        if (t.keyText == null && rest.startsWith("/")) {
            // "coll/key" addresses an object too
            String segment = rest.substring(1).split("/", 2)[0];
            t.keyText = quote(segment);
            rest = rest.substring(1 + segment.length());
        }
        if (rest.startsWith("/")) {
            t.nav = rest.substring(1).split("[/(]", 2)[0];
            rest = rest.substring(1 + t.nav.length());
            if (rest.startsWith("(")) {
                String[] second = splitKey(rest);
                t.navKey = second[0];
                rest = second[1];
            } else if (rest.startsWith("/")) {
                String segment = rest.substring(1).split("/", 2)[0];
                t.navKey = quote(segment);
                rest = rest.substring(1 + segment.length());
            }
        }
        if (!rest.isEmpty() || (t.nav != null && t.nav.isEmpty())) {
            throw new RequestException(404, "ResourceNotFound", "Unknown path " + path);
        }
        return t;
    }

    private static String quote(String segment) {
        return "'" + URLDecoder.decode(segment, StandardCharsets.UTF_8).replace("'", "''") + "'";
    }

    /** Splits "(key)rest" or "/key/rest" (when no "(") into the key text and the rest. */
    private static String[] splitKey(String rest) {
        if (rest.startsWith("(")) {
            int depth = 0;
            boolean quoted = false;
            for (int i = 0; i < rest.length(); i++) {
                char ch = rest.charAt(i);
                quoted ^= ch == '\'';
                depth += quoted ? 0 : ch == '(' ? 1 : ch == ')' ? -1 : 0;
                if (depth == 0) {
                    return new String[] { rest.substring(1, i), rest.substring(i + 1) };
                }
            }
            throw new RequestException(400, "BadRequest", "Unbalanced key in " + rest);
        }
        return new String[] { null, rest };
    }

    /** GET/POST/PATCH/PUT/DELETE on a collection, an object, or an object's navigation. */
    protected Response storeCall(Request r) throws Exception {
        Target t = parse(r.path);
        if (t.keyText == null) {
            if ("GET".equals(r.method)) {
                return list(r, t.collection, new ArrayList<>(store.get(t.collection).values()));
            }
            if ("POST".equals(r.method)) {
                return create(r, t.collection);
            }
            throw new RequestException(405, "MethodNotAllowed", r.method + " on a collection");
        }
        Ref self = find(t.collection, t.keyText);
        if (t.nav == null) {
            return objectCall(r, self);
        }
        if (t.ref || "POST".equals(r.method) || "PUT".equals(r.method) || "DELETE".equals(r.method)) {
            return refCall(r, self, t);
        }
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Ref l : linkSet(self, t.nav, false)) {
            if (t.navKey == null || l.equals(find(l.collection, t.navKey))) {
                objects.add(object(l.collection, l.id));
            }
        }
        if (singleValued.contains(t.nav) || t.navKey != null) {
            if (objects.isEmpty()) {
                throw new RequestException(404, "ResourceNotFound", "No " + t.nav + " for " + self.id);
            }
            return new Response(200, render(r, objects.get(0), r.query));
        }
        return list(r, t.collection, objects);
    }

    private Response objectCall(Request r, Ref self) {
        switch (r.method) {
            case "GET":
                return new Response(200, render(r, object(self.collection, self.id), r.query));
            case "PATCH":
            case "PUT": {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) r.body;
                Map<String, Object> o = object(self.collection, self.id);
                for (Map.Entry<String, Object> e : body.entrySet()) {
                    if (!e.getKey().contains("@odata.bind") && !e.getKey().startsWith("@odata.")) {
                        merge(o, e.getKey(), e.getValue());
                    }
                }
                bind(self, body);
                touch(self);
                return "representation".equals(r.prefer("return"))
                        ? new Response(200, render(r, o, r.query)) : new Response(204, null);
            }
            case "DELETE":
                remove(self);
                return new Response(204, null);
            default:
                throw new RequestException(405, "MethodNotAllowed", r.method + " on an object");
        }
    }

    /** A PATCH merges objects into objects, field by field; other values replace. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, String key, Object value) {
        if (value instanceof Map && target.get(key) instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                merge((Map<String, Object>) target.get(key), e.getKey(), e.getValue());
            }
        } else {
            target.put(key, value);
        }
    }

    private Response create(Request r, String collection) {
        @SuppressWarnings("unchecked")
        Map<String, Object> body = new LinkedHashMap<>((Map<String, Object>) r.body);
        Ref self = put(collection, body);
        bind(self, body);
        Response response = "representation".equals(r.prefer("return")) || Boolean.TRUE.equals(seed.get("returnRepresentation"))
                ? new Response(201, render(r, object(collection, self.id), r.query)) : new Response(204, null);
        response.headers.put("OData-EntityId", url(r, self));
        response.headers.put("Location", url(r, self));
        return response;
    }

    /** Stores a new object under its key (a new GUID when a single key is missing); binds stay aside. */
    @SuppressWarnings("unchecked")
    protected Ref put(String collection, Map<String, Object> body) {
        List<String> keys = keyFields(collection);
        // fields the service fills in when a new object leaves them out
        ((Map<String, Object>) spec(collection).getOrDefault("defaults", new HashMap<>())).forEach(body::putIfAbsent);
        if (keys.size() == 1 && body.get(keys.get(0)) == null) {
            body.put(keys.get(0), UUID.randomUUID().toString());
        }
        String id = keyOf(collection, body);
        if (store.get(collection).containsKey(id)) {
            throw new RequestException(409, "Conflict", "An object with key " + id + " already exists.");
        }
        Map<String, Object> o = new LinkedHashMap<>();
        body.forEach((k, v) -> {
            if (!k.contains("@odata.bind")) {
                o.put(k, v);
            }
        });
        store.get(collection).put(id, o);
        Ref self = new Ref(collection, id);
        deleted.remove(self);
        touch(self);
        return self;
    }

    protected void remove(Ref self) {
        store.get(self.collection).remove(self.id);
        Map<String, Set<Ref>> own = links.remove(self);
        for (Map<String, Set<Ref>> navs : links.values()) {
            for (Set<Ref> targets : navs.values()) {
                targets.remove(self);
            }
        }
        versions.remove(self);
        deleted.put(self, ++changes);
        if (own != null) {
            own.values().forEach(s -> s.forEach(this::touch));
        }
    }

    /** "nav@odata.bind" entries of a body: a string sets a single link, a list adds links. */
    @SuppressWarnings("unchecked")
    protected void bind(Ref self, Map<String, Object> body) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (e.getKey().endsWith("@odata.bind")) {
                String nav = e.getKey().substring(0, e.getKey().length() - "@odata.bind".length());
                if (e.getValue() instanceof List) {
                    for (Object target : (List<Object>) e.getValue()) {
                        link(self, nav, resolve(String.valueOf(target)), true);
                    }
                } else {
                    singleValued.add(nav);
                    linkSet(self, nav, true).clear();
                    if (e.getValue() != null) {
                        link(self, nav, resolve(String.valueOf(e.getValue())), true);
                    }
                }
            }
        }
    }

    private Response refCall(Request r, Ref self, Target t) {
        switch (r.method) {
            case "GET": {
                List<Object> refs = new ArrayList<>();
                for (Ref l : linkSet(self, t.nav, false)) {
                    refs.add(Map.of("@odata.id", url(r, l)));
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("value", refs);
                return new Response(200, body);
            }
            case "POST":
            case "PUT": {
                Object id = r.body instanceof Map ? ((Map<?, ?>) r.body).get("@odata.id") : null;
                if (id == null) {
                    throw new RequestException(400, "BadRequest", "The body needs an @odata.id.");
                }
                if ("PUT".equals(r.method) || singleValued.contains(t.nav)) {
                    singleValued.add(t.nav);
                    for (Ref old : new ArrayList<>(linkSet(self, t.nav, false))) {
                        link(self, t.nav, old, false);
                    }
                }
                link(self, t.nav, resolve(String.valueOf(id)), true);
                return new Response(204, null);
            }
            case "DELETE": {
                Set<Ref> current = linkSet(self, t.nav, false);
                Ref target = t.navKey != null ? findLinked(current, t.navKey)
                        : r.query.containsKey("$id") ? resolve(r.query.get("$id"))
                        : singleValued.contains(t.nav) && !current.isEmpty() ? current.iterator().next() : null;
                if (target == null || !current.contains(target)) {
                    throw new RequestException(404, "ResourceNotFound", "No such link under " + t.nav + " of " + self.id);
                }
                link(self, t.nav, target, false);
                return new Response(204, null);
            }
            default:
                throw new RequestException(405, "MethodNotAllowed", r.method + " on a link");
        }
    }

    private Ref findLinked(Set<Ref> current, String keyText) {
        for (Ref l : current) {
            if (l.equals(lookup(l.collection, keyText))) {
                return l;
            }
        }
        return null;
    }

    /** Adds or removes one link, and its inverse when the seed names one. */
    @SuppressWarnings("unchecked")
    protected void link(Ref from, String nav, Ref to, boolean add) {
        if (add ? linkSet(from, nav, true).add(to) : linkSet(from, nav, true).remove(to)) {
            touch(from);
            String inverse = (String) ((Map<String, Object>) seed.getOrDefault("inverse", new HashMap<>())).get(nav);
            if (inverse != null && !(from.equals(to) && inverse.equals(nav))) {
                if (add) {
                    linkSet(to, inverse, true).add(from);
                } else {
                    linkSet(to, inverse, true).remove(from);
                }
                touch(to);
            }
        }
    }

    protected Set<Ref> linkSet(Ref from, String nav, boolean create) {
        Map<String, Set<Ref>> navs = create ? links.computeIfAbsent(from, k -> new LinkedHashMap<>()) : links.getOrDefault(from, new HashMap<>());
        return create ? navs.computeIfAbsent(nav, k -> new LinkedHashSet<>()) : navs.getOrDefault(nav, new LinkedHashSet<>());
    }

    private void touch(Ref r) {
        if (store.containsKey(r.collection) && store.get(r.collection).containsKey(r.id)) {
            versions.put(r, ++changes);
        }
    }

    /** An object from "coll(key)", "/coll(key)", a full URL, or ".../anything/key" (any collection). */
    protected Ref resolve(String url) {
        String path = url.replaceFirst("^\\w+://[^/]+", "");
        path = URLDecoder.decode(path.replaceAll("/+$", ""), StandardCharsets.UTF_8);
        int slash = path.lastIndexOf('/');
        String last = path.substring(slash + 1);
        String name;
        String keyText;
        int paren = last.indexOf('(');
        if (paren > 0 && last.endsWith(")")) {
            name = last.substring(0, paren);
            keyText = last.substring(paren + 1, last.length() - 1);
        } else {
            String before = slash > 0 ? path.substring(0, slash) : "";
            name = before.substring(before.lastIndexOf('/') + 1);
            keyText = quote(last);
        }
        for (String c : store.keySet()) {
            if (c.endsWith("/" + name) || c.equals(name)) {
                return find(c, keyText);
            }
        }
        for (String c : store.keySet()) {
            Ref found = lookup(c, keyText);
            if (found != null) {
                return found;
            }
        }
        throw new RequestException(404, "ResourceNotFound", "No object at " + url);
    }

    protected Ref find(String collection, String keyText) {
        Ref r = lookup(collection, keyText);
        if (r == null) {
            throw new RequestException(404, "ResourceNotFound", "No object " + keyText + " in " + collection + ".");
        }
        return r;
    }

    /**
     * The object a key text names: "id", "'id'" (quotes doubled inside), or "a='x',b=2" (a
     * composite key or an alternate key); null when there is none.
     */
    @SuppressWarnings("unchecked")
    protected Ref lookup(String collection, String keyText) {
        Map<String, String> parts = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*=\\s*('(?:[^']|'')*'|[^,]*)\\s*(,|$)").matcher(keyText);
        int end = 0;
        while (m.lookingAt() && m.end() > end) {
            parts.put(m.group(1), literal(m.group(2)));
            end = m.end();
            m.region(end, keyText.length());
        }
        Map<String, Map<String, Object>> objects = store.get(collection);
        if (end != keyText.length() || parts.isEmpty()) {
            String id = literal(keyText);
            if (objects.containsKey(id)) {
                return new Ref(collection, id);
            }
            List<String> alt = (List<String>) spec(collection).getOrDefault("altKeys", new ArrayList<>());
            for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
                for (String a : alt) {
                    if (id.equalsIgnoreCase(String.valueOf(e.getValue().get(a)))) {
                        return new Ref(collection, e.getKey());
                    }
                }
            }
            return null;
        }
        for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
            boolean all = true;
            for (Map.Entry<String, String> p : parts.entrySet()) {
                all &= p.getValue().equalsIgnoreCase(String.valueOf(e.getValue().get(p.getKey())));
            }
            if (all) {
                return new Ref(collection, e.getKey());
            }
        }
        return null;
    }

    /** An OData literal without its quotes (a doubled quote stands for one). */
    protected static String literal(String text) {
        // an enum literal Namespace.Type'Value' stands for its value
        text = text.trim().replaceFirst("^[\\w.]+(?=')", "");
        return text.length() >= 2 && text.startsWith("'") && text.endsWith("'")
                ? text.substring(1, text.length() - 1).replace("''", "'") : text;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> spec(String collection) {
        return ((Map<String, Map<String, Object>>) seed.get("collections")).get(collection);
    }

    @SuppressWarnings("unchecked")
    protected List<String> keyFields(String collection) {
        Object key = spec(collection).get("key");
        return key instanceof List ? (List<String>) key : Arrays.asList(String.valueOf(key == null ? "id" : key));
    }

    private String keyOf(String collection, Map<String, Object> o) {
        List<String> keys = keyFields(collection);
        if (keys.size() == 1) {
            return String.valueOf(o.get(keys.get(0)));
        }
        StringBuilder id = new StringBuilder();
        for (String k : keys) {
            id.append(id.length() == 0 ? "" : ",").append(k).append("='").append(o.get(k)).append("'");
        }
        return id.toString();
    }

    protected String url(Request r, Ref ref) {
        return r.base + ref.collection + "(" + ref.id + ")";
    }

    // ---- reading: $filter, paging, $select, $expand ----

    /** One page of the objects matching $filter, with a next-page link while more are left. */
    protected Response list(Request r, String collection, List<Map<String, Object>> objects) {
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> o : objects) {
            if (matches(o, r.query.get("$filter"))) {
                matching.add(o);
            }
        }
        int[] page = page(r);
        Map<String, Object> body = new LinkedHashMap<>();
        // The context URL here is the collection path followed by "/$metadata", whereas OData's
        // context URL is the service root's "$metadata" followed by "#" and the entity set name,
        // so clients that parse the context will read a different shape.
        body.put("@odata.context", r.base + collection + "/$metadata");
        if ("true".equals(r.query.get("$count"))) {
            body.put("@odata.count", matching.size());
        }
        List<Object> value = new ArrayList<>();
        for (int i = page[0]; i < Math.min(matching.size(), page[0] + page[1]); i++) {
            value.add(render(r, matching.get(i), r.query));
        }
        body.put("value", value);
        if (page[0] + page[1] < matching.size()) {
            body.put("@odata.nextLink", nextLink(r, page[0] + page[1], page[1]));
        }
        return new Response(200, body);
    }

    /** [offset, size] from $skiptoken ("offset-size"), else Prefer maxpagesize or $top. */
    protected int[] page(Request r) {
        String skip = r.query.get("$skiptoken");
        if (skip != null) {
            // The skip token is a readable "offset-size" pair that the next call splits and parses
            // back, where OData services hand out opaque skip tokens. Like the nextLink built from
            // it, it describes the matching list at the time of the next call, so objects added or
            // removed between pages shift what a page holds.
            String[] parts = skip.split("-");
            return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
        }
        String size = r.prefer("odata.maxpagesize") != null ? r.prefer("odata.maxpagesize") : r.query.get("$top");
        int n = size != null ? Integer.parseInt(size.trim())
                : ((Number) seed.getOrDefault("pageSize", 100L)).intValue();
        if (n <= 0) {
            throw new RequestException(400, "BadRequest", "The page size must be a positive number, got " + n + ".");
        }
        return new int[] { 0, n };
    }

    protected String nextLink(Request r, int offset, int size) {
        StringBuilder link = new StringBuilder(r.base + r.path + "?");
        for (Map.Entry<String, String> q : r.query.entrySet()) {
            if (!"$skiptoken".equals(q.getKey())) {
                link.append(enc(q.getKey())).append('=').append(enc(q.getValue())).append('&');
            }
        }
        return link.append("$skiptoken=").append(offset).append('-').append(size).toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("%24", "$").replace("%28", "(").replace("%29", ")")
                .replace("%2C", ",").replace("%27", "'");
    }

    /** The filter grammar: or, and, not, parentheses, eq/ne, f in ('x','y'), startswith(f,'x'), f/any(c:c eq 'x'). */
    protected boolean matches(Map<String, Object> o, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(filter);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, filter.length());
        }
        if (!filter.substring(end).isBlank()) {
            throw bad(filter);
        }
        int[] at = { 0 };
        boolean result = or(o, tokens, at, filter);
        if (at[0] != tokens.size()) {
            throw bad(filter);
        }
        return result;
    }

    private static boolean or(Map<String, Object> o, List<String> t, int[] at, String filter) {
        boolean result = and(o, t, at, filter);
        while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase("or")) {
            at[0]++;
            result |= and(o, t, at, filter);
        }
        return result;
    }

    private static boolean and(Map<String, Object> o, List<String> t, int[] at, String filter) {
        boolean result = unary(o, t, at, filter);
        while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase("and")) {
            at[0]++;
            result &= unary(o, t, at, filter);
        }
        return result;
    }

    private static boolean unary(Map<String, Object> o, List<String> t, int[] at, String filter) {
        String word = next(t, at, filter);
        if (word.equalsIgnoreCase("not")) {
            return !unary(o, t, at, filter);
        }
        if (word.equals("(")) {
            boolean inner = or(o, t, at, filter);
            expect(t, at, ")", filter);
            return inner;
        }
        if (word.equalsIgnoreCase("startswith")) {
            expect(t, at, "(", filter);
            Object actual = field(o, next(t, at, filter));
            expect(t, at, ",", filter);
            String prefix = literal(next(t, at, filter));
            expect(t, at, ")", filter);
            return actual != null && String.valueOf(actual).toLowerCase().startsWith(prefix.toLowerCase());
        }
        if (word.toLowerCase().endsWith("/any")) {
            Object list = field(o, word.substring(0, word.length() - 4));
            expect(t, at, "(", filter);
            String variable = next(t, at, filter);
            String op = next(t, at, filter);
            String value = next(t, at, filter);
            expect(t, at, ")", filter);
            boolean any = false;
            for (Object item : list instanceof List ? (List<?>) list : new ArrayList<>()) {
                any |= compare(item, op, value, filter);
            }
            // The lambda body is read as exactly three tokens, the variable token (for example
            // "c:c"), one operator and one literal, and each item of the list is compared as a
            // whole. OData allows a full boolean expression over the lambda variable and its
            // properties, such as "c/name eq 'x' and ...", which this parser rejects as a bad
            // filter.
            return variable.contains(":") && any;
        }
        String op = next(t, at, filter);
        if (op.equalsIgnoreCase("in")) {
            expect(t, at, "(", filter);
            boolean any = false;
            for (String value = next(t, at, filter); !value.equals(")"); value = next(t, at, filter)) {
                any |= !value.equals(",") && compare(field(o, word), "eq", value, filter);
            }
            return any;
        }
        return compare(field(o, word), op, next(t, at, filter), filter);
    }

    /** "eq"/"ne" of one value: strings compare ignoring case, numbers by value, null only with null. */
    private static boolean compare(Object actual, String op, String value, String filter) {
        // Only eq and ne are compared here; OData's gt, ge, lt and le reach this check as the
        // operator and end in a 400 BadRequest, and functions other than startswith fall through
        // to the comparison branch as a field name and also fail.
        if (!op.equalsIgnoreCase("eq") && !op.equalsIgnoreCase("ne")) {
            throw bad(filter);
        }
        String expected = literal(value);
        boolean equal = "null".equals(value) ? actual == null
                : actual != null && (actual instanceof Number && expected.matches("-?[\\d.]+")
                        ? ((Number) actual).doubleValue() == Double.parseDouble(expected)
                        : String.valueOf(actual).equalsIgnoreCase(expected));
        return equal == op.equalsIgnoreCase("eq");
    }

    private static String next(List<String> t, int[] at, String filter) {
        if (at[0] >= t.size()) {
            throw bad(filter);
        }
        return t.get(at[0]++);
    }

    private static void expect(List<String> t, int[] at, String token, String filter) {
        if (!next(t, at, filter).equals(token)) {
            throw bad(filter);
        }
    }

    private static RequestException bad(String filter) {
        return new RequestException(400, "BadRequest", "Invalid filter clause: " + filter);
    }

    /** A field by path "a/b" (or "a.b"); names match in any case, as OData's do. */
    @SuppressWarnings("unchecked")
    protected static Object field(Map<String, Object> o, String path) {
        Object value = o;
        for (String part : path.split("[/.]")) {
            Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : Map.of();
            value = map.containsKey(part) ? map.get(part)
                    : map.get(map.keySet().stream().filter(part::equalsIgnoreCase).findFirst().orElse(part));
        }
        return value;
    }

    /** A copy of the object with its single links as lookup fields, $select and $expand applied. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> render(Request r, Map<String, Object> stored, Map<String, String> options) {
        Ref self = null;
        for (Map.Entry<String, Map<String, Map<String, Object>>> c : store.entrySet()) {
            for (Map.Entry<String, Map<String, Object>> e : c.getValue().entrySet()) {
                if (e.getValue() == stored) {
                    self = new Ref(c.getKey(), e.getKey());
                }
            }
        }
        Map<String, Object> o = GSON.fromJson(GSON.toJson(stored), Map.class);
        String lookup = (String) seed.get("lookupValueField");
        // Formatted values are added only for the lookup fields of single links, taken from the
        // linked object's name field. Dataverse also returns FormattedValue annotations for option
        // sets, dates, money and other typed fields when this Prefer annotation is sent, and those
        // are absent from these answers.
        boolean formatted = String.valueOf(r.prefer("odata.include-annotations")).contains(FORMATTED_VALUE);
        for (Map.Entry<String, Set<Ref>> nav : links.getOrDefault(self, new HashMap<>()).entrySet()) {
            if (lookup != null && singleValued.contains(nav.getKey())) {
                Ref target = nav.getValue().isEmpty() ? null : nav.getValue().iterator().next();
                o.put(String.format(lookup, nav.getKey()), target == null ? null : target.id);
                if (formatted && target != null) {
                    o.put(String.format(lookup, nav.getKey()) + "@" + FORMATTED_VALUE,
                            object(target.collection, target.id).get(spec(target.collection).getOrDefault("nameField", "name")));
                }
            }
        }
        for (Object hidden : (List<Object>) seed.getOrDefault("hiddenFields", new ArrayList<>())) {
            o.remove(String.valueOf(hidden));
        }
        String select = options.get("$select");
        if (select != null && self != null) {
            Set<String> keep = new HashSet<>(Arrays.asList(select.replace(" ", "").split(",")));
            keep.addAll(keyFields(self.collection));
            o.keySet().retainAll(keep);
        }
        String expand = options.get("$expand");
        for (String item : expand == null ? new ArrayList<String>() : topLevel(expand, ',')) {
            String nav = item.split("\\(", 2)[0].trim();
            Map<String, String> nested = item.contains("(")
                    ? form(String.join("&", topLevel(item.substring(item.indexOf('(') + 1, item.lastIndexOf(')')), ';'))) : new HashMap<>();
            List<Object> linked = new ArrayList<>();
            for (Ref l : linkSet(self, nav, false)) {
                Map<String, Object> target = object(l.collection, l.id);
                if (target != null && matches(target, nested.get("$filter"))) {
                    linked.add(render(r, target, nested));
                }
            }
            o.put(nav, singleValued.contains(nav) ? (linked.isEmpty() ? null : linked.get(0)) : linked);
        }
        return o;
    }

    private static List<String> topLevel(String text, char separator) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == separator && depth == 0) {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }

    // ---- delta ----

    /**
     * GET coll/delta: all objects at first, then (with the $deltatoken of the last page's
     * deltaLink) those changed since, and the deleted ones as {key, "@removed"}.
     */
    protected Response delta(Request r) {
        String collection = r.path.substring(0, r.path.length() - "/delta".length());
        if (!store.containsKey(collection)) {
            throw new RequestException(404, "ResourceNotFound", "No collection at " + collection);
        }
        // The delta token is the global change counter "changes" as a plain number, compared with
        // each object's version. A token that does not parse as a long throws
        // NumberFormatException, which the catch in exchange turns into a 500. Example: a
        // deltaLink carrying $deltatoken=42 returns the objects in this collection whose version
        // is above 42, plus those deleted after change 42.
        long since = r.query.containsKey("$deltatoken") ? Long.parseLong(r.query.get("$deltatoken")) : -1;
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : store.get(collection).entrySet()) {
            if (versions.getOrDefault(new Ref(collection, e.getKey()), 0L) > since) {
                changed.add(e.getValue());
            }
        }
        for (Map.Entry<Ref, Long> d : deleted.entrySet()) {
            if (since >= 0 && d.getKey().collection.equals(collection) && d.getValue() > since) {
                Map<String, Object> gone = new LinkedHashMap<>();
                gone.put(keyFields(collection).get(0), d.getKey().id);
                gone.put("@removed", Map.of("reason", "deleted"));
                changed.add(gone);
            }
        }
        Response response = list(r, collection, changed);
        Map<String, Object> body = (Map<String, Object>) response.body;
        if (!body.containsKey("@odata.nextLink")) {
            // On an empty follow-up, the same token is handed back so the next delta call starts
            // from the same point. Otherwise the link carries the current counter. That counter
            // covers changes in all collections, not only this one, so a token can jump past
            // numbers this collection never used.
            body.put("@odata.deltaLink", r.base + r.path + "?$deltatoken=" + (since >= 0 && changed.isEmpty() ? since : changes));
        }
        return response;
    }

    // ---- errors ----

    /** An answer {"error": {"code", "message"}}; a retryable status carries Retry-After: 0. */
    public static Response error(int status, String code, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("code", code);
        detail.put("message", message);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", detail);
        Response response = new Response(status, body);
        if (status == 429 || status == 503 || status == 504) {
            response.headers.put("Retry-After", "0");
        }
        return response;
    }

    /** Thrown by the handlers to answer with an error. */
    public static class RequestException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        public RequestException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
