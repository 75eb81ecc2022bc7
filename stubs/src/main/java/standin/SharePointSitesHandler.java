// Stand-in for the REST endpoints of cloud SharePoint sites: under each site's "_api/web", its
// site users and site groups (read, filter, page, create, merge, delete, add and remove members),
// answered in the JSON light shape ("value", "odata.id", "odata.type", "odata.error"). Seeded from
// JSON: {"sites": {"/sites/hr": {"users": [...], "groups": [{..., "members": [user ids]}]}}}.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SharePointSitesHandler implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().serializeNulls().create();
    private static final Pattern GROUP = Pattern.compile("sitegroups(?:/getbyid|/removebyid)?\\((\\d+)\\)(/users(/removebyloginname)?)?");

    /** Site path (lower case) to {"path", "users", "groups"}. */
    private final Map<String, Map<String, Object>> sites = new LinkedHashMap<>();
    private final Predicate<String> validToken;
    private long nextId;

    /**
     * @param seedJson   the seed, {"sites": {...}}
     * @param validToken tells whether a bearer token was issued by the stand-in's token endpoint
     */
    @SuppressWarnings("unchecked")
    public SharePointSitesHandler(String seedJson, Predicate<String> validToken) {
        this.validToken = validToken;
        Map<String, Object> seeded = (Map<String, Object>) GSON.fromJson(seedJson, Map.class).get("sites");
        for (Map.Entry<String, Object> e : seeded.entrySet()) {
            Map<String, Object> site = new HashMap<>((Map<String, Object>) e.getValue());
            site.put("path", e.getKey());
            sites.put(e.getKey().toLowerCase(), site);
            for (Map<String, Object> p : principals(site)) {
                nextId = Math.max(nextId, ((Number) p.get("Id")).longValue());
            }
        }
    }

    /** True when the path lies under a seeded site's "_api/web". */
    public boolean serves(String path) {
        int api = path.toLowerCase().indexOf("/_api/web/");
        return api > 0 && sites.containsKey(path.substring(0, api).toLowerCase());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !validToken.test(auth.substring(7))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"standin\",client_id=\"standin\"");
                send(ex, 401, error("Access denied. The token is missing or invalid."));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (!serves(path)) {
                send(ex, 404, error("404 FILE NOT FOUND"));
                return;
            }
            int api = path.toLowerCase().indexOf("/_api/web/");
            Map<String, Object> site = sites.get(path.substring(0, api).toLowerCase());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + site.get("path");
            String rest = path.substring(api + "/_api/web/".length()).toLowerCase();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> body = text.isBlank() ? new HashMap<>() : GSON.fromJson(text, Map.class);
            synchronized (this) {
                route(ex, ex.getRequestMethod(), site, base, rest, query, body);
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange ex, String method, Map<String, Object> site, String base, String rest,
            Map<String, String> query, Map<String, Object> body) throws IOException {
        if ("GET".equals(method) && rest.equals("siteusers")) {
            List<Map<String, Object>> users = page(users(site), query);
            send(ex, 200, Map.of("value", users.stream()
                    .map(u -> user(site, u, base, expands(query, "Groups"))).collect(Collectors.toList())));
        } else if ("GET".equals(method) && rest.equals("siteusers(@v)")) {
            String login = literal(query.getOrDefault("@v", ""));
            Map<String, Object> u = userByLogin(site, login);
            send(ex, u == null ? 404 : 200, u == null ? error("User cannot be found.") : user(site, u, base, expands(query, "Groups")));
        } else if ("GET".equals(method) && rest.equals("sitegroups")) {
            send(ex, 200, Map.of("value", page(groups(site), query).stream()
                    .map(g -> group(site, g, base, expands(query, "Users"))).collect(Collectors.toList())));
        } else if ("POST".equals(method) && rest.equals("sitegroups")) {
            if (body.get("Title") == null || groupByTitle(site, (String) body.get("Title")) != null) {
                send(ex, 400, error("The specified name is already in use."));
                return;
            }
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("Id", ++nextId);
            g.put("members", new ArrayList<Object>());
            merge(g, body);
            groups(site).add(g);
            send(ex, 201, group(site, g, base, false));
        } else {
            Matcher m = GROUP.matcher(rest);
            Map<String, Object> g = m.matches() ? groupById(site, Long.parseLong(m.group(1))) : null;
            if (g == null) {
                send(ex, 404, error(m.matches() ? "Group cannot be found." : "404 FILE NOT FOUND"));
            } else if ("GET".equals(method) && m.group(2) == null) {
                send(ex, 200, group(site, g, base, expands(query, "Users")));
            } else if ("POST".equals(method) && rest.contains("removebyid")) {
                groups(site).remove(g);
                send(ex, 200, Map.of("odata.null", true));
            } else if ("POST".equals(method) && m.group(2) == null
                    && "MERGE".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method"))) {
                Map<String, Object> other = body.get("Title") == null ? null : groupByTitle(site, (String) body.get("Title"));
                if (other != null && other != g) {
                    send(ex, 400, error("The specified name is already in use."));
                    return;
                }
                merge(g, body);
                send(ex, 204, null);
            } else if ("POST".equals(method) && m.group(3) != null) {
                Map<String, Object> u = userByLogin(site, String.valueOf(body.get("loginName")));
                if (u == null || !members(g).remove(u.get("Id"))) {
                    send(ex, 404, error("User cannot be found."));
                    return;
                }
                send(ex, 200, Map.of("odata.null", true));
            } else if ("POST".equals(method) && m.group(2) != null) {
                Map<String, Object> u = ensureUser(site, (String) body.get("LoginName"));
                if (!members(g).contains(u.get("Id"))) {
                    members(g).add(u.get("Id"));
                }
                send(ex, 201, user(site, u, base, false));
            } else {
                send(ex, 400, error("The operation is not supported: " + method + " " + rest));
            }
        }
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
            throw new IllegalArgumentException("The parameter LoginName is missing.");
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

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;odata=minimalmetadata;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- query options: $filter, $orderby, $skip, $top, $expand ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static boolean expands(Map<String, String> query, String property) {
        for (String p : query.getOrDefault("$expand", "").split(",")) {
            if (p.trim().equalsIgnoreCase(property)) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> query) {
        List<Map<String, Object>> list = new ArrayList<>(all);
        if (query.containsKey("$filter")) {
            Predicate<Map<String, Object>> filter = new FilterParser(query.get("$filter")).parse();
            list.removeIf(filter.negate());
        }
        String[] order = query.getOrDefault("$orderby", "").trim().split("\\s+");
        if (!order[0].isEmpty()) {
            Comparator<Map<String, Object>> c = Comparator.comparing(m -> String.valueOf(m.get(order[0])));
            list.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        int skip = Math.min(list.size(), Integer.parseInt(query.getOrDefault("$skip", "0")));
        int top = Integer.parseInt(query.getOrDefault("$top", "100"));
        return list.subList(skip, Math.min(list.size(), skip + top));
    }

    /** An OData string literal without its quotes; a doubled quote stands for one. */
    private static String literal(String text) {
        String t = text.trim();
        return t.startsWith("'") && t.endsWith("'") && t.length() > 1 ? t.substring(1, t.length() - 1).replace("''", "'") : t;
    }

    /** $filter: "or" over "and" over "(…)", "Property eq value" and "startswith(Property,'text')". */
    private static final class FilterParser {
        private final String s;
        private int i;

        FilterParser(String s) {
            this.s = s;
        }

        Predicate<Map<String, Object>> parse() {
            Predicate<Map<String, Object>> p = or();
            if (skip() < s.length()) {
                throw new IllegalArgumentException("The expression is not valid: " + s);
            }
            return p;
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> p = and();
            while (word("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> p = primary();
            while (word("and")) {
                p = p.and(primary());
            }
            return p;
        }

        private Predicate<Map<String, Object>> primary() {
            if (symbol('(')) {
                Predicate<Map<String, Object>> p = or();
                expect(')');
                return p;
            }
            String name = name();
            if (name.equalsIgnoreCase("startswith")) {
                expect('(');
                String property = name();
                expect(',');
                String prefix = value();
                expect(')');
                return m -> String.valueOf(m.get(property)).startsWith(prefix);
            }
            if (!word("eq")) {
                throw new IllegalArgumentException("The expression is not valid: " + s);
            }
            String value = value();
            return m -> String.valueOf(m.get(name)).equalsIgnoreCase(value);
        }

        private int skip() {
            while (i < s.length() && s.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        private boolean symbol(char c) {
            if (skip() < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!symbol(c)) {
                throw new IllegalArgumentException("The expression is not valid: " + s);
            }
        }

        private boolean word(String w) {
            int start = skip();
            if (s.regionMatches(true, start, w + " ", 0, w.length() + 1) || s.regionMatches(true, start, w + "(", 0, w.length() + 1)) {
                i = start + w.length();
                return true;
            }
            return false;
        }

        private String name() {
            int start = skip();
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '/')) {
                i++;
            }
            return s.substring(start, i);
        }

        private String value() {
            if (skip() < s.length() && s.charAt(i) == '\'') {
                StringBuilder b = new StringBuilder();
                for (i++; i < s.length(); i++) {
                    if (s.charAt(i) == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                        b.append('\'');
                        i++;
                    } else if (s.charAt(i) == '\'') {
                        i++;
                        return b.toString();
                    } else {
                        b.append(s.charAt(i));
                    }
                }
                throw new IllegalArgumentException("Unterminated literal in: " + s);
            }
            return name();
        }
    }
}
