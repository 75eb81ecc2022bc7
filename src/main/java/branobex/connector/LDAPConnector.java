/*
 * Reads an LDAP directory through JNDI for the host: aggregation, single-object reads,
 * partitioning, group membership lookups and user authentication all start from the connection
 * settings built out of the application's attributes and from the search DNs configured for each
 * schema. An aggregation goes from iterateObjects to an LDAPIterator, which keeps one
 * ContainerIterator per search DN on a stack and searches them one at a time, page by page,
 * turning each entry into a resource object through buildObject; for accounts, buildObject also
 * runs a membership search for the account's groups. The connector and its iterators share state:
 * the container being searched (which sets the schema of delta objects), a membership connection
 * opened on first use, and a map of per-domain membership contexts, all released by
 * LDAPIterator.close. Delta iteration adds a lower bound on uSNChanged to every container's filter
 * and stores the server's highest committed number as the start of the next run.
 */
package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Connector for LDAP directories, on JNDI. It reads accounts and groups below the configured
 * search DNs, builds resource objects from the entries (group memberships included), and
 * authenticates users by searching them and binding as them. Directory-specific connectors
 * extend it and adjust the filters, schemas and objects through the protected hooks.
 *
 * Configuration attributes: host, port, user, password, useSSL, authorizationType,
 * searchDN or searchDNs (a list of maps with searchDN, iterateSearchFilter, searchScope,
 * groupMembershipSearchDN), searchScope, iterateSearchFilter, pageSize, groupMemberAttribute,
 * groupMembershipSearchDN, authSearchAttributes, deltaIterationMode, enableAutoPartitioning.
 * A value can be set for one object type only by prefixing its name with the type, e.g.
 * "group.searchDN".
 */
