/*
 * Runs DynamicsFOConnector against a RestDirectoryStandIn service seeded from dfo-seed.json, using
 * the app loaded from dfo-app.json with both endpoints pointed at the service's local port.
 * Organization roles and groups are identified as a legal entity identifier and a role identifier
 * joined by "::". The entity part ALL marks the form of a role that covers all legal entities.
 * Provisioning tests apply plans read from JSON files, then read accounts back through a new
 * connector to confirm what was stored.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import standin.RestDirectoryStandIn;
import standin.Runner;

class DynamicsFOConnectorTest {

    static final String RESOURCES = "src/test/resources/";
    RestDirectoryStandIn directory;
    Application app;

    @BeforeEach
    void start() throws Exception {
        // Seed data is reloaded into a new service before each test, so plans applied in one test
        // never affect another.
        directory = new RestDirectoryStandIn(0, Paths.get(RESOURCES + "dfo-seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "dfo-app.json"));
        String base = "http://127.0.0.1:" + directory.getPort();
        app.setAttribute("envUrl", base + "/");
        app.setAttribute("oAuthTokenUrl", base + "/tenant1/oauth2/v2.0/token");
    }

    @AfterEach
    void stop() throws Exception {
        directory.close();
    }

    @Test
    void testConnectionReadsOneLegalEntityWithTheToken() throws Exception {
        // A valid secret passes, while a wrong one must raise ConnectorException.
        new DynamicsFOConnector(app).testConfiguration();
        app.setAttribute("clientSecret", "wrong");
        assertThrows(ConnectorException.class, () -> new DynamicsFOConnector(app).testConfiguration());
    }

    @Test
    void aggregatesAccountsWithTheirOrganizationRolesFromTheCache() throws Exception {
        Map<String, ResourceObject> accounts = TestFiles.drain(new DynamicsFOConnector(app).iterateObjects("account", null, null));
        // The comparison is ordered, so the map returned by drain must keep the order in which the
        // connector produced the accounts.
        assertEquals(Arrays.asList("alice", "bob", "carol"), Arrays.asList(accounts.keySet().toArray()));
        // Roles held on one legal entity read ENTITY::ROLE, and the ALL prefix stands for a role
        // held on all legal entities.
        assertEquals(Arrays.asList("USMF::ACCOUNTANT", "DEMF::ACCOUNTANT", "ALL::SYSADMIN"),
                accounts.get("alice").getStringList("organizationRoles"));
        // Automatically assigned roles are kept in their own attribute and given in the display
        // form "Role (on) entity".
        assertEquals(Arrays.asList("Buyer (on) USMF"), accounts.get("bob").getStringList("automaticOrganizationRoles"));
        assertEquals(Boolean.TRUE, accounts.get("bob").get("IIQDisabled"));
        assertEquals("alice@contoso.com", accounts.get("alice").get("userEmail"));
    }

    @Test
    void aggregatesTheSameAccountsWithoutTheCache() throws Exception {
        // The default run uses the cache. Setting performNonCacheAggregation switches to reading
        // per user, and both runs must give identical accounts, compared attribute by attribute
        // through toMap.
        Map<String, ResourceObject> cached = TestFiles.drain(new DynamicsFOConnector(app).iterateObjects("account", null, null));
        app.setAttribute("performNonCacheAggregation", true);
        Map<String, ResourceObject> perUser = TestFiles.drain(new DynamicsFOConnector(app).iterateObjects("account", null, null));
        assertEquals(cached.keySet(), perUser.keySet());
        for (String id : cached.keySet()) {
            assertEquals(cached.get(id).toMap(), perUser.get(id).toMap());
        }
    }

    @Test
    void aggregatesEveryRoleOnEveryLegalEntityAndOnAll() throws Exception {
        Map<String, ResourceObject> groups = TestFiles.drain(new DynamicsFOConnector(app).iterateObjects("group", null, null));
        // Groups are every role paired with each legal entity, plus each role's ALL form.
        assertEquals(12, groups.size());
        assertEquals("Buyer (on) Contoso France", groups.get("FRRT::BUYER").getDisplayName());
        // The ALL form shows "All LegalEntities" in its display name and keeps ALL as its
        // legalEntityId.
        assertEquals("System administrator (on) All LegalEntities", groups.get("ALL::SYSADMIN").getDisplayName());
        assertEquals("ALL", groups.get("ALL::SYSADMIN").get("legalEntityId"));
    }

    @Test
    void getsOneAccount() throws Exception {
        ResourceObject alice = new DynamicsFOConnector(app).getObject("account", "alice", null);
        assertEquals("Alice Adams", alice.getDisplayName());
        assertEquals(Arrays.asList("USMF::ACCOUNTANT", "DEMF::ACCOUNTANT", "ALL::SYSADMIN"),
                alice.getStringList("organizationRoles"));
    }

    @Test
    void getsOneGroupAndItsAllForm() throws Exception {
        DynamicsFOConnector connector = new DynamicsFOConnector(app);
        assertEquals("Accountant (on) Contoso Germany", connector.getObject("group", "DEMF::ACCOUNTANT", null).getDisplayName());
        assertEquals("Buyer (on) All LegalEntities", connector.getObject("group", "ALL::BUYER", null).getDisplayName());
        // An unknown legal entity prefix is refused with ConnectorException.
        assertThrows(ConnectorException.class, () -> connector.getObject("group", "XXXX::BUYER", null));
    }

    @Test
    void enablesAndDisablesAccounts() throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(RESOURCES + "dfo-states-plan.json"));
        new DynamicsFOConnector(app).provision(plan);
        // Only the second request is checked for commit. Both account states are then read back
        // with a new connector.
        assertTrue(plan.getAllRequests().get(1).getResult().isCommitted());
        DynamicsFOConnector connector = new DynamicsFOConnector(app);
        assertEquals(Boolean.FALSE, connector.getObject("account", "bob", null).get("IIQDisabled"));
        assertEquals(Boolean.TRUE, connector.getObject("account", "carol", null).get("IIQDisabled"));
    }

    @Test
    void addsAndRemovesOrganizationRoles() throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(RESOURCES + "dfo-roles-plan.json"));
        new DynamicsFOConnector(app).provision(plan);
        assertTrue(plan.getAllRequests().get(0).getResult().isCommitted());
        // After the plan, carol holds exactly one organization role.
        assertEquals(Arrays.asList("FRRT::BUYER"),
                new DynamicsFOConnector(app).getObject("account", "carol", null).getStringList("organizationRoles"));
    }

    @Test
    void addingARoleOnAnUnknownLegalEntityFails() throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest request = new ProvisioningPlan.AccountRequest();
        request.setOp(ProvisioningPlan.ObjectOperation.Modify);
        request.setNativeIdentity("carol");
        request.add(new ProvisioningPlan.AttributeRequest("organizationRoles", ProvisioningPlan.Operation.Add, "XXXX::BUYER"));
        plan.add(request);
        new DynamicsFOConnector(app).provision(plan);
        // A role on an unknown legal entity is recorded as a failed result on the request instead
        // of being thrown out of provision.
        assertTrue(request.getResult().isFailed());
    }

    @Test
    void pageSizeOutsideOneToAThousandIsRefused() {
        // 1001 is one above the allowed range of 1 to 1000, and must be reported as
        // InvalidConfigurationException.
        app.setAttribute("pageSize", "1001");
        assertThrows(InvalidConfigurationException.class, () -> new DynamicsFOConnector(app).getObject("account", "alice", null));
    }
}
