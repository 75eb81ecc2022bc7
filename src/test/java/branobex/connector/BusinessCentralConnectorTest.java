/*
 * Tests the connector against a local server loaded from a JSON seed file; start points the custom
 * API and token URLs at that server's port. plan runs a plan file and reports one status per
 * request. account, objects and identities read data back through getObject and iterateObjects.
 * Group and permission set identities have the form company::code, with ALL:: for the copy that
 * covers all companies, and permission sets also append the APP suffix.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import standin.BusinessCentralStandIn;
import standin.Runner;

class BusinessCentralConnectorTest {

    static final String RESOURCES = "src/test/resources/";
    /**
     * User ids of the two seeded accounts whose state and memberships the tests change.
     */
    static final String ALICE = "a1b2c3d4-0000-0000-0000-000000000001";
    static final String BOB = "a1b2c3d4-0000-0000-0000-000000000002";
    /**
     * Suffix appended to permission set identities, as in "ALL::SUPER" + APP.
     */
    static final String APP = "::System::5a0b1c2d-0000-0000-0000-00000000000a";

    BusinessCentralStandIn service;
    Application app;

    @BeforeEach
    void start() throws Exception {
        service = new BusinessCentralStandIn(0, Paths.get(RESOURCES + "bc-seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "bc-app.json"));
        app.setAttribute("customApiURL", "http://127.0.0.1:" + service.getPort() + "/bc");
        app.setAttribute("oAuthTokenUrl", "http://127.0.0.1:" + service.getPort() + "/token");
    }

    @AfterEach
    void stop() {
        service.close();
    }

    List<String> plan(String file) throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(RESOURCES + file));
        new BusinessCentralConnector(app).provision(plan);
        List<String> results = new ArrayList<String>();
        for (ProvisioningPlan.AbstractRequest req : plan.getAllRequests()) {
            // A request's own result wins; otherwise its first attribute request's result is used.
            // A two-request plan thus gives e.g. [committed, committed].
            results.add((req.getResult() != null ? req.getResult() : req.getAttributeRequests().get(0).getResult()).getStatus());
        }
        return results;
    }

    ResourceObject account(String id) throws Exception {
        return new BusinessCentralConnector(app).getObject("account", id, null);
    }

    @Test
    void testConnectionKeepsTheFirstCompanyAndChecksTheCredentials() throws Exception {
        // A successful check stores the first company's name on the application.
        new BusinessCentralConnector(app).testConfiguration();
        assertEquals("North Branch, Inc.", app.getAttributes().getString("companyName"));
        app.setAttribute("clientSecret", "wrong");
        // The token is cleared along with the bad secret, and the check must then throw
        // ConnectorException.
        app.setAttribute("accessToken", null);
        assertThrows(ConnectorException.class, () -> new BusinessCentralConnector(app).testConfiguration());
    }

    @Test
    void aggregatesAccountsOverPagesWithTheirEntitlementsAndState() throws Exception {
        List<ResourceObject> accounts = objects("account");
        // Three accounts from several pages. The second is disabled (IIQDisabled TRUE), while the
        // third has no IIQDisabled at all, not FALSE.
        assertEquals(3, accounts.size());
        assertEquals(Arrays.asList("North Branch, Inc.::SALES"), accounts.get(0).getStringList("userGroupMembers"));
        assertEquals(Arrays.asList("ALL::SUPER" + APP), accounts.get(0).getStringList("userPermissions"));
        assertEquals(Boolean.TRUE, accounts.get(1).get("IIQDisabled"));
        assertNull(accounts.get(2).get("IIQDisabled"));
    }

    @Test
    void aggregatesUserGroupsOncePerCompanyAndForAll() throws Exception {
        // Each code appears once per company and then once under ALL, so two codes give six
        // groups; the third, ALL::SALES, is named for all companies.
        assertEquals(Arrays.asList("North Branch, Inc.::SALES", "South Branch::SALES", "ALL::SALES",
                "North Branch, Inc.::PURCHASE", "South Branch::PURCHASE", "ALL::PURCHASE"), identities("group"));
        assertEquals("Sales (on) All Companies", objects("group").get(2).getDisplayName());
    }

    @Test
    void aggregatesPermissionSetsOncePerCompanyAndForAll() throws Exception {
        List<String> ids = identities("permissionSet");
        // Nine sets in all, listed in the same per-company-then-ALL order as the groups.
        assertEquals(9, ids.size());
        assertEquals(Arrays.asList("North Branch, Inc.::SUPER" + APP, "South Branch::SUPER" + APP, "ALL::SUPER" + APP), ids.subList(0, 3));
    }

    @Test
    void getsOneOfEach() throws Exception {
        assertEquals("ALICE", account(ALICE).getDisplayName());
        BusinessCentralConnector connector = new BusinessCentralConnector(app);
        assertEquals("Purchasing (on) South Branch", connector.getObject("group", "South Branch::PURCHASE", null).getDisplayName());
        ResourceObject set = connector.getObject("permissionSet", "North Branch, Inc.::BASIC" + APP, null);
        assertEquals("Basic access (on) North Branch, Inc.", set.getDisplayName());
        // An unknown id throws ObjectNotFoundException rather than returning null.
        assertThrows(ObjectNotFoundException.class, () -> account("nobody"));
    }

    @Test
    void getsTheAllCompaniesGroupAndPermissionSetAsAggregationNamesThem() throws Exception {
        BusinessCentralConnector connector = new BusinessCentralConnector(app);
        // ALL:: identities resolve through getObject to the same code, id and display names that
        // aggregation produces.
        assertEquals("PURCHASE", connector.getObject("group", "ALL::PURCHASE", null).getString("code"));
        assertEquals("SUPER", connector.getObject("permissionSet", "ALL::SUPER" + APP, null).getString("id"));
    }

    @Test
    void getsTheAllCompaniesGroupAndPermissionSetWithTheAggregationDisplayName() throws Exception {
        BusinessCentralConnector connector = new BusinessCentralConnector(app);
        assertEquals("Purchasing (on) All Companies", connector.getObject("group", "ALL::PURCHASE", null).getDisplayName());
        assertEquals("Super user (on) All Companies", connector.getObject("permissionSet", "ALL::SUPER" + APP, null).getDisplayName());
    }

    @Test
    void disablesAnAccount() throws Exception {
        assertEquals(Arrays.asList("committed"), plan("bc-plan-disable.json"));
        // Disabling sets the state to Disabled, and the account then reports IIQDisabled TRUE.
        assertEquals("Disabled", account(ALICE).getString("state"));
        assertEquals(Boolean.TRUE, account(ALICE).get("IIQDisabled"));
    }

    @Test
    void enablesAnAccount() throws Exception {
        assertEquals(Arrays.asList("committed"), plan("bc-plan-enable.json"));
        assertEquals("Enabled", account(BOB).getString("state"));
        // An enabled account carries no IIQDisabled value at all.
        assertNull(account(BOB).get("IIQDisabled"));
    }

    @Test
    void addsAndRemovesAUserGroup() throws Exception {
        // The plan has two requests: one adds SALES to Bob and one removes Alice's only group.
        assertEquals(Arrays.asList("committed", "committed"), plan("bc-plan-group.json"));
        assertEquals(Arrays.asList("North Branch, Inc.::SALES"), account(BOB).getStringList("userGroupMembers"));
        assertTrue(account(ALICE).getStringList("userGroupMembers").isEmpty());
    }

    @Test
    void addsAndRemovesAPermissionSet() throws Exception {
        assertEquals(Arrays.asList("committed", "committed"), plan("bc-plan-permission.json"));
        assertEquals(Arrays.asList("South Branch::BASIC" + APP, "ALL::BASIC" + APP), account(BOB).getStringList("userPermissions"));
        assertTrue(account(ALICE).getStringList("userPermissions").isEmpty());
    }

    @Test
    void aSavedCompanyThatNoLongerExistsIsLookedUpAgain() throws Exception {
        // A saved company name that is not found is replaced by the first company's name, and the
        // lookup still succeeds.
        app.setAttribute("companyName", "Old Branch");
        assertEquals("BOB", account(BOB).getDisplayName());
        assertEquals("North Branch, Inc.", app.getAttributes().getString("companyName"));
    }

    @Test
    void removingAMembershipTheAccountLacksFailsThatRequest() throws Exception {
        plan("bc-plan-group.json");
        // On the second run the removal request fails, because Alice lost the membership on the
        // first run.
        assertEquals("failed", plan("bc-plan-group.json").get(1));
    }

    @Test
    void permissionSetIdentitiesKeepScopeAndAppWhenTheSchemaLeavesThemOut() throws Exception {
        // With scope and appId dropped from the permission set schema and the group schema
        // removed, identities and getObject must still use the full company::code plus APP form.
        app.getSchema("permissionSet").getAttributes().removeIf(a -> Arrays.asList("scope", "appId").contains(a.getName()));
        app.getSchemas().remove(app.getSchema("group"));
        assertEquals("South Branch::SUPER" + APP, identities("permissionSet").get(1));
        assertEquals("Super user (on) South Branch",
                new BusinessCentralConnector(app).getObject("permissionSet", "South Branch::SUPER" + APP, null).getDisplayName());
    }

    List<ResourceObject> objects(String type) throws Exception {
        List<ResourceObject> list = new ArrayList<ResourceObject>();
        var it = new BusinessCentralConnector(app).iterateObjects(type, null, null);
        while (it.hasNext()) {
            list.add(it.next());
        }
        // Closed only after the loop has drained the iterator.
        it.close();
        return list;
    }

    List<String> identities(String type) throws Exception {
        // Reuses the identity-listing helper of SharePointServerConnectorTest on this connector's
        // iterator.
        return SharePointServerConnectorTest.identities(new BusinessCentralConnector(app).iterateObjects(type, null, null));
    }
}
