/*
 * Runs NTConnector against a HelperServiceStandIn that is started fresh for each test on a free
 * port and seeded from seed.json. The application comes from nt-app.json and is pointed at that
 * port through IQServicePort. Each test builds its connectors from the shared app, so an attribute
 * change such as a wrong password affects only connectors made after it. The tests cover the
 * configuration test and health check, account and group aggregation, single lookups, whole-plan
 * provisioning with per-request results, and password authentication.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import standin.HelperServiceStandIn;
import standin.Runner;

class NTConnectorTest {

    /**
     * Shared with SharePointServerConnectorTest, so seed and application files are read from the
     * same directory.
     */
    static final String RESOURCES = SharePointServerConnectorTest.RESOURCES;
    HelperServiceStandIn service;
    Application app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the service take any free port. getPort reads the chosen port back so the
        // connector reaches this instance, and a new instance per test means provisioning changes
        // never carry over from an earlier test.
        service = new HelperServiceStandIn(0, Paths.get(RESOURCES + "seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "nt-app.json"));
        app.setAttribute("IQServicePort", String.valueOf(service.getPort()));
    }

    @AfterEach
    void stop() throws Exception {
        service.close();
    }

    @Test
    void testConnectionAndHealthCheckUseTheServiceCredentials() throws Exception {
        NTConnector connector = new NTConnector(app);
        connector.testConfiguration();
        // Outside cloud hosting the health check has nothing to report and returns an empty map.
        // With connector.host.cloud set, it returns an IQService entry holding the service's
        // version.
        assertTrue(connector.doHealthCheck(new HashMap<String, Object>()).isEmpty());
        System.setProperty("connector.host.cloud", "true");
        try {
            Map<?, ?> health = connector.doHealthCheck(new HashMap<String, Object>());
            assertEquals("1.0 (stand-in)", ((Map<?, ?>) health.get("IQService")).get("Version"));
        } finally {
            // Cleared in finally so the system property cannot leak into later tests in the same
            // JVM, even when the assertion fails.
            System.clearProperty("connector.host.cloud");
        }
        // Both checks build new connectors so they pick up the wrong password, and a lookup fails
        // with ConnectorException just as the configuration test does.
        app.setAttribute("password", "wrong");
        assertThrows(ConnectorException.class, () -> new NTConnector(app).testConfiguration());
        assertThrows(ConnectorException.class, () -> new NTConnector(app).getObject("account", "bob", null));
    }

    @Test
    void aggregatesAccountsWithTheirStatesAndGroups() throws Exception {
        NTConnector connector = new NTConnector(app);
        Map<String, ResourceObject> accounts = TestFiles.drain(connector.iterateObjects("account", null, null));
        assertEquals(3, accounts.size());
        // An enabled account has no IIQDisabled value at all rather than FALSE, so the check is
        // for null.
        assertNull(accounts.get("alice").get("IIQDisabled"));
        assertEquals(Boolean.TRUE, accounts.get("bob").get("IIQDisabled"));
        assertEquals(Boolean.TRUE, accounts.get("carol").get("IIQLocked"));
        assertEquals(Arrays.asList("Users", "Administrators"), accounts.get("alice").getStringList("groups"));
        // Group identities come back in the service's order, which is not the order of the
        // account's groups list.
        assertEquals(Arrays.asList("Administrators", "Users", "Backup Operators"),
                SharePointServerConnectorTest.identities(connector.iterateObjects("group", null, null)));
    }

    @Test
    void getsOneAccount() throws Exception {
        NTConnector connector = new NTConnector(app);
        assertEquals("Bob Brown", connector.getObject("account", "bob", null).getDisplayName());
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("account", "nobody", null));
    }

    @Test
    void provisionsCreateModifyStatesPasswordAndDelete() throws Exception {
        NTConnector connector = new NTConnector(app);
        ProvisioningPlan plan = Runner.plan(TestFiles.json(RESOURCES + "nt-plan.json"));
        connector.provision(plan);
        for (ProvisioningPlan.AbstractRequest req : plan.getAllRequests()) {
            // The message names the operation and identity, so a failure shows which request was
            // not committed.
            assertEquals("committed", req.getResult().getStatus(), req.getOp() + " " + req.getNativeIdentity());
        }
        // The first request of nt-plan.json creates an account, and its result carries the object
        // read back after creation.
        assertEquals("Dave Doe", plan.getAllRequests().get(0).getResult().getObject().getDisplayName());
        ResourceObject alice = connector.getObject("account", "alice", null);
        assertEquals("Finance", alice.getString("Description"));
        assertEquals(Arrays.asList("Users", "Backup Operators"), alice.getStringList("groups"));
        assertEquals(Boolean.TRUE, alice.get("IIQDisabled"));
        assertNull(connector.getObject("account", "bob", null).get("IIQDisabled"));
        assertNull(connector.getObject("account", "carol", null).get("IIQLocked"));
        // Authentication with the new password succeeds only if the plan's password change reached
        // the service.
        assertFalse(connector.authenticate("carol", "Carol-Pw2") == null);
        // The account the plan created is gone again, so the plan also deletes it.
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("account", "dave", null));
    }

    @Test
    void aFailedRequestAfterACommittedOneGetsAResultOfItsOwn() throws Exception {
        // Gson parses leniently by default, so the single-quoted JSON is accepted. The three
        // requests are a valid modify, a create of an account that already exists, and an add of
        // an unknown group.
        ProvisioningPlan plan = Runner.plan(new Gson().fromJson("{'requests': ["
                + "{'kind': 'account', 'op': 'Modify', 'nativeIdentity': 'alice', 'attributes': [{'name': 'Description', 'value': 'Finance'}]},"
                + "{'kind': 'account', 'op': 'Create', 'nativeIdentity': 'bob'},"
                + "{'kind': 'account', 'op': 'Modify', 'nativeIdentity': 'carol', 'attributes': [{'name': 'groups', 'op': 'Add', 'value': ['Nobody']}]}]}", Map.class));
        new NTConnector(app).provision(plan);
        List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
        assertEquals("committed", requests.get(0).getResult().getStatus());
        assertTrue(requests.get(0).getResult().getErrors() == null || requests.get(0).getResult().getErrors().isEmpty());
        // Results are kept per request: the failed create gets its own non-committed result with
        // the service's error, while the committed modify before it keeps no errors.
        assertNotEquals("committed", requests.get(1).getResult().getStatus());
        assertTrue(requests.get(1).getResult().getErrors().toString().contains("already exists"));
        assertTrue(requests.get(2).getResult().getErrors().toString().contains("Nobody"));
    }

    @Test
    void authenticatesWithTheAccountPassword() throws Exception {
        NTConnector connector = new NTConnector(app);
        assertEquals("Alice Adams", connector.authenticate("alice", "Alice-Pw1").getDisplayName());
        // A wrong password raises ConnectorException rather than returning null.
        assertThrows(ConnectorException.class, () -> connector.authenticate("alice", "wrong"));
    }
}
