/*
 * Checks how the connector handles entitlements against a GraphEntitlementsStandIn rebuilt from a
 * seed before each test: directory roles, application roles, licences and service plans,
 * authentication-method attributes, service principals, guest invitations and B2C local accounts.
 * It reuses AzureADConnectorTest's helpers by making an instance of that class and giving it this
 * test's application, so plan files come from the same azure/ folder and any request error fails
 * provisioning with an AssertionError. Most tests provision a plan file and then run a full
 * account aggregation again to read one attribute.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        // This seed file is separate from the core tests' seed and holds the roles, SKUs and
        // service principals used below.
        directory = new GraphEntitlementsStandIn(0, Paths.get(RESOURCES + "azure-entitlements-seed.json"));
        app = Runner.application(TestFiles.json(RESOURCES + "azure-entitlements-app.json"));
        for (String setting : Arrays.asList("msGraphResourceBase", "msGraphTokenBase", "azure-management-resource-base")) {
            // All three bases name this server, so tokens, Graph calls and management calls all go
            // to it.
            app.setAttribute(setting, "http://127.0.0.1:" + directory.getPort());
        }
    }

    @AfterEach
    void stop() {
        // stop declares no checked exception, so this close throws none.
        directory.close();
    }

    /** The core tests' helpers, run on this test's application. */
    AzureADConnectorTest core() {
        // Only app is set; the instance's directory field stays null, so only helpers that use app
        // alone (iterate, provision, get) may be called on it.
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

    /**
     * Runs a full account aggregation on every call and returns null when the account lacks the
     * attribute.
     */
    Object attribute(String account, String name) throws Exception {
        return iterate("account").get(account).get(name);
    }

    @Test
    void aggregatesDirectoryRolesAndTheAccountsRoles() throws Exception {
        Map<String, ResourceObject> roles = iterate("role");
        // The keys are compared as a list, so the order in which the roles are returned counts.
        assertEquals(Arrays.asList("rd-reader", "rd-helpdesk"), new ArrayList<String>(roles.keySet()));
        assertEquals("Helpdesk Administrator", roles.get("rd-helpdesk").get("displayName"));
        // An account's roles attribute lists the role ids it holds.
        assertEquals(Arrays.asList("rd-reader"), attribute("u-alice", "roles"));
    }

    @Test
    void getsADirectoryRoleAndAnApplicationRole() throws Exception {
        assertEquals("Helpdesk Administrator", core().get("role", "rd-helpdesk").getDisplayName());
        // An application-role identity is the service principal id, a colon, then the app role id.
        assertEquals("Payroll.Admin", core().get("applicationRole", "11111111-1111-4111-8111-000000000001:ar-admin").get("value"));
    }

    @Test
    void assignsAndRemovesDirectoryRoles() throws Exception {
        provision("ent-add-role.json");
        assertEquals(Arrays.asList("rd-helpdesk"), attribute("u-bob", "roles"));
        provision("ent-remove-role.json");
        // After the removal, Alice has no role left and the attribute is unset, not empty.
        assertNull(attribute("u-alice", "roles"));
    }

    @Test
    void aggregatesApplicationRolesWithADefaultAccessForAnApplicationWithoutRoles() throws Exception {
        Map<String, ResourceObject> roles = iterate("applicationRole");
        // Roles come in order per application; the third entry is the default access for the
        // application that defines no roles.
        assertEquals(Arrays.asList("11111111-1111-4111-8111-000000000001:ar-reader", "11111111-1111-4111-8111-000000000001:ar-admin", "11111111-1111-4111-8111-000000000002:00000000-0000-0000-0000-000000000000"),
                new ArrayList<String>(roles.keySet()));
        // The display name joins the role name and the application name with "[on]".
        assertEquals("Admin [on] Payroll", roles.get("11111111-1111-4111-8111-000000000001:ar-admin").getDisplayName());
        assertEquals(Arrays.asList("11111111-1111-4111-8111-000000000001:ar-reader"), attribute("u-alice", "appRoleAssignments"));
    }

    @Test
    void assignsAndRemovesApplicationRoles() throws Exception {
        provision("ent-add-app-role.json");
        assertEquals(Arrays.asList("11111111-1111-4111-8111-000000000001:ar-admin"), attribute("u-bob", "appRoleAssignments"));
        provision("ent-remove-app-role.json");
        assertNull(attribute("u-alice", "appRoleAssignments"));
    }

    @Test
    void aggregatesServicePlansAndTheAccountsLicencesAndPlans() throws Exception {
        // Service plan identities are the SKU id and the plan id joined by " : ".
        assertEquals(new TreeSet<String>(Arrays.asList("sku-e3 : plan-mail", "sku-e3 : plan-chat", "sku-vis : plan-visio")),
                new TreeSet<String>(iterate("servicePlan").keySet()));
        ResourceObject alice = iterate("account").get("u-alice");
        // Licences are listed by SKU part number, not by SKU id.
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
        // Enabling plan-chat adds it after plan-mail under the same SKU.
        assertEquals(Arrays.asList("sku-e3 : plan-mail", "sku-e3 : plan-chat"), attribute("u-alice", "assignedPlans"));
        provision("ent-disable-plan.json");
        // Disabling plan-mail leaves only plan-chat.
        assertEquals(Arrays.asList("sku-e3 : plan-chat"), attribute("u-alice", "assignedPlans"));
    }

    @Test
    void aggregatesAndSetsMfaMethods() throws Exception {
        ResourceObject alice = iterate("account").get("u-alice");
        assertEquals("+1 4255550100", alice.get("mfa_phoneNumber_mobile"));
        // The FIDO2 attribute is a list with one entry per registered key.
        assertEquals(1, ((List<?>) alice.get("mfa_fido2AuthenticationMethod")).size());
        provision("ent-set-mfa.json");
        assertEquals("bob@partner.example", attribute("u-bob", "mfa_emailAddress"));
        provision("ent-change-mfa.json");
        alice = iterate("account").get("u-alice");
        assertEquals("+1 4255550199", alice.get("mfa_phoneNumber_mobile"));
        // After the change plan, Alice has no FIDO2 method and the attribute is unset.
        assertNull(alice.get("mfa_fido2AuthenticationMethod"));
    }

    @Test
    void aLicenceTheTenantDoesNotHoldIsRefused() throws Exception {
        // The SKU's id is changed on the server, so the tenant no longer holds the licence the
        // plan asks for; the refusal reaches the test as provision's AssertionError, whose message
        // names the part number.
        directory.object("/v1.0/subscribedSkus", "sku-vis").put("skuId", "sku-gone");
        AssertionError refused = assertThrows(AssertionError.class, () -> provision("ent-add-licence.json"));
        assertTrue(refused.getMessage().contains("VISIOCLIENT"), refused.getMessage());
    }

    /**
     * A service principal account's identity is two ids joined by a colon; the part before the
     * colon is the identity used for the servicePrincipal type below.
     */
    static final String PAYROLL = "11111111-1111-4111-8111-000000000001:22222222-2222-4222-8222-000000000001";

    @Test
    void aggregatesServicePrincipalsAsAccountsWithTheirApplicationsAndOwners() throws Exception {
        ResourceObject payroll = iterate("account").get(PAYROLL);
        assertEquals("app-payroll", payroll.get("spn_appId"));
        // Owners are written as "display name:id"; spn_owners are the principal's owners and
        // spn_app_owners are its application's owners.
        assertEquals(Arrays.asList("Alice Adams:u-alice"), payroll.get("spn_owners"));
        assertEquals(Arrays.asList("Bob Brown:u-bob"), payroll.get("spn_app_owners"));
    }

    @Test
    void createsAServicePrincipalWithItsApplicationAndOwners() throws Exception {
        // The new principal's identity is known only from the result, so it is read there and
        // fetched again.
        ResourceObject created = core().provision("ent-create-spn.json").getAllRequests().get(0).getResult().getObject();
        ResourceObject invoices = core().get("account", created.getIdentity());
        assertEquals("Invoices", invoices.get("spn_appDisplayName"));
        assertEquals("Invoice service", invoices.get("description"));
        assertEquals(Arrays.asList("Bob Brown:u-bob"), invoices.get("spn_owners"));
    }

    @Test
    void modifiesAServicePrincipalsSecretsAndOwners() throws Exception {
        ResourceObject result = core().provision("ent-modify-spn.json").getAllRequests().get(0).getResult().getObject();
        // The created secret appears only on the result object, as a map with one entry.
        assertEquals(1, ((Map<?, ?>) result.get("appPasswordsCreated")).size());
        ResourceObject payroll = core().get("account", PAYROLL);
        assertEquals("Payroll and expenses", payroll.get("description"));
        assertEquals(Arrays.asList("Bob Brown:u-bob"), payroll.get("spn_owners"));
        assertEquals(1, ((List<?>) payroll.get("spn_app_passwordCredentials")).size());
        // The new secret belongs to the application (spn_app_passwordCredentials); the principal
        // keeps none of its own.
        assertNull(payroll.get("spn_passwordCredentials"));
    }

    @Test
    void disablesAndEnablesAServicePrincipal() throws Exception {
        provision("ent-disable-spn.json");
        // A disabled service principal shows the same IIQDisabled flag as a user account.
        assertEquals(Boolean.TRUE, core().get("account", PAYROLL).get("IIQDisabled"));
        provision("ent-enable-spn.json");
        assertEquals(Boolean.FALSE, core().get("account", PAYROLL).get("IIQDisabled"));
    }

    @Test
    void givesAServicePrincipalAccountAppRolesGroupsAndDirectoryRoles() throws Exception {
        String wiki = "11111111-1111-4111-8111-000000000002:22222222-2222-4222-8222-000000000002";
        provision("ent-spn-entitlements.json");
        ResourceObject account = iterate("account").get(wiki);
        // A service principal account takes app roles, groups and directory roles in the same
        // attributes that user accounts use.
        assertEquals(Arrays.asList("11111111-1111-4111-8111-000000000001:ar-admin"), account.get("appRoleAssignments"));
        assertEquals(Arrays.asList("g-staff"), account.get("groups"));
        assertEquals(Arrays.asList("rd-reader"), account.get("roles"));
    }

    @Test
    void aggregatesServicePrincipalsAsEntitlementsAndAssignsThem() throws Exception {
        Map<String, ResourceObject> principals = iterate("servicePrincipal");
        // A principal's appRoles are listed as "name : value" in the order it defines them.
        assertEquals(Arrays.asList("Reader : ar-reader", "Admin : ar-admin"), principals.get(PAYROLL.split(":")[0]).get("appRoles"));
        assertEquals(Arrays.asList(PAYROLL.split(":")[0]), attribute("u-alice", "servicePrincipals"));
        provision("ent-add-spn.json");
        // The plan gives Bob the other application's principal, by its id alone.
        assertEquals(Arrays.asList("11111111-1111-4111-8111-000000000002"), attribute("u-bob", "servicePrincipals"));
        provision("ent-remove-spn.json");
        assertNull(attribute("u-alice", "servicePrincipals"));
    }

    @Test
    void invitesAGuestOnceOnly() throws Exception {
        ResourceObject guest = core().provision("ent-invite-guest.json").getAllRequests().get(0).getResult().getObject();
        // A guest's principal name is the mail address with @ turned into _, followed by #EXT# and
        // the tenant domain.
        assertEquals("pat_partner.example#EXT#@example.onmicrosoft.com", guest.get("userPrincipalName"));
        assertEquals("Guest", directory.object("/v1.0/users", guest.getIdentity()).get("userType"));
        // Inviting the same address again fails provisioning, and the message says the user
        // already exists.
        AssertionError again = assertThrows(AssertionError.class, () -> provision("ent-invite-guest.json"));
        assertTrue(again.getMessage().contains("already exist"), again.getMessage());
    }

    @Test
    void createsAB2CLocalAccountWithItsSignInNameAndNoUnsetPasswordFlag() throws Exception {
        // The flag is set before provisioning, since the connector chooses its B2C handling when
        // it is built.
        app.setAttribute("isB2CTenant", true);
        ResourceObject lee = core().provision("ent-create-b2c-local-account.json").getAllRequests().get(0).getResult().getObject();
        Map<String, Object> stored = directory.object("/v1.0/users", lee.getIdentity());
        // The sign-in name is stored as issuerAssignedId in the first entry of the user's
        // identities.
        assertEquals("lee@customer.example", ((Map<?, ?>) ((List<?>) stored.get("identities")).get(0)).get("issuerAssignedId"));
        // The password profile holds only the password, with no other flag beside it.
        assertEquals(Collections.singletonMap("password", "Lee-Pass-1!"), stored.get("passwordProfile"));
    }
}
