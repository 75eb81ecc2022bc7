package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.ActiveDirectoryBehaviour;
import standin.LdapDirectoryStandIn;
import standin.Runner;

/**
 * AD delta aggregation: a full run, a change made in the directory, then the delta run, with the
 * cookies or change numbers kept in the application between the runs as the host keeps them.
 */
class ADLDAPConnectorDeltaTest {

    /**
     * The account forest's domain, shared with the other AD test; RES is the base of the second,
     * resource forest.
     */
    static final String DOMAIN = ADLDAPConnectorTest.DOMAIN;
    static final String RES = "dc=res,dc=example,dc=com";
    static final String BOB = "CN=Bob Brown,CN=Users," + DOMAIN;
    static final String CAROL = "CN=Carol Clark,OU=Staff," + DOMAIN;
    static final String ADMINS = "CN=Admins,OU=Staff," + DOMAIN;
    /**
     * Immutable; run copies it into a HashMap, so the connector gets a map it can change and the
     * shared constant stays as it is.
     */
    static final Map<String, Object> DELTA = Map.of("deltaAggregation", true);

    LdapDirectoryStandIn dir;
    /**
     * Started only by resourceForestApp, so it is null in the tests of a single forest.
     */
    LdapDirectoryStandIn res;

    @BeforeEach
    void start() throws Exception {
        // A new directory loaded from ad.ldif for each test, so changes made by one test never
        // reach another.
        dir = new LdapDirectoryStandIn(0, DOMAIN, ADLDAPConnectorTest.resource("ad.ldif"), null,
                ActiveDirectoryBehaviour.forDomain(DOMAIN), 0);
    }

    @AfterEach
    void stop() {
        dir.close();
        // Only the resource-forest tests started this one.
        if (res != null) {
            res.close();
        }
    }

    /** The example application in the given delta mode, pointed at the stand-in. */
    @SuppressWarnings("unchecked")
    Application app(String mode) throws Exception {
        // Rewrites only the first domain's port and the first forest's gcServer, which is all a
        // one-forest application has.
        Application app = Runner.application(TestFiles.json(ADLDAPConnectorTest.resource("ad-app.json")));
        ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(0).put("port", String.valueOf(dir.getPort()));
        ((List<Map<String, Object>>) app.getAttributeValue("forestSettings")).get(0).put("gcServer", "127.0.0.1:" + dir.getGlobalCatalogPort());
        // The tests use "dirSync", which keeps cookies, and "uSNChanged", which keeps change
        // numbers.
        app.setAttribute("deltaIterationMode", mode);
        return app;
    }

    /** One run as the host makes it: a new connector on the application, every object it returns. */
    static List<ResourceObject> run(Application app, String type, Map<String, Object> options) throws Exception {
        // A null options map is passed on as null, which makes this a full run.
        CloseableIterator<ResourceObject> it = new ADLDAPConnector(app).iterateObjects(type, null,
                options == null ? null : new HashMap<>(options));
        List<ResourceObject> objects = new ArrayList<>();
        try {
            while (it.hasNext()) {
                ResourceObject o = it.next();
                // Null entries from the iterator are dropped rather than counted.
                if (o != null) {
                    objects.add(o);
                }
            }
        } finally {
            // Closed even when an assertion or the iterator fails, so its connection is released.
            it.close();
        }
        return objects;
    }

