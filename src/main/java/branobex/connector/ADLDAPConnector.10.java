package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    /**
     * Attribute for the SAM account name.
     */
    public static String ATTR_SAMACCOUNT_NAME;

    /**
     * Attribute for primary group of the user .
     */
    public static String ATTR_PRIMARY_GROUP_ID;

    /**
     * Attribute for member of groups for user.
     */
    public static String ATTR_MEMBER_OF;

    /**
     * Attribute for object SID
     */
    public static String ATTR_OBJECT_SID;

    /**
     * Attribute for the object name
     */
    public static String ATTR_NAME;

    private boolean _isDeltaAgg;

    /**
     * Get the encryption types as a list of String values from an encryption type number.
     * The encryption types are bit fields, so in some cases, there will be multiple
     * encryption types stored in the attribute.
     *
     * @param attrEncryptType The encryption type as Integer String
     * @return List of encryption types
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private List<String> getEncrptionListVal(String attrEncryptType) throws ConnectorException {
        // A null or empty input returns null, not an empty list, so callers must check for null.
        List<String> kerbEncListValues = null;

        if (Util.isNotNullOrEmpty(attrEncryptType)) {
            Map kerbEncTypes = new HashMap();
            Integer key = null;
            kerbEncTypes.put(new Integer(3), "DES");
            kerbEncTypes.put(new Integer(4), "RC4");
            kerbEncTypes.put(new Integer(8), "AES128");
            kerbEncTypes.put(new Integer(16), "AES256");

            Iterator keys = kerbEncTypes.keySet().iterator();

            kerbEncListValues = new ArrayList<>();
            while (keys.hasNext()) {
                key = (Integer) keys.next();
                String encryptionType = (String) kerbEncTypes.get(key);

                // A type is listed only when every bit of its mask is set in the value. For
                // example, "24" gives AES128 (24 & 8 = 8) and AES256 (24 & 16 = 16), but not DES
                // (24 & 3 = 0) or RC4 (24 & 4 = 0). A non-numeric value throws
                // NumberFormatException, and the list order follows HashMap iteration rather than
                // bit order.
                if ((Integer.parseInt(attrEncryptType) & key.intValue()) == key.intValue()) {
                    kerbEncListValues.add(encryptionType);
                }
            }
        }
        return kerbEncListValues;
    }

    /**
     * Builds the resource object and, in case of multi-forest AD, adds the
     * foreign memberships among the resource forest when necessary.
     */
    protected branobex.object.ResourceObject buildObjectMultiForest(LdapContext context,
                                                    javax.naming.directory.Attributes attrs, Schema schema, String identity)
            throws ConnectorException {
        branobex.object.ResourceObject ro = buildObjectSingleForest(context, attrs, schema, identity);

        if (schema.getObjectType().compareTo("account") == 0) {
            List<String> foreignGroups = null;

            //Foreign group memberships of the object SID and its sIDHistory values
            List<String> fGroups = null;

            //Populate the Foreign Group Memberships if it is enabled
            if (getUtility().isForeignMembershipLoadingEnabled()) {
                // The object SID goes first and sIDHistory values follow, so memberships granted
                // to any earlier SID of the object are also found.
                List<String> sidsInlifeTime = new ArrayList<>();
                sidsInlifeTime.add(ro.getStringAttribute(ATTR_OBJECT_SID));
                if (!Util.isEmpty(ro.getStringList("sIDHistory"))) {
                    sidsInlifeTime.addAll(ro.getStringList("sIDHistory"));
                }

                //first check if this already exists at the current context
                if(null != getCurrenContainerIterator() && null != getUtility().groupMembershipStore() && getUtility().getCachePort()>= 0) {
                    LDAPConnector originalConnector = this;
                    _log.debug(()-> {
                        return originalConnector.get_requestID()
                                + " Getting the Foreign memberships from the cache ";
                    });
                    fGroups = getUtility().getForeignMemberships(sidsInlifeTime);
                }
                // If not found at the current group memberships store, then explicitly fetch them
                if (null == fGroups) {
                    //During delta aggregation, FSPs are fetched only when the full object is needed
					if (_isDeltaAgg && !shouldBuildFullROForDelta(schema, attrs)) {
						fGroups = null;
					} else {
						LDAPConnector originalConnector = this;
						String fIdentity = identity;
						_log.debug(()-> {
							return originalConnector.get_requestID()
									+ " Explicitly fetching the foreign memberships for the identity: " + fIdentity;
						});
						// Fetch the foreign group memberships of the collected SIDs
						fGroups = getUtility().getFSPGroupMembership(sidsInlifeTime,ro.getIdentity());
					}
                }

                if (!Util.isEmpty(fGroups)) {
                    foreignGroups = new ArrayList<>();
                    for (String fGroup : Util.safeIterable(fGroups)) {
                        ExtendedDN eDN = new ExtendedDN(fGroup);
                        // The group schema decides the output form. A GUID identity gives
                        // objectGUID values and anything else gives DNs, so these values match the
                        // plain memberOf entries they are merged with.
                        if ((getApplication().getSchema("group") != null) && ADUtil.isNativeIdentityGUID(getSchema("group"))) {
                            foreignGroups.add(eDN.getObjectGUID());
                        } else {
                            foreignGroups.add(eDN.getDn());
                        }
                    }
                }

            }
            // memberOf is replaced only when at least one foreign group was found. Foreign groups
            // come first and the existing memberOf values follow, with no duplicate removal.
            if (!Util.isEmpty(foreignGroups)) {
                List<String> memberGroups = new ArrayList<>();
                memberGroups.addAll(foreignGroups);
                Object members = ro.getAttribute(ATTR_MEMBER_OF);
                if (null != members) {
                    memberGroups.addAll(Util.otol(members));
                }

                ro.setAttribute(ATTR_MEMBER_OF, memberGroups);
            }
        }
        return ro;
    }

    /**
     * Determines whether the fully resolved resource object should be built
     * during delta phase. The conditions are as follows:
     * 1) CN or distinguishedName change for a contact,
     * 2) Reference attribute like primaryGroupID
     * 3) name or sAMAccountName change
     * 4) Specific configured attribute(s) change.
     *
     * @see LDAPConnector#shouldBuildFullROForDelta(branobex.object.Schema,javax.naming.directory.Attributes)
     */
    @Override
    protected boolean shouldBuildFullROForDelta(Schema schema, javax.naming.directory.Attributes attributes) {
        boolean buildFullRO = false;
        // Null attributes never force a full object.
        if (attributes != null) {
            // For contacts, only cn or distinguishedName changes force a full object. The primary
            // group, name and configured-attribute checks apply only to non-contacts.
            if (isContactObject(attributes)) {
                // We need the full/complete attributes list from AD if it's a contact and it's name has changed
                if (attributes.get("cn") != null || attributes.get("distinguishedName") != null) {
                    buildFullRO = true;
                }
            } else if ((schema != null && primaryGroupLookup(schema) && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null)
                    || attributes.get(ATTR_NAME.toLowerCase()) != null || attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null
                    || shouldGetFullROInDeltaForSpecificAttributeChanges(attributes)) {
                //If it's a user with the primary group Id change
                //If the name changes
                //If sAMAccountName attribute change
                //If a specifically configured attribute changes
                buildFullRO = true;
            }
        }
        return buildFullRO;
    }

    /**
     * Retrieves the group memberships within a single forest.
     */
    protected List<String> getGroupMembershipSingleForest(String identity, String searchString,
                                                          String groupObjectType, List<String> identityObjectClass)
            throws ConnectorException {
        List<String> groups = super.getGroupMembership(identity, searchString, groupObjectType, identityObjectClass);
        return groups;

    }

    /**
     * {@inheritDoc}
     * <br>
     * Overridden to support searching ForeignSecurityPrincipals.
     */
    @Override
    public SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        SearchControls ctls = null;

        // A ForeignSecurityPrincipals search returns only memberOf and searches the whole subtree.
        // All other types use the inherited controls.
        if ("ForeignSecurityPrincipals".equals(objectType)) {
            int countLimit = getIntAttribute("searchCountLimit");
            int timeLimit = getIntAttribute("searchTimeLimit");
            boolean returningObj = getBooleanAttribute("searchReturningObj");
            boolean deferLink = getBooleanAttribute("searchDeferLink");

            ctls = new SearchControls();
            ctls.setCountLimit(countLimit);
            ctls.setTimeLimit(timeLimit);
            ctls.setReturningAttributes(new String[]{"memberOf"});
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningObjFlag(returningObj);
            ctls.setDerefLinkFlag(deferLink);
        } else {
            ctls = super.getSearchControls(objectType, options);
        }

        return ctls;
    }

    /**
     * In case of multi-forest AD, returns the group memberships of the identity
     * from the preloaded group membership store, as GUIDs or DNs depending on
     * the identity attribute of the group schema.
     *
     * @return The group memberships, or null when none were found
     */
    protected List<String> getGroupMembershipMultiForest(String identity, String searchString, String groupObjectType) throws ConnectorException {

        List<String> groups = null;

        //check if this is testNG and to allow the group membership across domains
        if (getBooleanAttribute("TestNG") && null != getCurrenContainerIterator()) {
            getCurrenContainerIterator()
                    .setPreloadGroupMembershipEnabled(getUtility().isGroupPreloadingEnabledFor(getDomainDNFromSearchDN(identity)));
        }

        //Use the group membership store when preloading is enabled for the current container
        if (null != getUtility().groupMembershipStore() && null != getCurrenContainerIterator()
                && getCurrenContainerIterator().isPreloadGroupMembershipEnabled()) {
            groups = getUtility().groupMembershipStore()
                    .getMembershipsForUser(identity);
            if (!Util.isEmpty(groups)) {
                LDAPConnector originalConnector = this;
                _log.debug(()-> {
                    return originalConnector.get_requestID() + " Returning "
                            + Util.size(getUtility().groupMembershipStore()
                                    .getMembershipsForUser(identity))
                            + " groups from group membership store for identity [" + identity + "]";
                });
            }
        }

        // Null is returned, not an empty list, when the store is not used or holds no groups for
        // the identity.
        List<String> finalGroups = null;
        if (!Util.isEmpty(groups)) {
            finalGroups = new ArrayList<>();
            for (String group : Util.safeIterable(groups)) {
                ExtendedDN eDN = new ExtendedDN(group);
                // The identity attribute is compared case-insensitively with objectguid to choose
                // between GUID and DN output.
                if ((getApplication().getSchema("group") != null) && getSchema("group").getIdentityAttribute().equalsIgnoreCase("objectguid")) {
                    finalGroups.add(eDN.getObjectGUID());
                } else {
                    finalGroups.add(eDN.getDn());
                }
            }
        }
        return finalGroups;
    }

    /**
     * Enables group membership preloading on the iterator when its domain is
     * configured for it, and updates the resource forest container filter.
     *
     * @param iterator
     * @param dn
     */
    protected void modifyContainerIterator(LDAPConnector.ContainerIterator iterator, String dn) {

        if (isMultiForest()) {
            // The preload domain list is filled on first use and reused on later calls.
            if (null == getUtility().getPreloadGroupMembershipDomains()) {
                getUtility().populateGroupMembershipPreloadDomains();
            }
            //Now check if this domain of current object is opted for preloading Group Memberships
            if (getUtility().getPreloadGroupMembershipDomains()
                    .contains(ADUtil.removeSpacesFromDNWithoutCaseChange(getDomainDNFromSearchDN(dn)))) {
                iterator.setPreloadGroupMembershipEnabled(true);
            }
        }
        // The resource forest container filter is updated whether or not the connector is
        // multi-forest.
        getResourceForestUtility().updateResourceForestContainerFilter(iterator);
    }

    /**
     * Returns the domains that are configured for searching of objects in AD.
     * <p>
     * Compares each configured base DN with the domain of the current container
     * iterator. Base DNs from other domains and base DNs that are non-leaf nodes
     * of the current domain are returned; when there are none, the original
     * list is returned.
     *
     * @param baseDNs
     *            The original list of domain-DNs.
     * @return The revised set of domain DNs
     */
    protected String[] getDomainsWithinForest(String[] baseDNs) {
        List<String> crossDomainTreeDNs = null;//Cross-domain and non-leaf base DNs
        boolean isSearchGroup = false;
        String domainOfForest = getCurrentContainerIteratorBaseDN();
        // Without a current container base DN, the input array is returned unchanged.
        if (domainOfForest != null) {
            for (String base : Util.safeIterable(Arrays.asList(baseDNs))) {
                String baseDN = getDomainDNFromSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(base)).toLowerCase();
                //Base DNs outside the domain of the current container are kept as cross-domain scopes
                if (!baseDN.equalsIgnoreCase(getDomainDNFromSearchDN(domainOfForest).toLowerCase())) {
                    isSearchGroup = true;
                    if (null == crossDomainTreeDNs) {
                        crossDomainTreeDNs = new ArrayList<>();
                    }
                    crossDomainTreeDNs.add(base);
                    LDAPConnector originalConnector = this;
                    _log.debug(()-> {
                        return originalConnector.get_requestID() + " Cross domain scope : " + base;
                    }
);
                } else {
                    boolean nonLeaf = isNonLeafNode(baseDN);
                    if (!isSearchGroup && nonLeaf) {
                        isSearchGroup = nonLeaf;
                    }
                    if (nonLeaf) {
                        if (crossDomainTreeDNs == null) {
                            crossDomainTreeDNs = new ArrayList<>();
                        }
                        crossDomainTreeDNs.add(base);
                        LDAPConnector originalConnector = this;
                        _log.debug(()-> {
                            return originalConnector.get_requestID() + " Non-Leaf Node Domain : " + base;
                        });
                    }
                }
            }
        }
        // Once any base is kept, same-domain leaf bases are dropped from the result. If none is
        // kept, the original array is returned as is.
        return crossDomainTreeDNs == null ? baseDNs : (String[]) crossDomainTreeDNs.toArray(new String[0]);
    }

    /**
	 * {@inheritDoc}<br>
	 * Retrieves the group membership DNs of the object without restricting
	 * the object classes of the identity.
	 *
	 * @param objectType
	 *            Object type for which the lookup needs to be done.
	 * @param identity
	 *            The LDAP name for this object.
	 * @return Group membership DNs.
	 */
	@Override
	protected String[] getGroupMembershipDNs(String objectType, String identity) {
		// A null object class list places no restriction on the identity's object classes.
		String[] membershipDNs = getGroupMembershipDNs(objectType, identity, null);
		return membershipDNs;
	}

}
