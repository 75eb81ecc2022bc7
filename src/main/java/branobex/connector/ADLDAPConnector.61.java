package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.object.Schema;

/**
 * Connector for Active Directory. Extends the LDAP Connector, but adds specific
 * information to address nuances of AD
 */
public class ADLDAPConnector extends LDAPConnector
{
	private static ConnectorLogger _log;

    public static String ATTR_MEMBER_OF;

    @SuppressWarnings("rawtypes")
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject>
    {


        /**
         * Per-base-DN filters for accounts. Lookups lowercase the base DN first, so keys must be
         * stored in lowercase or they never match.
         */
        private Map<String, String> iterateSearchFilterMap;

        /**
         * Per-base-DN filters for contacts, keyed by lowercase base DN in the same way.
         */
        private Map<String, String> contactsIterateSearchFilterMap;

        /**
         * When null, the Exchange mailbox clause is not added and both shadow account cache
         * methods find nothing.
         */
        ResourceForestDeltaIterator _resourceForestDeltaIterator;
        Schema _schema;

        /**
         * This function is used to check whether passed DN is a contact
         * object that falls under the configured iterateSearchfilter
         *
         * @param userDN DN of the object to check
         * @param userBasedn search DN the object belongs to
         * @return true if the object is in scope
         */
        private boolean checkObjectScopeForContacts(String userDN, String userBasedn)
        {

            String objectDefaultFilter = "(&(" + "objectCategory=Person)(objectClass=Contact))";
            boolean flag = false;
            // A null base DN skips every check and reports the object as out of scope.
            if ((userBasedn) != null)
            {

                if ((!Util.isEmpty(contactsIterateSearchFilterMap))
                        && (contactsIterateSearchFilterMap.containsKey(userBasedn.toLowerCase())))
                {
                    // ANDs the base DN's own iterate filter onto the default contact filter, so an
                    // object must match both.
                    objectDefaultFilter = "(&(" + objectDefaultFilter + ")"
                            + contactsIterateSearchFilterMap.get(userBasedn.toLowerCase()) + ")";
                }

                // if check of object validity is not to be skipped for
                // member objects in DN, check for scope
                if (!getBooleanAttribute("skipObjTypeCheckForMembersInDelta"))
                {
                    // A failed lookup counts the object as in scope, so the caller still emits it
                    // rather than dropping it.
                    try
                    {
                        _log.debug(() -> get_requestID() + " Checking if member is within scope " + userDN);
                        String baseDN = userBasedn;
                        flag = isObjectPresent(userDN, baseDN, objectDefaultFilter, null, null);
                    } catch (Exception e)
                    {
                        _log.warn(()->get_requestID() + " Scope validation failed for the user : " + userDN
                                + "  with the error: " + e.getMessage() + " Ignoring exception and sending resource object", e);
                        flag = true;
                    }

                } else
                {
                    _log.diag(() -> "skipObjTypeCheckForMembersInDelta set to 'True'");
                    // With the skip option set, every object under a non-null base DN counts as in
                    // scope and no directory lookup is made.
                    flag = true;
                }
            }
            return flag;
        }

        /**
         * This function is used to check whether passed DN is an active user
         * object falls under the configured iterateSearchfilter
         *
         * @param userDN DN of the object to check
         * @param userBasedn search DN the object belongs to
         * @return true if the object is in scope
         */
        private boolean checkObjectScopeForAccount(String userDN, String userBasedn)
        {

            String objectDefaultFilter = "(sAMAccountType=805306368)";
            /*
             * sAMAccountType=805306368 selects Active Directory user accounts.
             * The filter keys off sAMAccountType rather than objectClass=User.
             */
            boolean flag = false;
            if ((userBasedn) != null)
            {

                // append iterateSearchFilterMap object's search filter passed
                if ((!Util.isEmpty(iterateSearchFilterMap))
                        && (iterateSearchFilterMap.containsKey(userBasedn.toLowerCase())))
                {
                    objectDefaultFilter = "(&(" + objectDefaultFilter + ")"
                            + iterateSearchFilterMap.get(userBasedn.toLowerCase()) + ")";
                }

                // Appending filter to check for Exchange Mailbox in combined AD
                // object iterator.
                if (_resourceForestDeltaIterator != null)
                {
                    // The resource forest map is keyed by domain DN, so the search DN is reduced
                    // to its domain before the lookup.
                    String baseDN = ADUtil.getDomainDNFromSearchDN(userBasedn);
                    if (getADApplicationConfig().getResourceForestDomains().containsKey(baseDN))
                    {
                        if (Util.isNotNullOrEmpty(objectDefaultFilter))
                        {
                            // Only objects under resource forest domains get this clause. It is
                            // ANDed ahead of the account filter and excludes objects whose
                            // msExchRecipientTypeDetails is exactly 2.
                            objectDefaultFilter = "(&((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2))))("
                                    + objectDefaultFilter + "))";
                        } else
                        {
                            objectDefaultFilter = "(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))";
                        }
                    }
                }

                // if check of object validity is not to be skipped for
                // member objects in DN, check for scope
                if (!getBooleanAttribute("skipObjTypeCheckForMembersInDelta"))
                {
                    // As for contacts, a lookup error is logged and treated as in scope.
                    try
                    {
                        _log.debug(() -> get_requestID() + " Checking if member is within scope " + userDN);
                        String baseDN = userBasedn;
                        flag = isObjectPresent(userDN, baseDN, objectDefaultFilter, null, null);
                    } catch (Exception e)
                    {
                        _log.warn(() -> get_requestID() + " Scope validation failed for the user : " + userDN
                                + "  with the error: " + e.getMessage() + " Ignoring exception and sending resource object", e);
                        flag = true;
                    }

                } else
                {
                    _log.diag(() -> "skipObjTypeCheckForMembersInDelta set to 'True'");
                    flag = true;
                }
            }

            return flag;

        }

        /**
         * This function is used to check if the object passed is in scope by
         * fetching it with an unknown object type
         *
         * @param userDN DN of the object to check
         * @return true if the object could be fetched
         */
        private boolean checkObjectScopeForBoth(String userDN)
        {

            // If we can fetch the object with iterate filter, that means it is
            // in scope
            boolean flag = false;

            // These options make getObject run as a delta fetch without a known object type.
            // _schema must be set or this throws a NullPointerException.
            Map options = new HashMap<>();
            options.put("isDeltaAgg", true);
            options.put("objectTypeUnknown", true);
            branobex.object.ResourceObject roObject;
            try
            {
                // Only ConnectorException is read as "not present". Any other exception propagates
                // to the caller.
                roObject = getObject(_schema.getObjectType(), userDN, options);
            } catch (ConnectorException cx)
            {
                // object is not present on the resource
                roObject = null;
            }
            if (null != roObject)
            {
                flag = true;
            }
            return flag;
        }

        /**
         * This function is used to check whether the passed DN has memberships
         * added or removed
         *
         * @param userDN DN of the object to check
         * @return true if either map holds the DN
         */
        private boolean userHasMembershipChanges(String userDN, Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap,
                Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap)
        {
            boolean isGroup = false;
            // The maps are looked up with an ExtendedDN built from the raw DN, so a match depends
            // on how ExtendedDN compares.
            ExtendedDN extDn = new ExtendedDN(userDN);

            if (!Util.isEmpty(addMembershipsMap))
            {
                isGroup = addMembershipsMap.containsKey(extDn);
            }
            // The remove map is consulted only when the add map did not already match.
            if (!isGroup && !Util.isEmpty(removeMembershipsMap))
            {
                isGroup = removeMembershipsMap.containsKey(extDn);
            }
            return isGroup;
        }

        /**
         * This function is used to check the membership change for the passed
         * DN if it is a shadowAccount Object
         *
         * @param userDN DN of the object to check
         * @return true if a cached entry for the DN was removed
         */
        private boolean userHasShadowAccountMembershipChange(String userDN, boolean isRODelta)
        {
            boolean isCacheChangeModified = false;
            if (_resourceForestDeltaIterator != null)
            {
                ExtendedDN edn = new ExtendedDN(userDN);
                // The full-fetch list takes precedence. When it holds the DN, the cached object
                // map is left alone for this call.
                if (!Util.isEmpty(_resourceForestDeltaIterator.getObjectsRequiredFullGetObject())
                        && _resourceForestDeltaIterator.getObjectsRequiredFullGetObject().contains(edn))
                {
                    // remove the entry from the objectsRequiredFullGetObject list
                    _log.debug(()-> get_requestID() + " Removing entry for the DN :" + userDN + "From objectsRequiredFullGetObject list");
                    // Removal consumes the entry, so a second call for the same DN returns false.
                    _resourceForestDeltaIterator.getObjectsRequiredFullGetObject().remove(edn);
                    isCacheChangeModified = true;
                } else if (!Util.isEmpty(_resourceForestDeltaIterator.getCachedResourceForestRO())
                        && _resourceForestDeltaIterator.getCachedResourceForestRO().containsKey(edn))
                {
                    branobex.object.ResourceObject ro = (branobex.object.ResourceObject) _resourceForestDeltaIterator
                            .getCachedResourceForestRO().get(edn);
                    // A cached shadow account is dropped only if it carries memberOf data or the
                    // caller flags a resource object delta. Otherwise it stays cached and false is
                    // returned.
                    if (ro.getAttribute(ADLDAPConnector.ATTR_MEMBER_OF) != null || isRODelta)
                    {
                        // remove the entry from the cachedResourceForestRO map
                        _log.debug(() -> get_requestID() + " Removing entry for the DN :" + userDN + "From cachedResourceForestRO Map");
                        _resourceForestDeltaIterator.getCachedResourceForestRO().remove(edn);
                        isCacheChangeModified = true;
                    }
                }
            }
            return isCacheChangeModified;
        }

        /**
         * This function returns the cached shadow account object for the
         * passed DN, if any, and removes it from the cache
         *
         * @param userDN DN of the object to look up
         * @return the cached shadow account object or null
         */
        private branobex.object.ResourceObject userHasPartialShadowAccountRO(String userDN)
        {
            branobex.object.ResourceObject shadowRO = null;
            if (_resourceForestDeltaIterator != null)
            {
                ExtendedDN edn = new ExtendedDN(userDN);
                if (!Util.isEmpty(_resourceForestDeltaIterator.getCachedResourceForestRO())
                        && _resourceForestDeltaIterator.getCachedResourceForestRO().containsKey(edn))
                {
                    // Reading the cached object also removes it, so each shadow account is handed
                    // out at most once and later calls for the DN return null.
                    shadowRO = (branobex.object.ResourceObject) _resourceForestDeltaIterator
                            .getCachedResourceForestRO().get(edn);
                    // remove the entry from the cachedResourceForestRO map
                    _log.debug(() -> get_requestID() + " Removing entry for the DN :" + userDN + "From cachedResourceForestRO Map");
                    _resourceForestDeltaIterator.getCachedResourceForestRO().remove(edn);
                }
            }

            if (null != shadowRO)
            {
                _log.debug(()->get_requestID() + " Found shadow account for: " + userDN);
            }
            return shadowRO;
        }
    }
}
