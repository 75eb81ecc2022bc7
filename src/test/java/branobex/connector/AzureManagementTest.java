/*
 * Tests AzureADConnector's Azure management features (management groups, subscriptions, resource
 * groups, role assignments and PIM roles) against a local server loaded from a JSON seed file. The
 * same server answers both Graph and management calls. Before each test, start builds a fresh
 * server and application and points all three base settings at it; stop closes it. iterate drains
 * an object iterator into an insertion-ordered map and fails on any repeated identity, which is
 * how paging tests catch objects listed twice. provision runs one plan file and returns the first
 * attribute request, so tests can read its status and errors; some tests also inspect the PIM
 * instances the server has recorded.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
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
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.AzureManagementStandIn;
import standin.Runner;

/** AzureADConnector's Azure management jobs against the directory and management stand-in. */
class AzureManagementTest {

    static final String RESOURCES = "src/test/resources/";
    /**
     * Management group identities are this prefix plus the group name, e.g. MG + "mg-root".
     */
    static final String MG = "/providers/Microsoft.Management/managementGroups/";
    /**
     * Role definition ids used as the suffix of role keys of the form scope:definitionId.
     */
    static final String READER = "acdd72a7-3385-48ef-bd42-f606fba81ae7";
    static final String CONTRIBUTOR = "b24988ac-6180-42a0-ab88-20f7382dd24c";
    static final String WEB_OPERATOR = "5d1c0000-0000-4000-8000-00000000c0de";
    AzureManagementStandIn standIn;
    Application app;