public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log _log = LogFactory.getLog(LDAPConnector.class);

    public static final String CONNECTOR_TYPE = "LDAP";

    public static final String ATTR_DN = "dn";
    public static final String ATTR_GROUPS = "groups";
    public static final String ATTR_OBJECT_CLASS = "objectClass";
    public static final String CONFIG_SEARCH_DN = "searchDN";
    public static final String CONFIG_SEARCH_DNS = "searchDNs";
    public static final String CONFIG_ITERATE_FILTER = "iterateSearchFilter";
    public static final String CONFIG_SEARCH_SCOPE = "searchScope";
    public static final String CONFIG_GROUP_MEMBER_ATTR = "groupMemberAttribute";
    public static final String CONFIG_GROUP_MEMBERSHIP_SEARCH_DN = "groupMembershipSearchDN";
    public static final String CONFIG_PAGE_SIZE = "pageSize";
    /**
     * Matched against the root DSE's supportedControl values by isPagingSupported; a container
     * asks for paged results only when the server lists this value, and otherwise searches
     * unpaged.
     */
    public static final String PAGED_RESULTS_OID = "1.2.840.113556.1.4.319";
    /**
     * Option key and partition attribute that hold a partition context string as built by
     * getPartitionContext, e.g. "DN:ou=People,dc=corp Filter:(objectClass=person)";
     * LDAPIterator.init uses it to pick which containers to search.
     */
    public static final String OPTION_PARTITION_CTX = "partitionCtx";
    /**
     * Option key; only Boolean.TRUE turns an iteration into a delta iteration, so a string "true"
     * or any other value leaves it a full one.
     */
    public static final String OPTION_DELTA = "deltaAggregation";
    /**
     * Prefix of the connector state key; the object type is appended ("lastChangeNumber.account"),
     * so each object type keeps its own starting point for delta runs.
     */
    public static final String STATE_LAST_CHANGE_NUMBER = "lastChangeNumber";

    /**
     * Attributes whose values are binary and are given back as strings of their own form; the
     * GUIDs under these spellings, which the AD connector's binary attributes use too.
     */
    private static final List<String> GUID_ATTRS = Arrays.asList("objectguid", "msExchMailboxGuid");
    /**
     * Binary SID attributes, turned into their S-... string form by SIDToString; names are
     * compared ignoring case, as with GUID_ATTRS.
     */
    private static final List<String> SID_ATTRS = Arrays.asList("objectSid", "sIDHistory");

    /** Kinds of delta aggregation: changes found through the entries' update sequence number. */
    public enum DeltaIterationMode {
        USN_CHANGE
    }

    /**
     * Random number per connector instance, put in front of log and error messages so the lines of
     * one connector can be told apart from those of another.
     */
    protected int _requestID;
    /**
     * Null until initializeDeltaIterationMode finds a recognised deltaIterationMode setting; while
     * it stays null, a delta request runs as a full iteration.
     */
    protected DeltaIterationMode _deltaIterationMode;
    protected boolean isDeltaForGroup;
    /**
     * Set by disableConnectionPooling; while false, getConnectionSettings asks JNDI for pooled
     * connections.
     */
    private boolean _connectionPoolingDisabled;
    /**
     * Zero or less means no paging. Each ContainerIterator copies this value when it is built, so
     * setPageSize affects only containers built afterwards.
     */
    private int _pageSize;
    /**
     * The container the active LDAPIterator is searching; buildDeltaObject takes its schema from
     * here and falls back to the account schema when none is set.
     */
    private ContainerIterator _currenContainerIterator;
    /**
     * Opened on first use by getMembershipConnection and reused by every membership search until
     * closeContextForGetObjects closes it and sets it back to null.
     */
    private LdapContext _membershipConnection;
    /**
     * Membership contexts keyed by domain DN, filled by getContextFromMembershipContextMap and
     * closed and emptied by closeContextForGetObjects.
     */
    private final Map<String, LdapContext> _membershipContextMap = new HashMap<String, LdapContext>();
    /**
     * Contexts that closeContextForGetObjects closes and then clears.
     */
    private final List<LdapContext> _getObjectContexts = new ArrayList<LdapContext>();

    public LDAPConnector(Application application) {
        super(application);
        // nextInt(Integer.MAX_VALUE) gives 0 up to Integer.MAX_VALUE - 1, so the id is never
        // negative.
        _requestID = new java.util.Random().nextInt(Integer.MAX_VALUE);
        // The page size is fixed here at construction; a later change to the attribute is not seen
        // unless setPageSize is called.
        _pageSize = getIntAttribute(CONFIG_PAGE_SIZE);
    }

    public int get_requestID() {
        return _requestID;
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    ///////////////////////////////////////////////////////////////////////
    // Defaults offered to a new application
    ///////////////////////////////////////////////////////////////////////

    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<Schema>();
        Schema account = new Schema();
        account.setObjectType("account");
        account.setNativeObjectType("inetOrgPerson");
        account.setIdentityAttribute(ATTR_DN);
        account.setDisplayAttribute("cn");
        // Of the account's plain attributes only objectClass is multi-valued; dn is listed too
        // because it is the identity attribute.
        for (String name : new String[] { ATTR_DN, "cn", "uid", "sn", "givenName", "mail", "objectClass" }) {
            AttributeDefinition def = new AttributeDefinition(name, AttributeDefinition.TYPE_STRING, name);
            def.setMultiValued("objectClass".equals(name));
            account.addAttributeDefinition(def);
        }
        // groups is not read from LDAP: getAttributesToRetrieve leaves it out for accounts and
        // buildObject fills it from a membership search, which is why it is an entitlement that
        // points at the group schema.
        AttributeDefinition groups = new AttributeDefinition(ATTR_GROUPS, AttributeDefinition.TYPE_STRING,
                "DNs of the groups the account is a member of");
        groups.setMultiValued(true);
        groups.setEntitlement(true);
        groups.setSchemaObjectType("group");
        account.addAttributeDefinition(groups);
        schemas.add(account);

        Schema group = new Schema();
        group.setObjectType("group");
        group.setNativeObjectType("groupOfUniqueNames");
        group.setIdentityAttribute(ATTR_DN);
        group.setDisplayAttribute("cn");
        for (String name : new String[] { ATTR_DN, "cn", "description", "uniqueMember" }) {
            AttributeDefinition def = new AttributeDefinition(name, AttributeDefinition.TYPE_STRING, name);
            // uniqueMember is the only multi-valued group attribute, and it is the member
            // attribute the membership search uses when groupMemberAttribute is unset.
            def.setMultiValued("uniqueMember".equals(name));
            group.addAttributeDefinition(def);
        }
        schemas.add(group);
        return schemas;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "Directory server host", true));
        // 389 is the plain LDAP port; getConnectionSettings also falls back to 389, or to 636 with
        // useSSL, when the port is zero or less.
        config.add(new AttributeDefinition("port", "int", "Directory server port", true, "389"));
        config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "DN to bind as"));
        config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Password of the bind DN"));
        config.add(new AttributeDefinition("useSSL", AttributeDefinition.TYPE_BOOLEAN, "Connect over TLS (ldaps)"));
        config.add(new AttributeDefinition("authorizationType", AttributeDefinition.TYPE_STRING, "simple or none", false, "simple"));
        config.add(new AttributeDefinition(CONFIG_SEARCH_DN, AttributeDefinition.TYPE_STRING, "Base DN of the searches", true));
        config.add(new AttributeDefinition(CONFIG_SEARCH_SCOPE, AttributeDefinition.TYPE_STRING, "SUBTREE, ONELEVEL or OBJECT", false, "SUBTREE"));
        // Zero turns paging off: ContainerIterator.init then keeps its page size at 0 and
        // checkForMorePagesOrVirtualPages returns false at once.
        config.add(new AttributeDefinition(CONFIG_PAGE_SIZE, "int", "Page size of searches (0: no paging)", false, "500"));
        config.add(new AttributeDefinition(CONFIG_GROUP_MEMBER_ATTR, AttributeDefinition.TYPE_STRING, "Member attribute of groups", false, "uniqueMember"));
        return config;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        // PASSWORD is added to the parent's list only when it is not there yet, so the feature
        // never appears twice.
        List<Application.Feature> features = super.getSupportedFeatures();
        if (!features.contains(Application.Feature.PASSWORD)) {
            features.add(Application.Feature.PASSWORD);
        }
        return features;
    }

    ///////////////////////////////////////////////////////////////////////
    // Configuration
    ///////////////////////////////////////////////////////////////////////

    /** A setting for one schema: "objectType.name" when set, else the application-wide name. */
    public Object getSchemaConfig(Schema schema, String name) {
        // For schema "group" and name "searchScope" this reads "group.searchScope" first; only a
        // null value falls through to "searchScope", so even an empty string set for the type
        // wins.
        if (schema != null && schema.getObjectType() != null) {
            Object value = getAttribute(schema.getObjectType() + "." + name);
            if (value != null) {
                return value;
            }
        }
        return getAttribute(name);
    }

    /** The search DNs of a schema: the entries of searchDNs, else one built from searchDN. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getSearchDNs(Schema schema) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        String type = (schema == null) ? null : schema.getObjectType();
        // settings of the object type come before the application-wide ones
        Object dns = getAttribute(type + "." + CONFIG_SEARCH_DNS);
        Object dn = getAttribute(type + "." + CONFIG_SEARCH_DN);
        // The application-wide pair is read only when neither typed key is set: with
        // "group.searchDN" set and "group.searchDNs" unset, the typed DN is used even if an
        // application-wide searchDNs list exists.
        if (dns == null && dn == null) {
            dns = getAttribute(CONFIG_SEARCH_DNS);
            dn = getAttribute(CONFIG_SEARCH_DN);
        }
        // Map entries are copied, so callers can add keys to them without changing the
        // configuration; any other non-null entry becomes a map holding only its text as searchDN.
        if (dns instanceof Collection) {
            for (Object o : (Collection<Object>) dns) {
                if (o instanceof Map) {
                    result.add(new HashMap<String, Object>((Map<String, Object>) o));
                } else if (o != null) {
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put(CONFIG_SEARCH_DN, o.toString());
                    result.add(m);
                }
            }
        }
        // The single searchDN counts only when the list gave no entries, e.g. when searchDNs is
        // empty or is not a collection.
        if (result.isEmpty()) {
            if (dn != null) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put(CONFIG_SEARCH_DN, dn.toString());
                result.add(m);
            }
        }
        return result;
    }

    /** The first search DN of the schema. */
    public String getBaseDN(Schema schema) throws ConnectorException {
        // The first entry in configuration order is the base; an entry map without a searchDN key
        // gives null here.
        List<Map<String, Object>> dns = getSearchDNs(schema);
        if (dns.isEmpty()) {
            throw new InvalidConfigurationException("No search DN is configured for "
                    + (schema == null ? null : schema.getObjectType()));
        }
        return (String) dns.get(0).get(CONFIG_SEARCH_DN);
    }

    /** The configured primary group search DN (primaryGroupSearchDN), if any. */
    protected String getPrimarySearchDN() {
        return getStringAttribute("primaryGroupSearchDN");
    }

    public boolean isDomainSettingDefined() {
        List<?> settings = getListAttribute("domainSettings");
        return settings != null && !settings.isEmpty();
    }

    public int getPageSize() {
        return _pageSize;
    }

    public void setPageSize(int pageSize) {
        _pageSize = pageSize;
    }

    protected void disableConnectionPooling() {
        _connectionPoolingDisabled = true;
    }

    protected boolean isConnectionPoolingDisabled() {
        return _connectionPoolingDisabled;
    }

    /** Whether the native type is the account schema's native type (or a person class). */
    protected boolean isUserType(String nativeType) {
        if (nativeType == null) {
            return false;
        }
        Schema account = getAccountSchemaQuietly();
        // The configured account native type is matched first, ignoring case; then the fixed
        // person classes, lowercased with Locale.ROOT so that the default locale cannot change the
        // comparison.
        if (account != null && nativeType.equalsIgnoreCase(account.getNativeObjectType())) {
            return true;
        }
        return Arrays.asList("person", "organizationalperson", "inetorgperson", "user")
                .contains(nativeType.toLowerCase(Locale.ROOT));
    }

    private Schema getAccountSchemaQuietly() {
        try {
            // A missing account schema becomes null, so isUserType falls back to the fixed class
            // names alone.
            return getSchema("account", false);
        } catch (SchemaNotDefinedException e) {
            return null;
        }
    }

    /** The schema of the object a request is about. */
    public Schema getSchema(AbstractRequest request) throws SchemaNotDefinedException {
        // A request that is not an ObjectRequest, and an ObjectRequest without a type, is treated
        // as being about an account.
        String type = (request instanceof ObjectRequest) ? request.getType() : "account";
        return getSchema(type == null ? "account" : type);
    }

    /** The schema of the request's object, defaulting to the given type. */
    public Schema getSchema(AbstractRequest request, String defaultType) throws SchemaNotDefinedException {
        String type = (request instanceof ObjectRequest) ? request.getType() : null;
        return getSchema(type == null ? defaultType : type, false);
    }

    /** The values a request sets, by attribute name; several values of a name form a list. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMultiValuedParameters(AbstractRequest request, String objectType) {
        // LinkedHashMap keeps the attribute names in the order of the attribute requests.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (request == null || request.getAttributeRequests() == null) {
            return values;
        }
        for (AttributeRequest req : request.getAttributeRequests()) {
            Object value = req.getValue();
            Object old = values.get(req.getName());
            // A null value counts as absent, so a later request for the same name replaces it.
            // Otherwise values are merged into a new list with collections flattened: mail=a then
            // mail=[b, c] gives [a, b, c].
            if (old == null) {
                values.put(req.getName(), value);
            } else {
                List<Object> list = (old instanceof Collection) ? new ArrayList<Object>((Collection<Object>) old) : new ArrayList<Object>(Arrays.asList(old));
                if (value instanceof Collection) {
                    list.addAll((Collection<Object>) value);
                } else {
                    list.add(value);
                }
                values.put(req.getName(), list);
            }
        }
        return values;
    }

    ///////////////////////////////////////////////////////////////////////
    // Connection
    ///////////////////////////////////////////////////////////////////////

    public Hashtable<String, Object> getConnectionSettings() throws ConnectorException {
        // A stored password is decrypted before use; a null one stays null and is sent as the
        // empty string when a user is set.
        String password = getStringAttribute("password");
        if (password != null) {
            password = getDecryptedAttributeValue(password);
        }
        return getConnectionSettings(getStringAttribute("user"), password);
    }

    /** The JNDI environment to bind as the given user (anonymous when the user is null). */
    public Hashtable<String, Object> getConnectionSettings(String user, String password) throws ConnectorException {
        String host = getRequiredStringAttribute("host");
        boolean ssl = getBooleanAttribute("useSSL");
        int port = getIntAttribute("port");
        if (port <= 0) {
            port = ssl ? 636 : 389;
        }
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
        // Referrals are not followed; a search that meets one can end with PartialResultException,
        // which hasMore reads as the end of the results.
        env.put(Context.REFERRAL, "ignore");
        // These attributes come back as byte arrays, which convertValue turns into GUID, SID or
        // base64 strings; all others arrive as text.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid sIDHistory msExchMailboxGuid");
        if (ssl) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            // The socket factory is given by class name, so JNDI creates its own instance of it
            // for the TLS connection.
            env.put("java.naming.ldap.factory.socket", LDAPCustomSSLSocketFactory.class.getName());
        }
        String authType = getStringAttribute("authorizationType");
        // An empty user or authorizationType "none" gives an anonymous bind and drops the
        // credentials; otherwise the configured type is used, simple when none is set.
        if (user != null && !user.isEmpty() && !"none".equalsIgnoreCase(authType)) {
            env.put(Context.SECURITY_AUTHENTICATION, authType == null || authType.isEmpty() ? "simple" : authType);
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        if (!isConnectionPoolingDisabled()) {
            // Pooling is asked for by default; authenticate removes this key again so a user's own
            // bind does not share pooled connections.
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }
        return env;
    }

    public LdapContext connect() throws ConnectorException {
        return connect(getConnectionSettings());
    }

    protected LdapContext connect(Hashtable<String, Object> env) throws ConnectorException {
        try {
            return new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            throw new AuthenticationFailedException("Bind as " + env.get(Context.SECURITY_PRINCIPAL)
                    + " failed: " + e.getMessage(), e);
        } catch (NamingException e) {
            throw new ConnectionFailedException("Failed to connect to " + env.get(Context.PROVIDER_URL)
                    + ": " + e.getMessage(), e);
        }
    }

    /** A context for a domain: the connector's own connection here. */
    public LdapContext createContextForDN(String domainDN) throws ConnectorException {
        // The domain DN is not looked at here: each call opens a new connection with the
        // connector's own settings, and the caller must close it.
        return connect();
    }

    /** One context per configured domain setting (domainDN, user, password), keyed by domain DN. */
    @SuppressWarnings("unchecked")
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(boolean removeSpaces)
            throws GeneralException, ConnectorException {
        Map<String, LdapContext> map = new HashMap<String, LdapContext>();
        List<Object> settings = getListAttribute("domainSettings");
        if (settings == null) {
            return map;
        }
        for (Object o : settings) {
            // Entries that are not maps, or that have no domainDN, are skipped without an error.
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> setting = (Map<String, Object>) o;
            String domainDN = (String) setting.get("domainDN");
            if (domainDN == null) {
                continue;
            }
            String user = (String) setting.get("user");
            String password = (String) setting.get("password");
            // Without a user in the setting the connector's own credentials are used; with one,
            // the setting's password is decrypted and used for that domain alone.
            LdapContext ctx = (user == null) ? connect() : connect(getConnectionSettings(user, getDecryptedAttributeValue(password)));
            String key = removeSpaces ? removeSpacesFromDNWithoutCaseChange(domainDN) : domainDN;
            // Keys are lowercased, and with removeSpaces also stripped of spaces around ',' and
            // '=', so DNs that differ in case or spacing find the same context.
            map.put(key.toLowerCase(Locale.ROOT), ctx);
        }
        return map;
    }

    /** The context of the domain containing the DN (the longest matching domain key). */
    public LdapContext getContextForDN(Map<String, LdapContext> domainDNToCtxMap, String DN) throws ConnectorException {
        if (domainDNToCtxMap == null || DN == null) {
            return null;
        }
        // Both sides are normalised the same way; a key matches when it equals the DN or ends it
        // after a comma, and the longest one wins: for cn=a,ou=x,dc=corp,dc=com the key
        // dc=corp,dc=com beats dc=com, while dc=corp,dc=com never matches dc=mycorp,dc=com.
        String dn = removeSpacesFromDNWithoutCaseChange(DN).toLowerCase(Locale.ROOT);
        String best = null;
        for (String key : domainDNToCtxMap.keySet()) {
            String k = removeSpacesFromDNWithoutCaseChange(key).toLowerCase(Locale.ROOT);
            if ((dn.equals(k) || dn.endsWith("," + k)) && (best == null || k.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : domainDNToCtxMap.get(best);
    }

    public LdapContext getMembershipConnection() throws ConnectorException {
        // Opened once and shared by all membership searches of the connector;
        // closeContextForGetObjects closes it and sets it to null, so the next call reconnects.
        if (_membershipConnection == null) {
            _membershipConnection = connect();
        }
        return _membershipConnection;
    }

    public Map<String, LdapContext> getDomainSettingContextMapForMembership() {
        return _membershipContextMap;
    }

    /** The membership context of the DN's domain, opened and kept in the map on first use. */
    public LdapContext getContextFromMembershipContextMap(String dn) throws ConnectorException {
        LdapContext ctx = getContextForDN(_membershipContextMap, dn);
        if (ctx == null && dn != null) {
            // On a miss the DN's trailing dc= components name the domain and a new context is
            // stored under them; later DNs of the same domain find it through getContextForDN,
            // which normalises both sides.
            String domainDN = getDomainDNFromSearchDN(dn);
            ctx = createContextForDN(domainDN);
            _membershipContextMap.put(domainDN, ctx);
        }
        return ctx;
    }

    public void closeContext(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                // A failure to close is only logged at debug level, so cleanup in finally blocks
                // never hides the exception that is already on its way.
                _log.debug(_requestID + " Failed to close context: " + e.getMessage());
            }
        }
    }

    public void closeContextForDomains(Map<String, LdapContext> domainContextMap) {
        if (domainContextMap != null) {
            for (LdapContext ctx : domainContextMap.values()) {
                closeContext(ctx);
            }
            // The map is cleared too, so closed contexts are never handed out again.
            domainContextMap.clear();
        }
    }

    /** Closes the contexts opened for single-object reads and for membership lookups. */
    public void closeContextForGetObjects() {
        for (LdapContext ctx : _getObjectContexts) {
            closeContext(ctx);
        }
        _getObjectContexts.clear();
        // Setting the field to null makes getMembershipConnection open a new connection on its
        // next call.
        closeContext(_membershipConnection);
        _membershipConnection = null;
        closeContextForDomains(_membershipContextMap);
    }

    public void closeEnumeration(NamingEnumeration<?> e) {
        if (e != null) {
            try {
                e.close();
            } catch (NamingException ex) {
                _log.debug(_requestID + " Failed to close search results: " + ex.getMessage());
            }
        }
    }

    /** Whether more results follow; a referral left unfollowed ends the results. */
    public boolean hasMore(NamingEnumeration<?> e) throws NamingException {
        try {
            // A null enumeration counts as having no results.
            return e != null && e.hasMore();
        } catch (PartialResultException ex) {
            return false;
        }
    }

    public String getURLFromContext(LdapContext ctx) {
        try {
            Object url = (ctx == null) ? null : ctx.getEnvironment().get(Context.PROVIDER_URL);
            return url == null ? null : url.toString();
        } catch (NamingException e) {
            return null;
        }
    }

    public String getHostFromContext(LdapContext ctx) {
        String url = getURLFromContext(ctx);
        if (url == null) {
            return null;
        }
        String s = url.replaceFirst("^ldaps?://", "");
        int end = s.indexOf(':') >= 0 ? s.indexOf(':') : (s.indexOf('/') >= 0 ? s.indexOf('/') : s.length());
        return s.substring(0, end);
    }

    /** A new context with the same environment, without the request controls of the given one. */
    protected DirContext getNewInstance(DirContext dirContext) throws Exception {
        if (dirContext instanceof LdapContext) {
            // newInstance(null) keeps the environment but starts with no request controls, so each
            // container can set its own paging control without touching another's.
            return ((LdapContext) dirContext).newInstance(null);
        }
        return new InitialLdapContext(dirContext.getEnvironment(), null);
    }

    public boolean isRetryRequired(Exception ex) {
        // Only connection-level failures count: a dropped connection or an unavailable server.
        // Other naming errors, such as a bad filter, do not.
        return ex instanceof CommunicationException || ex instanceof ServiceUnavailableException;
    }

    public boolean isPagingSupported(LdapContext ctx) {
        try {
            // The empty name reads the root DSE; any failure while reading it counts as no paging,
            // so the search then runs unpaged.
            Attributes attrs = ctx.getAttributes("", new String[] { "supportedControl" });
            Attribute controls = attrs.get("supportedControl");
            return controls != null && controls.contains(PAGED_RESULTS_OID);
        } catch (NamingException e) {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Names and values
    ///////////////////////////////////////////////////////////////////////

    /** The DN as a one-component JNDI name, so that '/' in it is not taken as a separator. */
    public CompositeName getCompositeName(String dn) throws InvalidNameException {
        CompositeName name = new CompositeName();
        // A null or empty DN gives an empty name, which addresses the root of the context.
        if (dn != null && !dn.isEmpty()) {
            name.add(dn);
        }
        return name;
    }

    /** The DN as a name relative to the context's own base (the context here has none). */
    public CompositeName getCompositeName(String dn, LdapContext ctx) throws InvalidNameException {
        // The context is not used here; the DN is always taken whole.
        return getCompositeName(dn);
    }

    /** The domain part of a DN: its trailing dc= components. */
    public String getDomainDNFromSearchDN(String searchDN) {
        if (searchDN == null) {
            return null;
        }
        try {
            // LdapName lists RDNs from the rightmost one, so the loop walks the dc= components
            // from the end and stops at the first other type; each is put in front to rebuild them
            // in DN order: cn=a,ou=x,dc=corp,dc=com gives dc=corp,dc=com. A DN with no trailing
            // dc= gives an empty string, and one that cannot be parsed comes back unchanged.
            List<Rdn> rdns = new LdapName(searchDN).getRdns();
            StringBuilder sb = new StringBuilder();
            for (Rdn rdn : rdns) {
                if (!"dc".equalsIgnoreCase(rdn.getType())) {
                    break;
                }
                sb.insert(0, sb.length() == 0 ? rdn.toString() : rdn.toString() + ",");
            }
            return sb.toString();
        } catch (NamingException e) {
            return searchDN;
        }
    }

    protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
        // Whitespace around ',' and '=' and at both ends is removed while case is kept: "CN = a ,
        // DC=x" becomes "CN=a,DC=x".
        return strDN == null ? null : strDN.replaceAll("\\s*,\\s*", ",").replaceAll("\\s*=\\s*", "=").trim();
    }

    /** Escapes the characters RFC 4515 reserves in filter values. */
    public static String escapeLDAPSearchFilter(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each reserved character becomes a backslash and its two hex digits, so a*(b) becomes
        // a\2a\28b\29; every character is handled once, so an escape is never escaped again, and
        // all other characters are kept as they are.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Two hex digits of a byte value 0..255. */
    protected static String addLeadingZero(int k) {
        // Values 0 to 15 get a leading zero so each byte gives exactly two lowercase digits: 10
        // gives "0a", 171 gives "ab". Callers mask bytes with 0xff first so negative values never
        // reach here.
        return (k <= 0xF) ? "0" + Integer.toHexString(k) : Integer.toHexString(k);
    }

    /** The GUID in its registry form, e.g. {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx} (mixed-endian bytes). */
    public static String getObjectGUIDAsString(byte[] guid) {
        if (guid == null || guid.length != 16) {
            return null;
        }
        // Each entry is a byte index and -1 a hyphen: bytes 3 to 0, then 5 and 4, then 7 and 6 are
        // taken in reverse, and bytes 8 to 15 in order, giving groups of 8, 4, 4, 4 and 12 hex
        // digits that are then uppercased. Any length other than 16 gives null.
        int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
        StringBuilder sb = new StringBuilder("{");
        for (int i : order) {
            sb.append(i < 0 ? "-" : addLeadingZero(guid[i] & 0xff));
        }
        return sb.append('}').toString().toUpperCase(Locale.ROOT);
    }

    /** The bytes as an escaped filter value: \xx for each byte. */
    public static String getObjectAsBinaryString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Each byte becomes \xx in lowercase hex, so the bytes 0x01 and 0xAB give \01\ab,
                // which a filter such as (objectGUID=...) matches byte for byte. Null gives an
                // empty string.
                sb.append('\\').append(addLeadingZero(b & 0xff));
            }
        }
        return sb.toString();
    }

    /** The SID in its string form S-revision-authority-subauthorities. */
    public static String SIDToString(byte[] sid) {
        if (sid == null || sid.length < 8) {
            return null;
        }
        // Byte 0 is the revision, byte 1 the number of sub-authorities, bytes 2 to 7 a big-endian
        // authority, and from byte 8 on each sub-authority is four little-endian bytes read
        // unsigned: 01 01 00 00 00 00 00 05 12 00 00 00 gives S-1-5-18. Fewer than 8 bytes give
        // null.
        StringBuilder sb = new StringBuilder("S-").append(sid[0] & 0xff);
        long authority = 0;
        for (int i = 2; i <= 7; i++) {
            authority = (authority << 8) | (sid[i] & 0xff);
        }
        sb.append('-').append(authority);
        int count = sid[1] & 0xff;
        // The loop stops when fewer than four bytes remain, so a short SID yields the
        // sub-authorities that fit instead of an exception.
        for (int i = 0; i < count && 8 + i * 4 + 3 < sid.length; i++) {
            int off = 8 + i * 4;
            long sub = (sid[off] & 0xffL) | ((sid[off + 1] & 0xffL) << 8) | ((sid[off + 2] & 0xffL) << 16)
                    | ((sid[off + 3] & 0xffL) << 24);
            sb.append('-').append(sub);
        }
        return sb.toString();
    }

    /** The first value of the attribute as a string; null when absent. */
    public String getSingleLDAPAttrValue(Attributes attrs, String name) throws NamingException {
        Attribute attr = (attrs == null) ? null : attrs.get(name);
        if (attr == null || attr.size() == 0) {
            return null;
        }
        // Only the first value is read; a binary value is decoded as UTF-8 text, not converted the
        // way convertValue does it.
        Object value = attr.get();
        return (value instanceof byte[]) ? new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8)
                : String.valueOf(value);
    }

    /**
     * All values of an attribute too large to come back at once: the range-qualified form
     * (attr;range=low-*) is read block by block until the server marks the last one.
     */
    public List<String> retrieveAttrValUsingRanger(String dn, String attrName) throws ConnectorException {
        List<String> values = new ArrayList<String>();
        // read from a server of the entry's domain (the AD connector has one per domain setting)
        LdapContext ctx = createContextForDN(getDomainDNFromSearchDN(dn));
        // Starts at 0; each round asks for attr;range=low-* and the server answers with the block
        // it chooses to send, e.g. member;range=0-1499.
        int low = 0;
        try {
            while (true) {
                String ranged = attrName + ";range=" + low + "-*";
                Attributes attrs = ctx.getAttributes(getCompositeName(dn), new String[] { ranged });
                NamingEnumeration<? extends Attribute> all = attrs.getAll();
                Attribute found = null;
                while (all.hasMore()) {
                    Attribute a = all.next();
                    // The returned ID carries the range the server chose, so it is matched by name
                    // prefix, ignoring case; if several match, the last one is kept.
                    if (a.getID().toLowerCase(Locale.ROOT).startsWith(attrName.toLowerCase(Locale.ROOT))) {
                        found = a;
                    }
                }
                // No matching attribute means the entry has no further values, and what was read
                // so far is returned.
                if (found == null) {
                    return values;
                }
                for (int i = 0; i < found.size(); i++) {
                    values.add(String.valueOf(found.get(i)));
                }
                String id = found.getID();
                // An ID without a range, or one ending in -*, is the last block; otherwise the
                // next request starts after the returned upper bound, so member;range=0-1499 gives
                // low = 1500.
                if (!id.contains(";range=") || id.endsWith("-*")) {
                    return values;
                }
                low = Integer.parseInt(id.substring(id.lastIndexOf('-') + 1)) + 1;
            }
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read " + attrName + " of " + dn + ": " + e.getMessage(), e);
        } finally {
            // The context is closed after each call, so every ranged read opens its own connection
            // through createContextForDN.
            closeContext(ctx);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Searching
    ///////////////////////////////////////////////////////////////////////

    /** Runs a search between the preSearch and postSearch hooks. */
    public NamingEnumeration<SearchResult> search(DirContext context, Name name, String filter, SearchControls cons)
            throws NamingException {
        preSearch(context, name, filter, cons);
        // The enumeration is returned open, and the caller must close it with closeEnumeration;
        // postSearch runs once search has returned, before any result is read.
        NamingEnumeration<SearchResult> results = context.search(name, filter, cons);
        postSearch(context, name, filter, cons);
        return results;
    }

    /** Called before each search, e.g. to set request controls; nothing by default. */
    protected void preSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
        _log.debug(_requestID + " Searching " + name + " with filter " + filter);
    }

    /** Called after each search; nothing by default. */
    protected void postSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
    }

    /** SUBTREE (default), ONELEVEL or OBJECT, as a SearchControls scope. */
    protected int resolveScope(String scope) {
        if (scope == null) {
            return SearchControls.SUBTREE_SCOPE;
        }
        String s = scope.trim().toUpperCase(Locale.ROOT);
        // Matching is by prefix after trimming and uppercasing: "onelevel" and "ONE_LEVEL" give
        // one-level, "BASE" and anything starting with "OBJECT" give object scope, and any other
        // text, misspellings included, falls back to subtree.
        if (s.startsWith("ONE")) {
            return SearchControls.ONELEVEL_SCOPE;
        }
        if (s.startsWith("OBJECT") || s.equals("BASE")) {
            return SearchControls.OBJECT_SCOPE;
        }
        return SearchControls.SUBTREE_SCOPE;
    }

    /** The attributes to read for an object type: the schema's attributes that are stored in LDAP. */
    protected List<String> getAttributesToRetrieve(String objectType, Map<String, Object> options)
            throws ConnectorException {
        Schema schema = getSchema(objectType);
        List<String> attrs = new ArrayList<String>();
        for (AttributeDefinition def : schema.getAttributes()) {
            String name = def.getInternalOrName();
            // Skipped: the DN, which comes back as the entry's name rather than as an attribute,
            // an account's groups, filled by the membership search, and any internal name already
            // on the list.
            if (name != null && !ATTR_DN.equalsIgnoreCase(name) && !(isAccount(schema) && ATTR_GROUPS.equals(name))
                    && !attrs.contains(name)) {
                attrs.add(name);
            }
        }
        // objectClass is always asked for, because buildObject hands the entry's classes to the
        // membership lookup.
        if (!attrs.contains(ATTR_OBJECT_CLASS)) {
            attrs.add(ATTR_OBJECT_CLASS);
        }
        return attrs;
    }

    public SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        SearchControls ctls = new SearchControls();
        // The scope comes from "type.searchScope" or searchScope; LDAPIterator.init replaces it
        // for a search DN whose entry sets its own scope.
        ctls.setSearchScope(resolveScope((String) getSchemaConfig(getSchema(objectType), CONFIG_SEARCH_SCOPE)));
        List<String> attrs = getAttributesToRetrieve(objectType, options);
        ctls.setReturningAttributes(attrs.toArray(new String[attrs.size()]));
        // Only attributes come back, not Java objects for the entries.
        ctls.setReturningObjFlag(false);
        return ctls;
    }

    /** The filter matching every object of the native type. */
    protected String buildDefaultFilterString(String nativeType) throws ConnectorException, GeneralException {
        if (nativeType == null || nativeType.isEmpty()) {
            // An empty native type matches every entry.
            return "(objectClass=*)";
        }
        return "(objectClass=" + nativeType + ")";
    }

    /** The iteration filter of one search DN: its own, the schema's, else the default one. */
    protected String getIterateFilter(Schema schema, Map<String, Object> searchDN) throws ConnectorException {
        // Order of precedence: the search DN's own iterateSearchFilter, then the schema-level
        // setting, then (objectClass=<native type>); an empty string counts as unset at each step.
        String filter = (searchDN == null) ? null : (String) searchDN.get(CONFIG_ITERATE_FILTER);
        if (filter == null || filter.isEmpty()) {
            filter = (String) getSchemaConfig(schema, CONFIG_ITERATE_FILTER);
        }
        if (filter == null || filter.isEmpty()) {
            try {
                filter = buildDefaultFilterString(schema.getNativeObjectType());
            } catch (ConnectorException e) {
                // A ConnectorException goes on as it is and any other GeneralException is wrapped,
                // so callers handle ConnectorException only.
                throw e;
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
        }
        return filter;
    }

    /** Joins the configured filter and the caller's filter with AND. */
    protected String joinFilters(String base, String extra) {
        // (objectClass=person) with (cn=a*) gives (&(objectClass=person)(cn=a*)); when either side
        // is null or empty, the other is returned unchanged.
        if (extra == null || extra.isEmpty()) {
            return base;
        }
        if (base == null || base.isEmpty()) {
            return extra;
        }
        return "(&" + base + extra + ")";
    }

    /** Merges a search DN's own filter with an iteration filter for the same container. */
    public String joinSameContainerFilter(Map<String, String> searchdDnAttribMap, String searchDN, String iterateSearchFilter) {
        // The map is read with the search DN lowercased, so its keys must be lowercase, as those
        // from getIterateSearchFilterForDN are. Equal filters are kept once and different ones are
        // ORed: (a) and (b) give (|(a)(b)).
        String own = (searchdDnAttribMap == null || searchDN == null) ? null
                : searchdDnAttribMap.get(searchDN.toLowerCase(Locale.ROOT));
        if (own == null || own.isEmpty()) {
            return iterateSearchFilter;
        }
        if (iterateSearchFilter == null || iterateSearchFilter.isEmpty() || own.equals(iterateSearchFilter)) {
            return own;
        }
        return "(|" + own + iterateSearchFilter + ")";
    }

    /** The configured search DNs containing the object's DN and their filters, keyed by search DN. */
    public Map<String, String> getIterateSearchFilterForDN(String objectDN, String objectType) {
        Map<String, String> result = new HashMap<String, String>();
        Schema schema = getAccountSchemaOrType(objectType);
        if (objectDN == null || schema == null) {
            return result;
        }
        // Only the deepest search DN that contains the object is kept: for cn=u,ou=a,dc=c with
        // search DNs dc=c and ou=a,dc=c the second wins and the map holds one entry. Of two
        // equally long ones the first stays, keys are normalised and lowercased, and a filter that
        // cannot be built is stored as null.
        String dn = removeSpacesFromDNWithoutCaseChange(objectDN).toLowerCase(Locale.ROOT);
        int longest = -1;
        for (Map<String, Object> sdn : getSearchDNs(schema)) {
            String base = removeSpacesFromDNWithoutCaseChange((String) sdn.get(CONFIG_SEARCH_DN)).toLowerCase(Locale.ROOT);
            if ((dn.equals(base) || dn.endsWith("," + base)) && base.length() > longest) {
                longest = base.length();
                result.clear();
                try {
                    result.put(base, getIterateFilter(schema, sdn));
                } catch (ConnectorException e) {
                    result.put(base, null);
                }
            }
        }
        return result;
    }

    private Schema getAccountSchemaOrType(String objectType) {
        try {
            // A null type means the account schema; a schema that is not defined gives null
            // instead of an exception.
            return getSchema(objectType == null ? "account" : objectType, false);
        } catch (SchemaNotDefinedException e) {
            return null;
        }
    }

    /** Whether an entry matching the filter exists at targetDN below matchingDN. */
    public boolean isObjectPresent(String targetDN, String matchingDN, String searchfilter, byte[] guidBytes,
            LdapContext existingContext) throws Exception {
        LdapContext ctx = existingContext != null ? existingContext : connect();
        NamingEnumeration<SearchResult> res = null;
        try {
            // With GUID bytes the entry is matched by its objectGUID, not by searchfilter; with
            // neither, any entry at the DN counts. Object scope tests only the target DN itself.
            String filter = (guidBytes != null) ? "(objectGUID=" + getObjectAsBinaryString(guidBytes) + ")"
                    : (searchfilter == null ? "(objectClass=*)" : searchfilter);
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            ctls.setReturningAttributes(new String[0]);
            res = search(ctx, getCompositeName(targetDN), filter, ctls);
            return hasMore(res);
        } catch (NameNotFoundException e) {
            // A target DN that does not exist is a plain false, not an error.
            return false;
        } finally {
            closeEnumeration(res);
            // A context supplied by the caller stays open; only a context opened here is closed.
            if (existingContext == null) {
                closeContext(ctx);
            }
        }
    }

    /** Whether entries lie below the DN. */
    protected boolean isNonLeafNode(String dn) {
        LdapContext ctx = null;
        NamingEnumeration<SearchResult> res = null;
        try {
            ctx = connect();
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            // A one-level search limited to one result with no attributes is enough to tell; any
            // failure, including a DN that does not exist, gives false.
            ctls.setCountLimit(1);
            ctls.setReturningAttributes(new String[0]);
            res = search(ctx, getCompositeName(dn), "(objectClass=*)", ctls);
            return hasMore(res);
        } catch (Exception e) {
            return false;
        } finally {
            closeEnumeration(res);
            closeContext(ctx);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Building objects
    ///////////////////////////////////////////////////////////////////////

    /**
     * The LDAP attributes as host attributes: single values as is, several as a list, binary
     * GUID/SID values in their string forms, other binary values as base64; a range-qualified
     * attribute (member;range=0-1499) is read whole and stored under its plain name.
     */
    public branobex.object.Attributes<String, Object> buildAttributes(String identity, Schema schema, Attributes attrs)
            throws ConnectorException {
        return buildAttributes(identity, schema, attrs, false);
    }

    /** As above; a partial build keeps the returned block of a ranged attribute without reading the rest. */
    public branobex.object.Attributes<String, Object> buildAttributes(String identity, Schema schema, Attributes attrs,
            boolean partial) throws ConnectorException {
        branobex.object.Attributes<String, Object> map = new branobex.object.Attributes<String, Object>();
        if (attrs == null) {
            return map;
        }
        try {
            NamingEnumeration<? extends Attribute> all = attrs.getAll();
            while (all.hasMore()) {
                Attribute attr = all.next();
                String name = attr.getID();
                List<Object> values = new ArrayList<Object>();
                int range = name.toLowerCase(Locale.ROOT).indexOf(";range=");
                // In a full build, a ranged attribute such as member;range=0-1499 is replaced by
                // all its values, read by retrieveAttrValUsingRanger and stored under the plain
                // name; those values are kept as plain strings without conversion.
                if (range > 0 && !partial) {
                    name = name.substring(0, range);
                    values.addAll(retrieveAttrValUsingRanger(identity, name));
                } else {
                    // A partial build strips the range suffix and converts only the block that
                    // came back.
                    name = range > 0 ? name.substring(0, range) : name;
                    for (int i = 0; i < attr.size(); i++) {
                        values.add(convertValue(name, attr.get(i)));
                    }
                }
                // An attribute without values is left out of the map.
                if (values.isEmpty()) {
                    continue;
                }
                // GUID names are rewritten to their spelling in GUID_ATTRS, so objectGUID is
                // stored as "objectguid" in whatever case the server returned it.
                name = GUID_ATTRS.stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
                // A single value stays a scalar unless the schema marks the name multi-valued,
                // e.g. one objectClass value is still stored as a list for the default account
                // schema.
                boolean multi = values.size() > 1 || (schema != null && schema.isMultiValued(name));
                map.put(name, multi ? values : values.get(0));
            }
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read the attributes of " + identity + ": " + e.getMessage(), e);
        }
        return map;
    }

    private Object convertValue(String name, Object value) {
        // Non-binary values pass through unchanged. Binary ones are matched by attribute name,
        // ignoring case: GUID names give the braced form, SID names the S-... form, anything else
        // base64; a GUID value that is not 16 bytes long becomes null.
        if (!(value instanceof byte[])) {
            return value;
        }
        byte[] bytes = (byte[]) value;
        for (String g : GUID_ATTRS) {
            if (g.equalsIgnoreCase(name)) {
                return getObjectGUIDAsString(bytes);
            }
        }
        for (String s : SID_ATTRS) {
            if (s.equalsIgnoreCase(name)) {
                return SIDToString(bytes);
            }
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The resource object of an entry: its attributes fitted to the schema, the DN as "dn",
     * and for accounts the DNs of their groups under "groups".
     */
    protected ResourceObject buildObject(LdapContext context, Attributes attrs, Schema schema, String identity)
            throws ConnectorException {
        branobex.object.Attributes<String, Object> map = buildAttributes(identity, schema, attrs);
        // dn is set after buildAttributes, so the entry's name replaces any attribute called dn.
        map.put(ATTR_DN, identity);
        // The membership lookup runs only for account schemas that define groups; it costs one
        // search per group search DN for each account built.
        if (isAccount(schema) && schema.getAttributeDefinition(ATTR_GROUPS) != null) {
            List<String> objectClasses = new ArrayList<String>();
            Object oc = map.get(ATTR_OBJECT_CLASS);
            if (oc instanceof Collection) {
                for (Object o : (Collection<?>) oc) {
                    objectClasses.add(String.valueOf(o));
                }
            } else if (oc != null) {
                objectClasses.add(oc.toString());
            }
            String[] groups = getGroupMembershipDNs("group", identity, objectClasses);
            // No groups leaves the attribute unset instead of setting an empty list.
            if (groups != null && groups.length > 0) {
                map.put(ATTR_GROUPS, new ArrayList<String>(Arrays.asList(groups)));
            }
        }
        ResourceObject obj = defaultTransformObject(schema, map, true);
        // The identity and display name fall back to the DN when the transformation sets neither.
        if (obj.getIdentity() == null) {
            obj.setIdentity(identity);
        }
        if (obj.getDisplayName() == null) {
            obj.setDisplayName(identity);
        }
        return obj;
    }

    /** The object of a changed entry found by a delta search. */
    protected ResourceObject buildDeltaObject(DeltaIterationMode deltaIterationMode, SearchResult sr)
            throws ConnectorException {
        Schema schema = _currenContainerIterator != null ? _currenContainerIterator.getSchema() : getSchema("account");
        // A delta entry is built like a full one, from only the attributes the delta search
        // returned, under its full DN.
        return buildObject(null, sr.getAttributes(), schema, sr.getNameInNamespace());
    }

    /** Whether a delta entry needs its whole object read again: when it lacks schema attributes. */
    protected boolean shouldBuildFullROForDelta(Schema schema, Attributes attributes) {
        if (attributes == null || schema == null) {
            return false;
        }
        // Any schema attribute other than dn and groups that the entry lacks means more must be
        // read; an attribute that is absent because it has no value counts as missing too. A null
        // schema or attributes gives false.
        for (AttributeDefinition def : schema.getAttributes()) {
            if (!ATTR_DN.equals(def.getName()) && !ATTR_GROUPS.equals(def.getName())
                    && attributes.get(def.getInternalOrName()) == null) {
                return true;
            }
        }
        return false;
    }

    protected boolean isContactObject(String objectClassValue) {
        // Only the class name contact, in any case, counts.
        return "contact".equalsIgnoreCase(objectClassValue);
    }

    /** Whether one of the entry's object classes is a contact class. */
    protected boolean isContactObject(Attributes attributes) {
        Attribute oc = (attributes == null) ? null : attributes.get(ATTR_OBJECT_CLASS);
        // Each objectClass value is checked in turn; an error reading a value, or no objectClass
        // at all, gives false.
        try {
            for (int i = 0; oc != null && i < oc.size(); i++) {
                if (isContactObject(String.valueOf(oc.get(i)))) {
                    return true;
                }
            }
        } catch (NamingException e) {
            return false;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////
    // Group memberships
    ///////////////////////////////////////////////////////////////////////

    protected String[] getGroupMembershipDNs(String objectType, String identity) {
        return getGroupMembershipDNs(objectType, identity, null);
    }

    /** DNs of the groups (of the group schema's search DNs) having the identity as member. */
    protected String[] getGroupMembershipDNs(String objectType, String identity, List<String> identityObjectClass) {
        try {
            Schema groupSchema = getSchema(objectType, false);
            // With no group schema the identity simply has no groups.
            if (groupSchema == null) {
                return new String[0];
            }
            // The member attribute comes from "group.groupMemberAttribute" or the application-wide
            // setting, uniqueMember when both are unset.
            String memberAttr = (String) getSchemaConfig(groupSchema, CONFIG_GROUP_MEMBER_ATTR);
            if (memberAttr == null || memberAttr.isEmpty()) {
                memberAttr = "uniqueMember";
            }
            // The schema's group filter is ANDed with member=<identity>, the identity escaped; for
            // uid=a,dc=c and the defaults this gives
            // (&(objectClass=groupOfUniqueNames)(uniqueMember=uid=a,dc=c)).
            String search = "(&" + getIterateFilter(groupSchema, null) + "(" + memberAttr + "="
                    + escapeLDAPSearchFilter(identity) + "))";
            List<String> groups = getGroupMembership(identity, search, objectType, identityObjectClass);
            return groups.toArray(new String[groups.size()]);
        } catch (ConnectorException e) {
            // The failure is rethrown unchecked with the request id and identity, so buildObject
            // and its callers see a RuntimeException.
            throw new RuntimeException(_requestID + " Failed to read the groups of " + identity + ": " + e.getMessage(), e);
        }
    }

    /** The group membership search DNs configured for accounts. */
    protected String[] getGroupMembershipSearchDNs() {
        return getGroupMembershipSearchDnForObjectType("account");
    }

    /** The group membership search DNs (";"-separated) configured in the search DNs of the object type. */
    protected String[] getGroupMembershipSearchDnForObjectType(String objectType) {
        Set<String> dns = new LinkedHashSet<String>();
        Schema schema = getAccountSchemaOrType(objectType);
        if (schema != null) {
            for (Map<String, Object> sdn : getSearchDNs(schema)) {
                Object dn = sdn.get(CONFIG_GROUP_MEMBERSHIP_SEARCH_DN);
                if (dn != null && !dn.toString().isEmpty()) {
                    // Each entry's groupMembershipSearchDN is split on ';' and merged in order
                    // without exact duplicates: "ou=g1,dc=c;ou=g2,dc=c" gives two DNs.
                    dns.addAll(Arrays.asList(dn.toString().split(";")));
                }
            }
        }
        return dns.toArray(new String[dns.size()]);
    }

    /** The search DNs to look for the identity's groups in, keyed by DN (value: scope). */
    protected HashMap<String, Object> getSearchDNMapFromIdentity(String identity, List<String> identityObjectClass) {
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        Schema groupSchema = getAccountSchemaOrType("group");
        // A membership search DN set for accounts, typed or application-wide, replaces the group
        // search DNs and is searched as a subtree; otherwise each group search DN is searched with
        // its own scope, subtree when unset.
        String membershipDN = (String) getSchemaConfig(getAccountSchemaOrType("account"), CONFIG_GROUP_MEMBERSHIP_SEARCH_DN);
        if (membershipDN != null && !membershipDN.isEmpty()) {
            map.put(membershipDN, SearchControls.SUBTREE_SCOPE);
        } else if (groupSchema != null) {
            for (Map<String, Object> sdn : getSearchDNs(groupSchema)) {
                map.put((String) sdn.get(CONFIG_SEARCH_DN), resolveScope((String) sdn.get(CONFIG_SEARCH_SCOPE)));
            }
        }
        return map;
    }

    /** Runs the membership search below each of the identity's group search DNs. */
    protected List<String> getGroupMembership(String identity, String searchString, String groupObjectType,
            List<String> identityObjectClass) throws ConnectorException {
        List<String> groups = new ArrayList<String>();
        // All membership searches go through the one shared membership connection, not through the
        // context the entry was read from.
        LdapContext ctx = getMembershipConnection();
        for (Map.Entry<String, Object> e : getSearchDNMapFromIdentity(identity, identityObjectClass).entrySet()) {
            SearchControls ctls = new SearchControls();
            // The value is the scope stored by getSearchDNMapFromIdentity; anything that is not an
            // Integer falls back to subtree.
            ctls.setSearchScope(e.getValue() instanceof Integer ? (Integer) e.getValue() : SearchControls.SUBTREE_SCOPE);
            // Only the group DNs are needed, so no attributes are returned.
            ctls.setReturningAttributes(new String[0]);
            NamingEnumeration<SearchResult> res = null;
            try {
                res = search(ctx, getCompositeName(e.getKey()), searchString, ctls);
                while (hasMore(res)) {
                    String dn = res.next().getNameInNamespace();
                    // A group found under two overlapping search DNs is listed once, in the order
                    // of discovery.
                    if (!groups.contains(dn)) {
                        groups.add(dn);
                    }
                }
            } catch (NameNotFoundException ex) {
                // A configured group search DN that does not exist is logged and skipped; any
                // other naming failure ends the lookup with a ConnectorException.
                _log.warn(_requestID + " Group search DN not found: " + e.getKey());
            } catch (NamingException ex) {
                throw new ConnectorException("Failed to search the groups of " + identity + ": " + ex.getMessage(), ex);
            } finally {
                closeEnumeration(res);
            }
        }
        // No base DNs are passed, so getScopeGroupMember returns the list as it was found.
        return getScopeGroupMember(groupObjectType, groups, null, identity);
    }

    /** The groups lying below one of the base DNs (all groups when no base DN is given). */
    protected List<String> getScopeGroupMember(String objectType, List<String> memberGroups, String[] baseDN, String identity) {
        // A group is kept when, normalised and lowercased, it equals a base DN or lies below one:
        // with base ou=g,dc=c, cn=x,ou=g,dc=c is kept and cn=y,ou=h,dc=c dropped. A null or empty
        // base list returns the given list itself, not a copy.
        if (baseDN == null || baseDN.length == 0 || memberGroups == null) {
            return memberGroups;
        }
        List<String> inScope = new ArrayList<String>();
        for (String group : memberGroups) {
            String g = removeSpacesFromDNWithoutCaseChange(group).toLowerCase(Locale.ROOT);
            for (String base : baseDN) {
                String b = removeSpacesFromDNWithoutCaseChange(base).toLowerCase(Locale.ROOT);
                if (g.equals(b) || g.endsWith("," + b)) {
                    inScope.add(group);
                    break;
                }
            }
        }
        return inScope;
    }

    ///////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////

    /** Binds with the configured credentials and reads the first search DN. */
    @Override
    public void testConfiguration() throws ConnectorException {
        LdapContext ctx = connect();
        try {
            Schema schema = getSchema("account", false);
            String base = (schema != null) ? getBaseDN(schema) : getRequiredStringAttribute(CONFIG_SEARCH_DN);
            // Reading objectClass of the base DN tests both the bind and the DN; without an
            // account schema the application-wide searchDN is required instead.
            ctx.getAttributes(getCompositeName(base), new String[] { ATTR_OBJECT_CLASS });
        } catch (NamingException e) {
            throw new ConnectorException("Test connection failed: " + e.getMessage(), e);
        } finally {
            closeContext(ctx);
        }
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        Schema schema = getSchema(objectType);
        // The context opened here belongs to the iterator: each container searches on its own
        // instance from getNewInstance, and LDAPIterator.close closes this one.
        LDAPIterator it = new LDAPIterator(schema, connect(), filter, options);
        try {
            it.init(options == null ? null : (String) options.get(OPTION_PARTITION_CTX));
        } catch (ConnectorException | RuntimeException e) {
            // When init fails the iterator is closed before the exception goes on, so the new
            // connection is not left open.
            it.close();
            throw e;
        }
        // The delta mode is read from the configuration at most once per connector; after that the
        // stored value is used.
        if (options != null && Boolean.TRUE.equals(options.get(OPTION_DELTA)) && _deltaIterationMode == null) {
            initializeDeltaIterationMode();
        }
        if (options != null && Boolean.TRUE.equals(options.get(OPTION_DELTA)) && _deltaIterationMode != null) {
            try {
                // The start is the number saved by the previous delta run for this type; the
                // server's highest committed USN is read now, before any search, and becomes the
                // next start. With no saved number no uSNChanged bound is added, so the first
                // delta run reads everything.
                String last = getStringAttribute(STATE_LAST_CHANGE_NUMBER + "." + objectType);
                String highest = getHighestChangeNumber("highestCommittedUSN", it._context);
                it.initAsDeltaAggregator(null, last, highest, _deltaIterationMode);
            } catch (ConnectorException | RuntimeException e) {
                it.close();
                throw e;
            }
        }
        @SuppressWarnings("unchecked")
        CloseableIterator<ResourceObject> result = (CloseableIterator<ResourceObject>) it;
        return result;
    }

    /** Iterates one partition made by getIteratorPartitions. */
    @SuppressWarnings("unchecked")
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        Map<String, Object> options = new HashMap<String, Object>();
        // the options the partition was made with (the AD connector's partitionOps) go along
        if (partition.getAttribute("partitionOps") instanceof Map) {
            options.putAll((Map<String, Object>) partition.getAttribute("partitionOps"));
        }
        // The partition context picks the containers in LDAPIterator.init.
        options.put(OPTION_PARTITION_CTX, partition.getAttribute(OPTION_PARTITION_CTX));
        // A filter stored as "filter" wins over one stored as "partitionFilter"; newPartition sets
        // only "filter".
        Filter filter = (Filter) (partition.getAttribute("filter") != null ? partition.getAttribute("filter")
                : partition.getAttribute("partitionFilter"));
        return iterateObjects(partition.getObjectType(), filter, options);
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        // enableAutoPartitioning builds partitions from the containers found in the directory;
        // otherwise there is one partition per configured search DN.
        if (getBooleanAttribute("enableAutoPartitioning")) {
            return createAutoPartitions(objectType, filter, ops);
        }
        return createIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
    }

    /** One partition per configured search DN of the object type. */
    public List<Partition> createIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        Schema schema = getSchema(objectType);
        List<Partition> partitions = new ArrayList<Partition>();
        List<Map<String, Object>> dns = getSearchDNs(schema);
        for (int i = 0; i < dns.size(); i++) {
            String dn = (String) dns.get(i).get(CONFIG_SEARCH_DN);
            // Each context is "DN:<searchDN> Filter:<its iterate filter>", the same string
            // LDAPIterator.init rebuilds to find the matching search DN; the name reads e.g.
            // "account partition 1 of 2 (DN:ou=a,dc=c Filter:(objectClass=person))".
            String ctx = getPartitionContext(dn, getIterateFilter(schema, dns.get(i)));
            partitions.add(newPartition(objectType, getPartitionName(objectType, i, dns.size(), ctx), ctx, filter));
        }
        return partitions;
    }

    /** Partitions over several forests: one per search DN, as for a single directory. */
    public List<Partition> getIteratorPartitionsMultiForest(String objectType, int suggestedPartitionCount,
            Filter filter, Map<String, Object> ops) throws ConnectorException {
        return createIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
    }

    /**
     * Partitions found from the directory: for each search DN, one per container directly below
     * it (searched whole) and one for the entries directly in it.
     */
    public List<Partition> createAutoPartitions(String objectType, Filter filter, Map<String, Object> ops)
            throws ConnectorException {
        Schema schema = getSchema(objectType);
        List<String> contexts = new ArrayList<String>();
        LdapContext ctx = connect();
        try {
            for (Map<String, Object> sdn : getSearchDNs(schema)) {
                String base = (String) sdn.get(CONFIG_SEARCH_DN);
                String iterFilter = getIterateFilter(schema, sdn);
                // The " Scope:ONELEVEL" suffix makes newContainer search only the entries directly
                // in the search DN, so the entries inside the containers below are left to their
                // own partitions.
                contexts.add(getPartitionContext(base, iterFilter) + " Scope:ONELEVEL");
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                ctls.setReturningAttributes(new String[0]);
                // Only organizational units, containers and domains directly below the search DN
                // become partitions; each is later searched with its search DN's configured scope
                // and filter.
                NamingEnumeration<SearchResult> res = search(ctx, getCompositeName(base),
                        "(|(objectClass=organizationalUnit)(objectClass=container)(objectClass=domain))", ctls);
                try {
                    while (hasMore(res)) {
                        contexts.add(getPartitionContext(res.next().getNameInNamespace(), iterFilter));
                    }
                } finally {
                    closeEnumeration(res);
                }
            }
        } catch (NamingException e) {
            // A failure while listing containers ends partitioning; the context is closed either
            // way.
            throw new ConnectorException("Failed to find the containers to partition: " + e.getMessage(), e);
        } finally {
            closeContext(ctx);
        }
        List<Partition> partitions = new ArrayList<Partition>();
        for (int i = 0; i < contexts.size(); i++) {
            partitions.add(newPartition(objectType, getPartitionName(objectType, i, contexts.size(), contexts.get(i)),
                    contexts.get(i), filter));
        }
        return partitions;
    }

    private Partition newPartition(String objectType, String name, String partitionCtx, Filter filter) {
        Partition p = new Partition();
        p.setObjectType(objectType);
        p.setName(name);
        p.setAttribute(OPTION_PARTITION_CTX, partitionCtx);
        // A null filter is not stored, so iterateObjects(Partition) then falls back to
        // partitionFilter.
        if (filter != null) {
            p.setAttribute("filter", filter);
        }
        return p;
    }

    /** "DN:<searchDN>" with " Filter:<filter>" when there is one. */
    protected String getPartitionContext(String searchDN, String filter) {
        // For ou=a,dc=c and (objectClass=person): "DN:ou=a,dc=c Filter:(objectClass=person)";
        // without a filter just "DN:ou=a,dc=c".
        return "DN:" + searchDN + (filter == null || filter.isEmpty() ? "" : " Filter:" + filter);
    }

    protected String getPartitionName(String objectType, int index, int total, String partitionCtx) {
        // index counts from 0 and the name from 1.
        return objectType + " partition " + (index + 1) + " of " + total + " (" + partitionCtx + ")";
    }

    /** Options of a partitioned iteration carry the partition's context. */
    protected boolean isPartitionedIteration(Map<String, Object> options) {
        return options != null && options.get(OPTION_PARTITION_CTX) != null;
    }

    /** Reads one object by its DN, or when it is not a DN, by a search on the identity attribute. */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {
        Schema schema = getSchema(objectType);
        // a DN is read from a server of its domain (the AD connector has one per domain setting)
        LdapContext ctx = isDN(identity) ? createContextForDN(getDomainDNFromSearchDN(identity)) : connect();
        NamingEnumeration<SearchResult> res = null;
        try {
            List<String> attrs = getAttributesToRetrieve(objectType, options);
            String[] ret = attrs.toArray(new String[attrs.size()]);
            // A DN is read directly with one getAttributes call; an entry that does not exist
            // becomes ObjectNotFoundException.
            if (isDN(identity)) {
                try {
                    Attributes a = ctx.getAttributes(getCompositeName(identity), ret);
                    return buildObject(ctx, a, schema, identity);
                } catch (NameNotFoundException e) {
                    throw new ObjectNotFoundException("Object not found: " + identity);
                }
            }
            // Other identities are searched by the schema's identity attribute, or by cn when the
            // identity attribute is dn or unset.
            String idAttr = schema.getIdentityAttribute() == null || ATTR_DN.equals(schema.getIdentityAttribute())
                    ? "cn" : schema.getIdentityAttribute();
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningAttributes(ret);
            // The schema-level iterate filter is used here, not the ones set per search DN, and
            // the identity is escaped.
            String filter = "(&" + getIterateFilter(schema, null) + "(" + idAttr + "=" + escapeLDAPSearchFilter(identity) + "))";
            // Search DNs are tried in order and the first hit is returned, even if later search
            // DNs or further results hold more matches.
            for (Map<String, Object> sdn : getSearchDNs(schema)) {
                res = search(ctx, getCompositeName((String) sdn.get(CONFIG_SEARCH_DN)), filter, ctls);
                if (hasMore(res)) {
                    SearchResult sr = res.next();
                    return buildObject(ctx, sr.getAttributes(), schema, sr.getNameInNamespace());
                }
                // Each search's results are closed before the next search; the finally block
                // closes the last one.
                closeEnumeration(res);
            }
            throw new ObjectNotFoundException("Object not found: " + identity);
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read " + identity + ": " + e.getMessage(), e);
        } finally {
            closeEnumeration(res);
            closeContext(ctx);
        }
    }

    private static boolean isDN(String s) {
        // A string counts as a DN only when it contains '=' and LdapName parses it: "user1" is
        // searched for, "uid=user1,dc=c" read directly.
        if (s == null || !s.contains("=")) {
            return false;
        }
        try {
            new LdapName(s);
            return true;
        } catch (NamingException | IllegalArgumentException e) {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Authentication
    ///////////////////////////////////////////////////////////////////////

    /** The attributes a user may log in by: the configured authSearchAttributes, else the defaults. */
    @SuppressWarnings("unchecked")
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        List<String> configured = getListAttribute("authSearchAttributes");
        // A configured list is copied before it is returned; the defaults are cn, uid and mail.
        return configured != null ? new ArrayList<String>(configured) : getDefaultAuthAttrs();
    }

    public List<String> getDefaultAuthAttrs() {
        return new ArrayList<String>(Arrays.asList("cn", "uid", "mail"));
    }

    /** (|(a1=id)(a2=id)...) over the authentication search attributes, the id escaped. */
    protected String createAuthSearchString(String id) throws SchemaNotDefinedException {
        StringBuilder sb = new StringBuilder("(|");
        // For user a*b and the defaults this gives (|(cn=a\2ab)(uid=a\2ab)(mail=a\2ab)).
        String value = escapeLDAPSearchFilter(id);
        for (String attr : getAuthSearchAttrs()) {
            sb.append('(').append(attr).append('=').append(value).append(')');
        }
        return sb.append(')').toString();
    }

    /**
     * Finds the one account matching the user name, then binds as it with the password.
     * ExpiredPasswordException when the directory says the password expired.
     */
    @Override
    public ResourceObject authenticate(String userName, String password) throws ConnectorException {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new AuthenticationFailedException("User name and password are required");
        }
        Schema schema = getSchema("account");
        ResourceObject obj = null;
        String dn = null;
        // The lookup binds with the connector's own credentials; only the bind further down uses
        // the user's password.
        LdapContext admin = connect();
        try {
            SearchControls ctls = getSearchControls("account", null);
            // Always a subtree search, whatever scope is configured.
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only accounts that pass the schema's iterate filter can log in.
            String filter = "(&" + getIterateFilter(schema, null) + createAuthSearchString(userName) + ")";
            for (Map<String, Object> sdn : getSearchDNs(schema)) {
                NamingEnumeration<SearchResult> res = search(admin, getCompositeName((String) sdn.get(CONFIG_SEARCH_DN)), filter, ctls);
                try {
                    while (hasMore(res)) {
                        SearchResult sr = res.next();
                        // Matches under every search DN are checked; the same DN found twice
                        // through overlapping search DNs is accepted, while two different DNs fail
                        // the login.
                        if (dn != null && !dn.equalsIgnoreCase(sr.getNameInNamespace())) {
                            throw new AuthenticationFailedException("More than one account matches " + userName);
                        }
                        dn = sr.getNameInNamespace();
                        // The object, memberships included, is built from the lookup with the
                        // connector's credentials before the password is checked.
                        obj = buildObject(admin, sr.getAttributes(), schema, dn);
                    }
                } finally {
                    closeEnumeration(res);
                }
            }
        } catch (NamingException e) {
            throw new ConnectorException("Failed to search the account " + userName + ": " + e.getMessage(), e);
        } finally {
            closeContext(admin);
        }
        if (dn == null) {
            // No match is reported as ObjectNotFoundException, not as a failed login.
            throw new ObjectNotFoundException("No account matches " + userName);
        }
        Hashtable<String, Object> env = getConnectionSettings(dn, password);
        // The user's bind is always simple, as the found DN, whatever authorizationType says; the
        // pooling key is removed so this bind gets a connection of its own.
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.remove("com.sun.jndi.ldap.connect.pool");
        LdapContext userCtx = null;
        try {
            userCtx = new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            // checkForExpiredPasswordException always throws, either ExpiredPasswordException or
            // AuthenticationFailedException.
            checkForExpiredPasswordException(null, userName, obj, e);
        } catch (NamingException e) {
            throw new ConnectionFailedException("Failed to bind as " + dn + ": " + e.getMessage(), e);
        } finally {
            // The user's context is closed at once; only whether the bind succeeded matters.
            closeContext(userCtx);
        }
        return obj;
    }

    /** Throws ExpiredPasswordException when the failure says so, else AuthenticationFailedException. */
    protected void checkForExpiredPasswordException(LdapContext ctx, String userName, ResourceObject obj,
            AuthenticationException e) throws ConnectorException {
        if (isPasswordExpirationException(e)) {
            ExpiredPasswordException expired = new ExpiredPasswordException("The password of " + userName
                    + " has expired: " + e.getMessage(), e);
            // The object from the lookup goes with the exception, so the caller knows which
            // account's password has expired.
            expired.setResourceObject(obj);
            throw expired;
        }
        throw new AuthenticationFailedException("Authentication failed for " + userName + ": " + e.getMessage(), e);
    }

    /** Whether the bind failure reports an expired password (or one that must be reset). */
    protected boolean isPasswordExpirationException(AuthenticationException e) {
        // Decided on the lowercased message text; a null exception or message counts as empty and
        // never reports expiry.
        String msg = (e == null || e.getMessage() == null) ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        return msg.contains("expired") || msg.contains("data 532") || msg.contains("data 773")
                || msg.contains("must be changed") || msg.contains("must change");
    }

    ///////////////////////////////////////////////////////////////////////
    // Delta
    ///////////////////////////////////////////////////////////////////////

    /** Reads deltaIterationMode: "uSNChanged" (or USN_CHANGE) selects the update-sequence mode. */
    protected void initializeDeltaIterationMode() {
        String mode = getStringAttribute("deltaIterationMode");
        // Matching ignores case; any other value, or none, leaves the mode unchanged.
        if (mode != null && ("uSNChanged".equalsIgnoreCase(mode) || "USN_CHANGE".equalsIgnoreCase(mode))) {
            _deltaIterationMode = DeltaIterationMode.USN_CHANGE;
        }
    }

    /** The highest change number the server has given out, read from the root DSE. */
    protected String getHighestChangeNumber(String attrName, LdapContext ctx) throws ConnectorException {
        try {
            // Read from the root DSE on the given context; an absent attribute gives null, and
            // then no new state is stored.
            Attributes attrs = ctx.getAttributes("", new String[] { attrName });
            return getSingleLDAPAttrValue(attrs, attrName);
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read " + attrName + " from the root DSE: " + e.getMessage(), e);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Iteration
    ///////////////////////////////////////////////////////////////////////

    public ContainerIterator getCurrenContainerIterator() {
        return _currenContainerIterator;
    }

    public void setCurrenContainerIterator(ContainerIterator it) {
        _currenContainerIterator = it;
    }

    protected String getCurrentContainerIteratorBaseDN() {
        // Null while no container is being searched.
        return _currenContainerIterator == null ? null : _currenContainerIterator._baseDn;
    }

    /**
     * Fetches the next page of the container's search when the server returned a cookie.
     * True when a new page was requested.
     */
    protected boolean checkForMorePagesOrVirtualPages(ContainerIterator iterator)
            throws GeneralException, ConnectorException, NamingException, IOException, Exception {
        // Unpaged containers, whose page size init left at 0, and containers without a context
        // have no further pages.
        if (iterator._pageSize <= 0 || iterator._dirContext == null) {
            return false;
        }
        LdapContext ctx = iterator._dirContext;
        byte[] cookie = null;
        // The cookie comes from the response controls of the last search on this container's own
        // context; a missing or empty cookie means the server sent the last page.
        Control[] controls = ctx.getResponseControls();
        if (controls != null) {
            for (Control c : controls) {
                if (c instanceof PagedResultsResponseControl) {
                    cookie = ((PagedResultsResponseControl) c).getCookie();
                }
            }
        }
        if (cookie == null || cookie.length == 0) {
            return false;
        }
        // The new paging control replaces the old one in the container's controls while all others
        // are kept, and is set on the context before the same search is run again.
        iterator._requestControls = withPageControl(iterator._requestControls, new PagedResultsControl(iterator._pageSize, cookie, Control.CRITICAL));
        ctx.setRequestControls(iterator._requestControls);
        // runSearch closes the finished enumeration before it searches again.
        iterator.runSearch();
        return true;
    }

    private static Control[] withPageControl(Control[] controls, PagedResultsControl page) {
        // Every PagedResultsControl is removed and the given one, when not null, is put last; with
        // null this only strips paging, as ContainerIterator.init uses it.
        List<Control> list = new ArrayList<Control>();
        if (controls != null) {
            for (Control c : controls) {
                if (!(c instanceof PagedResultsControl)) {
                    list.add(c);
                }
            }
        }
        if (page != null) {
            list.add(page);
        }
        return list.toArray(new Control[list.size()]);
    }

    /** Turns a host filter into an LDAP filter string. */
    public static class LDAPSearchFilterVisitor implements Filter.FilterVisitor {

        /**
         * Filled by the visit calls in the order the filter tree is walked; one visitor builds one
         * filter string.
         */
        private final StringBuilder _sb = new StringBuilder();

        public String getStringValue() {
            return _sb.toString();
        }

        @Override
        public void visitLeaf(Filter.LeafFilter filter) throws GeneralException {
            String p = filter.getProperty();
            Object v = filter.getValue();
            switch (filter.getOperation()) {
                case EQ: _sb.append('(').append(p).append('=').append(value(v)).append(')'); break;
                case NE: _sb.append("(!(").append(p).append('=').append(value(v)).append("))"); break;
                // LDAP has no strict less-than or greater-than, so age LT 5 is written as
                // (!(age>=5)) and age GT 5 as (!(age<=5)).
                case LT: _sb.append("(!(").append(p).append(">=").append(value(v)).append("))"); break;
                case GT: _sb.append("(!(").append(p).append("<=").append(value(v)).append("))"); break;
                case LE: _sb.append('(').append(p).append("<=").append(value(v)).append(')'); break;
                case GE: _sb.append('(').append(p).append(">=").append(value(v)).append(')'); break;
                // Only the value is escaped, so a * in it cannot widen the match; the property
                // name is written as given.
                case STARTSWITH: _sb.append('(').append(p).append('=').append(value(v)).append("*)"); break;
                case CONTAINS: _sb.append('(').append(p).append("=*").append(value(v)).append("*)"); break;
                case ISNULL: _sb.append("(!(").append(p).append("=*))"); break;
                case NOTNULL: _sb.append('(').append(p).append("=*)"); break;
                case IN:
                    // IN with [a, b] gives (|(p=a)(p=b)); a value that is not a collection gives
                    // (|) with no terms.
                    _sb.append("(|");
                    if (v instanceof Collection) {
                        for (Object o : (Collection<?>) v) {
                            _sb.append('(').append(p).append('=').append(value(o)).append(')');
                        }
                    }
                    _sb.append(')');
                    break;
                default:
                    throw new GeneralException("Unsupported filter operation: " + filter.getOperation());
            }
        }

        @Override
        public void visitComposite(Filter.CompositeFilter filter) throws GeneralException {
            switch (filter.getOperation()) {
                // AND and OR open (& and (|; any other operation is written as a NOT around the
                // children.
                case AND: _sb.append("(&"); break;
                case OR: _sb.append("(|"); break;
                default: _sb.append("(!"); break;
            }
            for (Filter child : filter.getChildren()) {
                child.accept(this);
            }
            _sb.append(')');
        }

        private static String value(Object v) {
            // A null value becomes the empty string, so EQ with null gives (p=).
            return escapeLDAPSearchFilter(v == null ? "" : v.toString());
        }
    }

    /**
     * Iterates the objects of one schema over its search DNs: one ContainerIterator per search
     * DN, taken in turn.
     */
    public class LDAPIterator extends AbstractObjectIterator<ResourceObject> {

        protected LdapContext _context;
        protected Filter _filter;
        protected Map<String, Object> _options;
        /**
         * Containers still to be searched, the next one on top; filled by init.
         */
        protected Stack<ContainerIterator> _iterators = new Stack<ContainerIterator>();
        /**
         * Has the same name as the connector's field; setCurrenContainerIterator below updates
         * both.
         */
        protected ContainerIterator _currenContainerIterator;
        protected ContainerIterator _currentIterator;
        /**
         * Messages of the containers that failed; null while none has.
         */
        protected StringBuilder _aggErrors;
        protected int errorCount;

        public LDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> opts) {
            super(schema);
            _context = ctx;
            _filter = filter;
            _options = opts;
        }

        public Stack<ContainerIterator> getIterators() {
            return _iterators;
        }

        /**
         * One container iterator per search DN of the schema (only the one matching the
         * partition context when it is given), with the configured filter and the caller's.
         */
        public void init(String partitionCtx) throws ConnectorException {
            _iterators = new Stack<ContainerIterator>();
            // The caller's filter, turned into LDAP syntax once and ANDed into every container's
            // filter.
            String extra = null;
            if (_filter != null) {
                LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                try {
                    _filter.accept(v);
                } catch (GeneralException e) {
                    throw new ConnectorException(e);
                }
                extra = v.getStringValue();
            }
            List<ContainerIterator> list = new ArrayList<ContainerIterator>();
            for (Map<String, Object> sdn : getSearchDNs(_schema)) {
                String dn = (String) sdn.get(CONFIG_SEARCH_DN);
                String filter = getIterateFilter(_schema, sdn);
                SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
                // A scope set on the search DN entry overrides the schema's scope for that
                // container alone.
                if (sdn.get(CONFIG_SEARCH_SCOPE) != null) {
                    ctls.setSearchScope(resolveScope((String) sdn.get(CONFIG_SEARCH_SCOPE)));
                }
                // Without a partition, every search DN becomes a container.
                if (partitionCtx == null) {
                    list.add(newContainer(dn, joinFilters(filter, extra), ctls, null));
                } else if (partitionCtx.startsWith(getPartitionContext(dn, filter))) {
                    list.add(newContainer(dn, joinFilters(filter, extra), ctls, partitionCtx));
                } else {
                    // an auto partition: a container below this search DN
                    String base = partitionCtx.substring(3);
                    int f = base.indexOf(" Filter:");
                    String containerDN = f >= 0 ? base.substring(0, f) : base;
                    String d = removeSpacesFromDNWithoutCaseChange(containerDN).toLowerCase(Locale.ROOT);
                    String b = removeSpacesFromDNWithoutCaseChange(dn).toLowerCase(Locale.ROOT);
                    // The container must lie below this search DN and carry the same filter; it is
                    // then searched with that search DN's scope.
                    if (d.endsWith("," + b) && partitionCtx.contains(" Filter:" + filter)) {
                        list.add(newContainer(containerDN, joinFilters(filter, extra), ctls, partitionCtx));
                    }
                }
            }
            // A partition whose context matches none of the configured search DNs ends here, as
            // does a schema with no search DNs.
            if (list.isEmpty()) {
                throw new ConnectorException("No containers specified to iterate"
                        + (partitionCtx == null ? "" : " for partition " + partitionCtx));
            }
            // pushed in reverse, so that the first search DN is popped first
            for (int i = list.size() - 1; i >= 0; i--) {
                _iterators.push(list.get(i));
            }
        }

        private ContainerIterator newContainer(String dn, String filter, SearchControls ctls, String partitionCtx)
                throws ConnectorException {
            // The " Scope:ONELEVEL" suffix from createAutoPartitions wins over any configured
            // scope.
            if (partitionCtx != null && partitionCtx.endsWith(" Scope:ONELEVEL")) {
                ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            }
            try {
                // Each container gets its own context instance without request controls, so one
                // container's paging cookie never reaches another; it owns and closes that
                // instance.
                LdapContext ctx = (LdapContext) getNewInstance(_context);
                ContainerIterator ci = new ContainerIterator(_schema, ctx, dn, filter, ctls);
                ci._ownsContext = true;
                ci.setPartitionContext(partitionCtx);
                return ci;
            } catch (ConnectorException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException("Failed to prepare the search of " + dn + ": " + e.getMessage(), e);
            }
        }

        /** Prepares every container for a delta search of the changes after startChangeNumber. */
        public void initAsDeltaAggregator(Control ctrl, String startChangeNumber, String highestChangeNumber,
                DeltaIterationMode deltaIterateMode) throws ConnectorException {
            // Runs after init: each container gets the start number before its own
            // initAsDeltaAggregator builds the filter from it.
            if (_iterators == null) {
                return;
            }
            for (ContainerIterator ci : _iterators) {
                if (ctrl != null) {
                    ci._requestControls = appendControl(ci._requestControls, ctrl);
                }
                ci._startChangeNumber = startChangeNumber;
                ci.initAsDeltaAggregator(deltaIterateMode);
            }
            // The new high mark is set before any entry is read; saveConnectorState in hasNext
            // stores it when the iteration ends.
            if (highestChangeNumber != null) {
                setConnectorState(STATE_LAST_CHANGE_NUMBER + "." + _schema.getObjectType(), highestChangeNumber);
            }
        }

        /** The container now searched, kept here and on the connector (which builds objects by its schema). */
        public void setCurrenContainerIterator(ContainerIterator it) {
            _currenContainerIterator = it;
            LDAPConnector.this.setCurrenContainerIterator(it);
        }

        /** The next container to search; null when none is left. */
        public ContainerIterator getIterator() {
            // Pops, so each container is handed out only once.
            return (_iterators == null || _iterators.empty()) ? null : _iterators.pop();
        }

        public boolean checkForMoreContainerIterator() {
            return _iterators != null && !_iterators.empty();
        }

        /** Records a failure; the aggregation reports all of them at the end. */
        public void collateErrors(Exception ex) {
            // Messages are joined with "; " and errorCount counts them.
            errorCount++;
            if (_aggErrors == null) {
                _aggErrors = new StringBuilder();
            } else {
                _aggErrors.append("; ");
            }
            _aggErrors.append(ex.getMessage());
        }

        @Override
        public boolean hasNext() {
            // The first call takes the first container.
            if (_currenContainerIterator == null) {
                _currenContainerIterator = getIterator();
                setCurrenContainerIterator(_currenContainerIterator);
            }
            while (_currenContainerIterator != null) {
                try {
                    if (_currenContainerIterator.hasNext()) {
                        return true;
                    }
                } catch (RuntimeException ex) {
                    // A container that fails is logged and its message collected, and the
                    // iteration goes on with the next container, so one bad search DN does not
                    // stop the others.
                    _log.error(_requestID + " Error while iterating " + _currenContainerIterator._baseDn, ex);
                    collateErrors(ex);
                }
                // Each finished or failed container is closed before the next one is taken.
                _currenContainerIterator.close();
                _currenContainerIterator = getIterator();
                setCurrenContainerIterator(_currenContainerIterator);
            }
            // When every container is done, the collected errors are thrown together as one
            // RuntimeException and then reset.
            if (_aggErrors != null) {
                String errors = _aggErrors.toString();
                _aggErrors = null;
                errorCount = 0;
                throw new RuntimeException(errors);
            }
            // The connector state, e.g. the delta high mark, is saved only when all containers
            // ended without errors.
            saveConnectorState();
            return false;
        }

        @Override
        public ResourceObject next() {
            if (!hasNext()) {
                throw new java.util.NoSuchElementException();
            }
            // hasNext has left the active container positioned on an entry.
            return _currenContainerIterator.next();
        }

        @Override
        public void close() {
            // Closes the active container, every container not yet searched, the iterator's base
            // context, and the connector's membership and get-object contexts.
            if (_currenContainerIterator != null) {
                _currenContainerIterator.close();
            }
            if (_iterators != null) {
                for (ContainerIterator ci : _iterators) {
                    ci.close();
                }
                _iterators.clear();
            }
            closeContext(_context);
            closeContextForGetObjects();
        }
    }

    private static Control[] appendControl(Control[] controls, Control ctrl) {
        // Builds a new array with the control added last; the given array is not changed.
        List<Control> list = new ArrayList<Control>();
        if (controls != null) {
            list.addAll(Arrays.asList(controls));
        }
        list.add(ctrl);
        return list.toArray(new Control[list.size()]);
    }

    /** Iterates the entries of one search below one base DN, page by page. */
    public class ContainerIterator extends AbstractObjectIterator<ResourceObject> {

        public LdapContext _dirContext;
        public String _baseDn;
        public String _searchString;
        public SearchControls _controls;
        /**
         * Controls set on the context before each search: those already on the context plus the
         * current paging control.
         */
        public Control[] _requestControls;
        public String _groupMembershipSearchFilter;
        public long _totalObjectsAggreated;
        /**
         * Copied from the connector when the container is built; init sets it to 0 when the server
         * does not offer paging.
         */
        protected int _pageSize;
        /**
         * Set by LDAPIterator.initAsDeltaAggregator before this container's own delta setup reads
         * it.
         */
        protected String _startChangeNumber;
        protected DeltaIterationMode _deltaMode;
        /**
         * Results of the current page; runSearch replaces them for each page.
         */
        protected NamingEnumeration<SearchResult> _results;
        /**
         * init runs on the first hasNext, so no search is made for a container never reached.
         */
        private boolean _initialized;
        private String _partitionContext;
        /**
         * The search DN settings of the container (an activedirectory.SearchDNConfig for the AD
         * connector). Typed Object while that class cannot be built: naming it here would pull
         * the AD helpers into the build.
         */
        private SearchDNConfig _searchDNConfig;
        private String _primaryGroupSearchDn;
        private Set<String> _groupMembershipSearchDNs;
        private boolean _preloadGroupMembershipEnabled;
        private DateTime _aggStartTimeStamp;
        /** Whether close() closes the context: not when the context is shared (the AD iterator's domain contexts). */
        boolean _ownsContext;

        public ContainerIterator(Schema schema, LdapContext ctx, String baseDN, String filter, SearchControls controls)
                throws ConnectorException {
            super(schema);
            _dirContext = ctx;
            _baseDn = baseDN;
            _searchString = filter;
            _controls = controls;
            // The connector's page size at the time this container is built.
            _pageSize = LDAPConnector.this.getPageSize();
        }

        /** Sets the paging control (when the server offers it) and starts the search. */
        public void init() throws GeneralException, NamingException, ConnectorException {
            // Marked first, so a failing init is not run again on the next hasNext.
            _initialized = true;
            if (_requestControls == null && _dirContext != null) {
                // controls the caller set on the context (e.g. AD's extended DN) stay with the paging one;
                // the paging control (last cookie) an earlier container left on a shared context does not
                _requestControls = withPageControl(_dirContext.getRequestControls(), null);
                _dirContext.setRequestControls(_requestControls);
            }
            // Paging needs a positive page size and a server that lists the control; otherwise the
            // container runs one unpaged search.
            if (_pageSize > 0 && _dirContext != null && isPagingSupported(_dirContext)) {
                try {
                    // Marked critical, so a server that cannot honour paging fails the search
                    // rather than ignoring the control.
                    _requestControls = withPageControl(_requestControls, new PagedResultsControl(_pageSize, Control.CRITICAL));
                } catch (IOException e) {
                    throw new ConnectorException(e);
                }
            } else {
                _pageSize = 0;
            }
            if (_requestControls != null) {
                _dirContext.setRequestControls(_requestControls);
            }
            runSearch();
        }

        /**
         * Limits the search to entries changed after the start change number. The delta objects
         * are judged by their change numbers, deletion flag and GUID, so a search for listed
         * attributes asks for those too.
         */
        public void initAsDeltaAggregator(DeltaIterationMode mode) {
            _deltaMode = mode;
            String[] asked = _controls == null ? null : _controls.getReturningAttributes();
            // A null returning-attributes list already asks for every attribute, so nothing is
            // added then.
            if (mode == DeltaIterationMode.USN_CHANGE && asked != null) {
                List<String> attrs = new ArrayList<String>(Arrays.asList(asked));
                for (String needed : new String[] { "uSNChanged", "uSNCreated", "isDeleted", "objectGUID" }) {
                    // Names already asked for, in any case, are not added again.
                    if (attrs.stream().noneMatch(needed::equalsIgnoreCase)) {
                        attrs.add(needed);
                    }
                }
                _controls.setReturningAttributes(attrs.toArray(new String[attrs.size()]));
            }
            if (mode == DeltaIterationMode.USN_CHANGE && _startChangeNumber != null) {
                // The bound is one above the last number seen: a saved 1000 gives
                // (&<filter>(uSNChanged>=1001)). A saved value that is not a number makes
                // parseLong throw.
                long next = Long.parseLong(_startChangeNumber.trim()) + 1;
                _searchString = "(&" + _searchString + "(uSNChanged>=" + next + "))";
            }
        }

        protected void runSearch() throws NamingException {
            // The previous page's enumeration is closed before the next search.
            closeEnumeration(_results);
            _results = search(_dirContext, getCompositeName(_baseDn), _searchString, _controls);
        }

        @Override
        public boolean hasNext() {
            try {
                if (!_initialized) {
                    init();
                }
                if (hasMore(_results)) {
                    return true;
                }
                // When the current page is used up the next page is requested, and true is
                // returned only if it holds entries.
                return checkForMorePagesOrVirtualPages(this) && hasMore(_results);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions become a RuntimeException naming the base DN, which
                // LDAPIterator.hasNext collects with the other container errors.
                throw new RuntimeException(_requestID + " Failed to search " + _baseDn + ": " + e.getMessage(), e);
            }
        }

        @Override
        public ResourceObject next() {
            try {
                SearchResult sr = _results.next();
                if (_deltaMode != null) {
                    // In delta mode the object is built by buildDeltaObject; a failure on any
                    // entry ends next with an unchecked exception that LDAPIterator.next passes
                    // on.
                    return buildDeltaObject(_deltaMode, sr);
                }
                return buildObject(_dirContext, sr.getAttributes(), _schema, sr.getNameInNamespace());
            } catch (Exception e) {
                throw new RuntimeException(_requestID + " Failed to read an entry of " + _baseDn + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            closeEnumeration(_results);
            _results = null;
            // A shared context is left open for its owner to close.
            if (_ownsContext) {
                closeContext(_dirContext);
            }
        }

        public void setSearchString(String searchString) { _searchString = searchString; }
        public String getPartitionContext() { return _partitionContext; }
        public void setPartitionContext(String partitionContext) { _partitionContext = partitionContext; }
        public SearchDNConfig getSearchDNConfig() { return _searchDNConfig; }
        public void setSearchDNConfig(SearchDNConfig config) { _searchDNConfig = config; }
        public String getPrimaryGroupSearchDn() { return _primaryGroupSearchDn; }
        public void setPrimaryGroupSearchDn(String dn) { _primaryGroupSearchDn = dn; }
        public Set<String> getGroupMembershipSearchDNs() { return _groupMembershipSearchDNs; }
        public void setGroupMembershipSearchDNs(Set<String> dns) { _groupMembershipSearchDNs = dns; }
        public String getGroupMembershipSearchFilter() { return _groupMembershipSearchFilter; }
        public void setGroupMembershipSearchFilter(String filter) { _groupMembershipSearchFilter = filter; }
        public boolean isPreloadGroupMembershipEnabled() { return _preloadGroupMembershipEnabled; }
        public void setPreloadGroupMembershipEnabled(boolean enabled) { _preloadGroupMembershipEnabled = enabled; }
        public void setAggStartTimeStamp() { _aggStartTimeStamp = new DateTime(); }
        public DateTime getAggStartTimeStamp() { return _aggStartTimeStamp; }
    }
}
