package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.ActiveDirectoryBehaviour;
import standin.LdapDirectoryStandIn;
import standin.Runner;

/** The AD read jobs against the LDAP directory stand-in with the AD behaviour, seeded with ad.ldif. */
class ADLDAPConnectorTest {

    static final String DOMAIN = "dc=corp,dc=example,dc=com";
    static final String ALICE = "CN=Alice Adams,CN=Users," + DOMAIN;
    static LdapDirectoryStandIn dir;

    @BeforeAll
    static void start() throws Exception {
        dir = new LdapDirectoryStandIn(0, DOMAIN, resource("ad.ldif"), null,
                ActiveDirectoryBehaviour.forDomain(DOMAIN), 0);
    }

    @AfterAll
    static void stop() {
        dir.close();
    }

    static String resource(String name) throws Exception {
        return Paths.get(ADLDAPConnectorTest.class.getResource("/" + name).toURI()).toString();
    }

    /** The example application file, pointed at the stand-in's ports, with the given domain password. */
    @SuppressWarnings("unchecked")
    static Application app(String password) throws Exception {
        Application app = Runner.application(TestFiles.json(resource("ad-app.json")));
        Map<String, Object> domain = ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(0);
        domain.put("port", String.valueOf(dir.getPort()));
        domain.put("password", password);
        Map<String, Object> forest = ((List<Map<String, Object>>) app.getAttributeValue("forestSettings")).get(0);
        forest.put("gcServer", "127.0.0.1:" + dir.getGlobalCatalogPort());
        return app;
    }

    static ADLDAPConnector connector() throws Exception {
        return new ADLDAPConnector(app("Admin-Pw1"));
    }

    static Map<String, ResourceObject> drain(CloseableIterator<ResourceObject> it) {
        return TivoliDSConnectorTest.drain(it);
    }

    @Test
    void testConnection() throws Exception {
        connector().testConfiguration();
        // AD's "data 52e" (bad credentials) is reported as a configuration fault
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> new ADLDAPConnector(app("wrong")).testConfiguration());
        assertEquals(InvalidConfigurationException.class, e.getClass());
    }

    @Test
    void aggregatesAccountsWithGroupsAndFlags() throws Exception {
        Map<String, ResourceObject> accounts = drain(connector().iterateObjects("account", null, null));
        ResourceObject alice = accounts.get(ALICE);
        assertEquals(List.of("CN=Sales,CN=Users," + DOMAIN, "CN=Admins,OU=Staff," + DOMAIN,
                "CN=Domain Users,CN=Users," + DOMAIN), alice.getStringList("memberOf"));
        assertEquals("CORP", alice.getAttribute("NetBIOSName"));
        assertTrue(((String) alice.getAttribute("objectSid")).startsWith("S-1-5-21-1004-2008-3012-"));
        ResourceObject bob = accounts.get("CN=Bob Brown,CN=Users," + DOMAIN);
        assertTrue(bob.getStringList("accountFlags").contains("User Account is Disabled"));
        assertEquals(Boolean.TRUE, bob.getAttribute("IIQDisabled"));
        assertTrue(accounts.containsKey("CN=Carol Clark,OU=Staff," + DOMAIN));
    }

    @Test
    void getsOneAccountByDNAndByObjectGUID() throws Exception {
        ResourceObject byDN = connector().getObject("account", ALICE, null);
        assertEquals("alice", byDN.getDisplayName());
        String guid = (String) byDN.getAttribute("objectguid");
        assertTrue(guid.matches("\\{[0-9A-F-]{36}\\}"), guid);
        assertEquals(ALICE, connector().getObject("account", guid, null).getIdentity());
        assertThrows(ObjectNotFoundException.class,
                () -> connector().getObject("account", "CN=Nobody,CN=Users," + DOMAIN, null));
    }
}
