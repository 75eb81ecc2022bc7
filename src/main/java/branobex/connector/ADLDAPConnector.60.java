/*
 * Extends an LDAP connector with an inner iterator for delta aggregation that decides whether
 * changed directory objects fall under the configured search DNs and turns group membership
 * changes into resource objects. Each object DN is matched case-insensitively against the account
 * and contact container lists, either to pick the most specific container or to route the object
 * to a scope check. Deleted objects get a readable DN rebuilt from their last known parent, and
 * the result is cached per GUID. buildMembershipRO consumes one user entry from a membership map
 * per call. It shares _processedDNs and the add/remove maps with the rest of the iterator, so a
 * user gets at most one full object and one final-update flag.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;

/**
 * Everything beyond the base LDAP connector lives in the inner DirSyncIterator, which reads the
 * outer instance's application config and calls its lookup methods.
 */
public class ADLDAPConnector extends LDAPConnector {

    /**
     * Logger for ADLDAPConnector class
     */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);
    

	/**
	 * Used as the attribute key for the group list in membership-only resource objects.
	 */
	public static String ATTR_MEMBER_OF = "memberOf";
    /**
     * Read from a deleted object's attributes to recover the container it lived in before
     * deletion.
     */
    public static String ATTR_LAST_KNOWN_PARENT = "lastknownParent";
    private static final int MAX_VALUE = Integer.MAX_VALUE;

    /**
     * Iterator over the resource objects built during delta aggregation.
     */
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        /**
         * Cache from deleted-object GUID to rebuilt DN; it is created lazily on first use, so a
         * GUID is looked up at most once.
         */
        Map<String, String> _deletedContainer;

        /**
         * ArrayList of all the containers to be searched
         */
        ArrayList<String> _containerList;
        /**
         * Contact search DNs; the scope checks consult them only when
         * shouldProceedWithContactsDelta is true.
         */
        ArrayList<String> _contactsContainerList;
        boolean shouldProceedWithContactsDelta;
        /**
         * Filled by populateAccountCotainers with lowercased, space-stripped search DNs; it must
         * be non-null before that call.
         */
        ArrayList<String> _accountContainerList;
        /**
         * User to groups-added and user to groups-removed maps; a user present in both gets a full
         * object fetched instead of membership-only objects.
         */
        Map<ExtendedDN, List<ExtendedDN>> _addUsersMembershipList;
        Map<ExtendedDN, List<ExtendedDN>> _removeUsersMembershipList;
        public static final int MAX_VALUE = Integer.MAX_VALUE;
        Schema _schema;

        /**
         * A DN is present here once a membership-only object for that user carried the
         * final-update flag.
         */
        Map<String, Boolean> _processedDNs; 
        boolean _skipGetObjForMemChanges;
        String _partitionContextDN;

        /**
         * Flag to use the object GUID of groups as native identity
         */
        boolean _guidGroupNativeIdentity;

        
        /**
         * Chooses which container list isTargetDnInScope searches.
         */
        private boolean contactsDeltaProcessing;

        /*
         * Returns the index of the search DN that best matches the object DN, or -1 if none matches
         *
         * @param targetDN
         * @return {@link Integer}
         */
        private Integer isTargetDnInScope(String targetDN) {

            // The best match is the container found earliest in the target DN, and DNs read leaf
            // first, so that is the most specific one. For "cn=a,ou=x,dc=c" with containers
            // ["dc=c", "ou=x,dc=c"], the indexes are 10 and 5, so 1 is returned. A null or empty
            // target, or no match, returns -1.
            Integer smallestIndex = MAX_VALUE;
            Integer bestMatchIndex = -1;
            List<String> containerList = null;
            if (contactsDeltaProcessing) {
                containerList = _contactsContainerList;
            } else {
                containerList = _containerList;
            }
            if (!Util.isEmpty(containerList)) {
                for (int i = 0; i < containerList.size(); i++) {
                    if (Util.isNotNullOrEmpty(targetDN)
                            && Util.isNotNullOrEmpty(containerList.get(i))) {
                        int index = targetDN.toLowerCase()
                                .indexOf(containerList.get(i).toLowerCase());
                        // The strict comparison keeps the first container on a tie.
                        if (index >= 0 && index < smallestIndex) {
                            smallestIndex = targetDN.toLowerCase()
                                    .indexOf(containerList.get(i).toLowerCase());
                            bestMatchIndex = i;
                        }
                    }
                }
                if (bestMatchIndex != -1) {
                    // Effectively final copies are needed because the lambda cannot capture the
                    // loop variable.
                    int loggingindex = bestMatchIndex;
                    List<String> loggingList = containerList;

                    _log.debug(() -> {
                        return "Best match SearchDn: " + loggingList.get(loggingindex);
                    });
                }
            }

            return bestMatchIndex;
        }

        /**
         * Appends without clearing, so a second call adds duplicate entries. When contact delta is
         * enabled, contact search DNs go into the same account list.
         */
        public void populateAccountCotainers(Schema schema) {

            List<SearchDNConfig> list = ADLDAPConnector.this.getADApplicationConfig().getSchemaConfig(schema);
            List<SearchDNConfig> contactSDNs;
            if(Util.size(list) > 0)
            {
                for (SearchDNConfig searchDN : list) {
                    String dn = searchDN.getSearchDN();
                    searchDN.getDomainDN();
                    _accountContainerList.add(ADUtil.removeSpacesFromDN(dn).toLowerCase());
                }
            }
            if(shouldProceedWithContactsDelta){
                contactSDNs = ADLDAPConnector.this.getADApplicationConfig().getContactSearchDN();
                if(!Util.isEmpty(contactSDNs)) {
                    for (SearchDNConfig contact : contactSDNs) {
                        String dn = contact.getSearchDN();
                        _accountContainerList.add(ADUtil.removeSpacesFromDN(dn).toLowerCase());
                    }
                }
            }

        }

        /**
         * Treats the text before the first "\0" as the object's name and the text between the
         * first ':' and the first ',' as its GUID. For "CN=Bob\0ADEL:1234,CN=Deleted Objects,DC=x"
         * with a last known parent of "OU=S,DC=x", the result is "CN=Bob,OU=S,DC=x".
         */
        public String getDNOfDeletedContainer(String targetDN) {
            try {
                int delimDNIndex = targetDN.indexOf("\\0");
                String name = targetDN.substring(0, delimDNIndex);

                int colonIndex = targetDN.indexOf(':');
                int commaIndex = targetDN.indexOf(',');
                String guid = targetDN.substring((colonIndex + 1), commaIndex);
                javax.naming.directory.Attributes attr = null;
                if (_deletedContainer == null)
                    _deletedContainer = new HashMap<>();

                if (!_deletedContainer.containsKey(guid)) {
                    attr = getDeletedObjectAttributes(guid);
                    if (attr != null) {
                        targetDN = getSingleLDAPAttrValue(attr, ADLDAPConnector.ATTR_LAST_KNOWN_PARENT);
                    }
                    String fullDN = name.concat(",");
                    fullDN = fullDN.concat(targetDN);
                    targetDN = fullDN;
                    // Later deleted objects with the same GUID reuse this DN without another
                    // directory lookup.
                    _deletedContainer.put(guid, targetDN);
                } else {
                    targetDN = _deletedContainer.get(guid);
                }
            } catch (Exception exp) {
                _log.warn(() -> {
                    return get_requestID() + " Error occurred while getting DN of deleted container " +exp.getMessage();
                });
            }
                return targetDN;
            
        }

        /**
         * The map must be non-empty, because the first key is taken without a check. That key is
         * removed at the end whatever path is taken, so repeated calls drain the map. Returns null
         * when the DN is empty, the user was already processed, the user is out of scope, or the
         * full fetch fails.
         */
        public Object buildMembershipRO(Map<ExtendedDN, List<ExtendedDN>> newGroupsMap, String op) throws ConnectorException {
            branobex.object.ResourceObject memberResourceObj = null;
            ExtendedDN extUserDN = newGroupsMap.keySet().iterator().next();
            String userDN = extUserDN.getDn();
            if (Util.isNotNullOrEmpty(userDN)) {
                // Users whose complete object was already emitted in the account delta are
                // skipped, because their membership is already included.
                if (!isFullROProcessedForDN(userDN)) {
                    // A full object is fetched when the user has entries in both the add and
                    // remove maps (unless _skipGetObjForMemChanges is set) or has a shadow-account
                    // membership change.
                    if ((!_skipGetObjForMemChanges && userHasMembershipChangesInBothLists(extUserDN, _addUsersMembershipList, _removeUsersMembershipList))
                            || userHasShadowAccountMembershipChange(userDN, false)) {
                        _log.debug(() -> {
                            return get_requestID() + " Building full RO for user " + userDN
                                    + " as it has changes in add/remove lists";
                        });
                        Map<String, Object> ro = new HashMap<>();
                        ro.put("isDeltaAgg", true);
                        ro.put("objectTypeUnknown", true);
                        try {
                           memberResourceObj = getObject(_schema.getObjectType(), userDN, ro);
                        } catch(Exception exp) {
                            _log.warn(()-> {
                               return get_requestID() + " Error occurred while building full RO in membership changes processing" + userDN +exp.getMessage();
                            });
                        } finally {
                            // remove the user's stored memberships from the add and remove maps
                            removeStoredMembershipsOfUserFromMap(extUserDN, _addUsersMembershipList, _removeUsersMembershipList);
                        }
                            
                            
                    } else {
                            _log.debug(() ->{
                               return get_requestID() + " Building membership only RO for user " + userDN;
                            });
                            // A user outside every configured scope yields null here, and the map
                            // entry is still dropped.
                            boolean bMemberInScope = isMemberInScope(userDN);
                            if (bMemberInScope) {
                                memberResourceObj = new branobex.object.ResourceObject();
                                List<ExtendedDN> newMeberList = newGroupsMap.get(extUserDN);
                                List<String> groupChanges = new ArrayList<>();
                                for (ExtendedDN eDN : Util.safeIterable(newMeberList)) {
                                    // The group identity is either the GUID or the DN, matching
                                    // the native identity chosen for groups.
                                    if (_guidGroupNativeIdentity) {
                                        groupChanges.add(eDN.getObjectGUID());
                                    } else {
                                        groupChanges.add(eDN.getDn());
                                    }
                                }

                                _log.debug(() -> {
                                   return get_requestID() + " New group count for user : " + userDN + " is " + newMeberList.size();
                                });

                                memberResourceObj.setIdentity(userDN);
                                memberResourceObj.setUuid(extUserDN.getObjectGUID());

                                // "Add" marks the change incremental and "Remove" marks it as a
                                // removal; any other op sets neither flag.
                                if ("Add".equalsIgnoreCase(op)) {
                                    memberResourceObj.setIncremental(true);
                                } else if ("Remove".equalsIgnoreCase(op)) {
                                    memberResourceObj.setRemove(true);

                                }
                                memberResourceObj.setAttribute(ATTR_MEMBER_OF, groupChanges);
                                memberResourceObj = mergeShadowAccountAttributes(userDN, memberResourceObj);
                                if (Util.isEmpty(memberResourceObj.getUuid())) // normalize an empty uuid to null
                                    memberResourceObj.setUuid(null);
                                // Only the first membership-only object per user gets the
                                // final-update flag, and the map entry stops later ones.
                                if (!_processedDNs.containsKey(userDN)) {
                                    memberResourceObj.setFinalUpdate(true);
                                    _processedDNs.put(userDN, false);
                                }

                            }
                    } 
                } else {
                    _log.debug(() -> {
                       return get_requestID() + " Discarding membership change for user  :" + userDN + "as complete RO already processed"
                               + "as part of account delta";
                    });
                }
            }
            newGroupsMap.remove(extUserDN);
            _log.debug(() -> {
               return get_requestID() + " RO list size for " + op + " " + newGroupsMap.keySet().size();
            });
            return memberResourceObj;
        }

        private boolean shouldProceedWithTwoPhaseDelta() {
            // True when the partition DN is empty or, ignoring case, contains "dc=".
            boolean bProceed = Util.isEmpty(_partitionContextDN) || (!Util.isEmpty(_partitionContextDN) && _partitionContextDN.toLowerCase().contains("dc="));
            return bProceed;
           }

        /**
         * Checks whether the member DN falls under the account or contact scope of the application.
         * @param userDN
         * @return true if the member is in scope
         */
        private boolean isMemberInScope(String userDN) {

            // Matching is by case-insensitive substring anywhere in the DN, and the first matching
            // container in each list wins. A DN in both scopes goes to checkObjectScopeForBoth. A
            // DN in neither is logged and rejected.
            String ouName = null;
            boolean bMemberPartOfContactScope = false;
            boolean bMemberPartOfAccountScope = false;
            boolean bMemberPartOfBothScope = false;
            boolean bReturn = true;
            if (!Util.isEmpty(_containerList)) {
                for (String ou : _containerList) {
                    if (userDN.toLowerCase().contains(ou.toLowerCase())) {
                        bMemberPartOfAccountScope = true;
                        ouName = ou;
                        break;
                    }
                }
            }

            if(shouldProceedWithContactsDelta && !Util.isEmpty(_contactsContainerList)){
                for(String ou : _contactsContainerList) {
                    if(userDN.toLowerCase().contains(ou.toLowerCase())) {
                        bMemberPartOfContactScope = true;
                        ouName = ou;
                        break;
                    }
                }
            }

            // When both lists match, ouName holds the contact container, but the combined check
            // does not use it.
            if(bMemberPartOfAccountScope && bMemberPartOfContactScope) {
                bMemberPartOfAccountScope = false;
                bMemberPartOfContactScope = false;
                bMemberPartOfBothScope = true;
            }

            if(bMemberPartOfBothScope) {
                bReturn =  checkObjectScopeForBoth(userDN);
            } else if(bMemberPartOfAccountScope) {
                bReturn = checkObjectScopeForAccount(userDN, ouName);
            }
            else if(bMemberPartOfContactScope){  
                bReturn = checkObjectScopeForContacts(userDN, ouName);
            }
            else {
                _log.debug(() -> {
                   return get_requestID() + " Skip processing membership change for " + userDN
                            + " as it does not fall under scope defined in application";
                });
                bReturn = false;
            }
            return bReturn;
        }

    }

}
