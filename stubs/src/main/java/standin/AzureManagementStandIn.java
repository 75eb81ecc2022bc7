// Stand-in for the cloud's resource-management API (management groups and their descendants,
// subscriptions, resource groups, role definitions, RBAC role assignments, and the PIM role
// assignment/eligibility schedule requests and instances) beside the directory stand-in, on the
// same port and token endpoint. Resource paths are case-insensitive, every call needs
// "api-version", and lists page with "nextLink".
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Usage: AzureManagementStandIn PORT SEED_FILE. The seed is that of
 * {@link GraphDirectoryStandIn} (the principals: users and groups under /v1.0) plus:
 * <pre>
 * "management": { "tenantId": "...",
 *   "managementGroups": [ {"name", "displayName", "parent"} ],   the first is the root
 *   "subscriptions":    [ {"subscriptionId", "displayName", "state", "managementGroup"} ],
 *   "resourceGroups":   [ {"subscriptionId", "name", "location"} ],
 *   "roleDefinitions":  [ {"name" (GUID), "roleName", "type", "assignableScopes": ["/..."]} ],  no scopes: everywhere
 *   "roleAssignments":  [ {"scope", "role" (definition GUID), "principalId"} ],
 *   "activeRoles", "eligibleRoles": [ {"scope", "role", "principalId"} ] }       PIM instances
 * </pre>
 * Lists hold the top-level "pageSize" entries a page.
 */
public class AzureManagementStandIn extends GraphDirectoryStandIn {

    private static final String MG = "/providers/Microsoft.Management/managementGroups/";
    private static final String AUTH = "/providers/microsoft.authorization/";

    private final Map<String, Object> management;
    /** resource id (lower case) -> the resource as the API shows it */
    private final Map<String, Map<String, Object>> resources = new LinkedHashMap<>();
    /** role assignments, and PIM active and eligible instances, by id in lower case */
    private final Map<String, Map<String, Object>> assignments = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> active = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> eligible = new LinkedHashMap<>();
    /** names of the schedule requests made so far (a name is used once) */
    private final List<String> requestNames = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        AzureManagementStandIn standIn = new AzureManagementStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Directory and management stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    @SuppressWarnings("unchecked")
    public AzureManagementStandIn(int port, Path seedFile) throws IOException {
        super(port, seedFile);
        management = (Map<String, Object>) seed.get("management");
        for (Map<String, Object> g : items("managementGroups")) {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("tenantId", management.get("tenantId"));
            props.put("displayName", g.get("displayName"));
            if (g.get("parent") != null) {
                props.put("parent", Map.of("id", MG + g.get("parent")));
            }
            add(resource(MG + g.get("name"), g.get("name"), "Microsoft.Management/managementGroups", props));
        }
        for (Map<String, Object> s : items("subscriptions")) {
            Map<String, Object> sub = resource("/subscriptions/" + s.get("subscriptionId"), null, null, null);
            sub.put("subscriptionId", s.get("subscriptionId"));
            sub.put("displayName", s.get("displayName"));
            sub.put("state", s.getOrDefault("state", "Enabled"));
            sub.put("tenantId", management.get("tenantId"));
            // Every subscription gets these same fixed policy values, unlike Azure Resource
            // Manager, which reports each subscription's own location placement, quota and
            // spending limit.
            sub.put("subscriptionPolicies", Map.of("locationPlacementId", "Public_2014-09-01", "quotaId", "PayAsYouGo_2014-09-01", "spendingLimit", "Off"));
            sub.put("managedByTenants", new ArrayList<>());
            sub.put("managementGroup", s.get("managementGroup"));
            add(sub);
        }
        for (Map<String, Object> g : items("resourceGroups")) {
            Map<String, Object> rg = resource("/subscriptions/" + g.get("subscriptionId") + "/resourceGroups/" + g.get("name"), g.get("name"),
                    "Microsoft.Resources/resourceGroups", Map.of("provisioningState", "Succeeded"));
            rg.put("location", g.get("location"));
            add(rg);
        }
        for (Map<String, Object> a : items("roleAssignments")) {
            assign(assignments, String.valueOf(a.get("scope")), "roleAssignments", UUID.randomUUID().toString(),
                    definitionId(String.valueOf(a.get("scope")), String.valueOf(a.get("role"))), String.valueOf(a.get("principalId")));
        }
        for (String kind : new String[] { "activeRoles", "eligibleRoles" }) {
            for (Map<String, Object> a : items(kind)) {
                instance(kind.equals("activeRoles") ? active : eligible, String.valueOf(a.get("scope")),
                        definitionId(String.valueOf(a.get("scope")), String.valueOf(a.get("role"))), String.valueOf(a.get("principalId")), null);
            }
        }
    }

