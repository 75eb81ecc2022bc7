// Stand-in for the cloud directory's governance APIs and the resource manager's managed identities:
// the directory stand-in with entitlement management (access packages, their assignments, and
// assignment requests that add or remove them), privileged role management (role schedule requests
// that create or remove the eligibility and assignment instances), team channels and their members
// (seeded as collections under /v1.0/teams/TEAM/channels; a new channel or member gets the bound
// user's id and name, a deleted channel loses its members), type-cast path segments
// (".../memberOf/microsoft.graph.group"), and user-assigned managed identities read by their
// resource id, with their associated resources.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: GraphGovernanceStandIn PORT SEED_FILE; the seed is that of {@link RestDirectoryStandIn}
 * (see src/test/resources/azure-governance-seed.json). Managed identities lie in collections
 * named by their list path (/subscriptions/ID/providers/Microsoft.ManagedIdentity/userAssignedIdentities)
 * with their full resource id in "id" and their associated resources in "associatedResources".
 */
public class GraphGovernanceStandIn extends GraphDirectoryStandIn {

    static final String ENTITLEMENT = "/v1.0/identityGovernance/entitlementManagement";
    static final String ROLES = "/beta/roleManagement/directory";
    static final String IDENTITIES = "/providers/Microsoft.ManagedIdentity/userAssignedIdentities";

