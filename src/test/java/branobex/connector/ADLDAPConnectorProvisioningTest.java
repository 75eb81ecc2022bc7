/*
 * Tests the provisioning side of ADLDAPConnector. Each test writes its plan as a JSON snippet,
 * runs it through connector.provision, and checks the request's result. It then checks the
 * directory itself, either through the connector's own reads (getObject, authenticate) or through
 * a direct admin LDAP read. A new LdapDirectoryStandIn seeded from ad.ldif and a new
 * HelperServiceStandIn are built for every test, so one test's writes never reach another. The
 * helper service's ActiveDirectoryHelperService writes into that same directory. The application
 * from ad-app.json is repointed at both ports before the connector is built.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.unboundid.ldap.sdk.LDAPConnection;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import standin.ActiveDirectoryBehaviour;
import standin.ActiveDirectoryHelperService;
import standin.HelperServiceStandIn;
import standin.LdapDirectoryStandIn;
import standin.Runner;

/** The AD writes: through the helper-service stand-in onto the LDAP stand-in, read back over LDAP. */
class ADLDAPConnectorProvisioningTest {

    /**
     * Shared with ADLDAPConnectorTest so both classes use the same DNs against the same seed file.
     */
    static final String DOMAIN = ADLDAPConnectorTest.DOMAIN;
    static final String USERS = "CN=Users," + DOMAIN;
    static final String BOB = "CN=Bob Brown," + USERS;
    static final String SALES = "CN=Sales," + USERS;
    /**
     * Admins sits under OU=Staff rather than CN=Users, so membership changes here cross
     * containers.
     */
    static final String ADMINS = "CN=Admins,OU=Staff," + DOMAIN;
    LdapDirectoryStandIn dir;
    HelperServiceStandIn service;
    ADLDAPConnector connector;

    /**
     * Order matters: the directory must exist before the helper is registered, because the helper
     * needs dir.getPort(). The connector is built last, after every port in the application has
     * been patched.
     */
    @BeforeEach
    @SuppressWarnings("unchecked")
    void start() throws Exception {
        // Port 0 is passed and the real port is read back afterwards with getPort() and
        // getGlobalCatalogPort().
        dir = new LdapDirectoryStandIn(0, DOMAIN, ADLDAPConnectorTest.resource("ad.ldif"), null,
                ActiveDirectoryBehaviour.forDomain(DOMAIN), 0);
        service = new HelperServiceStandIn(0, Paths.get(ADLDAPConnectorTest.resource("helperservice/seed.json")));
        // The helper binds as the directory admin, so its writes land in the directory that
        // attribute() and the connector read back.
        service.register("ADConnector", new ActiveDirectoryHelperService("127.0.0.1", dir.getPort(),
                LdapDirectoryStandIn.ADMIN_DN, LdapDirectoryStandIn.ADMIN_PASSWORD));
        Application app = Runner.application(TestFiles.json(ADLDAPConnectorTest.resource("ad-app.json")));
        Map<String, Object> domain = ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(0);
        domain.put("port", String.valueOf(dir.getPort()));
        ((List<Map<String, Object>>) app.getAttributeValue("forestSettings")).get(0).put("gcServer", "127.0.0.1:" + dir.getGlobalCatalogPort());
        // These two settings send the connector's helper-service calls to the
        // HelperServiceStandIn; the port is stored as a String.
        app.setAttribute("IQServiceHost", "127.0.0.1");
        app.setAttribute("IQServicePort", String.valueOf(service.getPort()));
        connector = new ADLDAPConnector(app);
    }

    /**
     * Both servers are closed after each test because start() builds new ones for the next test.
     */
    @AfterEach
    void stop() throws Exception {
        service.close();
        dir.close();
    }

    /** Runs a plan of requests written as JSON (single quotes) and returns them with their results. */
    @SuppressWarnings("unchecked")
    List<ProvisioningPlan.AbstractRequest> provision(String requests) throws Exception {
        // Gson accepts the single-quoted JSON. For example, passing "{'kind': 'account', ...}"
        // yields "{'requests': [{'kind': 'account', ...}]}".
        ProvisioningPlan plan = Runner.plan(new Gson().fromJson("{'requests': [" + requests + "]}", Map.class));
        // The plan-level return must be null; each request's outcome is read from its own result
        // instead.
        assertNull(connector.provision(plan));
        return plan.getAllRequests();
    }

