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
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ResourceObject;
import standin.GraphEntitlementsStandIn;
import standin.Runner;

/** AzureADConnector's entitlement jobs against the directory stand-in with its action endpoints. */
class AzureADEntitlementsTest {

    static final String RESOURCES = "src/test/resources/";
    GraphEntitlementsStandIn directory;
    Application app;

    @BeforeEach
    void start() throws Exception {
        directory = new GraphEntitlementsStandIn(0, Paths.get(RESOURCES + "azure-entitlements-seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "azure-entitlements-app.json"));
        for (String setting : Arrays.asList("msGraphResourceBase", "msGraphTokenBase", "azure-management-resource-base")) {
            app.setAttribute(setting, "http://127.0.0.1:" + directory.getPort());
        }
    }

    @AfterEach
    void stop() {
        directory.close();
    }

    /** The core tests' helpers, run on this test's application. */
    AzureADConnectorTest core() {
        AzureADConnectorTest core = new AzureADConnectorTest();
        core.app = app;
        return core;
    }

    Map<String, ResourceObject> iterate(String type) throws Exception {
        return core().iterate(type, null);
    }

    void provision(String planFile) throws Exception {
        core().provision(planFile);
    }

    Object attribute(String account, String name) throws Exception {
        return iterate("account").get(account).get(name);
    }

    @Test
    void aggregatesDirectoryRolesAndTheAccountsRoles() throws Exception {
        Map<String, ResourceObject> roles = iterate("role");
        assertEquals(Arrays.asList("rd-reader", "rd-helpdesk"), new ArrayList<String>(roles.keySet()));
        assertEquals("Helpdesk Administrator", roles.get("rd-helpdesk").get("displayName"));
        assertEquals(Arrays.asList("rd-reader"), attribute("u-alice", "roles"));
    }

    @Test
    void assignsAndRemovesDirectoryRoles() throws Exception {
        provision("ent-add-role.json");
        assertEquals(Arrays.asList("rd-helpdesk"), attribute("u-bob", "roles"));
        provision("ent-remove-role.json");
        assertNull(attribute("u-alice", "roles"));
    }

    @Test
    void aggregatesApplicationRolesWithADefaultAccessForAnApplicationWithoutRoles() throws Exception {
        Map<String, ResourceObject> roles = iterate("applicationRole");
        assertEquals(Arrays.asList("sp-payroll:ar-reader", "sp-payroll:ar-admin", "sp-wiki:00000000-0000-0000-0000-000000000000"),
                new ArrayList<String>(roles.keySet()));
        assertEquals("Admin [on] Payroll", roles.get("sp-payroll:ar-admin").getDisplayName());
        assertEquals(Arrays.asList("sp-payroll:ar-reader"), attribute("u-alice", "appRoleAssignments"));
    }

    @Test
    void assignsAndRemovesApplicationRoles() throws Exception {
        provision("ent-add-app-role.json");
        assertEquals(Arrays.asList("sp-payroll:ar-admin"), attribute("u-bob", "appRoleAssignments"));
        provision("ent-remove-app-role.json");
        assertNull(attribute("u-alice", "appRoleAssignments"));
    }

    @Test
    void aggregatesServicePlansAndTheAccountsLicencesAndPlans() throws Exception {
        assertEquals(new TreeSet<String>(Arrays.asList("sku-e3 : plan-mail", "sku-e3 : plan-chat", "sku-vis : plan-visio")),
                new TreeSet<String>(iterate("servicePlan").keySet()));
        ResourceObject alice = iterate("account").get("u-alice");
        assertEquals(Arrays.asList("ENTERPRISEPACK"), alice.get("assignedLicenses"));
        assertEquals(Arrays.asList("sku-e3 : plan-mail"), alice.get("assignedPlans"));
    }

    @Test
    void assignsAndRemovesLicences() throws Exception {
        provision("ent-add-licence.json");
        assertEquals(Arrays.asList("VISIOCLIENT"), attribute("u-bob", "assignedLicenses"));
        provision("ent-remove-licence.json");
        assertNull(attribute("u-alice", "assignedLicenses"));
    }

    @Test
    void enablesAndDisablesServicePlansOfALicence() throws Exception {
        provision("ent-enable-plan.json");
        assertEquals(Arrays.asList("sku-e3 : plan-mail", "sku-e3 : plan-chat"), attribute("u-alice", "assignedPlans"));
        provision("ent-disable-plan.json");
        assertEquals(Arrays.asList("sku-e3 : plan-chat"), attribute("u-alice", "assignedPlans"));
    }

    @Test
    void aggregatesAndSetsMfaMethods() throws Exception {
        ResourceObject alice = iterate("account").get("u-alice");
        assertEquals("+1 4255550100", alice.get("mfa_phoneNumber_mobile"));
        assertEquals(1, ((List<?>) alice.get("mfa_fido2AuthenticationMethod")).size());
        provision("ent-set-mfa.json");
        assertEquals("bob@partner.example", attribute("u-bob", "mfa_emailAddress"));
        provision("ent-change-mfa.json");
        alice = iterate("account").get("u-alice");
        assertEquals("+1 4255550199", alice.get("mfa_phoneNumber_mobile"));
        assertNull(alice.get("mfa_fido2AuthenticationMethod"));
    }

    @Test
    void aLicenceTheTenantDoesNotHoldIsRefused() throws Exception {
        directory.object("/v1.0/subscribedSkus", "sku-vis").put("skuId", "sku-gone");
        AssertionError refused = assertThrows(AssertionError.class, () -> provision("ent-add-licence.json"));
        assertTrue(refused.getMessage().contains("VISIOCLIENT"), refused.getMessage());
    }
}
