// Stand-in for the cloud directory's REST API where the connector's entitlement jobs need more
// than the directory stand-in's store: the action endpoints they call (licence assignment,
// invitations, credentials of applications and service principals).
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: GraphEntitlementsStandIn PORT SEED_FILE; the seed is that of {@link GraphDirectoryStandIn}.
 * Run from the command line, it prints each call and its status.
 */
public class GraphEntitlementsStandIn extends GraphDirectoryStandIn {

    private static final String APP_ROLE_ASSIGNMENTS = "/v1.0/appRoleAssignments";
    private static final Pattern ASSIGNMENTS = Pattern.compile("(/v1\\.0/(?:users|servicePrincipals))/([^/]+)/appRoleAssignments(?:/([^/]+))?");

    private static final String METHODS_COLLECTION = "/v1.0/authenticationMethods";
    private static final Pattern METHODS = Pattern.compile("/v1\\.0/users/([^/]+)/authentication/(\\w+)(?:/([^/]+))?");
    /** the directory's fixed ids of the phone kinds and of the email method */
    private static final Map<String, String> FIXED_IDS = Map.of("mobile", "3179e48a-750b-4051-897c-87b9720928f7",
            "alternateMobile", "b6332ec1-7057-4abe-9331-3d72feddfe41", "office", "e37fc753-ff3b-4958-9484-eaa9425c82bc",
            "emailMethods", "3ddfcfc8-9383-446f-83cc-3ab9be4be18f");

    private boolean trace;

