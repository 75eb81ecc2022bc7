/*
 * Runs O365SharepointOnlineConnector against a SharePointSitesStandIn that serves a fresh copy of
 * seed.json on a free port for each test. spo-app.json and the plan files are rewritten from port
 * 8090 to that port. By default the sites are reached over HTTP with a refresh token.
 * useTenantDomain restarts the service over HTTPS with a key store that keytool makes once per
 * class and that becomes the JVM trust store, and it switches the app to tenant-wide site search.
 * Helpers drain iterators, skipping the nulls between sites, and provision single group changes.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.Gson;

import branobex.object.Application;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.Runner;
import standin.SharePointSitesStandIn;

class O365SharepointOnlineConnectorTest {

    static final String RESOURCES = "src/test/resources/sharepoint/";
    /**
     * Claims-form login name of the account most lookups and membership changes work on.
     */
    static final String BOB = "i:0#.f|membership|bob@contoso.com";
    /**
     * Used for both the store and its key entry, because keytool gives a PKCS12 key the store
     * password, which is why getKey is passed this value too.
     */
    static final String STORE_PASSWORD = "changeit";
    /** The key store keytool makes for 127.0.0.1 (the HTTPS stand-in's key, spo-client's certificate). */
    static Path keyStore;
    /**
     * Copy of seed.json with a certificates member added; only servers started through
     * useTenantDomain read it.
     */
    static Path tenantSeed;
    SharePointSitesStandIn standIn;
    Application app;
    String site;

    /**
     * Makes the key store as README does, trusts it from here on (every HTTPS client this JVM
     * builds later reads these properties) and writes a seed giving its certificate to spo-client.
     */
    @BeforeAll
    static void makeCertificate() throws Exception {
        Path dir = Files.createTempDirectory("spo-tls");
        // deleteOnExit removes files in the reverse order of registration, so registering the
        // directory before its files lets it be deleted after they are gone, when it is empty.
        dir.toFile().deleteOnExit();
        keyStore = dir.resolve("spo-tls.p12");
        tenantSeed = dir.resolve("seed.json");
        keyStore.toFile().deleteOnExit();
        tenantSeed.toFile().deleteOnExit();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "spo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
                .inheritIO().start();
        // A non-zero exit fails the class here, before anything tries to read a key store that was
        // never written.
        assertEquals(0, keytool.waitFor());
        // These properties are never cleared, so they stay in force for the rest of the JVM run.
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        String seed = Files.readString(Paths.get(RESOURCES + "seed.json"));
        Map<String, String> certificates = Map.of("spo-client", pem("CERTIFICATE", store().getCertificate("spo").getEncoded()));
        // Text after the seed's first brace is kept and prefixed with an opening brace and the
        // certificates member, so the certificates become the first member of the same top-level
        // object. For example, {"sites": …} becomes {"certificates": {"spo-client":
        // "-----BEGIN…"},"sites": …}. The seed must hold at least one member after its opening
        // brace for the added comma to be followed by one.
        Files.writeString(tenantSeed, "{\"certificates\": " + new Gson().toJson(certificates) + "," + seed.substring(seed.indexOf('{') + 1));
    }

    static KeyStore store() throws Exception {
        // Reopens the file on each call, and KeyStore.getInstance(File, char[]) detects the PKCS12
        // type itself.
        return KeyStore.getInstance(keyStore.toFile(), STORE_PASSWORD.toCharArray());
    }

    static String pem(String type, byte[] der) {
        // The MIME encoder wraps the Base64 body into lines of 76 characters, giving PEM its usual
        // line layout between the BEGIN and END markers.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    @BeforeEach
    void start() throws Exception {
        // Plain HTTP with the unmodified seed, without certificates; tests that need HTTPS replace
        // it through useTenantDomain.
        standIn = new SharePointSitesStandIn(0, Paths.get(RESOURCES + "seed.json"));
        // Prefix for the site URLs and group identities that the assertions expect.
        site = "http://127.0.0.1:" + standIn.getPort() + "/sites/";
        app = Runner.application(json("spo-app.json"));
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    /** A resource file with the example port replaced by the stand-in's. */
    @SuppressWarnings("unchecked")
    Map<String, Object> json(String file) throws Exception {
        String text = Files.readString(Paths.get(RESOURCES + file)).replace("127.0.0.1:8090", "127.0.0.1:" + standIn.getPort());
        return new Gson().fromJson(text, Map.class);
    }

    ProvisioningPlan plan(String file) throws Exception {
        return Runner.plan(json(file));
    }

    O365SharepointOnlineConnector connector() {
        // A new connector on each call reads the app's current attributes, so changes made earlier
        // in a test take effect.
        return new O365SharepointOnlineConnector(app);
    }

    /**
     * Serves the sites with HTTPS as the tenant's domain: the connector asks it for the tenant and
     * a token with the grant, and finds every site with its search (one row a page).
     */
    void useTenantDomain(String grantType) throws Exception {
        // The HTTP instance is closed first, and the field is reassigned so that stop closes the
        // HTTPS replacement.
        standIn.close();
        standIn = new SharePointSitesStandIn(0, tenantSeed, SharePointSitesStandIn.tls(keyStore, STORE_PASSWORD));
        site = "https://127.0.0.1:" + standIn.getPort() + "/sites/";
        app.setAttribute("grantType", grantType);
        // Domain and token endpoint point at the same server, so tenant discovery and the token
        // both come from it.
        app.setAttribute("sharepoint_Domain", "127.0.0.1:" + standIn.getPort());
        app.setAttribute("tokenEndpoint", "https://127.0.0.1:" + standIn.getPort());
        app.setAttribute("allSites", true);
        // With no inclusion list and allSites set, the sites come from the search. A row limit of
        // 1 spreads the two sites over separate pages, so paging is exercised.
        app.setAttribute("siteInclusionList", null);
        app.setAttribute("rowLimit", "1");
    }

    /** Provisions one change of Bob's groups and gives back its attribute request. */
    ProvisioningPlan.AttributeRequest changeBobsGroups(ProvisioningPlan.Operation op, String group) throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        req.setNativeIdentity(BOB);
        req.add(new ProvisioningPlan.AttributeRequest("Groups", op, group));
        plan.add(req);
        connector().provision(plan);
        // After provisioning, the outcome of the change is read from the attribute request itself,
        // not from the plan's overall result.
        return req.getAttributeRequests().get(0);
    }

    /** The objects of an iteration; the connector hands out null between two sites' groups. */
    static List<ResourceObject> all(CloseableIterator<ResourceObject> it) {
        List<ResourceObject> objects = new ArrayList<ResourceObject>();
        while (it.hasNext()) {
            ResourceObject o = it.next();
            // Null entries mark the step from one site's groups to the next and carry no object.
            if (o != null) {
                objects.add(o);
            }
        }
        it.close();
        return objects;
    }

    static List<String> identities(List<ResourceObject> objects) {
        List<String> ids = new ArrayList<String>();
        // Keeps iteration order, so callers can compare order as well as content.
        objects.forEach(o -> ids.add(o.getIdentity()));
        return ids;
    }

    @Test
    void testConnectionGetsATokenWithTheRefreshTokenAndKeepsTheNewOne() throws Exception {
        connector().testConfiguration();
        // After a successful test the app no longer holds the refresh token it started with, so
        // the new one must have been written back into the attributes.
        assertNotEquals("spo-refresh-1", app.getAttributes().get("refresh_token"));
        app.setAttribute("refresh_token", "unknown");
        assertThrows(ConnectorException.class, () -> connector().testConfiguration());
    }

    @Test
    void testConnectionRefusesAWrongClientSecretWithoutUsingUpTheRefreshToken() throws Exception {
        app.setAttribute("client_Secret", "wrong");
        // The refresh token is left as it was, so the second test with the right secret succeeds
        // only if the refused attempt did not spend it.
        assertThrows(ConnectorException.class, () -> connector().testConfiguration());
        app.setAttribute("client_Secret", "spo-secret");
        connector().testConfiguration();
    }

    @Test
    void testConnectionGetsATokenForTheDomainsTenantWithTheClientSecret() throws Exception {
        useTenantDomain("CLIENT_CREDENTIALS");
        connector().testConfiguration();
    }

    @Test
    void testConnectionGetsATokenWithAnAssertionSignedByTheClientsCertificate() throws Exception {
        useTenantDomain("CERTIFICATE_CREDENTIALS");
        // Certificate and PKCS#8-encoded private key in PEM form. The seed's spo-client
        // certificate is the same one, so the service can check the signed assertion.
        app.setAttribute("clientCertificate", pem("CERTIFICATE", store().getCertificate("spo").getEncoded()));
        app.setAttribute("private_key", pem("PRIVATE KEY", store().getKey("spo", STORE_PASSWORD.toCharArray()).getEncoded()));
        app.setAttribute("privateKeyPassword", STORE_PASSWORD);
        connector().testConfiguration();
    }

    @Test
    void aggregatesAccountsOfEverySiteTheSearchFinds() throws Exception {
        useTenantDomain("CLIENT_CREDENTIALS");
        List<ResourceObject> accounts = all(connector().iterateObjects("account", null, null));
        assertEquals(Arrays.asList("i:0#.f|membership|alice@contoso.com", BOB, "i:0#.f|membership|carol@contoso.com"),
                identities(accounts));
        // SiteCollections has no fixed order, so it is compared as a set; the second account
        // belongs to both sites.
        assertEquals(new HashSet<String>(Arrays.asList(site + "finance", site + "hr")),
                new HashSet<String>(accounts.get(1).getStringList("SiteCollections")));
    }

    @Test
    void aggregatesGroupsOfEverySiteTheSearchFinds() throws Exception {
        useTenantDomain("CLIENT_CREDENTIALS");
        // A group's identity is its site URL followed by _api/Web/SiteGroups/GetById(n).
        assertEquals(new HashSet<String>(Arrays.asList(site + "hr/_api/Web/SiteGroups/GetById(3)",
                site + "hr/_api/Web/SiteGroups/GetById(4)", site + "finance/_api/Web/SiteGroups/GetById(5)")),
                new HashSet<String>(identities(all(connector().iterateObjects("group", null, null)))));
    }

    @Test
    void partitionsCarryEverySiteTheSearchFinds() throws Exception {
        useTenantDomain("CLIENT_CREDENTIALS");
        O365SharepointOnlineConnector connector = connector();
        // Partitions made under tenant search carry every found site in SiteCollections, and the
        // second partition yields only BOB.
        Partition b = connector.getIteratorPartitions("account", 0, null, null).get(1);
        assertEquals(new HashSet<String>(Arrays.asList(site + "finance", site + "hr")), b.getAttribute("SiteCollections"));
        assertEquals(Arrays.asList(BOB), identities(all(connector.iterateObjects(b))));
    }

    @Test
    @Timeout(30) // a refused search would be asked again for ever
    void aRefusedSiteSearchEndsTheAggregation() throws Exception {
        useTenantDomain("CLIENT_CREDENTIALS");
        // Every following request is refused with 403. iterateObjects throws before returning an
        // iterator, so the site search runs when the iteration is created.
        standIn.failNext(403, Integer.MAX_VALUE);
        assertThrows(ConnectorException.class, () -> connector().iterateObjects("account", null, null));
    }

    @Test
    void aGroupPageThatFailsFailsTheAggregation() throws Exception {
        // The iterator is created before the failures start, so they surface while pages are read.
        // That is why the failure arrives as an unchecked exception from the iterator.
        CloseableIterator<ResourceObject> groups = connector().iterateObjects("group", null, null);
        // throttled past the retries
        standIn.failNext(429, Integer.MAX_VALUE);
        assertThrows(RuntimeException.class, () -> all(groups));
    }

    @Test
    void aggregatesAccountsOfAllSitesAsOneWithoutExcludedUsers() throws Exception {
        // Without useTenantDomain the sites come from spo-app.json over HTTP, and the excluded
        // users from that setup are absent from the three accounts.
        List<ResourceObject> accounts = all(connector().iterateObjects("account", null, null));
        assertEquals(Arrays.asList("i:0#.f|membership|alice@contoso.com", BOB, "i:0#.f|membership|carol@contoso.com"),
                identities(accounts));
        assertEquals(new HashSet<String>(Arrays.asList(site + "finance", site + "hr")),
                new HashSet<String>(accounts.get(1).getStringList("SiteCollections")));
        // Unlike SiteCollections, AdminOfSites lists only the one site where the account is an
        // administrator.
        assertEquals(Arrays.asList(site + "finance"), accounts.get(1).getStringList("AdminOfSites"));
    }

    @Test
    void aggregatesGroupsWithTheirAzureAdGroups() throws Exception {
        List<ResourceObject> groups = all(connector().iterateObjects("group", null, null));
        assertEquals(3, groups.size());
        ResourceObject members = groups.stream().filter(g -> "HR Members".equals(g.getString("Title"))).findFirst().get();
        // Display names combine the group's Title with its site URL in brackets, so same-titled
        // groups on different sites stay distinct.
        assertEquals("HR Members [" + site + "hr]", members.getDisplayName());
        // Each entry is the Azure AD group's name followed by its claim identity in brackets.
        assertEquals(Arrays.asList("HR Team [c:0t.c|tenant|5f1c2a7e-hr-team]"), members.getStringList("Azure AD Groups"));
        assertEquals("Everyone", members.getString("OnlyAllowMembersViewMembership"));
    }

    @Test
    void aggregatesOnePartitionOfAccounts() throws Exception {
        O365SharepointOnlineConnector connector = connector();
        Partition b = connector.getIteratorPartitions("account", 0, null, null).get(1);
        assertEquals("ACCOUNT partition 2. Filter = B", b.getName());
        assertEquals(Arrays.asList(BOB), identities(all(connector.iterateObjects(b))));
    }

    @Test
    void defaultPartitionsTogetherGiveEveryAccount() throws Exception {
        ProvisioningPlan create = plan("spo-create-account-plan.json");
        // Gives the new account a user name of its own, so the partitions are checked against an
        // account that is not in the seed.
        create.getAccountRequests().get(0).getAttributeRequest("userName").setValue("walter@contoso.com");
        connector().provision(create);
        O365SharepointOnlineConnector connector = connector();
        List<String> partitioned = new ArrayList<String>();
        for (Partition p : connector.getIteratorPartitions("account", 0, null, null)) {
            partitioned.addAll(identities(all(connector.iterateObjects(p))));
        }
        // Compared as ordered lists, so the partitions together must return every account, none
        // twice, in the same order as one full iteration.
        assertEquals(identities(all(connector().iterateObjects("account", null, null))), partitioned);
    }

    @Test
    void getOfAnUnknownAccountIsNotFound() throws Exception {
        assertThrows(ObjectNotFoundException.class,
                () -> connector().getObject("account", "i:0#.f|membership|nobody@contoso.com", null));
    }

    @Test
    void getsOneAccountFromEverySite() throws Exception {
        ResourceObject bob = connector().getObject("account", BOB, null);
        assertEquals("Bob Brown", bob.getDisplayName());
        assertTrue(bob.getStringList("Groups").containsAll(Arrays.asList(
                site + "hr/_api/Web/SiteGroups/GetById(3)", site + "finance/_api/Web/SiteGroups/GetById(5)")));
        assertEquals(Arrays.asList(site + "finance"), bob.getStringList("AdminOfSites"));
    }

    @Test
    void aggregatesAfterALookupWhoseTokenFailed() throws Exception {
        O365SharepointOnlineConnector connector = connector();
        // The secret is changed on the app this connector was built from, so the same instance
        // sees first the wrong and then the restored value. The aggregation shows that the failed
        // token fetch leaves nothing behind that breaks later calls.
        app.setAttribute("client_Secret", "wrong");
        assertThrows(ConnectorException.class, () -> connector.getObject("account", BOB, null));
        app.setAttribute("client_Secret", "spo-secret");
        assertEquals(3, all(connector.iterateObjects("account", null, null)).size());
    }

    @Test
    void getsOneGroup() throws Exception {
        ResourceObject group = connector().getObject("group", site + "finance/_api/Web/SiteGroups/GetById(5)", null);
        assertEquals("Finance Members", group.getString("Title"));
        assertEquals("Yes", group.getString("AllowRequestToJoinLeave"));
    }

    @Test
    void createsAnAccountByAddingItToGroups() throws Exception {
        ProvisioningResult result = connector().provision(plan("spo-create-account-plan.json"));
        assertEquals(ProvisioningResult.STATUS_COMMITTED, result.getStatus());
        assertEquals("i:0#.f|membership|dave@contoso.com", result.getObject().getIdentity());
        // The create plan adds the new account to two groups, and the result's object reflects
        // both memberships.
        assertEquals(2, result.getObject().getStringList("Groups").size());
    }

    @Test
    void addsAndRemovesGroupMemberships() throws Exception {
        connector().provision(plan("spo-membership-plan.json"));
        assertEquals(Arrays.asList(site + "hr/_api/Web/SiteGroups/GetById(3)", site + "hr/_api/Web/SiteGroups/GetById(4)"),
                connector().getObject("account", BOB, null).getStringList("Groups"));
    }

    @Test
    void createsAGroup() throws Exception {
        ResourceObject group = connector().provision(plan("spo-create-group-plan.json")).getObject();
        assertEquals("HR Visitors [" + site + "hr]", group.getDisplayName());
        // The identity in the provisioning result can be used for a lookup, which returns the
        // description the plan set.
        assertEquals("Readers of the HR site", connector().getObject("group", group.getIdentity(), null).getString("Description"));
    }

    @Test
    void modifiesAGroup() throws Exception {
        connector().provision(plan("spo-modify-group-plan.json"));
        ResourceObject group = connector().getObject("group", site + "finance/_api/Web/SiteGroups/GetById(5)", null);
        assertEquals("Finance team", group.getString("Description"));
        assertEquals("Group Members", group.getString("AllowMembersEditMembership"));
        assertEquals("Yes", group.getString("AutoAcceptRequestToJoinLeave"));
    }

    @Test
    void deletesAGroup() throws Exception {
        connector().provision(plan("spo-delete-group-plan.json"));
        assertThrows(ObjectNotFoundException.class,
                () -> connector().getObject("group", site + "hr/_api/Web/SiteGroups/GetById(4)", null));
    }

    @Test
    void refusesToDeleteEnableOrDisableAnAccount() throws Exception {
        for (String op : Arrays.asList("Delete", "Enable", "Disable")) {
            ConnectorException e = assertThrows(ConnectorException.class,
                    () -> connector().provision(plan("spo-" + op.toLowerCase() + "-account-plan.json")));
            // The message is checked exactly for each refused operation, including its capitalised
            // name.
            assertEquals(op + " operation is not supported by the connector", e.getMessage());
        }
    }

    @Test
    void refusesASetOfGroupsWithoutChangingTheMemberships() throws Exception {
        ProvisioningPlan.AttributeRequest set = changeBobsGroups(ProvisioningPlan.Operation.Set, site + "hr/_api/Web/SiteGroups/GetById(4)");
        // The Set error is attached to the attribute request, and the membership count stays at
        // the seeded two.
        assertEquals("[error_Operation_Set_not_supported]", set.getResult().getErrors().toString());
        assertEquals(2, connector().getObject("account", BOB, null).getStringList("Groups").size());
    }

    @Test
    void reportsTheServiceErrorOfAMembershipAdd() throws Exception {
        ProvisioningPlan.AttributeRequest add = changeBobsGroups(ProvisioningPlan.Operation.Add, site + "hr/_api/Web/SiteGroups/GetById(99)");
        // The service's own error text is passed through into the attribute request's errors.
        assertTrue(add.getResult().getErrors().toString().contains("Group cannot be found."));
    }

    @Test
    void getsAnAccountWithANewTokenWhenTheServiceRefusesTheOldOne() throws Exception {
        // Restricting the lookup to one site keeps it to a single site's calls. Revoking after the
        // first lookup means the second one must get a fresh token to succeed.
        app.setAttribute("siteInclusionList", new ArrayList<String>(Arrays.asList(site + "hr")));
        O365SharepointOnlineConnector connector = connector();
        connector.getObject("account", BOB, null);
        standIn.revokeTokens();
        assertEquals("Bob Brown", connector.getObject("account", BOB, null).getDisplayName());
    }

    @Test
    void retriesAThrottledRead() throws Exception {
        // Only one 429 is sent, so a single retry is enough to return all three accounts.
        standIn.failNext(429, 1);
        assertEquals(3, identities(all(connector().iterateObjects("account", null, null))).size());
    }
}
