/*
 * Runs SharePointServerConnector against a helper service started fresh for each test and seeded
 * from seed.json. The application is read from sharepoint-app.json and pointed at that service's
 * port. Tests cover the connection check, account and group aggregation, reading single objects, a
 * provisioning plan that creates an account and changes groups, and the refusal of delete, enable
 * and disable. Reads made after provisioning go to the same service, so they see what the plan
 * changed.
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
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.HelperServiceStandIn;
import standin.Runner;

class SharePointServerConnectorTest {

    static final String RESOURCES = "src/test/resources/helperservice/";
    HelperServiceStandIn service;
    Application app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the application can
        // only be configured after the service exists.
        service = new HelperServiceStandIn(0, Paths.get(RESOURCES + "seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "sharepoint-app.json"));
        // The connector reaches the service through IQServicePort, stored here as a string.
        app.setAttribute("IQServicePort", String.valueOf(service.getPort()));
    }

    @AfterEach
    void stop() throws Exception {
        // Closing after every test frees the port, and the next test starts its own service from
        // the seed file.
        service.close();
    }

    /**
     * Keeps identities in the order the connector returns them, so assertions on these lists also
     * check ordering; the iterator is closed once hasNext is false.
     */
    static List<String> identities(CloseableIterator<ResourceObject> it) {
        List<String> ids = new ArrayList<String>();
        while (it.hasNext()) {
            ids.add(it.next().getIdentity());
        }
        it.close();
        return ids;
    }

    @Test
    void testConnectionChecksTheCredentials() throws Exception {
        new SharePointServerConnector(app).testConfiguration();
        app.setAttribute("password", "wrong");
        // A second connector is built after the password is changed on the shared application, and
        // its check must fail.
        assertThrows(ConnectorException.class, () -> new SharePointServerConnector(app).testConfiguration());
    }

    @Test
    void aggregatesAccountsOverSeveralPagesWithoutDomainGroups() throws Exception {
        // Each doubled backslash in Java source is one backslash, so the expected identities read
        // CORP\alice, CORP\bob and CORP\carol, in that order.
        assertEquals(Arrays.asList("CORP\\alice", "CORP\\bob", "CORP\\carol"),
                identities(new SharePointServerConnector(app).iterateObjects("account", null, null)));
    }

    @Test
    void aggregatesGroups() throws Exception {
        assertEquals(Arrays.asList("Site Owners", "Site Members", "Site Visitors"),
                identities(new SharePointServerConnector(app).iterateObjects("group", null, null)));
    }

    @Test
    void getsOneAccountAndOneGroup() throws Exception {
        SharePointServerConnector connector = new SharePointServerConnector(app);
        ResourceObject bob = connector.getObject("account", "CORP\\bob", null);
        assertEquals("Bob Brown", bob.getDisplayName());
        assertEquals(Arrays.asList("Site Members"), bob.getStringList("groups"));
        assertEquals("Members of the site", connector.getObject("group", "Site Members", null).getString("Description"));
        // An identity the service does not hold must raise ObjectNotFoundException rather than
        // return null.
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("account", "CORP\\nobody", null));
    }

    @Test
    void createsAccountAndChangesGroupsOneRequestPerGroup() throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(RESOURCES + "sharepoint-plan.json"));
        SharePointServerConnector connector = new SharePointServerConnector(app);
        // provision fills in each request's result inside the plan, and the checks below read
        // those results from the plan.
        connector.provision(plan);
        ProvisioningPlan.AbstractRequest create = plan.getAllRequests().get(0);
        assertEquals("Dave Doe", create.getResult().getObject().getDisplayName());
        ProvisioningPlan.AbstractRequest modify = plan.getAllRequests().get(1);
        // The modify request holds 3 attribute requests, and each must get its own result with
        // status committed.
        assertEquals(3, modify.getAttributeRequests().size());
        for (ProvisioningPlan.AttributeRequest attr : modify.getAttributeRequests()) {
            assertEquals("committed", attr.getResult().getStatus());
        }
        // After the plan, alice's groups must be exactly Site Members then Site Visitors.
        assertEquals(Arrays.asList("Site Members", "Site Visitors"),
                connector.getObject("account", "CORP\\alice", null).getStringList("groups"));
        assertEquals("Dave Doe", connector.getObject("account", "CORP\\dave", null).getDisplayName());
    }

    @Test
    void refusesDeleteEnableAndDisable() throws Exception {
        SharePointServerConnector connector = new SharePointServerConnector(app);
        for (ProvisioningPlan.ObjectOperation op : Arrays.asList(ProvisioningPlan.ObjectOperation.Delete,
                ProvisioningPlan.ObjectOperation.Enable, ProvisioningPlan.ObjectOperation.Disable)) {
            ProvisioningPlan plan = new ProvisioningPlan();
            ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
            req.setOp(op);
            req.setNativeIdentity("CORP\\bob");
            plan.add(req);
            // provision returns null, so the refusal is reported only through the request's
            // result, whose first error text must name the operation.
            assertNull(connector.provision(plan));
            assertEquals("Operation - " + op + " is not supported by connector", req.getResult().getErrors().get(0).toString());
        }
        // bob must still be readable, showing that none of the refused operations removed him.
        assertTrue(connector.getObject("account", "CORP\\bob", null) != null);
    }
}
