/*
 * Runs ITIMLDAPConnector against a single LdapDirectoryStandIn rooted at dc=com, started once for
 * the whole class and not reloaded between tests. Each test builds its connectors through
 * connector, which binds as the admin DN, searches under ROOT and maps accounts to erPerson
 * entries. Aggregated objects are keyed by erglobalid. The last test generates one account
 * application per service and aggregates it with a connector of its own.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import standin.LdapDirectoryStandIn;

/** The ITIM jobs against the LDAP directory stand-in seeded with itim.ldif (and the ITIM schema). */
class ITIMLDAPConnectorTest {

    static final String ROOT = "erglobalid=00000000000000000000,ou=example,dc=com";
    static LdapDirectoryStandIn dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, and the entries are loaded under the dc=com suffix.
        dir = new LdapDirectoryStandIn(0, "dc=com", resource("itim.ldif"), resource("itim-schema.ldif"));
    }

    @AfterAll
    static void stop() {
        dir.close();
    }

    static String resource(String name) throws Exception {
        // Looks the file up on the test classpath and hands on its file system path as a string.
        return Paths.get(ITIMLDAPConnectorTest.class.getResource("/" + name).toURI()).toString();
    }

    /** The ITIM application: the org's search DN, persons (erPerson) as accounts. */
    static ITIMLDAPConnector connector(String password) {
        Application app = new Application();
        app.setName("ITIM");
        app.setAttribute("host", "127.0.0.1");
        app.setAttribute("port", dir.getPort());
        app.setAttribute("user", LdapDirectoryStandIn.ADMIN_DN);
        app.setAttribute("password", password);
        app.setAttribute("searchDN", ROOT);
        // The default schemas come from a separate connector on the same app. The account schema
        // is then switched to erPerson before the returned connector is built.
        app.setSchemas(new ITIMLDAPConnector(app).getDefaultSchemas());
        app.getSchema("account").setNativeObjectType("erPerson");
        return new ITIMLDAPConnector(app);
    }

    static Map<String, ResourceObject> drain(CloseableIterator<ResourceObject> it) {
        Map<String, ResourceObject> objects = new HashMap<>();
        try {
            while (it.hasNext()) {
                ResourceObject o = it.next();
                // Objects are keyed by their erglobalid value rather than their identity, so tests
                // look persons up by that value.
                objects.put(o.getString("erglobalid"), o);
            }
        } finally {
            // The iterator is closed even if reading fails.
            it.close();
        }
        return objects;
    }

    @Test
    void testConnection() throws Exception {
        connector(LdapDirectoryStandIn.ADMIN_PASSWORD).testConfiguration();
        // A wrong password surfaces as AuthenticationFailedException from testConfiguration.
        assertThrows(AuthenticationFailedException.class, () -> connector("wrong").testConfiguration());
    }

    @Test
    void aggregatesPersonsWithRolesOrgUnitsAndStatus() throws Exception {
        Map<String, ResourceObject> persons = drain(connector(LdapDirectoryStandIn.ADMIN_PASSWORD)
                .iterateObjects("account", null, null));
        // oout's erparent lies outside the org chart
        assertEquals(2, persons.size(), persons.keySet().toString());
        ResourceObject jane = persons.get("3001");
        // Roles and the org unit are reported under the attribute names "ITIM roles" and "ITIM org
        // unit". An active person has inactive false and no IIQDisabled at all, while the inactive
        // one has both set to true.
        assertEquals(Arrays.asList("Manager"), jane.getAttribute("ITIM roles"));
        assertEquals("Sales", jane.getAttribute("ITIM org unit"));
        assertEquals(false, jane.getAttribute("inactive"));
        assertNull(jane.getAttribute("IIQDisabled"));
        ResourceObject max = persons.get("3002");
        assertEquals("Example Org", max.getAttribute("ITIM org unit"));
        assertEquals(true, max.getAttribute("inactive"));
        assertEquals(true, max.getAttribute("IIQDisabled"));
    }

    @Test
    void getsAndAuthenticatesAPerson() throws Exception {
        ITIMLDAPConnector c = connector(LdapDirectoryStandIn.ADMIN_PASSWORD);
        ResourceObject jane = c.getObject("account", "erglobalid=3001,ou=people," + ROOT, null);
        assertEquals("Jane Roe", jane.getDisplayName());
        assertEquals(Arrays.asList("Manager"), jane.getAttribute("ITIM roles"));
        // Authenticating by user id returns the person's full DN as identity, and a wrong password
        // raises AuthenticationFailedException.
        assertEquals("erglobalid=3001,ou=people," + ROOT, c.authenticate("jroe", "jroe-pw").getIdentity());
        assertThrows(AuthenticationFailedException.class, () -> c.authenticate("jroe", "bad"));
    }

    @Test
    void createsOneApplicationPerServiceAndAggregatesItsAccounts() throws Exception {
        List<Application> apps = connector(LdapDirectoryStandIn.ADMIN_PASSWORD)
                .createAccountApplications(null, "ITIM", "Accounts");
        assertEquals(1, apps.size());
        Application linux = apps.get(0);
        assertEquals("ITIM Linux Accounts", linux.getName());
        assertEquals("ou=accounts," + ROOT, linux.getStringAttributeValue("searchDN"));
        assertEquals("(objectClass=erLinuxAccount)", linux.getStringAttributeValue("iterateSearchFilter"));
        Schema account = linux.getSchema("account");
        assertEquals("eruid", account.getDisplayAttribute());
        assertTrue(account.getAttributeNames().containsAll(Arrays.asList("eruid", "erAccountStatus", "erlinuxshell", "dn")));
        // The generated application has an account schema only.
        assertNull(linux.getSchema("group"));

        Map<String, ResourceObject> accounts = drain(new ITIMLDAPConnector(linux).iterateObjects("account", null, null));
        assertEquals(2, accounts.size());
        assertEquals("jroe", accounts.get("4001").getDisplayName());
        assertNull(accounts.get("4001").getAttribute("IIQDisabled"));
        // For service accounts, the disabled state is given only through IIQDisabled, and no
        // inactive attribute is added.
        assertEquals(true, accounts.get("4002").getAttribute("IIQDisabled"));
        assertNull(accounts.get("4002").getAttribute("inactive"));
    }
}
