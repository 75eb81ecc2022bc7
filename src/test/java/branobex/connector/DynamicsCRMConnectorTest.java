/*
 * Runs DynamicsCRMConnector against a RestDirectoryStandIn HTTP service seeded from crm-seed.json,
 * using the application loaded from crm-app.json with its envUrl and token URL pointed at the
 * service's local port. Each test builds new connectors on the one shared app. Attributes a test
 * sets, such as pageSize, clientSecret or formattedValueProperties, therefore carry over between
 * calls within that test, as does any access token a connector saves into the app. Provisioning
 * tests wrap one request in a plan, then check the results recorded on the request and read the
 * service's stored objects and association links directly.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import standin.RestDirectoryStandIn;
import standin.Runner;

class DynamicsCRMConnectorTest {

    /**
     * REST paths of the user and team collections, used to read stored objects and links straight
     * from the service after provisioning.
     */
    static final String USERS = "/api/data/v9.0/systemusers";
    static final String TEAMS = "/api/data/v9.0/teams";
    /**
     * Identifiers of the seeded users, teams and roles; connector output and service state are
     * compared against these exact strings.
     */
    static final String ALICE = "u0000000-0000-0000-0000-000000000001";
    static final String BOB = "u0000000-0000-0000-0000-000000000002";
    static final String CAROL = "u0000000-0000-0000-0000-000000000003";
    static final String CONTOSO_TEAM = "t0000000-0000-0000-0000-000000000001";
    static final String SALES_TEAM = "t0000000-0000-0000-0000-000000000002";
    static final String SALESPERSON = "r0000000-0000-0000-0000-000000000002";
    static final String SALES_MANAGER = "r0000000-0000-0000-0000-000000000003";

    RestDirectoryStandIn service;
    Application app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the service pick a free port, which getPort reads back. A new service with
        // fresh seed data starts before each test, so changes one test provisions never reach
        // another.
        service = new RestDirectoryStandIn(0, Paths.get("src/test/resources/crm-seed.json"));
        app = Runner.application(TestFiles.json("src/test/resources/crm-app.json"));
        String base = "http://127.0.0.1:" + service.getPort();
        // Both the data endpoint and the token endpoint are pointed at this service, so the
        // connector talks only to the local port.
        app.setAttribute("envUrl", base + "/");
        app.setAttribute("oAuthTokenUrl", base + "/contoso.example/oauth2/v2.0/token");
    }

    @AfterEach
    void stop() {
        service.close();
    }

    /**
     * Aggregates every object of the given type with a new connector, no filter and no options.
     * TestFiles.drain collects the results into a map whose keys the tests read as native
     * identities.
     */
    Map<String, ResourceObject> iterate(String type) throws Exception {
        return TestFiles.drain(new DynamicsCRMConnector(app).iterateObjects(type, null, null));
    }

    /**
     * Sets the operation and native identity and attaches the attribute requests in the given
     * order. It returns the same request so it can be passed straight into provision.
     */
    static AbstractRequest request(AbstractRequest req, ObjectOperation op, String id, AttributeRequest... attrs) {
        req.setOp(op);
        req.setNativeIdentity(id);
        for (AttributeRequest a : attrs) {
            req.add(a);
        }
        return req;
    }

    static AttributeRequest attr(String name, Operation op, Object value) {
        return new AttributeRequest(name, op, value);
    }

    /**
     * Sends a one-request plan through a new connector and returns the request, so tests can read
     * the results recorded on it and on each attribute request.
     */
    AbstractRequest provision(AbstractRequest req) throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        new DynamicsCRMConnector(app).provision(plan);
        return req;
    }

    /**
     * Account requests and team requests differ only in the request class: AccountRequest here,
     * ObjectRequest in team.
     */
    AbstractRequest account(ObjectOperation op, String id, AttributeRequest... attrs) throws Exception {
        return provision(request(new ProvisioningPlan.AccountRequest(), op, id, attrs));
    }

    AbstractRequest team(ObjectOperation op, String id, AttributeRequest... attrs) throws Exception {
        return provision(request(new ProvisioningPlan.ObjectRequest(), op, id, attrs));
    }

    @Test
    void testConnectionGetsATokenAndReadsAUser() throws Exception {
        // The call must succeed with the configured secret. After the secret is changed, the token
        // endpoint's error text invalid_client must appear in the exception message.
        new DynamicsCRMConnector(app).testConfiguration();
        app.setAttribute("clientSecret", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> new DynamicsCRMConnector(app).testConfiguration());
        assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
    }

    @Test
    void aggregatesAccountsWithRolesAndTeamsAcrossPages() throws Exception {
        // Two per page against three seeded users spans two pages, so all three are found only if
        // the connector follows the next page.
        app.setAttribute("pageSize", "2");
        Map<String, ResourceObject> accounts = iterate("account");
        assertEquals(3, accounts.size());
        ResourceObject bob = accounts.get(BOB);
        assertEquals("Bob Seller", bob.getDisplayName());
        assertEquals(List.of(SALESPERSON), bob.get("securityRoles"));
        // Roles and teams are lists of identifiers, and BOB belongs to two teams.
        assertEquals(2, ((List<?>) bob.get("teams")).size());
        // CAROL is reported as disabled through the IIQDisabled flag.
        assertEquals(Boolean.TRUE, accounts.get(CAROL).get("IIQDisabled"));
    }

    @Test
    void aggregatesTeamsWithTheirRoles() throws Exception {
        Map<String, ResourceObject> teams = iterate("group");
        assertEquals(2, teams.size());
        assertEquals(List.of(SALESPERSON), teams.get(CONTOSO_TEAM).get("securityRoles"));
        // Without formattedValueProperties, a lookup attribute holds the raw identifier of the
        // linked object.
        assertEquals(ALICE, teams.get(SALES_TEAM).get("_administratorid_value"));
    }

    @Test
    void aggregatesSecurityRolesNamedWithTheirBusinessUnit() throws Exception {
        Map<String, ResourceObject> roles = iterate("securityRole");
        assertEquals(3, roles.size());
        // A role's display name joins its name and its business unit's identifier with " (of) ".
        assertEquals("Sales Manager (of) b0000000-0000-0000-0000-000000000002", roles.get(SALES_MANAGER).getDisplayName());
    }

    @Test
    void formattedValuePropertiesReadLookupsAsTheLinkedObjectsNames() throws Exception {
        // Listing these lookups makes the connector return the linked record's name instead of its
        // identifier, both inside role display names and in team attributes.
        app.setAttribute("formattedValueProperties", "_businessunitid_value,_administratorid_value");
        assertEquals("Sales Manager (of) Contoso Sales", iterate("securityRole").get(SALES_MANAGER).getDisplayName());
        assertEquals("Alice Admin", new DynamicsCRMConnector(app).getObject("group", SALES_TEAM, null).get("_administratorid_value"));
    }

    @Test
    void getsOneAccount() throws Exception {
        ResourceObject alice = new DynamicsCRMConnector(app).getObject("account", ALICE, null);
        assertEquals("alice@contoso.example", alice.get("domainname"));
        assertEquals(List.of(CONTOSO_TEAM), alice.get("teams"));
    }

    @Test
    void getsOneTeam() throws Exception {
        assertEquals("Sales Team", new DynamicsCRMConnector(app).getObject("group", SALES_TEAM, null).getDisplayName());
    }

    @Test
    void getsOneSecurityRole() throws Exception {
        assertEquals("Salesperson", new DynamicsCRMConnector(app).getObject("securityRole", SALESPERSON, null).get("name"));
    }

    @Test
    void addsAndRemovesASecurityRoleAndATeam() throws Exception {
        // One modify carries four attribute requests, and each must be committed on its own.
        // Afterwards the service holds only the added role and team, so both the adds and the
        // removes were applied.
        AbstractRequest req = account(ObjectOperation.Modify, BOB,
                attr("securityRoles", Operation.Add, List.of(SALES_MANAGER)),
                attr("securityRoles", Operation.Remove, List.of(SALESPERSON)),
                attr("teams", Operation.Add, List.of(SALES_TEAM)),
                attr("teams", Operation.Remove, List.of(CONTOSO_TEAM)));
        for (AttributeRequest a : req.getAttributeRequests()) {
            // The attribute name and operation label the assertion message, so a failure shows
            // which attribute request failed.
            assertEquals(ProvisioningResult.STATUS_COMMITTED, a.getResult().getStatus(), a.getName() + " " + a.getOp());
        }
        assertEquals(List.of(SALES_MANAGER), service.linked(USERS, BOB, "systemuserroles_association"));
        assertEquals(List.of(SALES_TEAM), service.linked(USERS, BOB, "teammembership_association"));
    }

    @Test
    void enablesAnAccount() throws Exception {
        account(ObjectOperation.Enable, CAROL);
        assertEquals(Boolean.FALSE, service.object(USERS, CAROL).get("isdisabled"));
    }

    @Test
    void disablesAnAccount() throws Exception {
        account(ObjectOperation.Disable, BOB);
        assertEquals(Boolean.TRUE, service.object(USERS, BOB).get("isdisabled"));
    }

    @Test
    void createsATeamWithLookupsAndRoles() throws Exception {
        // A create uses the team name as native identity. The team type, business unit and
        // administrator are given as names rather than stored values.
        AbstractRequest req = team(ObjectOperation.Create, "Support",
                attr("name", Operation.Set, "Support"),
                attr("teamtype", Operation.Set, "Access"),
                attr("_businessunitid_value", Operation.Set, "Contoso Sales"),
                attr("_administratorid_value", Operation.Set, "Bob Seller"),
                attr("securityRoles", Operation.Set, List.of(SALES_MANAGER)));
        ResourceObject created = req.getResult().getObject();
        assertEquals(ProvisioningResult.STATUS_COMMITTED, req.getResult().getStatus());
        // The created object reports teamtype as 1 for Access and the administrator as BOB's
        // identifier, so the names given on create are resolved to stored values.
        assertEquals(1, created.get("teamtype"));
        assertEquals(BOB, created.get("_administratorid_value"));
        assertEquals(List.of(SALES_MANAGER), created.get("securityRoles"));
        // The new team is read back from the service under the identity the connector assigned.
        assertEquals("Support", service.object(TEAMS, created.getIdentity()).get("name"));
    }

    @Test
    void modifiesATeam() throws Exception {
        AbstractRequest req = team(ObjectOperation.Modify, SALES_TEAM,
                attr("description", Operation.Set, "Sellers of Contoso"),
                attr("securityRoles", Operation.Add, List.of(SALES_MANAGER)));
        assertEquals(ProvisioningResult.STATUS_COMMITTED, req.getResult().getStatus());
        assertEquals("Sellers of Contoso", service.object(TEAMS, SALES_TEAM).get("description"));
        assertEquals(List.of(SALES_MANAGER), service.linked(TEAMS, SALES_TEAM, "teamroles_association"));
    }

    @Test
    void deletesATeam() throws Exception {
        assertEquals(ProvisioningResult.STATUS_COMMITTED, team(ObjectOperation.Delete, SALES_TEAM).getResult().getStatus());
        assertNull(service.object(TEAMS, SALES_TEAM));
        // Deleting the team also removes it from BOB's team memberships in the service.
        assertFalse(service.linked(USERS, BOB, "teammembership_association").contains(SALES_TEAM));
    }

    @Test
    void refusesAccountCreateAndDelete() {
        // Both creating and deleting users are refused by exception, and the seeded user's
        // fullname stays unchanged.
        ConnectorException create = assertThrows(ConnectorException.class, () -> account(ObjectOperation.Create, "dave"));
        assertTrue(create.getMessage().startsWith("User creation is possible only"));
        ConnectorException delete = assertThrows(ConnectorException.class, () -> account(ObjectOperation.Delete, ALICE));
        assertTrue(delete.getMessage().startsWith("User deletion is possible only"));
        assertEquals("Alice Admin", service.object(USERS, ALICE).get("fullname"));
    }

    @Test
    void throttledAnswersAreRetriedAfterTheirRetryAfter() throws Exception {
        // The next two service answers are HTTP 429. All three roles still come back, so the
        // connector must retry instead of failing.
        service.failNext(429, 2);
        assertEquals(3, iterate("securityRole").size());
    }

    @Test
    void aRefusedSavedTokenIsReplaced() throws Exception {
        new DynamicsCRMConnector(app).testConfiguration();
        // The first connector saves its token into the app attributes, where later connectors on
        // the same app find it.
        String saved = app.getAttributes().getString("accessToken");
        service.close();
        // The service restarts on the same port, so the URLs stay valid while the saved token is
        // no longer accepted. Aggregation must still succeed, and the app must then hold a
        // different token.
        service = new RestDirectoryStandIn(service.getPort(), Paths.get("src/test/resources/crm-seed.json"));
        assertEquals(3, iterate("account").size());
        assertFalse(saved.equals(app.getAttributes().getString("accessToken")));
    }

    @Test
    void onlyAnOwnerToAccessTeamTypeChangeIsAllowed() throws Exception {
        // Changing an Access team, stored as teamtype 0, to Owner must fail on the attribute
        // request and leave the stored value at 0.
        AbstractRequest req = team(ObjectOperation.Modify, CONTOSO_TEAM, attr("teamtype", Operation.Set, "Owner"));
        assertEquals(ProvisioningResult.STATUS_FAILED, req.getAttributeRequests().get(0).getResult().getStatus());
        assertEquals(0L, service.object(TEAMS, CONTOSO_TEAM).get("teamtype"));
    }

    @Test
    void missingObjectsAndUnknownTypesAreReported() {
        // Unknown identities raise ObjectNotFoundException, while an object type the connector
        // does not handle raises ConnectorException.
        assertThrows(ObjectNotFoundException.class, () -> new DynamicsCRMConnector(app).getObject("account", "nobody", null));
        assertThrows(ObjectNotFoundException.class, () -> new DynamicsCRMConnector(app).getObject("group", "none", null));
        assertThrows(ConnectorException.class, () -> new DynamicsCRMConnector(app).iterateObjects("businessunit", null, null));
    }
}
