/*
 * Tests AzureADConnector's governance features (access package policies, directory PIM roles, team
 * channels and managed identities) against a local server loaded from a JSON seed file. Before
 * each test, start builds a fresh server and application and points all three base-URL settings at
 * that server's port; stop closes the server afterwards. Reads go through iterate, which borrows
 * the aggregation loop of AzureADConnectorTest, or through getObject. Writes go through provision,
 * which runs a plan file and gathers the errors of its first request. Most write tests provision
 * and then aggregate again to see the change.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.GraphGovernanceStandIn;
import standin.Runner;

/** Access packages, directory PIM roles, team channels and managed identities of AzureADConnector. */
class AzureADGovernanceTest {

    static final String RESOURCES = "src/test/resources/";
    static final String PLANS = RESOURCES + "azure/";
    /**
     * Identity the managed identity is expected to have among aggregated accounts; tests look it
     * up by this full resource path, not by a short id.
     */
    static final String MI = "/subscriptions/s-dev/resourceGroups/rg-build/providers/Microsoft.ManagedIdentity/userAssignedIdentities/mi-build";
    GraphGovernanceStandIn directory;
    Application app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is passed and the real port is read back with getPort below, so no fixed port is
        // needed.
        directory = new GraphGovernanceStandIn(0, Paths.get(RESOURCES + "azure-governance-seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "azure-governance-app.json"));
        // The Graph, token and management base settings all get the same local address, so the
        // connector's calls of all three kinds reach this server.
        for (String setting : Arrays.asList("msGraphResourceBase", "msGraphTokenBase", "azure-management-resource-base")) {
            app.setAttribute(setting, "http://127.0.0.1:" + directory.getPort());
        }
    }

    @AfterEach
    void stop() {
        // Closed after every test, so changes made by provisioning never carry over into the next
        // test's freshly seeded server.
        directory.close();
    }

    /** Aggregation as the core tests run it, on this application. */
    Map<String, ResourceObject> iterate(String type) throws Exception {
        // A new AzureADConnectorTest is made only to reuse its iterate helper; its app field is
        // replaced with this test's application, and the second argument is left null.
        AzureADConnectorTest azure = new AzureADConnectorTest();
        azure.app = app;
        return azure.iterate(type, null);
    }

    /** The errors of each attribute request of the plan's first request (empty when all committed). */
    List<String> provision(String planFile) throws Exception {
        // provision records results on the plan's own requests, so the plan object is read back
        // after the call.
        ProvisioningPlan plan = Runner.plan(TestFiles.json(PLANS + planFile));
        new AzureADConnector(app).provision(plan);
        List<String> errors = new ArrayList<String>();
        // Only the first request of the plan is inspected; errors on later requests are not
        // collected.
        for (ProvisioningPlan.AttributeRequest req : plan.getAllRequests().get(0).getAttributeRequests()) {
            ProvisioningResult result = req.getResult();
            // A missing result or a result with no error list adds nothing, so an empty return
            // means no attribute request recorded an error.
            for (Object error : result == null || result.getErrors() == null ? new ArrayList<Object>() : result.getErrors()) {
                errors.add(String.valueOf(error));
            }
        }
        return errors;
    }

    List<String> values(String type, String id, String attribute) throws Exception {
        // The whole type is aggregated again to read one object's list. An id that is not
        // aggregated makes get return null and this line throw NullPointerException.
        List<String> values = iterate(type).get(id).getStringList(attribute);
        // An absent attribute becomes an empty list, so tests can compare against new ArrayList
        // after a removal.
        return values == null ? new ArrayList<String>() : values;
    }

    @Test
    void aggregatesOneAccessPackageObjectPerPolicyWithoutHiddenPackages() throws Exception {
        Map<String, ResourceObject> packages = iterate("accessPackage");
        // Keys have the form package:policy, one per policy; the hidden package ap-audit is absent
        // by default. TreeSet makes the check independent of iteration order.
        assertEquals(new TreeSet<String>(Arrays.asList("ap-sales:pol-direct", "ap-sales:pol-open")), new TreeSet<String>(packages.keySet()));
        ResourceObject direct = packages.get("ap-sales:pol-direct");
        // Display names join package and policy as "package [using] policy".
        assertEquals("Sales Tools [using] Direct", direct.getDisplayName());
        assertEquals("General", direct.get("catalog"));
        assertEquals("Assignments expire after 30 days", direct.get("expiration"));
        assertEquals("Never", packages.get("ap-sales:pol-open").get("expiration"));
    }

    @Test
    void getsOneAccessPackagePolicy() throws Exception {
        ResourceObject open = new AzureADConnector(app).getObject("accessPackage", "ap-sales:pol-open", null);
        assertEquals("Sales Tools [using] Open", open.getDisplayName());
        assertEquals("CRM and reports", open.get("description"));
    }

    @Test
    void hiddenAccessPackagesAreAggregatedWhenAsked() throws Exception {
        // The setting is changed on the shared application before iterate builds its connector, so
        // the new connector reads it.
        app.setAttribute("aggregateHiddenAccessPackages", true);
        assertTrue(iterate("accessPackage").containsKey("ap-audit:pol-hidden"));
    }

    @Test
    void accountsCarryTheirAccessPackagesPimRolesAndChannels() throws Exception {
        Map<String, ResourceObject> accounts = iterate("account");
        ResourceObject alice = accounts.get("u-alice");
        assertEquals(Arrays.asList("ap-sales:pol-direct"), alice.getStringList("accessPackages"));
        assertEquals(Arrays.asList("r-helpdesk"), alice.getStringList("azureADEligibleRoles"));
        // Channel entitlements are team:channel pairs; Alice is listed in both the general and the
        // private channel.
        assertEquals(Arrays.asList("g-team:c-general", "g-team:c-secret"), alice.getStringList("channels"));
        ResourceObject bob = accounts.get("u-bob");
        assertEquals(Arrays.asList("r-reader"), bob.getStringList("azureADActiveRoles"));
        // the private channel counts only its members
        assertEquals(Arrays.asList("g-team:c-general"), bob.getStringList("channels"));
    }

    @Test
    void assignsAnAccessPackageThroughAnAssignmentRequest() throws Exception {
        // An empty list means every attribute request of the first request finished without
        // recorded errors.
        assertEquals(new ArrayList<String>(), provision("governance-add-access-package.json"));
        assertEquals(Arrays.asList("ap-sales:pol-open"), values("account", "u-bob", "accessPackages"));
    }

    @Test
    void removesAnAccessPackageAssignment() throws Exception {
        assertEquals(new ArrayList<String>(), provision("governance-remove-access-package.json"));
        assertEquals(new ArrayList<String>(), values("account", "u-alice", "accessPackages"));
    }

    @Test
    void createsAnAccountWithAnAccessPackageAndAPimEligibility() throws Exception {
        assertEquals(new ArrayList<String>(), provision("governance-create-account.json"));
        ResourceObject dana = null;
        // Dana's identity is assigned on create, so she is found by display name. The loop keeps
        // the last match, and dana stays null if there is none.
        for (ResourceObject o : iterate("account").values()) {
            dana = "Dana Diaz".equals(o.getDisplayName()) ? o : dana;
        }
        assertEquals(Arrays.asList("ap-sales:pol-open"), dana.getStringList("accessPackages"));
        assertEquals(Arrays.asList("r-reader"), dana.getStringList("azureADEligibleRoles"));
    }

    @Test
    void removingAnAccessPackageTheUserDoesNotHoldFails() throws Exception {
        // The first run removes Alice's only package, so the identical second run has nothing to
        // remove. Its error must mention "returned empty", and the errors string doubles as the
        // failure message.
        provision("governance-remove-access-package.json");
        List<String> errors = provision("governance-remove-access-package.json");
        assertTrue(errors.toString().contains("returned empty"), errors.toString());
    }

    @Test
    void aggregatesDirectoryRolesAsPimRoles() throws Exception {
        ResourceObject helpdesk = iterate("azureADEligibleRole").get("r-helpdesk");
        assertEquals("Helpdesk Administrator [on] Directory", helpdesk.getDisplayName());
        assertEquals("Helpdesk Administrator", helpdesk.get("roleName"));
        assertEquals("Directory", helpdesk.get("scope"));
    }

    @Test
    void pimRolesNeedPim() throws Exception {
        app.setAttribute("enablePIM", false);
        // With enablePIM false, the role type yields nothing, and accounts lack the attribute
        // entirely (null, not an empty list).
        assertTrue(iterate("azureADActiveRole").isEmpty());
        assertEquals(null, iterate("account").get("u-bob").get("azureADActiveRoles"));
    }

    @Test
    void makesUsersEligibleForAndActiveInPimRoles() throws Exception {
        assertEquals(new ArrayList<String>(), provision("governance-add-pim-roles.json"));
        assertEquals(Arrays.asList("r-helpdesk"), values("account", "u-bob", "azureADEligibleRoles"));
        // Bob's existing r-reader stays first and the new activation r-helpdesk follows it.
        assertEquals(Arrays.asList("r-reader", "r-helpdesk"), values("account", "u-bob", "azureADActiveRoles"));
    }

    @Test
    void removesAPimRoleEligibility() throws Exception {
        assertEquals(new ArrayList<String>(), provision("governance-remove-pim-role.json"));
        assertEquals(new ArrayList<String>(), values("account", "u-alice", "azureADEligibleRoles"));
        // a second removal finds no eligibility to remove
        assertTrue(provision("governance-remove-pim-role.json").toString().contains("does not exist"));
    }

    @Test
    void aggregatesTheChannelsOfTeams() throws Exception {
        Map<String, ResourceObject> channels = iterate("channel");
        // Comparing lists also checks order: general comes before secret.
        assertEquals(Arrays.asList("g-team:c-general", "g-team:c-secret"), new ArrayList<String>(channels.keySet()));
        assertEquals("Secret [in] Project Team", channels.get("g-team:c-secret").getDisplayName());
        assertEquals("projectteam@example.com", channels.get("g-team:c-secret").get("teamEmail"));
        assertEquals(Arrays.asList("alice@example.onmicrosoft.com"), channels.get("g-team:c-secret").getStringList("owners"));
    }

    @Test
    void createsAPrivateChannelWithItsOwners() throws Exception {
        // Errors of the create plan are not checked; only the new channel's owners are.
        provision("governance-create-channel.json");
        ResourceObject launch = null;
        for (ResourceObject o : iterate("channel").values()) {
            launch = "Launch [in] Project Team".equals(o.getDisplayName()) ? o : launch;
        }
        assertEquals(Arrays.asList("bob@example.onmicrosoft.com"), launch.getStringList("owners"));
    }

    @Test
    void modifiesGetsAndDeletesChannels() throws Exception {
        // The modify plan changes the general channel's description, which getObject then reads
        // back under its composite identity.
        provision("governance-modify-channel.json");
        ResourceObject channel = new AzureADConnector(app).getObject("channel", "g-team:c-general", null);
        assertEquals("g-team:c-general", channel.getIdentity());
        assertEquals("Everyone, announcements first", channel.get("description"));
        provision("governance-delete-channel.json");
        // Before the delete plan both channels were aggregated; afterwards only general remains,
        // so the delete removed the secret channel.
        assertEquals(Arrays.asList("g-team:c-general"), new ArrayList<String>(iterate("channel").keySet()));
    }

    @Test
    void addsAndRemovesChannelMembers() throws Exception {
        assertEquals(new ArrayList<String>(), provision("governance-add-channel-member.json"));
        assertEquals(new ArrayList<String>(), provision("governance-remove-channel-member.json"));
        Map<String, ResourceObject> accounts = iterate("account");
        // Bob started with only general and Alice with both, so the add plan put Bob into the
        // private channel and the remove plan took Alice out.
        assertEquals(Arrays.asList("g-team:c-general", "g-team:c-secret"), accounts.get("u-bob").getStringList("channels"));
        assertEquals(Arrays.asList("g-team:c-general"), accounts.get("u-alice").getStringList("channels"));
    }

    @Test
    void aggregatesManagedIdentitiesAsAccounts() throws Exception {
        // The managed identity is keyed by its resource path. Its associated resources read as
        // type:name, e.g. a virtual machine named vm-agent.
        ResourceObject mi = iterate("account").get(MI);
        assertEquals("mi-build", mi.getDisplayName());
        assertEquals("sp-mi-build", mi.get("managedIdentity_principalId"));
        assertEquals(Arrays.asList("g-ops"), mi.getStringList("groups"));
        assertEquals(Arrays.asList("Microsoft.Compute/virtualMachines:vm-agent"), mi.getStringList("managedIdentity_associatedResources"));
        // Switching managed identity management off leaves only the two users among accounts.
        app.setAttribute("enableManagedIdentityManagement", false);
        assertEquals(new TreeSet<String>(Arrays.asList("u-alice", "u-bob")), new TreeSet<String>(iterate("account").keySet()));
    }

    @Test
    void managedIdentitiesHaveAPartitionOfTheirOwn() throws Exception {
        // Snapshot taken before the connector exists, so idlePoolThreads reports only threads
        // started by partitioning or iteration.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AzureADConnector connector = new AzureADConnector(app);
        // Called with 0 and two nulls, it returns a single partition named for managed identities.
        List<Partition> partitions = connector.getIteratorPartitions("account", 0, null, null);
        // Checked both after partitioning and after the iterator is closed, since either step may
        // start pool threads.
        assertEquals(new ArrayList<String>(), idlePoolThreads(before));
        assertEquals(1, partitions.size());
        assertEquals("Account partition 1 of 1. Filter = Managed Identity Partition", partitions.get(0).getName());
        CloseableIterator<ResourceObject> it = connector.iterateObjects(partitions.get(0));
        try {
            assertTrue(it.hasNext());
            assertEquals(MI, it.next().getIdentity());
            assertTrue(!it.hasNext());
        } finally {
            // close runs in finally, so a failed assertion still releases the iterator.
            it.close();
        }
        assertEquals(new ArrayList<String>(), idlePoolThreads(before));
    }

    /** The threads started since BEFORE still waiting for pool work a little later: their pool was not shut down, so the JVM would not exit. */
    static List<String> idlePoolThreads(Set<Thread> before) throws InterruptedException {
        // The pause gives pool threads that are shutting down time to end, so they are not
        // reported as idle.
        Thread.sleep(200);
        List<String> idle = new ArrayList<String>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // A thread counts only if it is non-daemon (daemon threads do not keep the JVM alive),
            // new since the snapshot, and blocked in LinkedBlockingQueue.take, where an idle
            // ThreadPoolExecutor worker on such a queue waits.
            if (!t.getKey().isDaemon() && !before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("LinkedBlockingQueue.take")) {
                idle.add(t.getKey().getName());
            }
        }
        return idle;
    }

    @Test
    void changesTheGroupsOfAManagedIdentity() throws Exception {
        assertEquals(new ArrayList<String>(), provision("governance-managed-identity-groups.json"));
        // After the plan, getObject on the managed identity shows its group g-ops replaced by
        // g-deploy.
        ResourceObject mi = new AzureADConnector(app).getObject("account", MI, null);
        assertEquals(Arrays.asList("g-deploy"), mi.getStringList("groups"));
    }
}
