/*
 * Drives the LotusDomino connector through a HelperServiceStandIn with a DominoHelperService
 * registered under the name LotusDominoConnector. The service's directory data is a copy of
 * directory.json in a temporary folder, named by a system property. Every test therefore starts
 * from the same directory and may change it freely. Plans come from JSON files under the domino
 * resources folder and are applied by new connectors. Results are then checked through getObject,
 * aggregation, authentication, or by reading the directory file directly through DominoDirectory.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.DominoDirectory;
import standin.DominoHelperService;
import standin.HelperServiceStandIn;
import standin.Runner;

class LotusDominoTest {

    static final String RESOURCES = "src/test/resources/domino/";
    HelperServiceStandIn service;
    Application app;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // Copying the seed into a fresh temporary folder leaves the file in resources untouched
        // and keeps each test's writes to itself.
        Path data = dir.resolve("directory.json");
        Files.copy(Paths.get(RESOURCES + "directory.json"), data);
        // Points DominoDirectory at the copied file through DATA_PROPERTY. The property is cleared
        // again in stop, so it never outlives the test.
        System.setProperty(DominoDirectory.DATA_PROPERTY, data.toString());
        // The service's seed file is taken from SharePointServerConnectorTest's resource folder.
        service = new HelperServiceStandIn(0, Paths.get(SharePointServerConnectorTest.RESOURCES + "seed.json"));
        service.register("LotusDominoConnector", new DominoHelperService());
        app = Runner.application(TestFiles.json(RESOURCES + "domino-app.json"));
        // The connector reaches the helper service on this port, stored as a string.
        app.setAttribute("IQServicePort", String.valueOf(service.getPort()));
    }

    @AfterEach
    void stop() throws Exception {
        service.close();
        System.clearProperty(DominoDirectory.DATA_PROPERTY);
    }

    /**
     * Returns a new connector on each call, so a test shares connector state only by keeping one
     * instance, as the repeated aggregation test does.
     */
    LotusDomino connector() {
        return new LotusDomino(app);
    }

    /**
     * Returns the plan-level result. Tests expect its errors to be null when every request
     * succeeded.
     */
    ProvisioningResult provision(String plan) throws Exception {
        return connector().provision(Runner.plan(TestFiles.json(RESOURCES + plan)));
    }

    /** The plan's requests after provisioning, each with its own result. */
    List<ProvisioningPlan.AbstractRequest> provisioned(String plan) throws Exception {
        ProvisioningPlan p = Runner.plan(TestFiles.json(RESOURCES + plan));
        connector().provision(p);
        return p.getAllRequests();
    }

    ResourceObject get(String type, String id) throws Exception {
        return connector().getObject(type, id, null);
    }

    static Map<String, ResourceObject> all(CloseableIterator<ResourceObject> it) {
        Map<String, ResourceObject> objects = new HashMap<String, ResourceObject>();
        while (it.hasNext()) {
            ResourceObject o = it.next();
            // Keys are the identity, or the NOTEID attribute when an object has none. Accounts
            // come out keyed by note id and groups by list name.
            objects.put(o.getIdentity() == null ? o.getStringAttribute("NOTEID") : o.getIdentity(), o);
        }
        it.close();
        return objects;
    }

    static Map<String, Object> delta() {
        Map<String, Object> options = new HashMap<String, Object>();
        // The deltaAggregation option is passed as the string "true", not a Boolean.
        options.put("deltaAggregation", "true");
        return options;
    }

    @Test
    void testConnectionChecksTheAdministratorsPassword() throws Exception {
        connector().testConfiguration();
        app.setAttribute("password", "wrong");
        assertThrows(ConnectorException.class, () -> connector().testConfiguration());
    }

    @Test
    void aggregatesAccountsPageByPageAndAgainWithTheSameConnector() throws Exception {
        LotusDomino connector = connector();
        // The same connector aggregates twice, and the second run must return the same accounts,
        // so the first run must not leave state that changes the second.
        Map<String, ResourceObject> accounts = all(connector.iterateObjects("account", null, new HashMap<String, Object>()));
        assertEquals(4, accounts.size());
        // 912 is reported disabled and 90E locked. 90E's groups are sorted before comparing, since
        // their order is not fixed.
        assertEquals(Boolean.TRUE, accounts.get("912").get("IIQDisabled"));
        assertEquals(Boolean.TRUE, accounts.get("90E").get("IIQLocked"));
        assertEquals(Arrays.asList("Sales", "Staff"), sorted(accounts.get("90E").getStringList("Groups")));
        assertEquals(accounts.keySet(), all(connector.iterateObjects("account", null, new HashMap<String, Object>())).keySet());
    }

    @Test
    void aggregatesGroupsWithTheirTypeNames() throws Exception {
        Map<String, ResourceObject> groups = all(connector().iterateObjects("group", null, new HashMap<String, Object>()));
        assertEquals(3, groups.size());
        // GroupType is reported as a readable name.
        assertEquals("Deny List only", groups.get("Denied").get("GroupType"));
        assertEquals("Multi-purpose", groups.get("Staff").get("GroupType"));
    }

    @Test
    @Timeout(30) // a page that repeats would loop for ever
    void deltaAggregationReturnsEachChangedAccountOnceAcrossPages() throws Exception {
        // One account per page makes the delta run cross several pages, which is where a repeated
        // page would loop.
        app.setAttribute("pageSize", "1");
        // A full aggregation comes first, since a delta run refuses to start without one.
        all(connector().iterateObjects("account", null, new HashMap<String, Object>()));
        provision("modify-plan.json");
        provision("rename-plan.json");
        provision("unlock-plan.json");
        // Only 90A (modified, then renamed) and 90E (unlocked) count as changed, and each appears
        // once even though two plans touched 90A.
        Map<String, ResourceObject> changed = all(connector().iterateObjects("account", null, delta()));
        assertEquals(Arrays.asList("90A", "90E"), sorted(new ArrayList<String>(changed.keySet())));
        // The delta result carries the new name from the rename plan.
        assertEquals("Ann Lee-Park/Example", changed.get("90A").get("FullName"));
    }

    @Test
    void getsOneAccountByNoteId() throws Exception {
        ResourceObject bob = get("account", "90E");
        assertEquals("Bob Stone/Sales/Example", bob.getDisplayName());
        assertEquals(Boolean.TRUE, bob.get("IIQLocked"));
        // An unknown note id raises ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> get("account", "FFF"));
    }

    @Test
    void getsOneGroupByListName() throws Exception {
        assertEquals(Arrays.asList("CN=Bob Stone/OU=Sales/O=Example"), get("group", "Sales").getStringList("Members"));
        assertThrows(ObjectNotFoundException.class, () -> get("group", "Nobody"));
    }

    @Test
    void authenticatesWithTheInternetPasswordUnlessDenied() throws Exception {
        // The short name with the internet password resolves to 90A, and a wrong password is
        // refused. A disabled account is refused even with its right password, with "disabled" in
        // the message.
        assertEquals("90A", connector().authenticate("alee", "Ann-Pw1").getIdentity());
        assertThrows(AuthenticationFailedException.class, () -> connector().authenticate("alee", "wrong"));
        AuthenticationFailedException denied = assertThrows(AuthenticationFailedException.class,
                () -> connector().authenticate("Carl Dorn/Example", "Carl-Pw1"));
        assertTrue(denied.getMessage().contains("disabled"));
    }

    @Test
    void createsAnAccountUnderTheCertifierWithItsGroupsAndAttributes() throws Exception {
        // Only the first request's result is inspected. Its object holds the created account's
        // attributes and identity.
        ProvisioningResult result = provisioned("create-plan.json").get(0).getResult();
        assertNull(result.getErrors());
        ResourceObject dana = result.getObject();
        assertEquals("Dana Kerr/Example", dana.getDisplayName());
        assertEquals("Engineer", dana.get("JobTitle"));
        assertEquals(Arrays.asList("Staff"), dana.getStringList("Groups"));
        // The new account can log in with the password from the plan and resolves to the same
        // identity as the created object.
        assertEquals(dana.getIdentity(), connector().authenticate("dkerr", "Dana-Pw1").getIdentity());
    }

    @Test
    void createsAGroup() throws Exception {
        // The same create plan also creates the Projects group with its type and description.
        provision("create-plan.json");
        ResourceObject projects = get("group", "Projects");
        assertEquals("Mail only", projects.get("GroupType"));
        assertEquals("Project teams", projects.get("ListDescription"));
    }

    @Test
    void modifiesAccountAndGroupAttributes() throws Exception {
        assertNull(provision("modify-plan.json").getErrors());
        assertEquals("ann@example.com", get("account", "90A").get("InternetAddress"));
        assertEquals("Analyst", get("account", "90A").get("JobTitle"));
        assertEquals("Access Control List only", get("group", "Staff").get("GroupType"));
    }

    @Test
    void renamesAUserInTheDirectoryAndItsGroups() throws Exception {
        assertNull(provision("rename-plan.json").getErrors());
        assertEquals("Ann Lee-Park/Example", get("account", "90A").getDisplayName());
        // Group members are stored as canonical names, so the rename must also be written into
        // Staff's member list.
        assertTrue(get("group", "Staff").getStringList("Members").contains("CN=Ann Lee-Park/O=Example"));
    }

    @Test
    void deletesAnAccountAndTakesItOutOfItsGroups() throws Exception {
        assertNull(provision("delete-plan.json").getErrors());
        assertThrows(ObjectNotFoundException.class, () -> get("account", "90E"));
        // After 90E is deleted, only 90A's canonical name remains in Staff.
        assertEquals(Arrays.asList("CN=Ann Lee/O=Example"), get("group", "Staff").getStringList("Members"));
    }

    @Test
    void deletesAGroup() throws Exception {
        provision("delete-plan.json");
        assertThrows(ObjectNotFoundException.class, () -> get("group", "Sales"));
    }

    @Test
    void aRequestForAMissingObjectFailsOnItsOwnAndTheNextOneIsApplied() throws Exception {
        // The second request fails alone, while the first and third commit and the first has no
        // errors, so one failure neither stops the plan nor taints its neighbours.
        List<ProvisioningPlan.AbstractRequest> requests = provisioned("missing-object-plan.json");
        assertEquals("committed", requests.get(0).getResult().getStatus());
        assertNull(requests.get(0).getResult().getErrors());
        assertEquals("failed", requests.get(1).getResult().getStatus());
        assertEquals("committed", requests.get(2).getResult().getStatus());
        assertThrows(ObjectNotFoundException.class, () -> get("group", "Sales"));
    }

    @Test
    void disablesAndEnablesThroughTheDenyGroup() throws Exception {
        provision("disable-plan.json");
        // Disabling adds the account's canonical name to the Denied group, and enabling clears the
        // flag on 912.
        assertEquals(Boolean.TRUE, get("account", "90A").get("IIQDisabled"));
        assertTrue(get("group", "Denied").getStringList("Members").contains("CN=Ann Lee/O=Example"));
        provision("enable-plan.json");
        assertNull(get("account", "912").get("IIQDisabled"));
    }

    @Test
    void unlocksAnAccount() throws Exception {
        provision("unlock-plan.json");
        assertNull(get("account", "90E").get("IIQLocked"));
    }

    @Test
    void setsAPasswordCheckedAgainstTheCurrentOneAndResetsOneThroughTheHelperService() throws Exception {
        assertNull(provision("password-plan.json").getErrors());
        // Both accounts log in with their new passwords, and the directory file shows that
        // bstone's reset also forces a change at next login.
        connector().authenticate("alee", "Ann-Pw2");
        connector().authenticate("bstone", "Bob-Pw2");
        assertEquals(Arrays.asList("1"), DominoDirectory.person(DominoDirectory.read(), "bstone").get("HTTPPasswordForceChange"));
        // Applying the same plan again fails its first request, because that change is checked
        // against a current password that has since changed.
        assertTrue(provisioned("password-plan.json").get(0).getResult().getErrors().toString().contains("Invalid user name or password"));
    }

    @Test
    void addsAndRemovesGroupMemberships() throws Exception {
        assertNull(provision("groups-plan.json").getErrors());
        // After the plan, 90A is in Sales and Staff and 90E only in Sales.
        assertEquals(Arrays.asList("Sales", "Staff"), sorted(get("account", "90A").getStringList("Groups")));
        assertEquals(Arrays.asList("Sales"), get("account", "90E").getStringList("Groups"));
    }

    @Test
    void setsGroupMembershipsToTheOnesRequested() throws Exception {
        assertNull(provision("groups-set-plan.json").getErrors());
        // Set replaces all of 90E's memberships with the requested one.
        assertEquals(Arrays.asList("Staff"), get("account", "90E").getStringList("Groups"));
    }

    @Test
    void setsGroupMembershipsToAListOfGroups() throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        req.setNativeIdentity("90A");
        req.add(new ProvisioningPlan.AttributeRequest("Groups", ProvisioningPlan.Operation.Set, Arrays.asList("Sales", "Staff")));
        plan.add(req);
        assertNull(connector().provision(plan).getErrors());
        assertEquals(Arrays.asList("Sales", "Staff"), sorted(get("account", "90A").getStringList("Groups")));
    }

    @Test
    void fullTextSearchesFindTheSameObjects() throws Exception {
        // Setting indxDb to Y switches lookups to full-text search, which must give the same
        // objects and the same provisioning outcome as the default search.
        app.setAttribute("indxDb", "Y");
        assertEquals(Arrays.asList("Sales", "Staff"), sorted(get("account", "90E").getStringList("Groups")));
        assertEquals(3, all(connector().iterateObjects("group", null, new HashMap<String, Object>())).size());
        assertNull(provision("groups-plan.json").getErrors());
        assertEquals(Arrays.asList("Sales"), get("account", "90E").getStringList("Groups"));
    }

    @Test
    void refusesAMemberWhenTheGroupWouldGrowPastItsLimit() throws Exception {
        // With a limit of 40, the first request is refused with "group size too large", and 90A
        // stays only in Staff.
        app.setAttribute("groupMembersSize", "40");
        assertTrue(provisioned("groups-plan.json").get(0).getResult().getErrors().toString().contains("group size too large"));
        assertEquals(Arrays.asList("Staff"), get("account", "90A").getStringList("Groups"));
    }

    @Test
    void deltaAggregationNeedsAFullAggregationFirst() {
        // A delta request without a prior full aggregation raises ConnectorException.
        assertThrows(ConnectorException.class, () -> connector().iterateObjects("account", null, delta()));
    }

    /**
     * Returns a sorted copy so lists can be compared regardless of order, leaving the argument as
     * it was.
     */
    static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<String>(values);
        copy.sort(null);
        return copy;
    }
}
