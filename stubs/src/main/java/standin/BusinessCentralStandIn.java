// Stand-in for the ERP web API of Business Central environments (companies, users with their
// user group memberships and permission set assignments, user groups, permission sets) and its
// OAuth2 token endpoint: the generic REST store, plus what this API does differently.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: BusinessCentralStandIn PORT SEED_FILE (seed as for {@link RestDirectoryStandIn}). On top
 * of the generic store:
 * <ul>
 * <li>a {@code company} query parameter must name a company of the collection ending in
 * {@code /companies}, else 404 "The company ... does not exist.";</li>
 * <li>{@code POST obj/nav} with an object body creates the object in the collection ending in
 * {@code /nav} and links it to obj (entities held by another, as a user's memberships);</li>
 * <li>a composite key can be given by position, {@code ('System',guid,'ID')}, in the order of the
 * collection's key fields;</li>
 * <li>{@code $orderby=field [asc|desc]} orders a list before it is paged.</li>
 * </ul>
 */
public class BusinessCentralStandIn extends RestDirectoryStandIn {

    public static void main(String[] args) throws Exception {
        BusinessCentralStandIn standIn = new BusinessCentralStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Business Central stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    public BusinessCentralStandIn(int port, Path seedFile) throws IOException {
        super(port, seedFile);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response storeCall(Request r) throws Exception {
        String company = r.query.get("company");
        if (company != null && lookup(collectionNamed("companies"), "name='" + company.replace("'", "''") + "'") == null) {
            throw new RequestException(404, "Internal_CompanyNotFound", "The company \"" + company + "\" does not exist.");
        }
        Target t = parse(r.path);
        if ("POST".equals(r.method) && t.nav != null && !t.ref && t.navKey == null && r.body instanceof Map
                && !((Map<String, Object>) r.body).containsKey("@odata.id")) {
            String held = collectionNamed(t.nav);
            Ref owner = find(t.collection, t.keyText);
            Ref created = put(held, new LinkedHashMap<>((Map<String, Object>) r.body));
            link(owner, t.nav, created, true);
            return new Response(201, render(r, object(held, created.id), r.query));
        }
        return super.storeCall(r);
    }

    @Override
    protected Response list(Request r, String collection, List<Map<String, Object>> objects) {
        String[] order = r.query.getOrDefault("$orderby", "").trim().split("\\s+");
        if (!order[0].isEmpty()) {
            Comparator<Map<String, Object>> c = Comparator.comparing(o -> String.valueOf(field(o, order[0])));
            objects.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        return super.list(r, collection, objects);
    }

    /** A positional composite key becomes the named form the store reads. */
    @Override
    protected Ref lookup(String collection, String keyText) {
        List<String> values = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= keyText.length(); i++) {
            if (i == keyText.length() || (keyText.charAt(i) == ',' && !quoted)) {
                values.add(keyText.substring(start, i).trim());
                start = i + 1;
            } else if (keyText.charAt(i) == '\'') {
                quoted = !quoted;
            }
        }
        List<String> keys = keyFields(collection);
        if (values.size() > 1 && values.size() == keys.size() && !values.get(0).matches("\\w+\\s*=.*")) {
            StringBuilder named = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                named.append(i == 0 ? "" : ",").append(keys.get(i)).append('=').append(values.get(i));
            }
            keyText = named.toString();
        }
        return super.lookup(collection, keyText);
    }

    private String collectionNamed(String name) {
        for (String c : store.keySet()) {
            if (c.endsWith("/" + name)) {
                return c;
            }
        }
        throw new RequestException(404, "ResourceNotFound", "No collection " + name);
    }
}