    static String status(ProvisioningPlan.AbstractRequest request) {
        return request.getResult().getStatus();
    }

    /**
     * Opens a new admin connection for every call and reads one attribute directly, bypassing the
     * connector. The result is null when the entry lacks that attribute.
     */
    String attribute(String dn, String name) throws Exception {
        try (LDAPConnection ldap = ADLDAPConnectorDeltaTest.admin(dir)) {
            return ldap.getEntry(dn, name).getAttributeValue(name);
        }
    }

    @Test
    void createsAnAccountWithItsGroupsAndReadsItBack() throws Exception {
        // One Create request sets a password and also adds a memberOf value, so group assignment
        // happens as part of creation.
        ProvisioningPlan.AbstractRequest create = provision("{'kind': 'account', 'op': 'Create', 'nativeIdentity': 'CN=Erin Evans," + USERS + "', 'attributes': ["
                + "{'name': 'sAMAccountName', 'value': 'erin'}, {'name': 'password', 'value': 'Erin-Pw1'},"
                + "{'name': 'memberOf', 'op': 'Add', 'value': ['" + SALES + "']}]}").get(0);
        assertEquals("committed", status(create));
        ResourceObject erin = create.getResult().getObject();
        assertEquals("erin", erin.getDisplayName());
        assertTrue(erin.getStringList("memberOf").contains(SALES));
        // a domain controller gives a new user Domain Users (513) as primary group
        assertEquals("CN=Domain Users," + USERS, erin.getAttribute("primaryGroupDN"));
        // Logging in with the new password shows that the password attribute was actually applied.
        assertEquals("erin", connector.authenticate("erin", "Erin-Pw1").getDisplayName());
    }

