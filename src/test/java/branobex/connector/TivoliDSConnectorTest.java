/*
 * Checks TivoliDSConnector against one LDAP directory started once for the whole class from
 * tivoli.ldif under dc=example,dc=com. Each test builds its connector through connector(password),
 * which gives the application the connection settings, a page size of 2, two account search bases
 * and a group base. It then adds the connector's own default schemas. Tests cover the bind check,
 * paged aggregation of accounts and groups with membership, reading one entry, user authentication
 * and partitioned aggregation. No test writes to the directory, so sharing it across tests is
 * sound.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import standin.LdapDirectoryStandIn;

/** The TivoliDS jobs against the LDAP directory stand-in seeded with tivoli.ldif. */
class TivoliDSConnectorTest {

    static final String BASE = "dc=example,dc=com";
    static LdapDirectoryStandIn dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed, and connector() reads the real port back through getPort.
        dir = new LdapDirectoryStandIn(0, BASE, resource("tivoli.ldif"));
    }

    @AfterAll
    static void stop() {
        dir.close();
    }

    static String resource(String name) throws Exception {
        // Turns a classpath resource into a file system path, which works only while the resource
        // sits in a directory rather than inside a jar.
        return Paths.get(TivoliDSConnectorTest.class.getResource("/" + name).toURI()).toString();
    }

    /** The application as the host makes it: connection settings, the connector's default schemas. */
    static TivoliDSConnector connector(String password) {
        Application app = new Application();
        app.setName("Tivoli");
        app.setAttribute("host", "127.0.0.1");
        app.setAttribute("port", dir.getPort());
        app.setAttribute("user", LdapDirectoryStandIn.ADMIN_DN);
        app.setAttribute("password", password);
        // With 2 entries per page and 4 accounts, aggregation has to fetch more than one page.
        app.setAttribute("pageSize", 2);
        // Two account search bases, each given as a map; the list is wrapped in a new ArrayList so
        // it can be changed.
        app.setAttribute("searchDNs", new ArrayList<>(Arrays.asList(searchDN("ou=people," + BASE), searchDN("ou=staff," + BASE))));
        app.setAttribute("group.searchDN", "ou=groups," + BASE);
        app.setAttribute("groupMemberAttribute", "member");
        // This first connector only supplies default schemas. The application must carry them
        // before the returned connector runs, because the base class throws
        // SchemaNotDefinedException for an object type with no schema.
        app.setSchemas(new TivoliDSConnector(app).getDefaultSchemas());
        return new TivoliDSConnector(app);
    }

    static Map<String, Object> searchDN(String dn) {
        Map<String, Object> m = new HashMap<>();
        m.put("searchDN", dn);
        return m;
    }

    @Test
    void testConnection() throws Exception {
        connector(LdapDirectoryStandIn.ADMIN_PASSWORD).testConfiguration();
        // A wrong bind password must give AuthenticationFailedException, not a generic connector
        // error.
        assertThrows(AuthenticationFailedException.class, () -> connector("wrong").testConfiguration());
    }

    @Test
    void aggregatesAccountsWithGroupsOverPages() throws Exception {
        Map<String, ResourceObject> accounts = TestFiles.drain(connector(LdapDirectoryStandIn.ADMIN_PASSWORD)
                .iterateObjects("account", null, null));
        // The key set is the failure message, so a wrong count shows which DNs came back.
        assertEquals(4, accounts.size(), accounts.keySet().toString());
        ResourceObject jdoe = accounts.get("uid=jdoe,ou=people," + BASE);
        assertEquals("John Doe", jdoe.getDisplayName());
        assertEquals("jdoe@example.com", jdoe.getAttribute("mail"));
        List<String> groups = new ArrayList<>(jdoe.getStringList("groups"));
        // Sorted because the order of the group DNs is not part of what is asserted.
        Collections.sort(groups);
        assertEquals(Arrays.asList("cn=admins,ou=groups," + BASE, "cn=users,ou=groups," + BASE), groups);
        // An account in no group has no groups attribute at all, rather than an empty list.
        assertEquals(null, accounts.get("uid=ckent,ou=people," + BASE).getAttribute("groups"));
    }

    @Test
    void aggregatesGroupsWithMembers() throws Exception {
        Map<String, ResourceObject> groups = TestFiles.drain(connector(LdapDirectoryStandIn.ADMIN_PASSWORD)
                .iterateObjects("group", null, null));
        assertEquals(2, groups.size());
        ResourceObject admins = groups.get("cn=admins,ou=groups," + BASE);
        assertEquals("Administrators", admins.getAttribute("description"));
        assertEquals(2, admins.getStringList("member").size());
    }

    @Test
    void getsOneAccount() throws Exception {
        TivoliDSConnector c = connector(LdapDirectoryStandIn.ADMIN_PASSWORD);
        ResourceObject bob = c.getObject("account", "uid=bwhite,ou=staff," + BASE, null);
        assertEquals("Bob White", bob.getDisplayName());
        assertEquals(Arrays.asList("cn=admins,ou=groups," + BASE), bob.getStringList("groups"));
        assertThrows(ObjectNotFoundException.class, () -> c.getObject("account", "uid=nobody,ou=people," + BASE, null));
    }

    @Test
    void authenticates() throws Exception {
        TivoliDSConnector c = connector(LdapDirectoryStandIn.ADMIN_PASSWORD);
        assertEquals("uid=jdoe,ou=people," + BASE, c.authenticate("jdoe", "jdoe-pw").getIdentity());
        // The login may be the uid or the mail value, and both resolve to the entry's DN.
        assertEquals("uid=asmith,ou=people," + BASE, c.authenticate("asmith@example.com", "asmith-pw").getIdentity());
        AuthenticationFailedException e = assertThrows(AuthenticationFailedException.class, () -> c.authenticate("jdoe", "bad"));
        // Compares the exact class, so a subclass of AuthenticationFailedException would fail this
        // check.
        assertEquals(AuthenticationFailedException.class, e.getClass());
    }

    @Test
    void authenticationChecksThePasswordWhenTheConnectorBindsAnonymously() throws Exception {
        TivoliDSConnector c = connector(LdapDirectoryStandIn.ADMIN_PASSWORD);
        // Set after construction and still in effect, because the base class reads the
        // application's attributes anew on each call.
        c.getApplication().setAttribute("authorizationType", "none");
        assertEquals("uid=jdoe,ou=people," + BASE, c.authenticate("jdoe", "jdoe-pw").getIdentity());
        assertThrows(AuthenticationFailedException.class, () -> c.authenticate("jdoe", "bad"));
    }

    @Test
    void aggregatesByPartition() throws Exception {
        TivoliDSConnector c = connector(LdapDirectoryStandIn.ADMIN_PASSWORD);
        List<Partition> partitions = c.getIteratorPartitions("account", 2, null, null);
        assertEquals(2, partitions.size());
        assertEquals(3, TestFiles.drain(c.iterateObjects(partitions.get(0))).size());
        // With 2 partitions suggested, the 4 accounts split 3 and 1, and the second partition
        // holds only the entry under ou=staff.
        assertEquals(Collections.singleton("uid=bwhite,ou=staff," + BASE), TestFiles.drain(c.iterateObjects(partitions.get(1))).keySet());
    }
}
