/*
 * Runs AzureADConnector against two local servers built from one seed: a Graph directory, and a
 * helper service on which ExchangeOnlineHelperService registers its handlers. The Exchange side is
 * built on that same directory, so a distribution group it creates then shows up in Graph. Graph
 * bases point at the directory and IQServicePort at the helper, so EXO_ attributes, shared-mailbox
 * permissions, distribution groups and native rules go through the helper while other attributes
 * go to Graph. Each connector gets the application's rules as host objects, and provision here
 * requires every request to report committed.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import standin.ExchangeOnlineHelperService;
import standin.GraphDirectoryStandIn;
import standin.HelperServiceStandIn;
import standin.RestDirectoryStandIn;
import standin.Runner;

/** AzureADConnector's Exchange Online attributes, distribution groups and native rules through the helper service. */
class AzureADExchangeOnlineTest {

    static final String RESOURCES = "src/test/resources/";
    static final String PLANS = RESOURCES + "azure-exo/";
    RestDirectoryStandIn directory;
    HelperServiceStandIn helper;
    ExchangeOnlineHelperService exchange;
    /**
     * The raw JSON is kept because each new connector reads its rules from it.
     */
    Map<String, Object> appJson;
    Application app;

    @BeforeEach
    void start() throws Exception {
        Path seed = Paths.get(RESOURCES + "azure-exo-seed.json");
        directory = new GraphDirectoryStandIn(0, seed);
        helper = new HelperServiceStandIn(0, seed);
        // The Exchange handlers must be registered on the helper before any connector call reaches
        // it.
        exchange = new ExchangeOnlineHelperService(directory, seed);
        exchange.registerOn(helper);
        appJson = TestFiles.json(RESOURCES + "azure-exo-app.json");
        app = Runner.application(appJson);
        for (String setting : Arrays.asList("msGraphResourceBase", "msGraphTokenBase", "azure-management-resource-base")) {
            app.setAttribute(setting, "http://127.0.0.1:" + directory.getPort());
        }
        // The helper's port is stored as a string.
        app.setAttribute("IQServicePort", String.valueOf(helper.getPort()));
    }

    @AfterEach
    void stop() throws Exception {
        helper.close();
        directory.close();
    }

    AzureADConnector connector() {
        AzureADConnector connector = new AzureADConnector(app);
        // Rules are registered under their names, so the connector can run the native rules a plan
        // names.
        for (Rule rule : Runner.rules(appJson)) {
            connector.addHostObject(rule.getName(), rule);
        }
        return connector;
    }

    Map<String, ResourceObject> iterate(String type) throws Exception {
        return TestFiles.drain(connector().iterateObjects(type, null, null));
    }

