package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Resolver;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.ldap.LDAPUtil;
import branobex.tools.ldap.ObjectClass;
import branobex.tools.ldap.Schema;

/**
 * Class that will connect to an ITIM LDAP server, and read users, and fill in
 * some ITIM specific functionality.
 */
public class ITIMLDAPConnector extends TivoliDSConnector {

    ///////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ///////////////////////////////////////////////////////////////////////
   
    private static final Log log = LogFactory.getLog(ITIMLDAPConnector.class);
   
    // The type of this connector.
    public static final String CONNECTOR_TYPE = "IBM Tivoli Identity Manager";
    public static final String CONNECTOR_TYPE_ISIM = "IBM Security Identity Manager";

    /** ITIM attribute names and the attributes derived from them. **/
    public static final String ATTR_ITIM_GLOBAL_ID = "erglobalid";
    public static final String ATTR_ITIM_ROLES = "erroles";
    public static final String ATTR_ROLES = "ITIM roles";
    public static final String ATTR_ITIM_ORG_UNIT = "erparent";
    public static final String ATTR_ORG_UNIT = "ITIM org unit";
    public static final String ATTR_ITIM_PERSON_STATUS = "erpersonstatus";
    public static final String ATTR_ITIM_ACCOUNT_STATUS = "erAccountStatus";
    public static final String ATTR_INACTIVE = "inactive";
    
    /** Values of the ITIM person status */
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_INACTIVE = 1;

    /** The schema for use */
    private Schema schema;