    /** The properties of the PIM instances (active or eligible) as they stand. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> pimInstances(boolean activeOnes) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> i : (activeOnes ? active : eligible).values()) {
            found.add((Map<String, Object>) i.get("properties"));
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(String name) {
        return management == null ? new ArrayList<>() : (List<Map<String, Object>>) management.getOrDefault(name, new ArrayList<>());
    }

    private static Map<String, Object> resource(String id, Object name, String type, Map<String, Object> props) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        if (name != null) {
            o.put("name", name);
            o.put("type", type);
            o.put("properties", new LinkedHashMap<>(props));
        }
        return o;
    }

    private void add(Map<String, Object> o) {
        resources.put(String.valueOf(o.get("id")).toLowerCase(Locale.ROOT), o);
    }

    private static String definitionId(String scope, String role) {
        return scope + "/providers/Microsoft.Authorization/roleDefinitions/" + role;
    }

    /** Management paths go here; the directory's paths to the REST directory stand-in. */
    @Override
    protected Response storeCall(Request r) throws Exception {
        String lower = r.path.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("/providers/microsoft.management") && !lower.startsWith("/subscriptions")) {
            return super.storeCall(r);
        }
        if (r.query.get("api-version") == null) {
            throw new RequestException(400, "MissingApiVersionParameter", "The api-version query parameter (?api-version=) is required for all requests.");
        }
        int auth = lower.indexOf(AUTH);
        if (auth >= 0) {
            return authorization(r, r.path.substring(0, auth), r.path.substring(auth + AUTH.length()).split("/"));
        }
        if (lower.equals("/providers/microsoft.management/getentities") && "POST".equals(r.method)) {
            return listing(r, entities());
        }
        if (!"GET".equals(r.method)) {
            throw new RequestException(405, "MethodNotAllowed", r.method + " on " + r.path);
        }
        if (lower.equals("/providers/microsoft.management/managementgroups") || lower.equals("/subscriptions")) {
            List<Map<String, Object>> found = new ArrayList<>();
            // Every seeded subscription or top-level group is listed whatever the caller's token
            // grants, unlike Azure Resource Manager, which lists only the subscriptions and
            // management groups the caller has access to.
            for (Map<String, Object> o : resources.values()) {
                if (String.valueOf(o.get("id")).toLowerCase(Locale.ROOT).startsWith(lower) && childOf(o, lower)) {
                    found.add(view(o));
                }
            }
            return listing(r, found);
        }
        if (lower.endsWith("/descendants")) {
            String group = existing(lower.substring(0, lower.length() - "/descendants".length()));
            List<Map<String, Object>> found = new ArrayList<>();
            descendants(group, found);
            return listing(r, found);
        }
        if (lower.endsWith("/resourcegroups")) {
            String sub = existing(lower.substring(0, lower.length() - "/resourcegroups".length()));
            if (!sub.matches("/subscriptions/[^/]+")) {
                throw new RequestException(400, "InvalidResourceType", "The resource type 'resourcegroups' could not be found under " + sub + ".");
            }
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : resources.entrySet()) {
                if (e.getKey().startsWith(sub + "/resourcegroups/")) {
                    found.add(e.getValue());
                }
            }
            return listing(r, found);
        }
        return new Response(200, view(resources.get(existing(lower))));
    }

    /** Whether the resource sits directly under the listed path (a group or a subscription). */
    private static boolean childOf(Map<String, Object> o, String listPath) {
        return String.valueOf(o.get("id")).substring(listPath.length()).lastIndexOf('/') == 0;
    }

    /** The resource without the stand-in's own bookkeeping fields. */
    private static Map<String, Object> view(Map<String, Object> o) {
        Map<String, Object> copy = new LinkedHashMap<>(o);
        copy.remove("managementGroup");
        return copy;
    }

    private String existing(String lowerId) {
        if (!resources.containsKey(lowerId)) {
            throw new RequestException(404, lowerId.startsWith("/subscriptions") ? "ResourceNotFound" : "NotFound",
                    "The resource '" + lowerId + "' could not be found.");
        }
        return lowerId;
    }

    /** The child groups and subscriptions of a group, and theirs, each with its parent. */
    private void descendants(String group, List<Map<String, Object>> found) {
        String name = String.valueOf(resources.get(group).get("name"));
        for (Map<String, Object> o : resources.values()) {
            Object parent = o.get("properties") instanceof Map ? ((Map<?, ?>) o.get("properties")).get("parent") : null;
            boolean childGroup = parent instanceof Map && String.valueOf(((Map<?, ?>) parent).get("id")).equalsIgnoreCase(MG + name);
            if (childGroup) {
                found.add(resource(String.valueOf(o.get("id")), o.get("name"), String.valueOf(o.get("type")),
                        Map.of("displayName", ((Map<?, ?>) o.get("properties")).get("displayName"), "parent", parent)));
                descendants(String.valueOf(o.get("id")).toLowerCase(Locale.ROOT), found);
            } else if (name.equals(o.get("managementGroup"))) {
                found.add(resource(String.valueOf(o.get("id")), o.get("subscriptionId"), "Microsoft.Management/managementGroups/subscriptions",
                        Map.of("displayName", o.get("displayName"), "parent", Map.of("id", MG + name))));
            }
        }
    }

    /** getEntities: the groups and subscriptions the caller may manage. */
    private List<Map<String, Object>> entities() {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> o : resources.values()) {
            String id = String.valueOf(o.get("id"));
            boolean group = id.startsWith(MG);
            if (group || !id.contains("/resourceGroups/")) {
                Map<String, Object> props = new LinkedHashMap<>();
                props.put("tenantId", management.get("tenantId"));
                props.put("displayName", group ? ((Map<?, ?>) o.get("properties")).get("displayName") : o.get("displayName"));
                // Every entity gets the fixed permission "delete" whoever calls, unlike the real
                // getEntities, which reports the caller's own permissions on each entity
                // (noAccess, view, edit or delete).
                props.put("permissions", "delete");
                props.put("inheritedPermissions", "delete");
                found.add(resource(id, group ? o.get("name") : o.get("subscriptionId"), group ? "Microsoft.Management/managementGroups" : "/subscriptions", props));
            }
        }
        return found;
    }

    /** A page of the items and a nextLink while more are left. */
    private Response listing(Request r, List<Map<String, Object>> items) {
        int[] page = page(r);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", new ArrayList<>(items.subList(Math.min(page[0], items.size()), Math.min(items.size(), page[0] + page[1]))));
        if (page[0] + page[1] < items.size()) {
            body.put("nextLink", nextLink(r, page[0] + page[1], page[1]));
        }
        return new Response(200, body);
    }

    // ---- Microsoft.Authorization under a scope ----

    @SuppressWarnings("unchecked")
    private Response authorization(Request r, String scope, String[] rest) {
        String lowerScope = scope.toLowerCase(Locale.ROOT);
        if (!lowerScope.isEmpty()) {
            existing(lowerScope);
        }
        String kind = rest[0].toLowerCase(Locale.ROOT);
        String name = rest.length > 1 ? rest[1] : null;
        Map<String, Object> props = r.body instanceof Map && ((Map<String, Object>) r.body).get("properties") instanceof Map
                ? (Map<String, Object>) ((Map<String, Object>) r.body).get("properties") : new LinkedHashMap<>();
        switch (kind + (name == null ? "" : "/") + r.method) {
            case "roledefinitionsGET": {
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> d : items("roleDefinitions")) {
                    if (assignable(d, lowerScope) && matches(d, r.query.get("$filter"))) {
                        found.add(resource(definitionId(scope, String.valueOf(d.get("name"))), d.get("name"), "Microsoft.Authorization/roleDefinitions",
                                Map.of("roleName", d.get("roleName"), "type", d.get("type"))));
                    }
                }
                return listing(r, found);
            }
            case "roleassignmentsGET":
                return listing(r, related(assignments, lowerScope, r.query.get("$filter")));
            case "roleassignmentscheduleinstancesGET":
                return listing(r, related(active, lowerScope, r.query.get("$filter")));
            case "roleeligibilityscheduleinstancesGET":
                return listing(r, related(eligible, lowerScope, r.query.get("$filter")));
            case "roleassignments/GET": {
                Map<String, Object> a = assignments.get(lowerScope + "/providers/microsoft.authorization/roleassignments/" + name.toLowerCase(Locale.ROOT));
                if (a == null) {
                    throw new RequestException(404, "RoleAssignmentNotFound", "The role assignment '" + name + "' is not found.");
                }
                return new Response(200, a);
            }
            case "roleassignments/PUT": {
                String principal = String.valueOf(props.get("principalId"));
                String definition = knownDefinition(String.valueOf(props.get("roleDefinitionId")));
                principalExists(principal);
                for (Map<String, Object> a : assignments.values()) {
                    Map<String, Object> p = (Map<String, Object>) a.get("properties");
                    if (principal.equals(p.get("principalId")) && scope.equalsIgnoreCase(String.valueOf(p.get("scope")))
                            && String.valueOf(p.get("roleDefinitionId")).endsWith("/" + definition)) {
                        throw new RequestException(409, "RoleAssignmentExists", "The role assignment already exists.");
                    }
                }
                return new Response(201, assign(assignments, scope, "roleAssignments", name, String.valueOf(props.get("roleDefinitionId")), principal));
            }
            case "roleassignments/DELETE": {
                Map<String, Object> a = assignments.remove(lowerScope + "/providers/microsoft.authorization/roleassignments/" + name.toLowerCase(Locale.ROOT));
                return a == null ? new Response(204, null) : new Response(200, a);
            }
            case "roleassignmentschedulerequests/PUT":
                return scheduleRequest(active, scope, name, props);
            case "roleeligibilityschedulerequests/PUT":
                return scheduleRequest(eligible, scope, name, props);
            default:
                throw new RequestException(400, "InvalidResourceType", "The resource type '" + rest[0] + "' does not support " + r.method + ".");
        }
    }

    /** Whether a definition may be assigned at the scope: no assignable scopes, or one at or above it. */
    @SuppressWarnings("unchecked")
    private boolean assignable(Map<String, Object> definition, String lowerScope) {
        List<String> scopes = (List<String>) definition.get("assignableScopes");
        if (scopes == null) {
            return true;
        }
        for (String s : scopes) {
            if (lowerScope.startsWith(s.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The definition GUID at the end of a definition id, when it names a known definition. */
    private String knownDefinition(String definitionId) {
        String guid = definitionId.substring(definitionId.lastIndexOf('/') + 1);
        for (Map<String, Object> d : items("roleDefinitions")) {
            if (guid.equalsIgnoreCase(String.valueOf(d.get("name")))) {
                return guid;
            }
        }
        throw new RequestException(400, "RoleDefinitionDoesNotExist", "The specified role definition with ID '" + guid + "' does not exist.");
    }

    /** A principal is a user, group or service principal of the directory. */
    private void principalExists(String principal) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> c : store.entrySet()) {
            if (c.getKey().matches(".*/(users|groups|servicePrincipals)") && c.getValue().containsKey(principal)) {
                return;
            }
        }
        throw new RequestException(400, "PrincipalNotFound", "Principal " + principal + " does not exist in the directory.");
    }

    /** Entries at, above or below the scope that match the filter (on their properties). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> related(Map<String, Map<String, Object>> entries, String lowerScope, String filter) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : entries.values()) {
            Map<String, Object> p = (Map<String, Object>) e.get("properties");
            String s = String.valueOf(p.get("scope")).toLowerCase(Locale.ROOT);
            if ((s.startsWith(lowerScope) || lowerScope.startsWith(s)) && matches(p, filter)) {
                found.add(e);
            }
        }
        return found;
    }

    private static Map<String, Object> assign(Map<String, Map<String, Object>> into, String scope, String kind, String name,
            String definitionId, String principal) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("roleDefinitionId", definitionId);
        props.put("principalId", principal);
        // Every assignment and PIM instance is marked "User" whatever kind of principal it names,
        // unlike Azure, which reports the principal's actual type, such as Group or
        // ServicePrincipal.
        props.put("principalType", "User");
        props.put("scope", scope);
        Map<String, Object> a = resource(scope + "/providers/Microsoft.Authorization/" + kind + "/" + name, name,
                "Microsoft.Authorization/" + kind, props);
        into.put(String.valueOf(a.get("id")).toLowerCase(Locale.ROOT), a);
        return a;
    }

    /**
     * A PIM instance, with the kind of its scope in expandedProperties as the API gives it, and
     * its start and end from the request's scheduleInfo (expiration by end time or by an ISO
     * duration such as PT8H or P365D; none: no end).
     */
    @SuppressWarnings("unchecked")
    private void instance(Map<String, Map<String, Object>> into, String scope, String definitionId, String principal, Map<String, Object> schedule) {
        String kind = into == active ? "roleAssignmentScheduleInstances" : "roleEligibilityScheduleInstances";
        Map<String, Object> a = assign(into, scope, kind, UUID.randomUUID().toString(), definitionId, principal);
        Map<String, Object> props = (Map<String, Object>) a.get("properties");
        props.remove("principalType");
        // Every instance is marked "Direct", even when the listing returns it for a scope below
        // the one it was made at, unlike Azure, which marks such an instance "Inherited" and one
        // held through a group "Group".
        props.put("memberType", "Direct");
        props.put("status", "Provisioned");
        String type = scope.startsWith(MG) ? "managementgroup" : scope.toLowerCase(Locale.ROOT).contains("/resourcegroups/") ? "resourcegroup" : "subscription";
        props.put("expandedProperties", Map.of("scope", Map.of("id", scope, "type", type)));
        Map<String, Object> expiration = schedule != null && schedule.get("expiration") instanceof Map
                ? (Map<String, Object>) schedule.get("expiration") : new LinkedHashMap<>();
        Instant start = schedule != null && schedule.get("startDateTime") != null ? Instant.parse(String.valueOf(schedule.get("startDateTime"))) : Instant.now();
        String duration = (String) expiration.get("duration");
        Object end = expiration.get("endDateTime") != null ? expiration.get("endDateTime")
                : duration == null ? null : (duration.contains("T") ? start.plus(Duration.parse(duration)) : start.plus(Period.parse(duration))).toString();
        props.put("startDateTime", start.toString());
        props.put("endDateTime", end);
    }

    /** AdminAssign adds an instance (none may be there yet), AdminRemove takes it away. */
    @SuppressWarnings("unchecked")
    private Response scheduleRequest(Map<String, Map<String, Object>> instances, String scope, String name, Map<String, Object> props) {
        if (requestNames.contains(name.toLowerCase(Locale.ROOT))) {
            throw new RequestException(409, "RoleAssignmentRequestExists", "A request named " + name + " already exists.");
        }
        String principal = String.valueOf(props.get("principalId"));
        String definitionId = String.valueOf(props.get("roleDefinitionId"));
        String definition = knownDefinition(definitionId);
        principalExists(principal);
        String existing = null;
        for (Map.Entry<String, Map<String, Object>> e : instances.entrySet()) {
            Map<String, Object> p = (Map<String, Object>) e.getValue().get("properties");
            if (principal.equals(p.get("principalId")) && scope.equalsIgnoreCase(String.valueOf(p.get("scope")))
                    && String.valueOf(p.get("roleDefinitionId")).endsWith("/" + definition)) {
                existing = e.getKey();
            }
        }
        String type = String.valueOf(props.get("requestType"));
        if ("AdminAssign".equals(type) && existing != null) {
            throw new RequestException(400, "RoleAssignmentExists", "The role assignment already exists.");
        } else if ("AdminRemove".equals(type) && existing == null) {
            throw new RequestException(400, "RoleAssignmentDoesNotExist", "The role assignment does not exist.");
        } else if ("AdminAssign".equals(type)) {
            instance(instances, scope, definitionId, principal, (Map<String, Object>) props.get("scheduleInfo"));
        } else if ("AdminRemove".equals(type)) {
            instances.remove(existing);
        } else {
            throw new RequestException(400, "InvalidRequestType", "The request type '" + type + "' is not supported.");
        }
        requestNames.add(name.toLowerCase(Locale.ROOT));
        Map<String, Object> answer = new LinkedHashMap<>(props);
        answer.put("scope", scope);
        answer.put("status", "Provisioned");
        return new Response(201, resource(scope + "/providers/Microsoft.Authorization/" + (instances == active
                ? "roleAssignmentScheduleRequests/" : "roleEligibilityScheduleRequests/") + name, name, "Microsoft.Authorization/roleScheduleRequests", answer));
    }
}