    ProvisioningPlan provision(String planFile) throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(PLANS + planFile));
        connector().provision(plan);
        for (ProvisioningPlan.AbstractRequest req : plan.getAllRequests()) {
            // Every request must report committed; a null result fails with a NullPointerException
            // instead.
            assertEquals("committed", req.getResult().getStatus(), () -> planFile + ": " + req.getResult().getErrors());
        }
        return plan;
    }

    @Test
    void testConnectionOpensAnExchangeSessionThenChecksTheScriptService() throws Exception {
        connector().testConfiguration();
        // The first test opens an Exchange session and records its request id on the application.
        assertNotNull(app.getAttributeValue("IQServiceRequestId"));
        // With a session held, the next test checks the helper service alone.
        app.setAttribute("exchangeUserPassword", "wrong");
        // With that id stored, the wrong Exchange password is not used again, so this call still
        // passes.
        connector().testConfiguration();
    }

    @Test
    void testConnectionFailsWithAWrongExchangePassword() {
        app.setAttribute("exchangeUserPassword", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> connector().testConfiguration());
        // Without a stored session, the Exchange sign-in runs and its error text must reach the
        // exception.
        assertTrue(e.getMessage().contains("user name or password is incorrect"), e.getMessage());
    }

    @Test
    void testConnectionFailsWithWrongHelperServiceCredentials() {
        app.setAttribute("IQServicePassword", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> connector().testConfiguration());
        // A refused helper-service login fails with the helper's own message.
        assertTrue(e.getMessage().contains("Either UserName or password is invalid"), e.getMessage());
    }

    @Test
    void aggregatesAccountsWithMailboxAttributesAndSharedMailboxes() throws Exception {
        Map<String, ResourceObject> accounts = iterate("account");
        ResourceObject alice = accounts.get("u-alice");
        assertEquals("Finance", alice.get("EXO_CustomAttribute1"));
        // Addresses keep Exchange's form and order, with the primary SMTP: address first and
        // secondary smtp: ones after.
        assertEquals(Arrays.asList("SMTP:alice@example.com", "smtp:a.adams@example.com"), alice.get("EXO_EmailAddresses"));
        // Shared-mailbox permissions are written as "mailbox : right", one entry per right.
        assertEquals(Arrays.asList("info@example.com : FullAccess", "info@example.com : SendAs"), alice.get("sharedMailbox"));
        assertEquals(Boolean.TRUE, accounts.get("u-info").get("EXO_HiddenFromAddressListsEnabled"));
        // An account without mailbox permissions has the attribute unset.
        assertNull(accounts.get("u-bob").get("sharedMailbox"));
    }

    @Test
    void getsAnAccountWithItsMailboxAttributes() throws Exception {
        ResourceObject alice = connector().getObject("account", "u-alice", null);
        assertEquals("Finance", alice.get("EXO_CustomAttribute1"));
        assertEquals(Arrays.asList("info@example.com : FullAccess", "info@example.com : SendAs"), alice.get("sharedMailbox"));
    }

    @Test
    void getByUserPrincipalNameAsksExchangeByTheObjectId() throws Exception {
        // The lookup by principal name must reach Exchange by object id, or the EXO_ attributes
        // would be missing.
        ResourceObject alice = connector().getObject("account", "alice@example.onmicrosoft.com", null);
        assertEquals("u-alice", alice.getIdentity());
        assertEquals("Finance", alice.get("EXO_CustomAttribute1"));
    }

    @Test
    void modifiesMailboxAttributesAndPermissions() throws Exception {
        provision("modify-mailbox.json");
        ResourceObject bob = connector().getObject("account", "u-bob", null);
        assertEquals("Sales EMEA", bob.get("EXO_CustomAttribute1"));
        assertEquals(Arrays.asList("SMTP:bob@example.com", "smtp:b.brown@example.com"), bob.get("EXO_EmailAddresses"));
        assertEquals(Arrays.asList("info@example.com : FullAccess"), bob.get("sharedMailbox"));
    }

    @Test
    void addsAMailboxAddressWithOneRequestPerAttribute() throws Exception {
        // With one request per Exchange attribute, the result must be the same as with a single
        // combined request.
        app.setAttribute("makeOneRequestPerExchangeAttr", true);
        provision("modify-mailbox.json");
        assertEquals(Arrays.asList("SMTP:bob@example.com", "smtp:b.brown@example.com"),
                connector().getObject("account", "u-bob", null).get("EXO_EmailAddresses"));
    }

    @Test
    void aPermissionExchangeCannotRemoveFailsItsRequestWithExchangesMessage() throws Exception {
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        req.setNativeIdentity("u-bob");
        // Bob holds no permission on that mailbox at first, so Exchange cannot remove it.
        req.add(new ProvisioningPlan.AttributeRequest("sharedMailbox", ProvisioningPlan.Operation.Remove, "info@example.com:SendAs"));
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        connector().provision(plan);
        // The failure is recorded on the attribute request, with Exchange's own message among its
        // errors.
        ProvisioningResult result = req.getAttributeRequests().get(0).getResult();
        assertEquals("failed", result.getStatus());
        assertTrue(result.getErrors().toString().contains("the ACE doesn't exist"), result.getErrors().toString());
    }

    @Test
    void createsADistributionGroupInExchangeThatTheDirectoryShows() throws Exception {
        ProvisioningPlan plan = provision("create-dl.json");
        ResourceObject group = plan.getAllRequests().get(0).getResult().getObject();
        assertEquals("Project News", group.getDisplayName());
        // The group made through Exchange is read from the directory, which must show it as
        // mail-enabled with the new address.
        Map<String, Object> synced = directory.object("/v1.0/groups", group.getIdentity());
        assertEquals(Boolean.TRUE, synced.get("mailEnabled"));
        assertEquals("projnews@example.com", synced.get("mail"));
        assertEquals(Arrays.asList("alice@example.onmicrosoft.com"), group.get("owners"));
    }

    @Test
    void aDistributionGroupTheHelperServiceDoesNotCreateFailsItsRequest() throws Exception {
        // With a wrong helper password, creation fails on the request's result; provision itself
        // does not throw.
        app.setAttribute("IQServicePassword", "wrong");
        ProvisioningPlan plan = Runner.plan(TestFiles.json(PLANS + "create-dl.json"));
        connector().provision(plan);
        assertEquals("failed", plan.getAllRequests().get(0).getResult().getStatus());
    }

    @Test
    void updatesADistributionGroupThroughExchangeWhenTheDirectoryRefuses() throws Exception {
        provision("modify-dl.json");
        // g-news is re-aggregated to confirm that the modification took effect.
        ResourceObject news = iterate("group").get("g-news");
        assertEquals("Monthly Newsletter", news.getDisplayName());
        assertEquals(Boolean.FALSE, news.get("EXO_RequireSenderAuthenticationEnabled"));
        // Owners are listed by principal name, in the order shown.
        assertEquals(Arrays.asList("alice@example.onmicrosoft.com", "bob@example.onmicrosoft.com"), news.get("owners"));
        provision("remove-dl-owner.json");
        assertEquals(Arrays.asList("bob@example.onmicrosoft.com"), iterate("group").get("g-news").get("owners"));
    }

    @Test
    void changesADistributionGroupsOwnersAloneThroughExchange() throws Exception {
        provision("add-dl-owner.json");
        assertEquals(Arrays.asList("alice@example.onmicrosoft.com", "bob@example.onmicrosoft.com"), iterate("group").get("g-news").get("owners"));
        ProvisioningPlan plan = provision("remove-dl-owner-alone.json");
        // A plan that changes only the owners must be committed at the attribute-request level.
        assertEquals("committed", plan.getAllRequests().get(0).getAttributeRequests().get(0).getResult().getStatus());
        assertEquals(Arrays.asList("bob@example.onmicrosoft.com"), iterate("group").get("g-news").get("owners"));
    }

    @Test
    void deletesADistributionGroupThatTheDirectoryRefuses() throws Exception {
        provision("delete-dl.json");
        // directory.object returns null once the group is deleted, and the connector then reports
        // it as not found.
        assertNull(directory.object("/v1.0/groups", "g-news"));
        assertThrows(ObjectNotFoundException.class, () -> connector().getObject("group", "g-news", null));
    }

    @Test
    void runsTheNativeRulesBeforeAndAfterTheRequest() throws Exception {
        provision("disable-with-rules.json");
        List<String> runs = exchange.ruleRuns();
        // Each native rule is recorded once, in order, as script kind, rule text, operation and
        // identity: the before script first, then the after script.
        assertEquals(Arrays.asList("runBeforeScript Log Before Modify Disable u-bob", "runAfterScript Log After Modify Disable u-bob"), runs);
        // The request itself disables Bob, which Graph then shows as accountEnabled false.
        assertEquals(Boolean.FALSE, connector().getObject("account", "u-bob", null).get("accountEnabled"));
    }
}
