package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.Link;

public class  ADLDAPConnector extends LDAPConnector 
{

    private static ConnectorLogger _log;
    public static String ATTR_DN;
    public static String ATTR_OBJECT_SID;
    public static String ATTR_MSDS_PRINCIPAL_NAME;
    private static final Collection<String> NOT_ALLOWED_OBJECT_CLASSES;
    
    boolean _isAggFlow;
    boolean _isAuthFlow;
    boolean _isProvisioningFlow;

    private Map<String, List<String>> _preLoadedUsersShMbx;
    private boolean _isDeltaAgg;
    
    /**
     * Fills memberOfSharedMailbox from one of three sources. On IDN the object is only marked
     * incomplete. Otherwise AD is queried only outside aggregation, delta, authentication and
     * provisioning flows. In every other case the stored value is reused.
     */
    private void populateSMBMembershipsForUser(branobex.object.ResourceObject rObj, String distinguishedName, Map<String, Object> options, String identity)
    {
        if (isIDN())
        {
            if (getADApplicationConfig().shouldManageSMBForUsers())
            {
                rObj.setIncomplete(true);            
                
                _log.debug(() -> "Shared Mailbox feature is enabled for : " + getApplication().getName() + ", marking RO for the User : " + identity + " as incomplete");         
            }
        }
        else if (isSharedMbxAttributeInSchema() && getBooleanAttribute("fetchSMBMembershipForUserFromAD") && !_isAggFlow && !_isDeltaAgg && !_isAuthFlow && !_isProvisioningFlow)
        {
            // objectSid and msDS-PrincipalName are passed only when the object already has them.
            Map getObjectAttributes = new HashMap<String,Object>();
            getObjectAttributes.put(ATTR_DN,distinguishedName);
            if(rObj.get(ATTR_OBJECT_SID)!=null)
                getObjectAttributes.put(ATTR_OBJECT_SID,(String)rObj.get(ATTR_OBJECT_SID));
            if(rObj.get(ATTR_MSDS_PRINCIPAL_NAME)!=null)
                getObjectAttributes.put(ATTR_MSDS_PRINCIPAL_NAME,(String)rObj.get(ATTR_MSDS_PRINCIPAL_NAME));
            preloadSharedMBForAccountAgg(null, false, getObjectAttributes);
            // The mailbox lookup runs only when the preloaded map holds entries, and the attribute
            // is set only for a non-empty result.
            if (!Util.isEmpty(_preLoadedUsersShMbx)) {
                List<String> listOfShareMbx = getUsersSharedMailboxes(rObj);
                if (!Util.isEmpty(listOfShareMbx)) {
                    rObj.put("memberOfSharedMailbox", listOfShareMbx);
                }
            }
        }
        else if (isSharedMbxAttributeInSchema())
        {
            _log.debug(() -> get_requestID() + " Skipping iqservice call to get shared mail box property for user: " + identity + " Popluating the RO with exisiting db values");
            Object userSMBOjbect = null;
            Map attributeValueMap = null;
            // Values passed in through options take precedence over the stored Link attribute.
            if (!Util.isEmpty(options) && options.containsKey("memberOfSharedMailbox"))
            {
                _log.debug(() -> get_requestID() + " Received memberOfSharedMailbox to getObject through options meta data for: " + identity);
                userSMBOjbect = options.get("memberOfSharedMailbox");
            }
            else if (Util.isNotNullOrEmpty(rObj.getIdentity()))
            {
                Map queryParams = new HashMap<String, Object>();
                queryParams.put("nativeIdentity", rObj.getIdentity());
                queryParams.put("application", getApplication());
                try
                {
                    attributeValueMap = getConnectorServices().getAttributes(Link.class, queryParams,
                            Collections.singletonList("memberOfSharedMailbox"));
                    if (!Util.isEmpty(attributeValueMap))
                    {
                        userSMBOjbect = attributeValueMap.get("memberOfSharedMailbox");
                    }
                }
                catch (Exception e)
                {
                    _log.info(() -> get_requestID() + " Exception occurred while getting the data from the db. Shared mail box "
                            + "entries will not be processed for the user: " + e.getMessage());
                }
            }
            // When no value is found, the object keeps whatever memberOfSharedMailbox it already
            // had.
            if(null != userSMBOjbect) {
                rObj.setAttribute("memberOfSharedMailbox", userSMBOjbect );
            }
            else
                _log.debug(() -> get_requestID() + " Could not find memberOfSharedMailbox for the user: " + identity );
        }
    }