    ///////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ///////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public ITIMLDAPConnector(Application application) {
        super(application);
    }
    
    ///////////////////////////////////////////////////////////////////////
    //
    // Overrides
    //
    ///////////////////////////////////////////////////////////////////////
    
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }
    
    /**
     * Adds the ITIM specific attributes to the account schema.
     */
    @Override
    public List<branobex.object.Schema> getDefaultSchemas() {
        List<branobex.object.Schema> schemas = super.getDefaultSchemas();
        
        // It sure would be cool if we could get some of this dynamically.
        AttributeDefinition globalId =
            new AttributeDefinition(ATTR_ITIM_GLOBAL_ID, "string",
                                    "ITIM global identifier");
        AttributeDefinition itimRoles =
            new AttributeDefinition(ATTR_ITIM_ROLES, "string",
                                    "ITIM roles DNs");
        // erroles holds the raw role DNs, possibly several per entry. The readable names go into
        // ITIM roles, which is the managed attribute.
        itimRoles.setMultiValued(true);
        AttributeDefinition roles =
            new AttributeDefinition(ATTR_ROLES, "string", "ITIM roles names");
        roles.setMultiValued(true);
        roles.setManaged(true);
        AttributeDefinition itimOrgUnit =
            new AttributeDefinition(ATTR_ITIM_ORG_UNIT, "string",
                                    "ITIM organizational unit DN");
        AttributeDefinition orgUnit =
            new AttributeDefinition(ATTR_ORG_UNIT, "string",
                                    "ITIM organizational unit name");
        AttributeDefinition itimPersonStatus =
            new AttributeDefinition(ATTR_ITIM_PERSON_STATUS,
                    "int", "ITIM raw person status");
        AttributeDefinition personStatus =
            new AttributeDefinition(ATTR_INACTIVE, 
                    "boolean",
                    "ITIM person inactive (based on status)");
        
        for (Iterator<branobex.object.Schema> it = schemas.iterator(); it.hasNext();) {
            branobex.object.Schema schema = it.next();
            String type = schema.getObjectType();
            // Only account schemas get the ITIM attributes. Group schemas come back as the parent
            // built them.
            if ("account".equals(type)) {
                schema.addAttributeDefinition(globalId);
                schema.addAttributeDefinition(itimRoles);
                schema.addAttributeDefinition(roles);
                schema.addAttributeDefinition(itimOrgUnit);
                schema.addAttributeDefinition(orgUnit);
                schema.addAttributeDefinition(itimPersonStatus);
                schema.addAttributeDefinition(personStatus);
            }
            else if ("group".equals(type)) {
                // nothing for now
            }
        }

        return schemas;
    }
    
    /**
     * Sets an ITIM style default for the search DN.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = super.getDefaultAttributes();
        for (AttributeDefinition def : config) {
            if ("searchDN".equals(def.getName())) {
                // This only sets the default of the searchDN setting, and only if the parent
                // defines that setting.
                def.setDefaultValue("erglobalid=00000000000000000000,ou=example,dc=com");
            }
        }
        return config;
    }
    
    /**
     * Adds enable support to the inherited features.
     */
    @Override
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = super.getSupportedFeatures();
        // ENABLE is added to the list the parent returned.
        features.add(Application.Feature.ENABLE);
        return features;
    }
    
    /**
     * Add the organization unit to the filter that we generate for searching. 
     */
    @Override
    protected String buildDefaultFilterString(String nativeType)
        throws ConnectorException, GeneralException {
        
        String searchString = super.buildDefaultFilterString(nativeType);
        
        // For users, only match entries whose erparent is the search DN or
        // lies in the org chart below it.
        if (isUserType(nativeType)) {
            String searchDN = getRequiredStringAttribute("searchDN");
            // This replaces the inherited filter for user types instead of extending it. With
            // searchDN "ou=example,dc=com" and type erPerson the result is
            // (&(|(erparent=*ou=orgChart,ou=example,dc=com)(erparent=ou=example,dc=com))(objectClass=erPerson)).
            searchString =
                "(&(|(erparent=*ou=orgChart," + searchDN + ")(erparent=" +
                        searchDN + "))(objectClass=" + nativeType + "))";
        }

        return searchString;
    }
    
    
    /**
     * Use the default determination to determine if it's an account or group.
     * Then while we're at it, go get some ITIM role and organization unit
     * names if this is a person.
     */
    @Override
    protected ResourceObject buildObject(LdapContext context, Attributes attrs,
                                         branobex.object.Schema schema, String identity)
        throws ConnectorException {

        LdapContext ctx = null;
        ResourceObject obj = null;
        try {
            obj = super.buildObject(context, attrs, schema, identity);
            // A separate connection is opened for the role and org unit lookups. The finally block
            // closes it whenever it was opened, including when a lookup throws.
            ctx = connect();
            if (isAccount(schema)) {
                // Resolve the role names by finding the LDAP object matching
                // each role DN, and getting the errolename off of it.
                boolean isPerson = isPersonSchema(schema);
                if (isPerson) {
                    List<String> roleDNs =
                        (List<String>) obj.getAttributes().getList(ATTR_ITIM_ROLES);
                    // If erroles is absent, ITIM roles is not set at all. If erroles is present,
                    // the list is put on the object first and then filled in place. Role DNs that
                    // no longer exist are left out.
                    if (null != roleDNs) {
                        List<String> roleNames = new ArrayList<String>();
                        obj.put(ATTR_ROLES, roleNames);
                        for (String roleDN : roleDNs) {
                            String roleName = getRoleName(ctx, roleDN);
                            if (null != roleName) {
                                roleNames.add(roleName);
                            }
                        }
                    }
                    
                    // Do the same for the org unit.  So find the DN, find the
                    // ou.
                    String orgUnitDN = obj.getStringAttribute(ATTR_ITIM_ORG_UNIT);
                    if (null != orgUnitDN) {
                        String orgName = getOrgUnitName(ctx, orgUnitDN);
                        // orgName is null when the org unit DN does not exist, and that null is
                        // still put on the object.
                        obj.put(ATTR_ORG_UNIT, orgName);
                    }
                    
                    // And also populate the inactive attribute based on
                    // the ITIM person status.
                    int personStatus =
                        obj.getAttributes().getInt(ATTR_ITIM_PERSON_STATUS, -1);
                    boolean inactive =
                        STATUS_INACTIVE == personStatus;
                    obj.put(ATTR_INACTIVE, inactive);
                    // If inactive, mark the object to be disabled.
                    if (inactive) {
                        // The disabled flag is only ever set to true. Active objects do not get it
                        // at all.
                        obj.put("IIQDisabled", new Boolean(true));
                    }
                } else {                        
                    // Non-person accounts are judged by erAccountStatus against the same value 1.
                    // They never get the inactive attribute.
                    int accountStatus = 
                        obj.getAttributes().getInt(ATTR_ITIM_ACCOUNT_STATUS, -1);
                    boolean inactive = 
                        STATUS_INACTIVE == accountStatus;
                    // If inactive, mark the object to be disabled.
                    if (inactive) {
                        obj.put("IIQDisabled", new Boolean(true));                            
                    }
                }
                    
            }
        }
        catch (GeneralException e) {
            throw new ConnectorException(e);
        }
        finally {
            if (null != ctx) {
                closeContext(ctx);
            }
        }

        return obj;
    }

    /**
     * Return whether the given schema represents a person.
     * 
     * @param  schema  The schema to check.
     * 
     * @return Whether the given schema represents a person.
     * 
     */
    private boolean isPersonSchema(branobex.object.Schema schema) throws ConnectorException {
        String baseDN = getBaseDN(schema);
        // Objects in the accounts container are accounts, not persons.
        return !baseDN.toLowerCase().startsWith("ou=accounts,");
    }

    /**
     * Get the name of the given ITIM role DN.
     * 
     * @param  ctx    The LdapContext to use to lookup the role name.
     * @param  roleDN The DN of the role to lookup.
     * 
     * @throws GeneralException If the role name could not be retrieved.
     */
    private String getRoleName(DirContext ctx, String roleDN)
            throws GeneralException {

        final String ATTR_ERROLE_NAME = "errolename";

        String roleName = null;
        try {
            roleName = LDAPUtil.getAttributeValue(ctx, roleDN, ATTR_ERROLE_NAME);
        }
        catch (GeneralException e) {
            // If this complains about the DN not existing, just eat it and 
            // return null. Pull the cause off...
            Throwable cause = e.getCause();
            // This walks only the causes, not e itself, looking for NameNotFoundException anywhere
            // in the chain. A missing DN yields null, and every other failure is rethrown.
            while (cause != null && !(cause instanceof NameNotFoundException)) {
                cause = cause.getCause();
            }
            if (cause != null && (cause instanceof NameNotFoundException)) {
                // Bail with null.
                roleName = null;
            }
            else {
                // Some other error, throw.
                throw e;
            }
        }

        return roleName;
    }

    /**
     * Get the name of the given ITIM organizational unit DN.
     * 
     * @param  ctx        The LdapContext to use to lookup the org unit name.
     * @param  orgUnitDN  The DN of the organizational unit to lookup.
     * 
     * @throws GeneralException If the org unit name could not be retrieved.
     */
    private String getOrgUnitName(DirContext ctx, String orgUnitDN)
            throws GeneralException {

        final String ATTR_ORG_UNIT_NAME = "ou";

        String orgName = null;
        try {
            orgName = LDAPUtil.getAttributeValue(ctx, orgUnitDN, ATTR_ORG_UNIT_NAME);
        }
        catch (GeneralException e) {
            // If this complains about the DN not existing, just eat it and 
            // return null. Pull the cause off...
            Throwable cause = e.getCause();
            // This follows the same rule as getRoleName: only a missing DN anywhere in the cause
            // chain yields null.
            while (cause != null && !(cause instanceof NameNotFoundException)) {
                cause = cause.getCause();
            }
            if (cause != null && (cause instanceof NameNotFoundException)) {
                // Bail with null.
                orgName = null;
            }
            else {
                // Some other error, throw.
                throw e;
            }
        }

        return orgName;
    }

    /**
     * Create separate account applications for each custom service defined
     * in ITIM.
     * 
     * @param appNamePrefix
     *            prefix for the application name
     * @param appNameSuffix
     *            suffix for the application name
     * @return list of new applications
     * @throws GeneralException 
     * @throws ConnectorException 
     */
    public List<Application> createAccountApplications(Resolver resolver,
                                                       String appNamePrefix,
                                                       String appNameSuffix)
        throws GeneralException, ConnectorException {

        List<Application> apps = new ArrayList<Application>();

        Application itimApp = super.getApplication();
        DirContext ctx = null;
        try {
            ctx = connect();
            List<Service> services = getServices(ctx);

            for (Service service : services) {

                Application newApp = (Application) itimApp.derive(resolver);
                newApp.clearPersistentIdentity();

                apps.add(newApp);

                // Build the name from the prefix, service name and suffix,
                // separated by spaces.
                String name = service.getName();
                if (null != appNamePrefix) {
                    // Exactly one space is kept between the parts. Prefix "ITIM" or "ITIM " with
                    // service "Mail" and suffix "App" both give "ITIM Mail App". An empty prefix
                    // still adds a space, giving " Mail".
                    String space = appNamePrefix.endsWith(" ") ? "" : " ";
                    name = appNamePrefix + space + name;
                }
                if (null != appNameSuffix) {
                    String space = appNameSuffix.startsWith(" ") ? "" : " ";
                    name = name + space + appNameSuffix;
                }
                newApp.setName(name);
                // Derived applications take the ISIM type, while getConnectorType still returns
                // the ITIM name.
                newApp.setType(CONNECTOR_TYPE_ISIM);
                newApp.setConnector(ITIMLDAPConnector.class.getName());
                
                // The users for this application are found under the accounts
                // branch.
                String baseDN = getRequiredStringAttribute("searchDN");
                // Every derived application searches the accounts branch under the configured
                // search DN. Because of that prefix, isPersonSchema treats its entries as
                // accounts.
                String searchDN = "ou=accounts," + baseDN;
                newApp.setAttribute("searchDN", searchDN);

                // Set the search filter to iterate over all of the accounts
                // for this service.
                String accountClass = service.getAccountObjectClass();
                // Each application iterates only the entries of its own service's account object
                // class.
                String filter = "(objectClass=" + accountClass + ")";
                newApp.setAttribute("iterateSearchFilter", filter);

                // Get all of the attributes that could be used with this
                // object and set up the schema.
                List<branobex.tools.ldap.AttributeDefinition> attrDefs = service.getAttributeDefinitions();
                setupAccountSchema(newApp, attrDefs);
                
                // Enable, password and provisioning support.
                newApp.addFeature(Application.Feature.ENABLE);
                newApp.addFeature(Application.Feature.PASSWORD);
                newApp.addFeature(Application.Feature.PROVISIONING);
            }

        }
        catch (NamingException ne) {
            throw new ConnectorException(ne);
        }
        finally {
            if (null != ctx) {
                closeContext(ctx);
            }
        }

        return apps;
    }

    /**
     * Set up the account schema for the given application with the given
     * attribute definitions.
     */
    private void setupAccountSchema(Application app, List<branobex.tools.ldap.AttributeDefinition> attrDefs) {

        List<branobex.object.Schema> schemas = app.getSchemas();
        for (Iterator<branobex.object.Schema> it = schemas.iterator(); it.hasNext();) {
            branobex.object.Schema schema = it.next();
            if ("account".equals(schema.getObjectType())) {
                // Whatever attributes the derived account schema carried are dropped and replaced
                // with the service's attributes, all typed as string.
                schema.getAttributes().clear();

                boolean foundDN = false;
                boolean foundCN = false;
                for (branobex.tools.ldap.AttributeDefinition attrDef : attrDefs) {
                    if ("dn".equals(attrDef.getName())) {
                        foundDN = true;
                    }
                    if ("cn".equals(attrDef.getName())) {
                        foundCN = true;
                    }

                    branobex.object.AttributeDefinition def =
                        new branobex.object.AttributeDefinition();
                    def.setName(attrDef.getName());
                    def.setDescription(attrDef.getDescription());

                    // Make 'cn' single-valued so that this is used as our
                    // account display name; the others keep their
                    // multi-valued flag.
                    def.setMultiValued(attrDef.isMulti() && !"cn".equals(attrDef.getName()));

                    def.setType("string");
                    
                    schema.addAttributeDefinition(def);
                }

                // When cn is present, the display attribute is left unchanged.
                if (!foundCN) {
                    // Make eruid the display attribute.
                    schema.setDisplayAttribute("eruid");
                }

                // dn is added last and only when the service did not define it, so it never
                // appears twice. No type is set on it.
                if (!foundDN) {
                    // Add the 'dn' attribute.
                    branobex.object.AttributeDefinition def =
                        new branobex.object.AttributeDefinition();
                    def.setName("dn");
                    def.setDescription("Distinguished name");
                    schema.addAttributeDefinition(def);
                }
            }
            else {
                // Remove any other schemas.
                it.remove();
            }
        }
    }

    /**
     * Return the AttributeDefinitions associated with the given ObjectClass.
     * 
     * @param  clazz          The ObjectClass to return attributes for.
     * @param  schema         The Schema in which this class lives.
     * @param  includeSupers  Whether to recursively follow super classes for
     *                        the attributes.
     * 
     * @return The AttributeDefinitions associated with the given ObjectClass.
     * 
     * @throws GeneralException  If the ObjectClass object cannot be found.
     */
    private List<branobex.tools.ldap.AttributeDefinition> getAttributes(ObjectClass clazz, Schema schema,
                                               boolean includeSupers)
        throws GeneralException {

        List<branobex.tools.ldap.AttributeDefinition> attrs = new ArrayList<branobex.tools.ldap.AttributeDefinition>();

        if (null != clazz) {
            // Add all of the attributes from this class.
            attrs.addAll(clazz.getAllAttributes());

            if (includeSupers) {
                // Add all of the attributes from the super classes.
                List<String> supers = clazz.getSupers();
                if ((null != supers) && !supers.isEmpty()) {
                    for (String sup : supers) {
                        ObjectClass superClass = schema.getObjectClass(sup);
                        // Skip abstract super classes.
                        if (!ObjectClass.Type.ABSTRACT.equals(superClass.getType())) {
                            // The same includeSupers flag is passed down, which is always true on
                            // this path.
                            attrs.addAll(getAttributes(superClass, schema, includeSupers));
                        }
                    }
                }
            }
        }

        return attrs;
    }

    /**
     * Return a list of all of the Services defined in the organization.
     * 
     * @param  ctx  The context to use in searching.
     * @return A list of all of the Services defined in the organization.
     * @throws GeneralException
     * @throws NamingException
     */
    private List<Service> getServices(DirContext ctx) throws GeneralException,
            NamingException {

        List<Service> services = new ArrayList<ITIMLDAPConnector.Service>();

        String searchDN = getRequiredStringAttribute("searchDN");
        String filter = "(objectClass=erServiceItem)";
        SearchControls ctrls = new SearchControls();
        // The subtree scope finds service entries at any depth below the search DN.
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration results = ctx.search(searchDN, filter, ctrls);
        while (hasMore(results)) {
            SearchResult result = (SearchResult) results.next();
            Attributes attrs = result.getAttributes();

            Service service = createService(ctx, attrs);

            // If we found a valid service, add it.
            if (null != service) {
                // isValid runs an LDAP search for the service profile and caches the account class
                // that later calls rely on.
                if (service.isValid()) {
                    services.add(service);
                }
                else {
                    if (log.isWarnEnabled()) {
                        log.warn("Skipping invalid service: " + service.getName());
                    }
                }
            }
        }

        return services;
    }

    /**
     * Create a Service from the given attributes of a service object.
     * 
     */
    public Service createService(DirContext ctx, Attributes attrs)
            throws NamingException {

        final List CLASSES_TO_IGNORE =
               Arrays.asList(new String[]{"top",
                                          "erManagedItem",
                                          "erServiceItem",
                                          "erRemoteServiceItem",
                                          "erITIMService",
                                          "erAccessItem"});

        Service service = null;

        // The custom object class is the one that is not in the list to ignore.
        Attribute ocAttr = attrs.get("objectClass");
        List objectClasses = LDAPUtil.getAllAttributeValues(ocAttr);
        // This is an exact, case-sensitive match on class names. Whatever remains is taken to be
        // the service's custom class.
        objectClasses.removeAll(CLASSES_TO_IGNORE);      

        // A service is built only when exactly one custom class remains. With no custom class this
        // returns null silently. With several it logs a warning and returns null.
        if (!objectClasses.isEmpty()) {
            if (1 != objectClasses.size()) {
                if (log.isWarnEnabled()) {
                    log.warn("Expected only one custom object class: "
                                    + objectClasses);
                }
            }
            else {
                // Make sure we have a name.
                Attribute nameAttr = attrs.get("erservicename");
                // Without erservicename no service is built and nothing is logged.
                if (null != nameAttr) {
                    // Only the first value of erservicename is used.
                    String name = (String) nameAttr.get();
                    String customClass = (String) objectClasses.get(0);
                    if (null != customClass) {
                        service = new Service(ctx, name, customClass);
                    }
                    else {
                        if (log.isInfoEnabled()) {
                            log.info("Ignoring service - no custom class: "
                                             + name);
                        }
                    }
                }
            }

        }
        
        return service;
    }

    /**
     * Return the LDAP schema, which can be huge and intimidating.
     */
    private Schema getSchema(DirContext ctx) throws GeneralException,
            NamingException {

        // Go get the schema if we haven't already.
        if (null == schema) {
            // The schema is fetched once per connector instance and reused afterwards, so later
            // schema changes on the server are not seen by this instance.
            schema = LDAPUtil.getSchema(ctx);
        }

        return schema;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Classes
    //
    ///////////////////////////////////////////////////////////////////////
    
    /**
     * A ITIM service defined in the ITIM LDAP.
     */
    private class Service {

        private DirContext ctx;
        private String name;
        private String customObjectClass;
        private String accountObjectClass;

        /**
         * Construct a new Service with the given name and object class.
         * 
         * @param ctx                 The context to use for further lookups.
         * @param name                The name of the service.
         * @param customObjectClass   The custom object class for the service.
         */
        private Service(DirContext ctx, String name, String customObjectClass) {
            this.ctx = ctx;
            this.name = name;
            this.customObjectClass = customObjectClass;
        }

        /**
         * A service is only valid if it has a name, a custom object class
         * and an account object class.
         */
        public boolean isValid() throws GeneralException, NamingException {

            // A missing name or custom class fails before any LDAP search is made.
            if (null != name && null != customObjectClass) {
                if (null == getAccountObjectClass()) {
                    if (log.isWarnEnabled()) {
                        log.warn("Service " + name + " has no account object class");
                    }
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                if (log.isWarnEnabled()) {
                    log.warn("Service " + name + " has no name or custom object class");
                }
                return false;
            }
        }

        public String getName() {
            return name;
        }

        /**
         * Return the custom object class defined for this Service.
         */
        public String getCustomObjectClass() {
            return customObjectClass;
        }

        /**
         * Return the account object class for this Service (from the
         * serviceProfile).
         */
        public String getAccountObjectClass()
                throws GeneralException, NamingException {

            // The class is cached only once it is found. A service with no matching profile, or a
            // profile without eraccountclass, repeats the LDAP search on every call.
            if (null == accountObjectClass) {

                // The service profile lives in the itim branch.
                String searchDN = getRequiredStringAttribute("searchDN");
                int firstComma = searchDN.indexOf(',');
                // The profile branch is built by swapping the first RDN of the search DN for
                // "ou=serviceProfile,ou=itim". For example,
                // "erglobalid=00000000000000000000,ou=example,dc=com" becomes
                // "ou=serviceProfile,ou=itim,ou=example,dc=com". The search DN must contain a
                // comma, because indexOf returns -1 otherwise and substring(-1) throws.
                searchDN = "ou=serviceProfile,ou=itim" + searchDN.substring(firstComma);
                String filter = "(ercustomclass=" + customObjectClass + ")";
                SearchControls ctrls = new SearchControls();
                ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                NamingEnumeration<SearchResult> results = ctx.search(searchDN, filter, ctrls);
                if (hasMore(results)) {

                    SearchResult result = results.next();
                    Attributes attrs = result.getAttributes();
                    Attribute attr = attrs.get("eraccountclass");
                    if (null != attr) {
                        // The first matching profile supplies the class. If it has no
                        // eraccountclass, the class stays null and the service is treated as
                        // invalid.
                        accountObjectClass = (String) attr.get();
                    }

                    // There should only be one service profile - make sure it
                    // is not defined twice.
                    if (hasMore(results)) {
                        // A second profile for the same custom class is an error rather than being
                        // ignored, so the choice between profiles never depends on search order.
                        throw new GeneralException("Expected only on service profile definiton: " + customObjectClass);
                    }
                }
            }

            return accountObjectClass;
        }

        /**
         * Get all of the possible attributes for this Service, which we use
         * the schema to determine. Includes the super classes of the
         * account object class, plus the attributes of the eraccountitem and
         * ermanageditem classes without their super classes.
         */
        public List<branobex.tools.ldap.AttributeDefinition> getAttributeDefinitions()
                throws GeneralException, NamingException {

            final String ACCOUNT_ITEM_CLASS = "eraccountitem";
            final String MANAGED_ITEM_CLASS = "ermanageditem";

            Schema schema = getSchema(ctx);
            // The LinkedHashSet drops repeats by equals and keeps first-seen order. The account
            // class's own attributes and those of its supers come first, then eraccountitem, then
            // ermanageditem.
            Collection<branobex.tools.ldap.AttributeDefinition> allAttrs = new LinkedHashSet<branobex.tools.ldap.AttributeDefinition>();

            // Add all of the attributes for the account object class, itself,
            // and the account classes.
            ObjectClass clazz = schema.getObjectClass(accountObjectClass);
            allAttrs.addAll(getAttributes(clazz, schema, true));
            clazz = schema.getObjectClass(ACCOUNT_ITEM_CLASS);
            // For these two classes only their own attributes are added; their super classes are
            // left out.
            allAttrs.addAll(getAttributes(clazz, schema, false));
            clazz = schema.getObjectClass(MANAGED_ITEM_CLASS);
            allAttrs.addAll(getAttributes(clazz, schema, false));

            return new ArrayList<branobex.tools.ldap.AttributeDefinition>(allAttrs);
        }
    }
}
