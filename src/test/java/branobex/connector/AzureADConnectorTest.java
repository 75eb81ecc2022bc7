/*
 * Tests AzureADConnector end to end against a local Graph directory server built from a JSON seed.
 * Before each test a fresh server and a fresh application are made, and the connector's Graph,
 * token and management base URLs are pointed at that server. Each test then aggregates, reads,
 * provisions or authenticates through a new connector made on every call. The helpers iterate,
 * provision, get and groups wrap those calls, so a test reads as "plan file in, directory state
 * out". Because the server is rebuilt from the seed each time, every test starts from the same
 * accounts and groups and may change them freely.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.GraphDirectoryStandIn;
import standin.Runner;

class AzureADConnectorTest {

    /**
     * The path is relative, so it resolves against the working directory and the tests must run
     * from the project root.
     */
    static final String RESOURCES = "src/test/resources/";
    static final String PLANS = RESOURCES + "azure/";
    GraphDirectoryStandIn directory;
    Application app;
    String base;

    @BeforeEach
    void start() throws Exception {
        // The server is given port 0, and the URLs below are built from getPort, so no port number
        // is hard-coded.
        directory = new GraphDirectoryStandIn(0, Paths.get(RESOURCES + "azure-seed.json"));
        base = "http://127.0.0.1:" + directory.getPort();
        app = Runner.application(TestFiles.json(RESOURCES + "azure-app.json"));
        // All three bases name the same server, so token requests, Graph calls and management
        // calls all reach it.
        for (String setting : Arrays.asList("msGraphResourceBase", "msGraphTokenBase", "azure-management-resource-base")) {
            app.setAttribute(setting, base);
        }
    }

    @AfterEach
    void stop() throws Exception {
        directory.close();
    }

    /**
     * A new connector on each call reads the application as it is now, including settings a test
     * changed after start and attributes an earlier run stored on it, such as the delta tokens.
     */
    AzureADConnector connector() {
        return new AzureADConnector(app);
    }

    /**
     * The map is keyed by identity, as the tests' lookups such as get("u-bob") show; options may
     * be null for a full run.
     */
    Map<String, ResourceObject> iterate(String type, Map<String, Object> options) throws Exception {
        return TestFiles.drain(connector().iterateObjects(type, null, options));
    }

    ProvisioningPlan provision(String planFile) throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(PLANS + planFile));
        connector().provision(plan);
        // A request passes if its result is null, its error list is null, or that list is empty;
        // any error fails the test with the plan file's name, and the message is built only on
        // failure.
        for (ProvisioningPlan.AbstractRequest req : plan.getAllRequests()) {
            ProvisioningResult result = req.getResult();
            assertTrue(result == null || result.getErrors() == null || result.getErrors().isEmpty(),
                    () -> planFile + ": " + result.getErrors());
        }
        return plan;
    }

    ResourceObject get(String type, String id) throws Exception {
        return connector().getObject(type, id, null);
    }

    /**
     * getStringList gives null for an account with no groups, so that case becomes an empty list
     * for list comparisons.
     */
    List<String> groups(String user) throws Exception {
        List<String> groups = get("account", user).getStringList("groups");
        return groups == null ? new ArrayList<String>() : groups;
    }

    @Test
    void testConnectionGetsATokenAndARefusedSecretFails() throws Exception {
        // The seeded secret must fetch a token first, so the later failure is known to come from
        // the changed secret alone.
        connector().testConfiguration();
        app.setAttribute("clientSecret", "wrong-secret");
        ConnectorException e = assertThrows(ConnectorException.class, () -> connector().testConfiguration());
        // The server reports the rejected secret with the OAuth error code invalid_client, and the
        // connector must pass that code on in its exception.
        assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
    }

    @Test
    void aggregatesAccountsWithTheirGroupsAndManager() throws Exception {
        Map<String, ResourceObject> accounts = iterate("account", null);
        // The comparison uses sets, so order is ignored but the accounts must match exactly, with
        // none missing and none extra.
        assertEquals(new TreeSet<String>(Arrays.asList("u-alice", "u-bob", "u-carol", "u-gary")), new TreeSet<String>(accounts.keySet()));
        ResourceObject bob = accounts.get("u-bob");
        assertEquals("alice@example.onmicrosoft.com", bob.get("manager"));
        // These group lists are compared as lists, so the order in which groups are returned
        // counts.
        assertEquals(Arrays.asList("g-staff"), bob.getStringList("groups"));
        assertEquals(Arrays.asList("g-staff", "g-sales"), accounts.get("u-alice").getStringList("groups"));
        assertEquals(Boolean.TRUE, accounts.get("u-carol").get("IIQDisabled"));
    }

    @Test
    void aggregatesSecurityAndMicrosoft365GroupsButNotDistributionLists() throws Exception {
        Map<String, ResourceObject> groups = iterate("group", null);
        // The group set must match exactly, so any other group the seed holds must not be
        // aggregated.
        assertEquals(new TreeSet<String>(Arrays.asList("g-staff", "g-sales", "g-project")), new TreeSet<String>(groups.keySet()));
        assertEquals(Arrays.asList("Unified"), groups.get("g-project").getStringList("groupTypes"));
    }

    @Test
    void getsOneAccountByIdOrPrincipalName() throws Exception {
        ResourceObject bob = get("account", "u-bob");
        assertEquals("bob@example.onmicrosoft.com", bob.get("userPrincipalName"));
        assertEquals("alice@example.onmicrosoft.com", bob.get("manager"));
        // A principal name given as the id resolves to the same account as its object id.
        assertEquals("u-alice", get("account", "alice@example.onmicrosoft.com").getIdentity());
        // An unknown id must throw rather than return null.
        assertThrows(ObjectNotFoundException.class, () -> get("account", "u-nobody"));
    }

    @Test
    void getsOneGroup() throws Exception {
        ResourceObject sales = get("group", "g-sales");
        assertEquals("Sales", sales.get("displayName"));
        assertEquals(Boolean.TRUE, sales.get("securityEnabled"));
    }

    @Test
    void createsAnAccountThatCanSignIn() throws Exception {
        ProvisioningPlan plan = provision("create-account.json");
        // The directory assigns the new id, so it is read back from the first request's result
        // instead of from the plan file.
        String id = plan.getAllRequests().get(0).getResult().getObject().getIdentity();
        ResourceObject dana = get("account", id);
        assertEquals("Dana Diaz", dana.get("displayName"));
        assertEquals(Boolean.TRUE, dana.get("accountEnabled"));
        // The password here must match the one in create-account.json for the sign-in to succeed.
        assertNotNull(connector().authenticate("dana@example.onmicrosoft.com", "Start-123!"));
    }

    @Test
    void aB2CTenantCreatesSocialAccountsAndAggregatesWithoutMemberships() throws Exception {
        // The flag is set before provisioning, and each new connector reads it.
        app.setAttribute("isB2CTenant", true);
        ProvisioningPlan plan = provision("create-b2c-social-account.json");
        String id = plan.getAllRequests().get(0).getResult().getObject().getIdentity();
        assertEquals("Sam Social", get("account", id).get("displayName"));
        // A B2C tenant aggregates its accounts without their memberships.
        Map<String, ResourceObject> accounts = iterate("account", null);
        // 5 is the four seeded accounts plus the one just created.
        assertEquals(5, accounts.size());
        // The groups attribute is absent (null), not an empty list.
        assertNull(accounts.get("u-alice").get("groups"));
    }

    @Test
    void modifiesAccountAttributes() throws Exception {
        provision("modify-account.json");
        ResourceObject bob = get("account", "u-bob");
        assertEquals("Robert Brown", bob.get("displayName"));
        assertEquals("Finance", bob.get("department"));
    }

    @Test
    void addsAndRemovesGroupMemberships() throws Exception {
        provision("add-membership.json");
        // Bob starts with g-staff only, so the plan adds g-sales after it.
        assertEquals(Arrays.asList("g-staff", "g-sales"), groups("u-bob"));
        provision("remove-membership.json");
        // Alice starts with g-staff and g-sales, so the removal plan takes out g-staff.
        assertEquals(Arrays.asList("g-sales"), groups("u-alice"));
    }

    @Test
    void setsTheManager() throws Exception {
        // Carol has no manager at first; after the plan the manager is given by principal name,
        // not by id.
        assertNull(get("account", "u-carol").get("manager"));
        provision("set-manager.json");
        assertEquals("bob@example.onmicrosoft.com", get("account", "u-carol").get("manager"));
    }

    @Test
    void createsAGroup() throws Exception {
        ProvisioningPlan plan = provision("create-group.json");
        String id = plan.getAllRequests().get(0).getResult().getObject().getIdentity();
        ResourceObject group = get("group", id);
        assertEquals("Engineering", group.get("displayName"));
        assertEquals(Boolean.TRUE, group.get("securityEnabled"));
        // mailEnabled must come back as an explicit FALSE, not as a missing value.
        assertEquals(Boolean.FALSE, group.get("mailEnabled"));
    }

    @Test
    void modifiesAGroup() throws Exception {
        provision("modify-group.json");
        assertEquals("Sales team, all regions", get("group", "g-sales").get("description"));
    }

    @Test
    void deletesAnAccountAndAGroup() throws Exception {
        provision("delete-account.json");
        assertThrows(ObjectNotFoundException.class, () -> get("account", "u-carol"));
        provision("delete-group.json");
        assertThrows(ObjectNotFoundException.class, () -> get("group", "g-sales"));
    }

    @Test
    void enablesAndDisablesAccounts() throws Exception {
        provision("enable.json");
        // Carol is seeded disabled, as the aggregation test shows, so enabling her flips
        // IIQDisabled to FALSE.
        assertEquals(Boolean.FALSE, get("account", "u-carol").get("IIQDisabled"));
        provision("disable.json");
        assertEquals(Boolean.TRUE, get("account", "u-bob").get("IIQDisabled"));
    }

    /**
     * Adds otherMails to the account schema, then builds a one-request Modify plan in code that
     * applies op to a one-element list holding mail.
     */
    ProvisioningPlan otherMails(String user, ProvisioningPlan.Operation op, String mail) {
        app.getSchema("account").addAttributeDefinition(new AttributeDefinition("otherMails", "string", null));
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        req.setNativeIdentity(user);
        req.add(new ProvisioningPlan.AttributeRequest("otherMails", op, Arrays.asList(mail)));
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        return plan;
    }

    @Test
    void removesAnOtherMailsAddressGivenInAnotherCase() throws Exception {
        connector().provision(otherMails("u-bob", ProvisioningPlan.Operation.Add, "Bob.Brown@example.org"));
        // directory.object reads the user as the server stored it, without the connector, so this
        // checks what was actually written.
        assertEquals(Arrays.asList("Bob.Brown@example.org"), directory.object("/v1.0/users", "u-bob").get("otherMails"));
        // The address is removed in a different letter case, and the empty list that follows shows
        // that matching ignores case.
        connector().provision(otherMails("u-bob", ProvisioningPlan.Operation.Remove, "bob.brown@example.org"));
        assertEquals(new ArrayList<String>(), directory.object("/v1.0/users", "u-bob").get("otherMails"));
    }

    @Test
    void removingAnOtherMailsAddressFromAUserWithNoneSetsNone() throws Exception {
        connector().provision(otherMails("u-carol", ProvisioningPlan.Operation.Remove, "carol@example.org"));
        // Removing from a user with no addresses leaves the attribute unset (null), not an empty
        // list.
        assertNull(directory.object("/v1.0/users", "u-carol").get("otherMails"));
    }

    @Test
    void setsThePasswordTheUserThenSignsInWith() throws Exception {
        provision("set-password.json");
        assertNotNull(connector().authenticate("bob@example.onmicrosoft.com", "New-Pass-456!"));
        // After the change, the seeded password must be refused with
        // AuthenticationFailedException.
        assertThrows(AuthenticationFailedException.class,
                () -> connector().authenticate("bob@example.onmicrosoft.com", "Bob-Pass-1!"));
    }

    @Test
    void authenticatesWithTheRightPasswordOnly() throws Exception {
        ResourceObject alice = connector().authenticate("alice@example.onmicrosoft.com", "Alice-Pass-1!");
        assertEquals("u-alice", alice.getIdentity());
        assertThrows(AuthenticationFailedException.class,
                () -> connector().authenticate("alice@example.onmicrosoft.com", "wrong"));
    }

    @Test
    void deltaAggregationReturnsWhatChangedSinceTheLastRun() throws Exception {
        // The two full runs must store a delta token for each type on the application, since a
        // delta run starts from those tokens.
        iterate("account", null);
        iterate("group", null);
        assertNotNull(app.getAttributeValue("accountDeltaToken"));
        assertNotNull(app.getAttributeValue("groupDeltaToken"));
        provision("modify-account.json");
        provision("add-membership.json");
        provision("modify-group.json");
        Map<String, Object> delta = new HashMap<String, Object>();
        delta.put("deltaAggregation", true);
        // modify-account and add-membership both touch Bob, so he is the only changed account.
        assertEquals(Arrays.asList("u-bob"), changed(iterate("account", delta)));
        assertEquals(Arrays.asList("g-sales"), changed(iterate("group", delta)));
        // A second delta run straight after returns nothing, so the stored token moved forward
        // with the first run.
        assertEquals(new ArrayList<String>(), changed(iterate("account", delta)));
        // a page with a change and a deletion returns both
        provision("create-account.json");
        provision("delete-account.json");
        Map<String, ResourceObject> objects = iterate("account", delta);
        // Dana's id is assigned on create, so it is looked up by principal name.
        assertEquals(Arrays.asList(get("account", "dana@example.onmicrosoft.com").getIdentity()), changed(objects));
        // Carol's deletion comes back as an object whose map holds delete = TRUE.
        assertEquals(Boolean.TRUE, objects.get("u-carol").toMap().get("delete"));
    }

    /** The objects a delta run returned, less the deleted ones (the first is always a blank delete). */
    static List<String> changed(Map<String, ResourceObject> objects) {
        // Only an exact Boolean.TRUE marks a deletion; a missing or false flag counts as a change.
        List<String> ids = new ArrayList<String>();
        for (ResourceObject o : objects.values()) {
            if (!Boolean.TRUE.equals(o.toMap().get("delete"))) {
                ids.add(o.getIdentity());
            }
        }
        return ids;
    }

    @Test
    void partitionedAggregationSplitsTheAccountsByTheConfiguredFilters() throws Exception {
        List<Partition> partitions = connector().getIteratorPartitions("account", 0, null, new HashMap<String, Object>());
        // Two partitions, one for each account filter configured in the application.
        assertEquals(2, partitions.size());
        List<List<String>> ids = new ArrayList<List<String>>();
        for (Partition p : partitions) {
            List<String> part = new ArrayList<String>();
            CloseableIterator<ResourceObject> it = connector().iterateObjects(p);
            while (it.hasNext()) {
                part.add(it.next().getIdentity());
            }
            // Each partition's iterator is closed before the next one is opened.
            it.close();
            ids.add(part);
        }
        // u-gary, which the unpartitioned run returns, matches neither filter and so appears in no
        // partition.
        assertEquals(Arrays.asList(Arrays.asList("u-alice"), Arrays.asList("u-bob", "u-carol")), ids);
    }

    @Test
    void theTokenUrlIsBuiltFromTheTokenBaseUnlessOneIsConfigured() throws Exception {
        int port;
        // The socket takes a free port and closes at the end of the try, so afterwards nothing
        // listens on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Nothing listens on the token base now, so the refused connection shows which URL was asked.
        app.setAttribute("msGraphTokenBase", "http://127.0.0.1:" + port);
        ConnectorException e = assertThrows(ConnectorException.class, () -> connector().testConfiguration());
        // The URL is the token base, then the tenant domain from the application's settings, then
        // /oauth2/v2.0/token.
        assertTrue(e.getMessage().contains("http://127.0.0.1:" + port + "/example.onmicrosoft.com/oauth2/v2.0/token"), e.getMessage());
        // An explicit msgraphTokenURL takes precedence over msGraphTokenBase, so the test passes
        // even though the base still names the closed port.
        app.setAttribute("msgraphTokenURL", base + "/example.onmicrosoft.com/oauth2/v2.0/token");
        connector().testConfiguration();
    }
}