    public static void main(String[] args) throws Exception {
        GraphEntitlementsStandIn standIn = new GraphEntitlementsStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        standIn.trace = true;
        System.out.println("Directory stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    public GraphEntitlementsStandIn(int port, Path seedFile) throws IOException {
        super(port, seedFile);
        action("/microsoft.graph.group", this::cast);
        action("/assignLicense", this::assignLicense);
        action("/addPassword", this::addPassword);
        action("/removePassword", this::removePassword);
        action("/v1.0/invitations", this::invite);
    }

    /**
     * POST invitations {invitedUserEmailAddress, inviteRedirectUrl, invitedUserDisplayName,
     * invitedUserType}: a guest user "name_domain#EXT#@" the tenant's default domain, pending
     * acceptance, and the invitation naming it.
     */
    @SuppressWarnings("unchecked")
    private Response invite(Request r) {
        Map<String, Object> body = (Map<String, Object>) r.body;
        String email = String.valueOf(body.get("invitedUserEmailAddress"));
        if (!"POST".equals(r.method) || !email.contains("@") || body.get("inviteRedirectUrl") == null) {
            throw new RequestException(400, "BadRequest", "An invitation needs invitedUserEmailAddress and inviteRedirectUrl.");
        }
        String domain = "";
        for (Map<String, Object> org : store.get("/v1.0/organization").values()) {
            for (Map<String, Object> d : (List<Map<String, Object>>) org.getOrDefault("verifiedDomains", new ArrayList<>())) {
                domain = Boolean.TRUE.equals(d.get("isDefault")) ? String.valueOf(d.get("name")) : domain;
            }
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("displayName", body.getOrDefault("invitedUserDisplayName", email));
        user.put("userPrincipalName", email.replace('@', '_') + "#EXT#@" + domain);
        user.put("mailNickname", email.replace('@', '_') + "#EXT#");
        user.put("mail", email);
        user.put("accountEnabled", true);
        user.put("userType", body.getOrDefault("invitedUserType", "Guest"));
        user.put("externalUserState", "PendingAcceptance");
        Ref created = put("/v1.0/users", user);
        // The stored invitation copies the request body, and no invitation message is sent, even
        // when sendInvitationMessage is true, unlike the directory, which emails the invitee in
        // that case.
        Map<String, Object> invitation = new LinkedHashMap<>(body);
        invitation.put("id", UUID.randomUUID().toString());
        invitation.put("inviteRedeemUrl", r.base + "/redeem?tenant=" + domain + "&user=" + created.id);
        invitation.put("invitedUser", Map.of("id", created.id));
        invitation.put("status", "PendingAcceptance");
        return new Response(201, invitation);
    }

    /**
     * POST applications/ID/addPassword or servicePrincipals/ID/addPassword {passwordCredential:
     * {displayName, endDateTime}}: a new secret, answered once with its secretText and kept
     * without it in the object's passwordCredentials.
     */
    @SuppressWarnings("unchecked")
    private Response addPassword(Request r) {
        Map<String, Object> o = credentialOwner(r, "/addPassword");
        Map<String, Object> asked = (Map<String, Object>) ((Map<String, Object>) r.body).getOrDefault("passwordCredential", new LinkedHashMap<>());
        Map<String, Object> credential = new LinkedHashMap<>();
        String secret = UUID.randomUUID().toString().replace("-", "");
        credential.put("customKeyIdentifier", null);
        credential.put("displayName", asked.get("displayName"));
        // A missing endDateTime gives a fixed far-off date here, unlike the directory, which ends
        // the secret two years after its startDateTime.
        credential.put("endDateTime", asked.getOrDefault("endDateTime", "2099-12-31T00:00:00Z"));
        credential.put("hint", secret.substring(0, 3));
        credential.put("keyId", UUID.randomUUID().toString());
        credential.put("startDateTime", asked.getOrDefault("startDateTime", java.time.Instant.now().toString()));
        List<Object> credentials = new ArrayList<>((List<Object>) o.getOrDefault("passwordCredentials", new ArrayList<>()));
        credentials.add(new LinkedHashMap<>(credential));
        o.put("passwordCredentials", credentials);
        credential.put("secretText", secret);
        return new Response(200, credential);
    }

    /** POST .../removePassword {keyId}: takes the secret out of the object's passwordCredentials. */
    @SuppressWarnings("unchecked")
    private Response removePassword(Request r) {
        Map<String, Object> o = credentialOwner(r, "/removePassword");
        Object keyId = ((Map<String, Object>) r.body).get("keyId");
        List<Map<String, Object>> credentials = new ArrayList<>((List<Map<String, Object>>) o.getOrDefault("passwordCredentials", new ArrayList<>()));
        if (!credentials.removeIf(c -> String.valueOf(keyId).equals(c.get("keyId")))) {
            throw new RequestException(404, "Request_ResourceNotFound", "No password credential with keyId " + keyId + ".");
        }
        o.put("passwordCredentials", credentials);
        return new Response(204, null);
    }

    private Map<String, Object> credentialOwner(Request r, String action) {
        Target t = parse(r.path.substring(0, r.path.length() - action.length()));
        Ref self = find(t.collection, t.keyText);
        versions.put(self, ++changes);
        return object(self.collection, self.id);
    }

    /**
     * POST users/ID/assignLicense {addLicenses: [{skuId, disabledPlans}], removeLicenses: [skuId]}:
     * sets the user's assignedLicenses, and its assignedPlans from the subscribed SKUs' service
     * plans (those of a removed SKU, or disabled, stay with capabilityStatus "Deleted").
     */
    @SuppressWarnings("unchecked")
    private Response assignLicense(Request r) {
        Ref user = find("/v1.0/users", "'" + r.path.split("/")[3] + "'");
        Map<String, Object> o = object(user.collection, user.id);
        Map<String, Object> body = (Map<String, Object>) r.body;
        List<Map<String, Object>> licenses = new ArrayList<>((List<Map<String, Object>>) o.getOrDefault("assignedLicenses", new ArrayList<>()));
        List<Map<String, Object>> plans = new ArrayList<>((List<Map<String, Object>>) o.getOrDefault("assignedPlans", new ArrayList<>()));
        for (Object skuId : (List<Object>) body.getOrDefault("removeLicenses", new ArrayList<>())) {
            if (!licenses.removeIf(l -> skuId.equals(l.get("skuId")))) {
                throw new RequestException(400, "Request_BadRequest", "User does not have a corresponding license " + skuId + ".");
            }
            setPlans(plans, skuId, new ArrayList<>(), "Deleted");
        }
        for (Map<String, Object> add : (List<Map<String, Object>>) body.getOrDefault("addLicenses", new ArrayList<>())) {
            if (object("/v1.0/subscribedSkus", String.valueOf(add.get("skuId"))) == null) {
                throw new RequestException(400, "Request_BadRequest", "License " + add.get("skuId") + " does not correspond to a valid company License.");
            }
            licenses.removeIf(l -> add.get("skuId").equals(l.get("skuId")));
            licenses.add(add);
            setPlans(plans, add.get("skuId"), (List<Object>) add.getOrDefault("disabledPlans", new ArrayList<>()), "Enabled");
        }
        o.put("assignedLicenses", licenses);
        o.put("assignedPlans", plans);
        versions.put(user, ++changes);
        return new Response(200, render(r, o, new LinkedHashMap<>()));
    }

    /** The SKU's service plans in the user's plans: with this status, or "Deleted" when disabled. */
    @SuppressWarnings("unchecked")
    private void setPlans(List<Map<String, Object>> plans, Object skuId, List<Object> disabled, String status) {
        Map<String, Object> sku = object("/v1.0/subscribedSkus", String.valueOf(skuId));
        for (Map<String, Object> plan : (List<Map<String, Object>>) sku.getOrDefault("servicePlans", new ArrayList<>())) {
            Object id = plan.get("servicePlanId");
            plans.removeIf(p -> id.equals(p.get("servicePlanId")));
            // Each assigned plan gets no assignedDateTime here, unlike the directory, which
            // records when the plan was assigned.
            Map<String, Object> assigned = new LinkedHashMap<>();
            assigned.put("servicePlanId", id);
            assigned.put("service", plan.get("servicePlanName"));
            assigned.put("capabilityStatus", disabled.contains(id) ? "Deleted" : status);
            plans.add(assigned);
        }
    }

    /**
     * A new application gets its appId; a new service principal of an application (by appId)
     * takes its names, its tenant's id as owner organization, and type "Application".
     */
    @Override
    protected Ref put(String collection, Map<String, Object> body) {
        if (collection.equals("/v1.0/applications")) {
            body.putIfAbsent("appId", UUID.randomUUID().toString());
        }
        if (collection.equals("/v1.0/servicePrincipals") && body.get("appId") != null) {
            for (Map<String, Object> application : store.get("/v1.0/applications").values()) {
                if (body.get("appId").equals(application.get("appId"))) {
                    body.putIfAbsent("displayName", application.get("displayName"));
                    body.putIfAbsent("appDisplayName", application.get("displayName"));
                    body.putIfAbsent("appOwnerOrganizationId", store.get("/v1.0/organization").keySet().iterator().next());
                    body.putIfAbsent("servicePrincipalType", "Application");
                }
            }
        }
        return super.put(collection, body);
    }

    /**
     * A principal's app role assignments ("users/ID/appRoleAssignments[/ID]" and the same under
     * servicePrincipals), kept in the /v1.0/appRoleAssignments collection by principalId: GET
     * lists them, POST assigns (resourceId, appRoleId), DELETE removes one.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Response storeCall(Request r) throws Exception {
        Matcher methods = METHODS.matcher(r.path);
        if (methods.matches()) {
            return authenticationMethods(r, methods);
        }
        Matcher m = ASSIGNMENTS.matcher(r.path);
        if (!m.matches()) {
            return super.storeCall(r);
        }
        Ref principal = find(m.group(1), "'" + m.group(2) + "'");
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> a : store.get(APP_ROLE_ASSIGNMENTS).values()) {
            if (principal.id.equals(a.get("principalId"))) {
                mine.add(a);
            }
        }
        if ("GET".equals(r.method) && m.group(3) == null) {
            return list(r, APP_ROLE_ASSIGNMENTS, mine);
        }
        if ("POST".equals(r.method) && m.group(3) == null) {
            Map<String, Object> body = new LinkedHashMap<>((Map<String, Object>) r.body);
            // The principal comes from the path and overrides any principalId in the body, while
            // the directory requires principalId in the request body.
            body.put("principalId", principal.id);
            body.put("principalType", m.group(1).endsWith("users") ? "User" : "ServicePrincipal");
            // The appRoleId is not checked against the resource's appRoles here, while the
            // directory rejects a role that the resource does not define.
            Ref resource = find("/v1.0/servicePrincipals", "'" + body.get("resourceId") + "'");
            // The stored assignment gets the resource's display name but no principalDisplayName,
            // which the directory sets on each assignment.
            body.put("resourceDisplayName", object(resource.collection, resource.id).get("displayName"));
            for (Map<String, Object> a : mine) {
                if (body.get("resourceId").equals(a.get("resourceId")) && body.get("appRoleId").equals(a.get("appRoleId"))) {
                    throw new RequestException(400, "Request_BadRequest", "Permission being assigned already exists on the object");
                }
            }
            Ref created = put(APP_ROLE_ASSIGNMENTS, body);
            return new Response(201, object(created.collection, created.id));
        }
        if ("DELETE".equals(r.method) && m.group(3) != null) {
            Map<String, Object> a = object(APP_ROLE_ASSIGNMENTS, m.group(3));
            if (a == null || !mine.contains(a)) {
                throw new RequestException(404, "Request_ResourceNotFound", "No app role assignment " + m.group(3) + ".");
            }
            store.get(APP_ROLE_ASSIGNMENTS).remove(m.group(3));
            return new Response(204, null);
        }
        throw new RequestException(405, "MethodNotAllowed", r.method + " on " + r.path);
    }

    /**
     * A user's authentication methods ("users/ID/authentication/methods" lists all of them,
     * "users/ID/authentication/KINDMethods[/ID]" those of one kind: GET, POST, PATCH, DELETE),
     * kept in the /v1.0/authenticationMethods collection under "USER/ID" with the user's id as
     * "userId". A new phone or email method takes the directory's fixed id for its kind.
     */
    @SuppressWarnings("unchecked")
    private Response authenticationMethods(Request r, Matcher m) {
        Ref user = find("/v1.0/users", "'" + m.group(1) + "'");
        String type = m.group(2).equals("methods") ? null
                : "#microsoft.graph." + m.group(2).replace("Methods", "AuthenticationMethod");
        Map<String, Map<String, Object>> all = store.get(METHODS_COLLECTION);
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> method : all.values()) {
            if (user.id.equals(method.get("userId")) && (type == null || type.equals(method.get("@odata.type")))) {
                Map<String, Object> shown = new LinkedHashMap<>(method);
                shown.remove("userId");
                shown.remove("key");
                mine.add(shown);
            }
        }
        String key = user.id + "/" + m.group(3);
        if ("GET".equals(r.method) && m.group(3) == null) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("value", mine);
            return new Response(200, body);
        }
        if ("POST".equals(r.method) && m.group(3) == null && type != null) {
            Map<String, Object> method = new LinkedHashMap<>((Map<String, Object>) r.body);
            String id = FIXED_IDS.getOrDefault(String.valueOf(method.getOrDefault("phoneType", m.group(2))), UUID.randomUUID().toString());
            if (all.containsKey(user.id + "/" + id)) {
                throw new RequestException(400, "badRequest", "A method of this kind is already registered for the user.");
            }
            method.put("@odata.type", type);
            method.put("id", id);
            method.put("userId", user.id);
            method.put("key", user.id + "/" + id);
            put(METHODS_COLLECTION, method);
            return new Response(201, method);
        }
        Map<String, Object> method = m.group(3) == null ? null : all.get(key);
        if (method == null || (type != null && !type.equals(method.get("@odata.type")))) {
            throw new RequestException(404, "itemNotFound", "No authentication method " + m.group(3) + " of kind " + m.group(2) + ".");
        }
        if ("PATCH".equals(r.method)) {
            method.putAll((Map<String, Object>) r.body);
            return new Response(204, null);
        }
        if ("DELETE".equals(r.method)) {
            all.remove(key);
            return new Response(204, null);
        }
        throw new RequestException(405, "MethodNotAllowed", r.method + " on " + r.path);
    }

    /** "obj/nav/microsoft.graph.TYPE": the linked objects of that type only. */
    @SuppressWarnings("unchecked")
    private Response cast(Request r) throws Exception {
        String type = "#" + r.path.substring(r.path.lastIndexOf('/') + 1);
        r.path = r.path.substring(0, r.path.lastIndexOf('/'));
        Response response = storeCall(r);
        ((List<Map<String, Object>>) ((Map<String, Object>) response.body).get("value"))
                .removeIf(o -> !type.equals(o.get("@odata.type")));
        return response;
    }

    @Override
    protected Response handle(Request r) throws Exception {
        Response response = null;
        try {
            response = super.handle(r);
            return response;
        } finally {
            if (trace) {
                System.out.println(r.method + " " + r.path + (r.query.isEmpty() ? "" : " " + r.query)
                        + (r.body == null || r.path.endsWith("/token") ? "" : " " + GSON.toJson(r.body)) + " -> "
                        + (response == null ? "error" : response.status + (response.status >= 400 ? " " + GSON.toJson(response.body) : "")));
            }
        }
    }
}
