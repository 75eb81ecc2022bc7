/*
 * Tests the read side of ADLDAPConnector: testing the connection, aggregating accounts, contacts
 * and groups, fetching single objects, partitioning, authentication, forest discovery, health
 * checks and destroy. One LdapDirectoryStandIn serves every test. Its ActiveDirectoryBehaviour is
 * kept in a field so that a test can tune it. Because the directory is shared, each test that
 * changes an entry or a setting restores it in a finally block. app(password) builds the
 * application pointed at the directory's ports, and connector() builds a new connector with the
 * admin password for each call.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.ModificationType;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.ActiveDirectoryBehaviour;
import standin.LdapDirectoryStandIn;
import standin.Runner;

/** The AD read jobs against the LDAP directory stand-in with the AD behaviour, seeded with ad.ldif. */
class ADLDAPConnectorTest {

    static final String DOMAIN = "dc=corp,dc=example,dc=com";
    static final String ALICE = "CN=Alice Adams,CN=Users," + DOMAIN;
    /**
     * Static so that readsTheMembersOfALargeGroupInRanges can lower the value-range limit and
     * restore it.
     */
    static ActiveDirectoryBehaviour ad;
    static LdapDirectoryStandIn dir;

    @BeforeAll
    static void start() throws Exception {
        ad = ActiveDirectoryBehaviour.forDomain(DOMAIN);
        dir = new LdapDirectoryStandIn(0, DOMAIN, resource("ad.ldif"), null, ad, 0);
    }

    @AfterAll
    static void stop() {
        dir.close();
    }

    /**
     * Turns a classpath resource into a file-system path. This works only while the resource is a
     * plain file, not an entry inside a jar.
     */
    static String resource(String name) throws Exception {
        return Paths.get(ADLDAPConnectorTest.class.getResource("/" + name).toURI()).toString();
    }

    /** The example application file, pointed at the stand-in's ports, with the given domain password. */
    @SuppressWarnings("unchecked")
    static Application app(String password) throws Exception {
        Application app = Runner.application(TestFiles.json(resource("ad-app.json")));
        // The same port patching as in the provisioning test, but with no helper-service settings;
        // the password is also replaced.
        Map<String, Object> domain = ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(0);
        domain.put("port", String.valueOf(dir.getPort()));
        domain.put("password", password);
        ((List<Map<String, Object>>) app.getAttributeValue("forestSettings")).get(0).put("gcServer", "127.0.0.1:" + dir.getGlobalCatalogPort());
        return app;
    }

    static ADLDAPConnector connector() throws Exception {
        return new ADLDAPConnector(app("Admin-Pw1"));
    }

    /**
     * The result is keyed by each object's identity, as the lookups by DN below rely on.
     */
    static Map<String, ResourceObject> drain(CloseableIterator<ResourceObject> it) {
        return TestFiles.drain(it);
    }

