// Stand-in for the cloud directory's REST API (users, groups, their members and managers) and its
// OAuth2 token endpoint under /TENANT/oauth2/v2.0/token: the generic REST directory stand-in with
// what the directory's calls need beyond it: the full $filter grammar they send (or, not,
// parentheses, startswith, any-lambdas on lists), each object's "@odata.type", delta queries
// that start at "latest", and "members@delta" for the member links changed since a delta token.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: GraphDirectoryStandIn PORT SEED_FILE; the seed is that of {@link RestDirectoryStandIn},
 * with the collections under /v1.0 (users, groups, subscribedSkus).
 */
public class GraphDirectoryStandIn extends RestDirectoryStandIn {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|,|[^\\s(),']+)");

    /** member-link changes: "group|member" to the change number, negative once removed */
    private final Map<String, Long> memberChanges = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        GraphDirectoryStandIn standIn = new GraphDirectoryStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Directory stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    public GraphDirectoryStandIn(int port, Path seedFile) throws IOException {
        super(port, seedFile);
    }

    /** Users and groups carry the type name the directory gives them ("#microsoft.graph.user"). */
    @Override
    protected Ref put(String collection, Map<String, Object> body) {
        String name = collection.substring(collection.lastIndexOf('/') + 1);
        if (name.endsWith("s")) {
            body.putIfAbsent("@odata.type", "#microsoft.graph." + name.substring(0, name.length() - 1));
        }
        return super.put(collection, body);
    }

    @Override
    protected void link(Ref from, String nav, Ref to, boolean add) {
        boolean changed = add != linkSet(from, nav, false).contains(to);
        super.link(from, nav, to, add);
        // The seed's links (bound while the store is built) are no changes.
        if (changed && memberChanges != null && "members".equals(nav)) {
            memberChanges.put(from.id + "|" + to.id, add ? changes : -changes);
        }
    }

    /**
     * "$deltatoken" in any case; "latest" answers no objects and a link to the current state.
     * With $select=members a group shows only its member links changed since the token.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Response delta(Request r) {
        for (String key : new ArrayList<>(r.query.keySet())) {
            if (key.equalsIgnoreCase("$deltatoken")) {
                r.query.put("$deltatoken", r.query.remove(key));
            }
        }
        String token = r.query.get("$deltatoken");
        if ("latest".equals(token)) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("value", new ArrayList<>());
            body.put("@odata.deltaLink", r.base + r.path + "?$deltatoken=" + changes);
            return new Response(200, body);
        }
        if (token == null || !"members".equals(r.query.get("$select"))) {
            return super.delta(r);
        }
        long since = Long.parseLong(token);
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map.Entry<String, Long> c : memberChanges.entrySet()) {
            if (Math.abs(c.getValue()) > since) {
                String[] ids = c.getKey().split("\\|");
                Map<String, Object> member = new LinkedHashMap<>();
                member.put("@odata.type", "#microsoft.graph.user");
                member.put("id", ids[1]);
                if (c.getValue() < 0) {
                    member.put("@removed", Map.of("reason", "deleted"));
                }
                groups.computeIfAbsent(ids[0], k -> new ArrayList<>()).add(member);
            }
        }
        List<Object> value = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("id", g.getKey());
            group.put("members@delta", g.getValue());
            value.add(group);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", value);
        body.put("@odata.deltaLink", r.base + r.path + "?$deltatoken=" + changes);
        return new Response(200, body);
    }

    /** The filter grammar: or, and, not, parentheses, eq/ne, startswith(f,'x'), f/any(c:c eq 'x'). */
    @Override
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

    private boolean or(Map<String, Object> o, List<String> t, int[] at, String filter) {
        boolean result = and(o, t, at, filter);
        while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase("or")) {
            at[0]++;
            result |= and(o, t, at, filter);
        }
        return result;
    }

    private boolean and(Map<String, Object> o, List<String> t, int[] at, String filter) {
        boolean result = unary(o, t, at, filter);
        while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase("and")) {
            at[0]++;
            result &= unary(o, t, at, filter);
        }
        return result;
    }

    private boolean unary(Map<String, Object> o, List<String> t, int[] at, String filter) {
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
            return variable.contains(":") && any;
        }
        String op = next(t, at, filter);
        return compare(field(o, word), op, next(t, at, filter), filter);
    }

    /** One comparison, made by the generic store's own "a eq v" rule. */
    private boolean compare(Object actual, String op, String value, String filter) {
        Map<String, Object> item = new HashMap<>();
        item.put("v", actual);
        return super.matches(item, "v " + op + " " + value);
    }

    private static String literal(String text) {
        return text.length() >= 2 && text.startsWith("'") && text.endsWith("'")
                ? text.substring(1, text.length() - 1).replace("''", "'") : text;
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
}