    @Override
    protected boolean isContactObject(String objectClassValue) {
        // An object counts as a contact only when the contact schema has search DNs configured.
        List searchDN = (List)this.getADApplicationConfig().getSchemaConfig("contact", "searchDNs");
        return !Util.isEmpty(searchDN) && "contact".equalsIgnoreCase(objectClassValue);
    }

    public boolean supportsPartitionedDeltaAggregation() {
        return true;
    }
    
    public String concatenateStrings(String... strings) {
        return this.concatenateStrings(',', strings);
    }
    
    public String concatenateStrings(char separatorSymbol, String... strings) {
        StringBuilder stringConcatenator = new StringBuilder();
        
        for (String aString : strings) {
            stringConcatenator.append(aString);
            stringConcatenator.append(separatorSymbol);
            stringConcatenator.append(" ");
        }
        
        // Drops the trailing separator and space added after the last string, so ("a", "b") gives
        // "a, b". At least one string is needed: with none, substring(0, -2) throws
        // StringIndexOutOfBoundsException.
        return stringConcatenator.substring(0, stringConcatenator.length() - 2);
    }
    
    public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
                
        String aggregationType = getAttribute(optionsMap, "aggregationType", String.class);
        String phaseName = getAttribute(optionsMap, "phaseName", String.class);
        // Assigning to primitive boolean unboxes, so a null result for any of these flags throws
        // NullPointerException.
        boolean isTerminate = getAttribute(optionsMap, "isTerminate", Boolean.class);
        boolean deltaAggregation = getAttribute(optionsMap, "deltaAggregation", Boolean.class);
        boolean isPartitioned = getAttribute(optionsMap, "isPartitioned", Boolean.class);
        
        _log.info(() -> get_requestID() + " Trying to destroy connector resources on " + Util.getHostName());
        
        _log.info(() -> concatenateStrings(get_requestID() + " Flags: " + "aggregationType" + " = " + aggregationType,
                                           "phaseName = " + phaseName,
                                           "isTerminate = " + isTerminate,
                                           "deltaAggregation = " + deltaAggregation,
                                           "isPartitioned = " + isPartitioned));
        
        // && binds tighter than ||, so an empty phase name counts only for non-partitioned runs.
        // Cleanup runs only for multi-forest, when no aggregation type is given and the phase is
        // "finish", that empty phase, or a terminate call.
        if (isMultiForest() && null == aggregationType && ("finish".equals(phaseName) ||
                                                           "".equals(phaseName) && !isPartitioned ||
                                                           isTerminate)) {
            initADApplicationConfig();
            
            _log.info(() -> "Destroying the membership cache in connector#destroy");
            getUtility().destroyMembershipStore();
            // Clear the shared mailbox cache held by the IQService after a full partitioned aggregation
            if (isPartitioned && !deltaAggregation && isSharedMbxAttributeInSchema()) {
                _log.info(() -> get_requestID() + " Calling IQService to clear Shared Mailbox cache");
                disposeCachedSharedMBStore(getApplication().getId());
            }
            
            _log.info(() -> get_requestID() + " Connector resources destroyed successfully on " + Util.getHostName());
        }
        else {
            _log.info(() -> get_requestID() + " Ignoring call to destroy ");
        }
    }
    
    public boolean isAllowedObjectClass(List<String> objectClassesInRO) {
        boolean isAllowed = true;
    // Managed service accounts are allowed even when they also carry a disallowed class, so this
    // check comes before the loop.
    if (objectClassesInRO != null && (objectClassesInRO.contains("msDS-GroupManagedServiceAccount") || objectClassesInRO.contains("msDS-ManagedServiceAccount"))) {
            return true;
        } else {
            Iterator iterator = Util.safeIterable(objectClassesInRO).iterator();

            while (iterator.hasNext()) {
                String objectClass = (String) iterator.next();
                // One disallowed class is enough to reject the object.
                if (NOT_ALLOWED_OBJECT_CLASSES.contains(objectClass)) {
                    isAllowed = false;
                    break;
                }
            }

            return isAllowed;
        }
    }

    
}