    @Test
    void testConnection() throws Exception {
        connector().testConfiguration();
        // AD's "data 52e" (bad credentials) is reported as a configuration fault
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> new ADLDAPConnector(app("wrong")).testConfiguration());
        // assertThrows also accepts subclasses, so the exact class is pinned separately here.
        assertEquals(InvalidConfigurationException.class, e.getClass());
    }

    @Test
    void aggregatesAccountsWithGroupsAndFlags() throws Exception {
        Map<String, ResourceObject> accounts = drain(connector().iterateObjects("account", null, null));
        ResourceObject alice = accounts.get(ALICE);
        // This is a List comparison, so order counts: the two explicit groups come first and the
        // primary group, Domain Users, is appended last.
        assertEquals(List.of("CN=Sales,CN=Users," + DOMAIN, "CN=Admins,OU=Staff," + DOMAIN,
                "CN=Domain Users,CN=Users," + DOMAIN), alice.getStringList("memberOf"));
        assertEquals("CORP", alice.getAttribute("NetBIOSName"));
        // objectSid is returned as a string; only the domain prefix is fixed here.
        assertTrue(((String) alice.getAttribute("objectSid")).startsWith("S-1-5-21-1004-2008-3012-"));
        ResourceObject bob = accounts.get("CN=Bob Brown,CN=Users," + DOMAIN);
        assertTrue(bob.getStringList("accountFlags").contains("User Account is Disabled"));
        // IIQDisabled is derived together with the readable accountFlags entry.
        assertEquals(Boolean.TRUE, bob.getAttribute("IIQDisabled"));
        assertTrue(accounts.containsKey("CN=Carol Clark,OU=Staff," + DOMAIN));
    }

    @Test
    @SuppressWarnings("unchecked")
    void findsThePrimaryGroupUnderTheSearchDNsPrimaryGroupSearchDN() throws Exception {
        Application app = app("Admin-Pw1");
        // the search DNs give the domain as primaryGroupSearchDN; the Users container no longer first
        Collections.reverse((List<Map<String, Object>>) app.getAttributeValue("searchDNs"));
        Map<String, ResourceObject> accounts = drain(new ADLDAPConnector(app).iterateObjects("account", null, null));
        ResourceObject alice = accounts.get(ALICE);
        assertEquals("CN=Domain Users,CN=Users," + DOMAIN, alice.getAttribute("primaryGroupDN"));
        assertTrue(alice.getStringList("memberOf").contains("CN=Domain Users,CN=Users," + DOMAIN));
        // CN=Users, now searched first, takes two pages (pageSize 2) on the domain context OU=Staff shares
        assertTrue(accounts.containsKey("CN=Carol Clark,OU=Staff," + DOMAIN));
    }

    @Test
    void getsOneAccountByDNAndByObjectGUID() throws Exception {
        ResourceObject byDN = connector().getObject("account", ALICE, null);
        assertEquals("alice", byDN.getDisplayName());
        // The GUID is rendered as uppercase hex with dashes inside braces, 38 characters in all,
        // and that string works as a lookup key.
        String guid = (String) byDN.getAttribute("objectguid");
        assertTrue(guid.matches("\\{[0-9A-F-]{36}\\}"), guid);
        // Looking an account up by GUID still returns the DN as its identity.
        assertEquals(ALICE, connector().getObject("account", guid, null).getIdentity());
        assertThrows(ObjectNotFoundException.class,
                () -> connector().getObject("account", "CN=Nobody,CN=Users," + DOMAIN, null));
    }

    @Test
    void aggregatesGroupsWithMembers() throws Exception {
        Map<String, ResourceObject> groups = drain(connector().iterateObjects("group", null, null));
        // The message lists the keys found, so a failure shows which groups came back.
        assertEquals(3, groups.size(), groups.keySet().toString());
        ResourceObject sales = groups.get("CN=Sales,CN=Users," + DOMAIN);
        assertEquals(List.of(ALICE, "CN=Bob Brown,CN=Users," + DOMAIN), sales.getStringList("member"));
        // The group's SID ends in 513, matching the primary group that new users receive.
        assertEquals("S-1-5-21-1004-2008-3012-513",
                groups.get("CN=Domain Users,CN=Users," + DOMAIN).getAttribute("objectSid"));
    }

    @Test
    void givesANestedGroupTheParentGroupsObjectGUIDInMemberOf() throws Exception {
        Application app = app("Admin-Pw1");
        // The groups are identified by objectguid, so memberOf values must be GUIDs rather than
        // DNs.
        app.getSchema("group").setIdentityAttribute("objectguid");
        String sales = "CN=Sales,CN=Users," + DOMAIN;
        // Nests Sales inside Admins; the finally block removes the nesting because the directory
        // is shared.
        ADLDAPConnectorDeltaTest.change(dir, ADLDAPConnectorDeltaTest.ADMINS, ModificationType.ADD, "member", sales);
        try {
            Map<String, ResourceObject> groups = drain(new ADLDAPConnector(app).iterateObjects("group", null, null));
            // With GUID identities the map keys are GUIDs, so the groups are found by display name
            // instead.
            ResourceObject admins = groups.values().stream().filter(g -> "Admins".equals(g.getDisplayName())).findFirst().get();
            ResourceObject salesGroup = groups.values().stream().filter(g -> "Sales".equals(g.getDisplayName())).findFirst().get();
            assertEquals(List.of(admins.getIdentity()), salesGroup.getStringList("memberOf"));
        } finally {
            ADLDAPConnectorDeltaTest.change(dir, ADLDAPConnectorDeltaTest.ADMINS, ModificationType.DELETE, "member", sales);
        }
    }

    @Test
    void accountsKeepTheirDNAsIdentityWhenGroupsAreKnownByObjectGUID() throws Exception {
        Application app = app("Admin-Pw1");
        app.getSchema("group").setIdentityAttribute("objectguid");
        // Changing only the group identity leaves account identities and primaryGroupDN as DNs.
        ResourceObject alice = drain(new ADLDAPConnector(app).iterateObjects("account", null, null)).get(ALICE);
        assertEquals(ALICE, alice.getAttribute("distinguishedName"));
        assertEquals("CN=Domain Users,CN=Users," + DOMAIN, alice.getAttribute("primaryGroupDN"));
    }

    @Test
    void aggregatesContactsWithTheAccounts() throws Exception {
        // Contacts come back from the account iteration and are marked by objectType "contact".
        ResourceObject dan = drain(connector().iterateObjects("account", null, null))
                .get("CN=Dan Dealer,OU=Staff," + DOMAIN);
        assertEquals("contact", dan.getAttribute("objectType"));
        assertEquals("Dan Dealer", dan.getDisplayName());
        assertEquals("dan@partner.example.org", dan.getAttribute("mail"));
    }

    @Test
    void aggregatesByPartition() throws Exception {
        ADLDAPConnector c = connector();
        // There is one partition per search DN and filter, plus a final "Application Update"
        // partition. Accounts span both containers, while contacts are only searched under
        // OU=Staff, which gives four partitions.
        List<Partition> partitions = c.getIteratorPartitions("account", 0, null, new HashMap<>());
        List<String> names = partitions.stream().map(Partition::getName).collect(Collectors.toList());
        assertEquals(List.of(
                "account partition 1 of 2 (DN:cn=users," + DOMAIN + " Filter:(sAMAccountType=805306368))",
                "account partition 2 of 2 (DN:ou=staff," + DOMAIN + " Filter:(sAMAccountType=805306368))",
                "account partition 1 of 1 (DN:ou=staff," + DOMAIN + " Filter:(&(objectCategory=Person)(objectClass=Contact)))",
                "Application Update"), names);
        // The first partition covers only the CN=Users entries, including Administrator.
        assertEquals(Set.of(ALICE, "CN=Bob Brown,CN=Users," + DOMAIN, "CN=Administrator,CN=Users," + DOMAIN),
                drain(connector().iterateObjects(partitions.get(0))).keySet());
        assertEquals(Set.of("CN=Carol Clark,OU=Staff," + DOMAIN), drain(connector().iterateObjects(partitions.get(1))).keySet());
        assertEquals(Set.of("CN=Dan Dealer,OU=Staff," + DOMAIN), drain(connector().iterateObjects(partitions.get(2))).keySet());
        // the last phase returns no objects
        assertTrue(drain(connector().iterateObjects(partitions.get(3))).isEmpty());
    }

    @Test
    void authenticates() throws Exception {
        ADLDAPConnector c = connector();
        assertEquals(ALICE, c.authenticate("alice", "Alice-Pw1").getIdentity());
        // The userPrincipalName form of the login name is accepted as well.
        assertEquals(ALICE, c.authenticate("alice@corp.example.com", "Alice-Pw1").getIdentity());
        assertThrows(AuthenticationFailedException.class, () -> c.authenticate("alice", "bad"));
        // a name with filter metacharacters is found under its own value
        String carol = "CN=Carol Clark,OU=Staff," + DOMAIN;
        // Parentheses are filter metacharacters, so this name only matches if it is escaped. The
        // original name is restored in the finally block.
        ADLDAPConnectorDeltaTest.change(dir, carol, ModificationType.REPLACE, "sAMAccountName", "carol(c)");
        try {
            assertEquals(carol, c.authenticate("carol(c)", "Carol-Pw1").getIdentity());
        } finally {
            ADLDAPConnectorDeltaTest.change(dir, carol, ModificationType.REPLACE, "sAMAccountName", "carol");
        }
    }

    @Test
    void leavesPasswordLastSetUnsetWhenThePasswordMustChangeAtNextLogon() throws Exception {
        Application app = app("Admin-Pw1");
        // Adding pwdLastSet to the schema exposes its raw value next to the derived
        // passwordLastSet.
        app.getSchema("account").addAttributeDefinition(new AttributeDefinition("pwdLastSet", "string", null));
        String carol = "CN=Carol Clark,OU=Staff," + DOMAIN;
        ADLDAPConnectorDeltaTest.change(dir, carol, ModificationType.REPLACE, "pwdLastSet", "0");
        // Cloud mode is switched on through a system property. It is cleared afterwards so other
        // tests run outside the cloud.
        System.setProperty("connector.host.cloud", "true");
        try {
            ResourceObject ro = new ADLDAPConnector(app).getObject("account", carol, null);
            assertEquals("0", ro.getAttribute("pwdLastSet"));
            assertNull(ro.getAttribute("passwordLastSet"));
        } finally {
            System.clearProperty("connector.host.cloud");
            // Removes the "0" set above, leaving Carol without a pwdLastSet value again.
            ADLDAPConnectorDeltaTest.change(dir, carol, ModificationType.DELETE, "pwdLastSet", "0");
        }
    }

    @Test
    void discoversTheDomainsOfTheForest() throws Exception {
        // With no forestDomain, discovery returns the list of domains in the forest.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("forestGC", "127.0.0.1:" + dir.getGlobalCatalogPort());
        attributes.put("forestAdmin", "CN=Administrator,CN=Users," + DOMAIN);
        attributes.put("forestAdminPassword", "Admin-Pw1");
        attributes.put("forestUseTLS", false);
        assertEquals(List.of(DOMAIN), connector().discoverApplicationAttributes(attributes).get("forestDomain"));
        // with a domain: its controllers (computers with SERVER_TRUST_ACCOUNT, 8192, in userAccountControl)
        attributes.put("forestDomain", DOMAIN);
        assertEquals(List.of("dc1.corp.example.com"),
                connector().discoverApplicationAttributes(attributes).get("domainController"));
        // Removed again so the TLS case below runs the plain domain discovery.
        attributes.remove("forestDomain");
        // the application's useSSLForGC also asks for TLS to the global catalog (which answers without)
        Application ssl = app("Admin-Pw1");
        ssl.setAttribute("useSSLForGC", true);
        // Because the global catalog answers only in plain text, asking for TLS makes discovery
        // fail with a ConnectorException.
        assertThrows(ConnectorException.class, () -> new ADLDAPConnector(ssl).discoverApplicationAttributes(attributes));
    }

    @Test
    void healthCheckReportsTheTLSState() throws Exception {
        // outside the cloud the dependency data starts from the parent's immutable empty map
        Map<?, ?> health = connector().doHealthCheck(new HashMap<>());
        assertEquals("false", health.get("useTLSForDC"));
        assertEquals("false", health.get("useTLSForGC"));
    }

    @Test
    void destroyDropsTheMembershipStoreAtTheEnd() throws Exception {
        Application app = app("Admin-Pw1");
        // With preloadEntitlements on, aggregation leaves a group membership store behind on the
        // utility.
        app.setAttribute("preloadEntitlements", true);
        ADLDAPConnector c = new ADLDAPConnector(app);
        drain(c.iterateObjects("account", null, null));
        assertNotNull(c.getUtility().groupMembershipStore());
        // A destroy call with no phaseName keeps the store; only a call with phaseName "finish"
        // drops it.
        c.destroy(new HashMap<>());
        assertNotNull(c.getUtility().groupMembershipStore());
        c.destroy(new HashMap<>(Map.of("phaseName", "finish")));
        assertNull(c.getUtility().groupMembershipStore());
    }

    @Test
    void readsTheMembersOfALargeGroupInRanges() throws Exception {
        // A range limit of 1 forces the two members of Sales to be read one ranged request at a
        // time. The limit is restored to 1500 afterwards.
        ad.setMaxValRange(1);
        try {
            ResourceObject sales = connector().getObject("group", "CN=Sales,CN=Users," + DOMAIN, null);
            assertEquals(List.of(ALICE, "CN=Bob Brown,CN=Users," + DOMAIN), sales.getStringList("member"));
        } finally {
            ad.setMaxValRange(1500);
        }
    }
}