    @BeforeEach
    void start() throws Exception {
        standIn = new AzureManagementStandIn(0, Paths.get(RESOURCES + "azure-management-seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "azure-management-app.json"));
        for (String setting : Arrays.asList("msGraphResourceBase", "msGraphTokenBase", "azure-management-resource-base")) {
            app.setAttribute(setting, "http://127.0.0.1:" + standIn.getPort());
        }
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    Map<String, ResourceObject> iterate(String type) throws Exception {
        // LinkedHashMap keeps the order objects arrive in, so tests can check subscription order.
        Map<String, ResourceObject> found = new LinkedHashMap<String, ResourceObject>();
        CloseableIterator<ResourceObject> it = new AzureADConnector(app).iterateObjects(type, null, null);
        try {
            while (it.hasNext()) {
                ResourceObject o = it.next();
                // put returns the earlier value for a repeated identity, so a non-null result
                // fails and names the duplicate, e.g. a root group listed again on a descendant
                // page.
                assertTrue(found.put(o.getIdentity(), o) == null, () -> "listed twice: " + o.getIdentity());
            }
        } finally {
            // close runs in finally, so the iterator is released even when the duplicate check
            // fails.
            it.close();
        }
        return found;
    }

    ProvisioningPlan.AttributeRequest provision(String planFile) throws Exception {
        ProvisioningPlan plan = Runner.plan(TestFiles.json(RESOURCES + "azure/" + planFile));
        new AzureADConnector(app).provision(plan);
        // Only the first attribute request is returned; when it holds several roles, its single
        // result covers all of them.
        return plan.getAllRequests().get(0).getAttributeRequests().get(0);
    }

    @Test
    void aggregatesManagementGroupsWithTheRootOnceAcrossDescendantPages() throws Exception {
        Map<String, ResourceObject> groups = iterate("managementGroup");
        // Exactly three groups are expected, with the root among them only once; the sets compare
        // membership only.
        assertEquals(new TreeSet<String>(Arrays.asList(MG + "mg-root", MG + "mg-prod", MG + "mg-lab")), new TreeSet<String>(groups.keySet()));
        assertEquals("Tenant Root Group", groups.get(MG + "mg-root").get("displayName"));
    }

    @Test
    void aggregatesSubscriptionsOverTheirPagesWithTheirPolicies() throws Exception {
        Map<String, ResourceObject> subscriptions = iterate("subscription");
        // The list compare checks order too: four subscriptions across pages, including the
        // disabled sub-old.
        assertEquals(Arrays.asList("sub-web", "sub-data", "sub-ml", "sub-old"), Arrays.asList(subscriptions.keySet().toArray()));
        assertEquals("Disabled", subscriptions.get("sub-old").get("state"));
        assertEquals("Off", subscriptions.get("sub-web").get("spendingLimit"));
    }

    @Test
    void getsAManagementGroupASubscriptionAndAResourceGroup() throws Exception {
        AzureADConnector connector = new AzureADConnector(app);
        assertEquals("Production", connector.getObject("managementGroup", MG + "mg-prod", null).get("displayName"));
        assertEquals("Data Platform", connector.getObject("subscription", "sub-data", null).get("displayName"));
        ResourceObject group = connector.getObject("resourceGroup", "/subscriptions/sub-web/resourceGroups/rg-cache", null);
        assertEquals("northeurope", group.get("location"));
        assertEquals("Succeeded", group.get("provisioningState"));
    }

    @Test
    void aggregatesRoleAssignmentEntitlementsPerScopeSkippingDisabledSubscriptions() throws Exception {
        Map<String, ResourceObject> roles = iterate("azureRoleAssignment");
        // 24 entitlements across all scopes. Web Operator is present on sub-web's rg-cache but not
        // on sub-data, and nothing is listed for the disabled sub-old.
        assertEquals(24, roles.size());
        assertEquals("Reader [on] Tenant Root Group", roles.get(MG + "mg-root:" + READER).get("displayName"));
        assertEquals("Web Operator", roles.get("/subscriptions/sub-web/resourceGroups/rg-cache:" + WEB_OPERATOR).get("roleName"));
        assertFalse(roles.containsKey("/subscriptions/sub-data:" + WEB_OPERATOR));
        assertFalse(roles.containsKey("/subscriptions/sub-old:" + READER));
    }

    @Test
    void aggregatesPimRolesForTheEntitiesOfEveryPage() throws Exception {
        Map<String, ResourceObject> roles = iterate("azureEligibleRole");
        // 26 entries gathered from every page of entities; the custom Web Operator reports
        // isBuiltIn FALSE.
        assertEquals(26, roles.size());
        assertEquals("Contributor [on] Tenant Root Group", roles.get(MG + "mg-root:" + CONTRIBUTOR).get("displayName"));
        assertEquals(Boolean.FALSE, roles.get("/subscriptions/sub-web:" + WEB_OPERATOR).get("isBuiltIn"));
    }

    @Test
    void aggregatesTheResourceGroupsOfEnabledSubscriptions() throws Exception {
        // The four groups of sub-web and sub-data are expected; the disabled sub-old contributes
        // none.
        assertEquals(new TreeSet<String>(Arrays.asList("/subscriptions/sub-web/resourceGroups/rg-frontend", "/subscriptions/sub-web/resourceGroups/rg-backend",
                "/subscriptions/sub-web/resourceGroups/rg-cache", "/subscriptions/sub-data/resourceGroups/rg-lake")), new TreeSet<String>(iterate("resourceGroup").keySet()));
    }

    @Test
    void aggregatesAccountsWithTheirRoleAssignmentsAndActiveAndEligiblePimRoles() throws Exception {
        Map<String, ResourceObject> accounts = iterate("account");
        // Each account attribute lists scope:definitionId keys matching the identities of the role
        // types.
        assertEquals(Arrays.asList("/subscriptions/sub-web:" + READER), accounts.get("u-alice").getStringList("azureRoleAssignments"));
        assertEquals(Arrays.asList("/subscriptions/sub-data:" + CONTRIBUTOR), accounts.get("u-alice").getStringList("azureActiveRoles"));
        assertEquals(Arrays.asList("/subscriptions/sub-web:" + CONTRIBUTOR), accounts.get("u-bob").getStringList("azureEligibleRoles"));
    }

    @Test
    void aggregatesServicePrincipalAccountsWithTheirPimRolesAndLeavesNoPoolThreadRunning() throws Exception {
        // These three settings make the account partition the one for service principals, as the
        // partition name checked below shows.
        for (String setting : Arrays.asList("manageAzureServicePrincipalAsAccount", "spnManageAzurePIM", "spnManageRBACRoles")) {
            app.setAttribute(setting, true);
        }
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AzureADConnector connector = new AzureADConnector(app);
        List<Partition> partitions = connector.getIteratorPartitions("account", 0, null, null);
        assertEquals("Account partition 1 of 1. Filter = SPN Account Partition", partitions.get(0).getName());
        Map<String, ResourceObject> accounts = TestFiles.drain(connector.iterateObjects(partitions.get(0)));
        // Service principal account identities carry an :EXT suffix.
        assertEquals(new TreeSet<String>(Arrays.asList("sp-build:EXT", "sp-backup:EXT", "sp-monitor:EXT")), new TreeSet<String>(accounts.keySet()));
        assertEquals("app-backup", accounts.get("sp-backup:EXT").get("spn_appId"));
        assertEquals(Arrays.asList("/subscriptions/sub-data:" + CONTRIBUTOR), accounts.get("sp-build:EXT").getStringList("azureActiveRoles"));
        // Reuses the thread check: no non-daemon pool worker started during the run may still be
        // waiting for work.
        assertEquals(new ArrayList<String>(), AzureADGovernanceTest.idlePoolThreads(before));
    }

    @Test
    void assignsAndRemovesRoleAssignmentsOfAccounts() throws Exception {
        // The first plan adds an assignment and the second removes one; both must commit.
        assertEquals("committed", provision("mgmt-add-role-assignment.json").getResult().getStatus());
        assertEquals("committed", provision("mgmt-remove-role-assignment.json").getResult().getStatus());
        Map<String, ResourceObject> accounts = iterate("account");
        assertEquals(Arrays.asList("/subscriptions/sub-web/resourceGroups/rg-cache:" + WEB_OPERATOR), accounts.get("u-bob").getStringList("azureRoleAssignments"));
        // Alice's only assignment, sub-web Reader, is gone, so her attribute is null rather than
        // empty.
        assertEquals(null, accounts.get("u-alice").get("azureRoleAssignments"));
    }

    @Test
    void assignsAnActiveRoleForTheRequestedDuration() throws Exception {
        ProvisioningPlan.AttributeRequest request = provision("mgmt-add-active-role.json");
        assertEquals("committed", request.getResult().getStatus());
        assertEquals(Arrays.asList("/subscriptions/sub-web/resourceGroups/rg-cache:" + WEB_OPERATOR),
                iterate("account").get("u-bob").getStringList("azureActiveRoles"));
        // pimInstances(true) lists active instances. The server held two before this request, so
        // index 2 is the one it created; its start and end must be 8 hours apart.
        Map<String, Object> instance = standIn.pimInstances(true).get(2);
        assertEquals(Duration.ofHours(8), Duration.between(Instant.parse((String) instance.get("startDateTime")),
                Instant.parse((String) instance.get("endDateTime"))));
    }

    @Test
    void makesAGroupEligibleForARole() throws Exception {
        assertEquals("committed", provision("mgmt-group-add-eligible-role.json").getResult().getStatus());
        assertEquals(Arrays.asList("/subscriptions/sub-data:" + READER), iterate("group").get("g-ops").getStringList("azureEligibleRoles"));
    }

    @Test
    void removesAnEligibleRoleAndASecondRemovalFails() throws Exception {
        assertEquals("committed", provision("mgmt-remove-eligible-role.json").getResult().getStatus());
        // pimInstances(false) lists eligible instances; none remain after the removal.
        assertTrue(standIn.pimInstances(false).isEmpty());
        ProvisioningPlan.AttributeRequest again = provision("mgmt-remove-eligible-role.json");
        // The repeated removal finds nothing to remove, so the request fails with
        // RoleAssignmentDoesNotExist.
        assertEquals("failed", again.getResult().getStatus());
        assertTrue(again.getResult().getErrors().toString().contains("RoleAssignmentDoesNotExist"), () -> again.getResult().getErrors().toString());
    }

    @Test
    void aFailedPimRoleOfSeveralStaysOnItsRequestThoughALaterOneCommits() throws Exception {
        ProvisioningPlan.AttributeRequest request = provision("mgmt-add-active-roles.json");
        // One role in the request has an unknown definition, which marks the whole request failed.
        assertEquals("failed", request.getResult().getStatus());
        assertTrue(request.getResult().getErrors().toString().contains("RoleDefinitionDoesNotExist"), () -> request.getResult().getErrors().toString());
        // Active instances rise from the two the server held to 3, so the valid role after the
        // failed one was still created.
        assertEquals(3, standIn.pimInstances(true).size());
    }

    @Test
    void managementTypesNeedAzureManagementAndPimRolesAlsoPim() throws Exception {
        app.setAttribute("enableAzureManagement", false);
        // With enableAzureManagement off, subscriptions yield nothing while azureActiveRole still
        // yields 26; only turning enablePIM off as well empties it.
        assertTrue(iterate("subscription").isEmpty());
        assertEquals(26, iterate("azureActiveRole").size());
        app.setAttribute("enablePIM", false);
        assertTrue(iterate("azureActiveRole").isEmpty());
    }

    @Test
    void aPimRoleOfAnUnknownDefinitionFailsItsRequest() throws Exception {
        ProvisioningPlan.AttributeRequest request = provision("mgmt-add-unknown-role.json");
        assertEquals("failed", request.getResult().getStatus());
        assertTrue(request.getResult().getErrors().toString().contains("RoleDefinitionDoesNotExist"), () -> request.getResult().getErrors().toString());
        List<Map<String, Object>> active = standIn.pimInstances(true);
        // Still the two instances the server started with: the failed request created none.
        assertEquals(2, active.size());
    }
}