    static ResourceObject find(List<ResourceObject> objects, String identity) {
        return objects.stream().filter(o -> identity.equals(o.getIdentity())).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    static String saved(Application app, String domain, String key) {
        // Throws a NullPointerException when nothing was saved for that domain, as before any full
        // run.
        return ((Map<String, Map<String, String>>) app.getAttributeValue("deltaAggregation")).get(domain).get(key);
    }

    /** A connection to the stand-in as its administrator. */
    static LDAPConnection admin(LdapDirectoryStandIn directory) throws LDAPException {
        return new LDAPConnection("127.0.0.1", directory.getPort(), LdapDirectoryStandIn.ADMIN_DN, LdapDirectoryStandIn.ADMIN_PASSWORD);
    }

    static void change(LdapDirectoryStandIn directory, String dn, ModificationType type, String attribute, String value)
            throws Exception {
        // The connection is closed after the single change.
        try (LDAPConnection c = admin(directory)) {
            c.modify(dn, new Modification(type, attribute, value));
        }
    }

    static void delete(String dn, LdapDirectoryStandIn directory) throws Exception {
        try (LDAPConnection c = admin(directory)) {
            c.delete(dn);
        }
    }

    @Test
    void dirSyncDeltaOfAccounts() throws Exception {
        Application app = app("dirSync");
        assertEquals(5, run(app, "account", null).size());
        String cookie = saved(app, DOMAIN, "users_cookie");
        change(dir, BOB, ModificationType.REPLACE, "department", "Support");
        change(dir, ADMINS, ModificationType.ADD, "member", BOB);

        List<ResourceObject> delta = run(app, "account", DELTA);
        // Bob's department and his new group membership arrive together as a single changed
        // account.
        assertEquals(1, delta.size(), delta.toString());
        assertEquals("Support", delta.get(0).getAttribute("department"));
        assertTrue(delta.get(0).getStringList("memberOf").contains(ADMINS));
        // as the full run gives it, so the host does not clear it
        assertEquals("CORP", delta.get(0).getAttribute("NetBIOSName"));
        // The saved cookie has moved past these changes, so the delta run that follows returns
        // nothing.
        assertNotEquals(cookie, saved(app, DOMAIN, "users_cookie"));
        // nothing changed since the saved cookie
        assertEquals(List.of(), run(app, "account", DELTA));
    }

    @Test
    void dirSyncDeltaOfGroups() throws Exception {
        Application app = app("dirSync");
        assertEquals(3, run(app, "group", null).size());
        String cookie = saved(app, DOMAIN, "groups_cookie");
        change(dir, ADMINS, ModificationType.ADD, "member", BOB);

        List<ResourceObject> delta = run(app, "group", DELTA);
        assertEquals(1, delta.size(), delta.toString());
        // The group is found by its DN, because the full run's schema names groups by DN.
        assertTrue(find(delta, ADMINS).getStringList("member").contains(BOB));
        // the groups' cookie moves on, so the next delta starts after this change
        assertNotEquals(cookie, saved(app, DOMAIN, "groups_cookie"));
        assertEquals(List.of(), run(app, "group", DELTA));
    }

    @Test
    void uSNChangedDeltaOfAccountsAndGroups() throws Exception {
        Application app = app("uSNChanged");
        // Both types need a full run, since each one saves a change number of its own.
        run(app, "account", null);
        run(app, "group", null);
        String users = saved(app, DOMAIN, "change_saved_for_users");
        change(dir, BOB, ModificationType.REPLACE, "department", "Support");
        change(dir, ADMINS, ModificationType.ADD, "member", BOB);

        List<ResourceObject> accounts = run(app, "account", DELTA);
        assertEquals("Support", find(accounts, BOB).getAttribute("department"));
        // Both changes concern Bob, so they still make only one account.
        assertEquals(1, accounts.size(), accounts.toString());
        List<ResourceObject> groups = run(app, "group", DELTA);
        assertTrue(find(groups, ADMINS).getStringList("member").contains(BOB));
        // Compared as numbers: as text, "99" would sort above "100".
        assertTrue(Long.parseLong(saved(app, DOMAIN, "change_saved_for_users")) > Long.parseLong(users));
    }

    @Test
    void deletedAccountIsReportedAsDeleted() throws Exception {
        Application app = app("dirSync");
        // With the recycle bin managed, a deleted object keeps its attributes.
        app.setAttribute("manageRecycleBin", true);
        String guid = (String) find(run(app, "account", null), CAROL).getAttribute("objectguid");
        delete(CAROL, dir);

        // Matched by the GUID from the full run, since that is what identifies a deleted object.
        ResourceObject carol = run(app, "account", DELTA).stream().filter(o -> guid.equals(o.getUuid())).findFirst().get();
        assertEquals(true, carol.toMap().get("delete"));
        // the recycle bin keeps the deleted object's attributes: it can be restored
        assertEquals("carol", carol.getAttribute("sAMAccountName"));
        assertEquals(true, carol.getAttribute("IIQRestorable"));
    }

    @Test
    void deletedAccountWithoutRecycleBinHasOnlyItsGuid() throws Exception {
        // Without the recycle bin, only the deleted object's GUID can be reported.
        Application app = app("uSNChanged");
        String guid = (String) find(run(app, "account", null), CAROL).getAttribute("objectguid");
        delete(CAROL, dir);

        List<ResourceObject> delta = run(app, "account", DELTA);
        assertEquals(1, delta.size(), delta.toString());
        assertEquals(guid, delta.get(0).getUuid());
        assertNull(delta.get(0).getIdentity());
        assertEquals(true, delta.get(0).toMap().get("delete"));
    }

    @Test
    void deltaBeforeAnyFullAggregationIsRefused() throws Exception {
        Exception e = assertThrows(Exception.class, () -> run(app("dirSync"), "account", DELTA));
        // The message is passed to the assertion so that a failure shows the text actually thrown.
        assertTrue(e.getMessage().contains("Full aggregation needs to be run before running delta aggregation"), e.getMessage());
    }

    /** The resource-forest example application, pointed at the stand-ins of both forests (started here). */
    @SuppressWarnings("unchecked")
    Application resourceForestApp() throws Exception {
        // Stopped by stop(), like dir.
        res = new LdapDirectoryStandIn(0, RES, ADLDAPConnectorTest.resource("ad-resource.ldif"), null,
                ActiveDirectoryBehaviour.forDomain(RES), 0);
        Application app = Runner.application(TestFiles.json(ADLDAPConnectorTest.resource("ad-resforest-app.json")));
        LdapDirectoryStandIn[] dirs = { dir, res };
        // Index 0 is the account forest and index 1 the resource forest, the order dirs uses for
        // the two lists of the application.
        for (int i = 0; i < 2; i++) {
            ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(i).put("port", String.valueOf(dirs[i].getPort()));
            ((List<Map<String, Object>>) app.getAttributeValue("forestSettings")).get(i).put("gcServer", "127.0.0.1:" + dirs[i].getGlobalCatalogPort());
        }
        return app;
    }

    @Test
    void resourceForestDeltaOfShadowAccounts() throws Exception {
        Application app = resourceForestApp();
        run(app, "account", null);
        String cookie = saved(app, RES, "users_cookie");
        change(res, "CN=Alice Mailbox,CN=Users," + RES, ModificationType.REPLACE, "mailNickname", "alice");
        change(res, "CN=All Staff,CN=Users," + RES, ModificationType.ADD, "member", "CN=Bob Mailbox,CN=Users," + RES);

        // Alice's mailbox name change and Bob's mailbox joining a group both change shadow
        // accounts in the resource forest.
        List<ResourceObject> delta = run(app, "account", DELTA);
        // changes of the shadow accounts come on their master accounts in the account forest
        ResourceObject alice = find(delta, ADLDAPConnectorTest.ALICE);
        assertEquals("alice", alice.getAttribute("mailNickname"));
        assertEquals("CN=Alice Mailbox,CN=Users," + RES, alice.getAttribute("shadowAccountDN"));
        // the mailbox's GUID moves to shadowAccountGuid: none is left as the master account's
        assertTrue(alice.getAttributes().keySet().stream().noneMatch("objectguid"::equalsIgnoreCase), alice.toString());
        // A GUID in braces: thirty-six upper-case hex digits and hyphens.
        assertTrue(((String) alice.getAttribute("shadowAccountGuid")).matches("\\{[0-9A-F-]{36}\\}"));
        // Alice's change covers only her mailbox, so her master account comes marked incomplete.
        assertEquals(true, alice.toMap().get("incomplete"));
        ResourceObject bob = find(delta, BOB);
        assertEquals(List.of("CN=All Staff,CN=Users," + RES), bob.getStringList("memberOf"));
        // Bob arrives marked incremental, so the host merges his listed membership with what it
        // holds already.
        assertEquals(true, bob.toMap().get("incremental"));
        assertNotEquals(cookie, saved(app, RES, "users_cookie"));
        assertEquals(List.of(), run(app, "account", DELTA));
    }

    @Test
    @SuppressWarnings("unchecked")
    void resourceForestRunFiltersTheGroupsOfAMailboxWithACommaInItsName() throws Exception {
        // Only the resource forest's settings get the filter, and "All Staff" matches it.
        Application app = resourceForestApp();
        ((List<Map<String, Object>>) app.getAttributeValue("domainSettings")).get(1).put("shadowAccountMembershipFilter", "mail=all*");
        // The comma is escaped, so it stays part of the name and does not separate two RDNs.
        String mailbox = "CN=Mailbox\\, Alice,CN=Users," + RES;
        try (LDAPConnection c = admin(res)) {
            // The true removes the old RDN value, so cn holds only the new name.
            c.modifyDN("CN=Alice Mailbox,CN=Users," + RES, "CN=Mailbox\\, Alice", true);
        }
        // REPLACE leaves the renamed mailbox as the group's only member.
        change(res, "CN=All Staff,CN=Users," + RES, ModificationType.REPLACE, "member", mailbox);

        ResourceObject alice = find(run(app, "account", null), ADLDAPConnectorTest.ALICE);
        assertEquals(mailbox, alice.getAttribute("shadowAccountDN"));
        assertTrue(alice.getStringList("memberOf").contains("CN=All Staff,CN=Users," + RES), alice.toString());
    }

    @Test
    void getsAnAccountWithItsGroupsInTheOtherForest() throws Exception {
        Application app = resourceForestApp();
        // The group's only member is a foreign security principal named by a SID, not Alice's DN,
        // yet Alice's memberOf is expected to list the group.
        String principal = "CN=S-1-5-21-1004-2008-3012-1101,CN=ForeignSecurityPrincipals," + RES;
        try (LDAPConnection c = admin(res)) {
            c.add("dn: " + principal, "objectClass: foreignSecurityPrincipal", "cn: S-1-5-21-1004-2008-3012-1101");
            c.add("dn: CN=Readers,CN=Users," + RES, "objectClass: group", "cn: Readers", "member: " + principal);
        }
        ResourceObject alice = new ADLDAPConnector(app).getObject("account", ADLDAPConnectorTest.ALICE, null);
        assertTrue(alice.getStringList("memberOf").contains("CN=Readers,CN=Users," + RES), alice.toString());
    }

    @Test
    void resourceForestDeltaNamesMasterAccountsAsTheFullRunDoes() throws Exception {
        Application app = resourceForestApp();
        // accounts identified by DN, groups by objectGUID
        app.getSchema("group").setIdentityAttribute("objectguid");
        List<String> accounts = run(app, "account", null).stream().map(ResourceObject::getIdentity).toList();
        change(res, "CN=Alice Mailbox,CN=Users," + RES, ModificationType.REPLACE, "mailNickname", "alice");
        change(res, "CN=All Staff,CN=Users," + RES, ModificationType.ADD, "member", "CN=Bob Mailbox,CN=Users," + RES);

        List<ResourceObject> delta = run(app, "account", DELTA);
        // Alice from her mailbox change, Bob from his mailbox's new membership.
        assertEquals(2, delta.size(), delta.toString());
        for (ResourceObject o : delta) {
            assertTrue(accounts.contains(o.getIdentity()), o.toString());
        }
    }
}
