// Stand-in for the cloud directory's REST API (users, groups, their members and managers) and its
// OAuth2 token endpoint under /TENANT/oauth2/v2.0/token: the generic REST directory stand-in with
// what the directory's calls need beyond it: each object's "@odata.type", delta queries
// that start at "latest", and "members@delta" for the member links changed since a delta token.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: GraphDirectoryStandIn PORT SEED_FILE; the seed is that of {@link RestDirectoryStandIn},
 * with the collections under /v1.0 (users, groups, subscribedSkus).
 */
public class GraphDirectoryStandIn extends RestDirectoryStandIn {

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
}