    @Test
    void aCreateTheDirectoryRefusesIsReportedAsFailed() throws Exception {
        // Bob already exists in the seed, so the directory refuses the Create. The directory's own
        // message is expected to surface in the request's errors.
        ProvisioningPlan.AbstractRequest create = provision("{'kind': 'account', 'op': 'Create', 'nativeIdentity': '" + BOB + "', 'attributes': [{'name': 'sAMAccountName', 'value': 'bob2'}]}").get(0);
        assertNotEquals("committed", status(create));
        assertTrue(create.getResult().getErrors().toString().contains("already exists"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theHelperServiceRefusesACallWithWrongCredentials() throws Exception {
        // Changes the domain password in the application and rebuilds the connector, so only the
        // helper-service call carries wrong credentials.
        Application app = connector.getApplication();
        ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(0).put("password", "wrong");
        connector = new ADLDAPConnector(app);
        ProvisioningPlan.AbstractRequest modify = provision("{'kind': 'account', 'op': 'Modify', 'nativeIdentity': '" + BOB + "', 'attributes': [{'name': 'department', 'value': 'Finance'}]}").get(0);
        assertTrue(modify.getResult().getErrors().toString().contains("Either UserName or password is invalid"), modify.getResult().getErrors().toString());
        // The refused Modify must leave the entry untouched, checked directly over LDAP.
        assertNull(attribute(BOB, "department"));
    }

    @Test
    void modifiesAttributes() throws Exception {
        assertEquals("committed", status(provision("{'kind': 'account', 'op': 'Modify', 'nativeIdentity': '" + BOB + "', 'attributes': [{'name': 'department', 'value': 'Finance'}]}").get(0)));
        assertEquals("Finance", connector.getObject("account", BOB, null).getString("department"));
    }

    @Test
    void addsAndRemovesGroupMembership() throws Exception {
        // A single Modify carries both an Add and a Remove of memberOf, and both must take effect.
        assertEquals("committed", status(provision("{'kind': 'account', 'op': 'Modify', 'nativeIdentity': '" + BOB + "', 'attributes': ["
                + "{'name': 'memberOf', 'op': 'Add', 'value': ['" + ADMINS + "']}, {'name': 'memberOf', 'op': 'Remove', 'value': ['" + SALES + "']}]}").get(0)));
        List<String> groups = connector.getObject("account", BOB, null).getStringList("memberOf");
        assertTrue(groups.contains(ADMINS));
        assertTrue(!groups.contains(SALES));
    }

    @Test
    void deletesAnAccountAndItsMemberships() throws Exception {
        assertEquals("committed", status(provision("{'kind': 'account', 'op': 'Delete', 'nativeIdentity': '" + BOB + "'}").get(0)));
        // Deleting the account must also take Bob out of the Sales group's member list.
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("account", BOB, null));
        assertTrue(!connector.getObject("group", SALES, null).getStringList("member").contains(BOB));
    }

    @Test
    void disablesAnAccount() throws Exception {
        // The result object of a Disable reports the new state through IIQDisabled.
        ProvisioningPlan.AbstractRequest disable = provision("{'kind': 'account', 'op': 'Disable', 'nativeIdentity': '" + ADLDAPConnectorTest.ALICE + "'}").get(0);
        assertEquals(Boolean.TRUE, disable.getResult().getObject().getAttribute("IIQDisabled"));
    }

    @Test
    void enablesAnAccount() throws Exception {
        // Bob starts disabled in the seed (see ADLDAPConnectorTest). The check reads the raw
        // userAccountControl string from the directory.
        ProvisioningPlan.AbstractRequest enable = provision("{'kind': 'account', 'op': 'Enable', 'nativeIdentity': '" + BOB + "'}").get(0);
        assertEquals("committed", status(enable));
        assertEquals("66048", attribute(BOB, "userAccountControl"));
    }

    @Test
    void unlocksAnAccount() throws Exception {
        // Sets a non-zero lockoutTime directly so that the Unlock has something to clear. The
        // Unlock must reset it to "0".
        try (LDAPConnection ldap = ADLDAPConnectorDeltaTest.admin(dir)) {
            ldap.modify(BOB, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "lockoutTime", "133000000000000000"));
        }
        assertEquals("committed", status(provision("{'kind': 'account', 'op': 'Unlock', 'nativeIdentity': '" + BOB + "'}").get(0)));
        assertEquals("0", attribute(BOB, "lockoutTime"));
    }

    @Test
    void setsAPassword() throws Exception {
        // A password change goes through an ordinary Modify. Afterwards the new password must work
        // and the old one must be refused.
        assertEquals("committed", status(provision("{'kind': 'account', 'op': 'Modify', 'nativeIdentity': '" + ADLDAPConnectorTest.ALICE + "', 'attributes': [{'name': 'password', 'value': 'Alice-Pw2'}]}").get(0)));
        assertEquals("alice", connector.authenticate("alice", "Alice-Pw2").getDisplayName());
        assertThrows(ConnectorException.class, () -> connector.authenticate("alice", "Alice-Pw1"));
    }

    @Test
    void movesAnAccountToAnotherOU() throws Exception {
        // AC_NewParent moves the entry. The result's identity is the new DN, and group membership
        // follows the move.
        ProvisioningPlan.AbstractRequest move = provision("{'kind': 'account', 'op': 'Modify', 'nativeIdentity': '" + BOB + "', 'attributes': [{'name': 'AC_NewParent', 'value': 'OU=Staff," + DOMAIN + "'}]}").get(0);
        assertEquals("CN=Bob Brown,OU=Staff," + DOMAIN, move.getResult().getObject().getIdentity());
        assertTrue(connector.getObject("group", SALES, null).getStringList("member").contains("CN=Bob Brown,OU=Staff," + DOMAIN));
    }

    @Test
    void createsAGroup() throws Exception {
        ProvisioningPlan.AbstractRequest create = provision("{'kind': 'group', 'op': 'Create', 'nativeIdentity': 'CN=Auditors," + USERS + "', 'attributes': [{'name': 'sAMAccountName', 'value': 'Auditors'}]}").get(0);
        // The group's display name comes from its sAMAccountName.
        assertEquals("Auditors", create.getResult().getObject().getDisplayName());
    }

    @Test
    void modifiesAGroup() throws Exception {
        assertEquals("committed", status(provision("{'kind': 'group', 'op': 'Modify', 'nativeIdentity': '" + SALES + "', 'attributes': [{'name': 'description', 'value': 'Audit team'}]}").get(0)));
        assertEquals("Audit team", connector.getObject("group", SALES, null).getString("description"));
    }

    @Test
    void deletesAGroup() throws Exception {
        // After the Delete, looking the group up must fail with ObjectNotFoundException.
        assertEquals("committed", status(provision("{'kind': 'group', 'op': 'Delete', 'nativeIdentity': '" + SALES + "'}").get(0)));
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("group", SALES, null));
    }
}