    public static void main(String[] args) throws Exception {
        GraphGovernanceStandIn standIn = new GraphGovernanceStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Directory governance stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    public GraphGovernanceStandIn(int port, Path seedFile) throws IOException {
        super(port, seedFile);
        action("/entitlementManagement/assignmentRequests", this::assignmentRequest);
        action("/entitlementManagement/assignments", this::assignments);
        action("/roleEligibilityScheduleRequests", r -> scheduleRequest(r, "roleEligibilityScheduleInstances"));
        action("/roleAssignmentScheduleRequests", r -> scheduleRequest(r, "roleAssignmentScheduleInstances"));
        action("/listAssociatedResources", this::associatedResources);
        action("/channels", this::createChannel);
        action("/members", this::addChannelMember);
    }

    /** POST TEAM/channels: the channel, with the members (a private channel's owners) it is created with. */
    @SuppressWarnings("unchecked")
    private Response createChannel(Request r) throws Exception {
        if (!"POST".equals(r.method)) {
            return storeCall(r);
        }
        Map<String, Object> body = new LinkedHashMap<>((Map<String, Object>) r.body);
        List<Map<String, Object>> members = (List<Map<String, Object>>) body.remove("members");
        Ref channel = put(parse(r.path).collection, body);
        for (Map<String, Object> member : members == null ? new ArrayList<Map<String, Object>>() : members) {
            member(r.path + "/" + channel.id + "/members", member);
        }
        return new Response(201, render(r, object(channel.collection, channel.id), new LinkedHashMap<>()));
    }

    /** POST TEAM/channels/CHANNEL/members: the user bound in "user@odata.bind" joins with the given roles. */
    @SuppressWarnings("unchecked")
    private Response addChannelMember(Request r) throws Exception {
        if (!"POST".equals(r.method) || !r.path.matches("/v1.0/teams/[^/]+/channels/[^/]+/members")) {
            return storeCall(r);
        }
        Target channel = parse(r.path.substring(0, r.path.length() - "/members".length()));
        find(channel.collection, channel.keyText);
        Ref stored = member(r.path, (Map<String, Object>) r.body);
        return new Response(201, render(r, object(stored.collection, stored.id), new LinkedHashMap<>()));
    }

    /** Stores a channel member (its collection made on first use) as the member list shows it. */
    @SuppressWarnings("unchecked")
    private Ref member(String collection, Map<String, Object> body) {
        if (!store.containsKey(collection)) {
            ((Map<String, Object>) seed.get("collections")).put(collection, Map.of("key", "id"));
            store.put(collection, new LinkedHashMap<>());
        }
        Ref user = resolve(String.valueOf(body.get("user@odata.bind")));
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("@odata.type", body.get("@odata.type"));
        member.put("userId", user.id);
        member.put("displayName", object(user.collection, user.id).get("displayName"));
        member.put("roles", body.getOrDefault("roles", new ArrayList<>()));
        return put(collection, member);
    }

    /** Assignments carry their package, policy and target inline: $expand names nothing more. */
    private Response assignments(Request r) throws Exception {
        r.query.remove("$expand");
        return storeCall(r);
    }

    /**
     * POST assignmentRequests: "adminAdd" delivers an assignment of the package under one of its
     * policies to a user; "adminRemove" ends a delivered assignment (its state becomes "expired").
     */
    @SuppressWarnings("unchecked")
    private Response assignmentRequest(Request r) throws Exception {
        if (!"POST".equals(r.method)) {
            return storeCall(r);
        }
        Map<String, Object> body = (Map<String, Object>) r.body;
        Map<String, Object> asked = (Map<String, Object>) body.getOrDefault("assignment", new LinkedHashMap<>());
        String type = String.valueOf(body.get("requestType"));
        Map<String, Object> assignment;
        if ("adminAdd".equalsIgnoreCase(type)) {
            Ref pack = find(ENTITLEMENT + "/accessPackages", "'" + asked.get("accessPackageId") + "'");
            Ref policy = find(ENTITLEMENT + "/assignmentPolicies", "'" + asked.get("assignmentPolicyId") + "'");
            if (!linkSet(pack, "assignmentPolicies", false).contains(policy)) {
                throw new RequestException(400, "BadRequest", "Policy " + policy.id + " does not belong to access package " + pack.id + ".");
            }
            Map<String, Object> user = object("/v1.0/users", find("/v1.0/users", "'" + asked.get("targetId") + "'").id);
            Map<String, Object> p = object(pack.collection, pack.id);
            assignment = new LinkedHashMap<>();
            assignment.put("state", "delivered");
            assignment.put("accessPackage", pick(p, "id", "displayName", "isHidden"));
            assignment.put("assignmentPolicy", pick(object(policy.collection, policy.id), "id", "displayName"));
            Map<String, Object> target = new LinkedHashMap<>();
            target.put("objectId", user.get("id"));
            target.put("displayName", user.get("displayName"));
            assignment.put("target", target);
            put(ENTITLEMENT + "/assignments", assignment);
        } else if ("adminRemove".equalsIgnoreCase(type)) {
            assignment = object(ENTITLEMENT + "/assignments", find(ENTITLEMENT + "/assignments", "'" + asked.get("id") + "'").id);
            if (!"delivered".equals(assignment.get("state"))) {
                throw new RequestException(400, "BadRequest", "Assignment " + asked.get("id") + " is not delivered.");
            }
            assignment.put("state", "expired");
        } else {
            throw new RequestException(400, "BadRequest", "Request type " + type + " is not supported.");
        }
        Map<String, Object> request = new LinkedHashMap<>(body);
        request.put("state", "delivered");
        request.put("assignment", pick(assignment, "id"));
        Ref stored = put(ENTITLEMENT + "/assignmentRequests", request);
        return new Response(201, render(r, object(stored.collection, stored.id), new LinkedHashMap<>()));
    }

    /**
     * POST roleEligibilityScheduleRequests / roleAssignmentScheduleRequests: "AdminAssign" creates
     * the principal's instance of the role at the scope, "AdminRemove" removes it.
     */
    @SuppressWarnings("unchecked")
    private Response scheduleRequest(Request r, String instances) throws Exception {
        if (!"POST".equals(r.method)) {
            return storeCall(r);
        }
        Map<String, Object> body = (Map<String, Object>) r.body;
        String collection = ROLES + "/" + instances;
        String role = String.valueOf(body.get("roleDefinitionId"));
        String principal = String.valueOf(body.get("principalId"));
        String scope = String.valueOf(body.getOrDefault("directoryScopeId", "/"));
        find(ROLES + "/roleDefinitions", "'" + role + "'");
        String existing = null;
        for (Map.Entry<String, Map<String, Object>> e : store.get(collection).entrySet()) {
            Map<String, Object> o = e.getValue();
            if (principal.equals(o.get("principalId")) && role.equals(o.get("roleDefinitionId")) && scope.equals(o.get("directoryScopeId"))) {
                existing = e.getKey();
            }
        }
        String action = String.valueOf(body.get("action"));
        if ("AdminAssign".equalsIgnoreCase(action)) {
            if (existing != null) {
                throw new RequestException(400, "RoleAssignmentExists", "The role assignment already exists.");
            }
            Map<String, Object> instance = new LinkedHashMap<>();
            instance.put("principalId", principal);
            instance.put("roleDefinitionId", role);
            instance.put("directoryScopeId", scope);
            instance.put("memberType", "Direct");
            instance.put("scheduleInfo", body.get("scheduleInfo"));
            put(collection, instance);
        } else if ("AdminRemove".equalsIgnoreCase(action)) {
            if (existing == null) {
                throw new RequestException(404, "RoleAssignmentDoesNotExist", "The role assignment does not exist.");
            }
            remove(new Ref(collection, existing));
        } else {
            throw new RequestException(400, "BadRequest", "Action " + action + " is not supported.");
        }
        Map<String, Object> request = new LinkedHashMap<>(body);
        request.put("status", "Provisioned");
        Ref stored = put(r.path, request);
        return new Response(201, render(r, object(stored.collection, stored.id), new LinkedHashMap<>()));
    }

    /** POST IDENTITY/listAssociatedResources: the identity's associated resources, in "value". */
    @SuppressWarnings("unchecked")
    private Response associatedResources(Request r) {
        Map<String, Object> identity = identity(r.path.substring(0, r.path.length() - "/listAssociatedResources".length()));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", identity.getOrDefault("associatedResources", new ArrayList<>()));
        body.put("totalCount", ((List<Object>) body.get("value")).size());
        return new Response(200, body);
    }

    /** A managed identity by its resource id, from the list collection of its subscription. */
    private Map<String, Object> identity(String id) {
        String subscription = id.replaceFirst("^(/subscriptions/[^/]+).*$", "$1");
        Map<String, Map<String, Object>> objects = store.get(subscription + IDENTITIES);
        for (Map<String, Object> o : objects == null ? new ArrayList<Map<String, Object>>() : objects.values()) {
            if (id.equalsIgnoreCase(String.valueOf(o.get("id")))) {
                return o;
            }
        }
        throw new RequestException(404, "ResourceNotFound", "The Resource '" + id + "' was not found.");
    }

    /**
     * GET of a managed identity by its resource id; "nav/microsoft.graph.TYPE" keeps the linked
     * objects of that type; a deleted channel takes its members with it.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Response storeCall(Request r) throws Exception {
        if ("GET".equals(r.method) && r.path.matches("/subscriptions/[^/]+/resourceGroups/.*" + IDENTITIES + "/[^/]+")) {
            Map<String, Object> o = GSON.fromJson(GSON.toJson(identity(r.path)), Map.class);
            o.remove("associatedResources");
            return new Response(200, o);
        }
        if ("DELETE".equals(r.method) && r.path.matches("/v1.0/teams/[^/]+/channels/[^/]+")) {
            store.remove(r.path + "/members");
        }
        int cast = r.path.lastIndexOf("/microsoft.graph.");
        if (cast < 0 || !"GET".equals(r.method)) {
            return super.storeCall(r);
        }
        String type = "#" + r.path.substring(cast + 1);
        r.path = r.path.substring(0, cast);
        Response all = super.storeCall(r);
        List<Object> kept = new ArrayList<>();
        for (Object o : (List<Object>) ((Map<String, Object>) all.body).get("value")) {
            if (type.equals(((Map<String, Object>) o).get("@odata.type"))) {
                kept.add(o);
            }
        }
        ((Map<String, Object>) all.body).put("value", kept);
        return all;
    }

    private static Map<String, Object> pick(Map<String, Object> o, String... fields) {
        Map<String, Object> part = new LinkedHashMap<>();
        for (String f : fields) {
            part.put(f, o.get(f));
        }
        return part;
    }
}
