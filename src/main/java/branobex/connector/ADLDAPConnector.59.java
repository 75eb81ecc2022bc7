package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

	public static String ATTR_DN;

	public static String ATTR_SAMACCOUNT_NAME;
	public static String ATTR_PRIMARY_GROUP_ID;	
	public static String ATTR_ACCESS_CONTROL;
	public static String ATTR_MEMBER_OF;

	public static String ATTR_MSDS_PRINCIPAL_NAME;
	public static String ATTR_LAST_KNOWN_PARENT;
	public static String ATTR_IIQ_RESTORABLE;
	public static String ATTR_IS_DELETED;
	public static String ATTR_IS_RECYCLED;
	public static String ATTR_NAME;
	public static String ATTR_LOCKOUT_TIME;
	

	public class DirSyncIterator extends AbstractObjectIterator<ResourceObject> {
		
		String _objectType; 
		/**
		* List of users to determine whether we've seen any changes really related to them whether additions or removals to membership of certain groups. 
		**/
		Set<String> _usersWithMembershipChanges;
		/**
		 * Will carry the map with key as the lowercased container DN and value as the search filter
		 * This will be used to get the search filter for base context when working with iterate search filter.
		 */
		private Map<String, String> iterateSearchFilterMap;
		
		/**
		 * Will carry the map with key as the lowercased contacts container DN and value as the search filter
		 * This will be used to get the search filter for base context when working with iterate search filter.
		 */
		private Map<String, String> contactsIterateSearchFilterMap;

		ArrayList<String> _containerList;
		
		ArrayList<String> _contactsContainerList;

		Map<ExtendedDN, List<ExtendedDN>> _addUsersMembershipList;

		Map<ExtendedDN, List<ExtendedDN>> _removeUsersMembershipList;

		LdapContext _currentContext; //this is the current base context for delta 

		String _currentrootDN;

		NamingEnumeration<SearchResult> _resultSet; //current iterator

		String _searchFilter;
		
		String _contactSearchFilter;
		
		Schema _schema;
		
		boolean _twoPhaseDeltaAgg;
		
		boolean _manageRecyclBin;
		
		boolean _disableContainerFilterForDelta;
		
		boolean _groupMemberDelta;
		
		boolean _listMemberOfProcessing;
		
		boolean _listShadowAccountProcessing;
		
		boolean _primaryGroupIdInSchema;

		Map<String, Boolean> _processedDNs;
		
		boolean _skipGetObjForMemChanges;
		
		boolean _groupMembershipPreload;
		
		String _phaseName;
		
		boolean _guidGroupNativeIdentity;
		
		/**
		 *  This flag will be set to true when we are running account aggregation in delta with contacts . 
		 */
		private boolean contactsDeltaProcessing;
		
		/**
		 * Returns at most one object per call, in a fixed order: queued membership additions, then
		 * removals, then shadow account changes, then the next search result. A null result means
		 * this entry produced nothing.
		 */
		private Object nextWithDnNativeId() {
			Object returnValue = null;
			String targetDN = "";
			try {
				// first process all added groups
				if (!_addUsersMembershipList.isEmpty() && _listMemberOfProcessing)
					returnValue = buildMembershipRO(_addUsersMembershipList, "Add");
				// then process all removed groups
				else if (!_removeUsersMembershipList.isEmpty() && _listMemberOfProcessing)
					returnValue = buildMembershipRO(_removeUsersMembershipList, "Remove");
				// then process changes in shadow accounts
				else if (_listShadowAccountProcessing)
					returnValue = buildShadowAccountRO();
				// now process ROs which have attribute changes plus group member deletion
				else if (_resultSet != null && _resultSet.hasMoreElements()) {
					boolean isContactObject = false;
					SearchResult sr = _resultSet.next();
					javax.naming.directory.Attributes attributes = sr.getAttributes();
					if (attributes != null) {
						 if (attributes.size() != 0) {
							List<String> changedAttributesList = new ArrayList<>();
							NamingEnumeration<String> allAttrs = attributes.getIDs();
							while (allAttrs.hasMore()) {
								Attribute a = attributes.get(allAttrs.next());
								changedAttributesList.add(a.getID());
							}
								if (!Util.isEmpty(changedAttributesList)) {
									_log.debug(() -> get_requestID() + "  Printing all attributes which "
											+ "are returned in result: "
											+ changedAttributesList.stream().collect(Collectors.joining(", ")));
								}
						}
					}
					
					ExtendedDN extDN = new ExtendedDN(sr.getNameInNamespace());
					targetDN = extDN.getDn();

					String sIsDeleted = getSingleLDAPAttrValue(attributes, ATTR_IS_DELETED);
					String strIsRecycled = getSingleLDAPAttrValue(attributes, ATTR_IS_RECYCLED);

					String sObjectGUID = null;
					String deletedObjectDN = null;
					

					// The deleted flag is true if either the isDeleted attribute or the DN check
					// says so, because the attribute may be absent from the change entry.
					boolean isDeleted = (Util.atob(sIsDeleted) || isDeleted(targetDN)); //grab the most up-to-date status using either attribute or DN heuristics
					boolean isRecycled = Util.atob(strIsRecycled);

					javax.naming.directory.Attributes deletedObjectAttributs = null;
					
					String matchingFilter = null;
					byte [] guidBytes =null;
					
					try {

						if(Util.isNullOrEmpty(targetDN)) {
							_log.debug(()->get_requestID()+" targetDN is null");
							return returnValue;
						}
						
						// A DN containing the "\0ACNF:" marker belongs to a naming collision
						// object, so the entry is skipped with a null result.
						if(targetDN.contains("\0ACNF:")) {
							_log.debug(()->get_requestID()+ " Collision is detected for the object : "+ sr.getNameInNamespace());
							return returnValue;
						}

						_log.debug(()->get_requestID()+ " Finding objectGUID of object:"+ sr.getNameInNamespace());

						// Without objectGUID the object has no uuid to report, so the whole entry
						// is dropped.
						Attribute guidAttr = attributes.get("objectguid");
						if (guidAttr == null) {
							_log.warn(()->get_requestID()+ " objectGUID attribute not found of object:"+sr.getNameInNamespace());
							return null;
						}

						 guidBytes = (byte[])guidAttr.get();
						
						if (guidBytes != null) {
							sObjectGUID = getObjectGUIDAsString(guidBytes);
						}
						
					} catch (Exception e1) {
						_log.warn(()->get_requestID()+" Failed to convert objectGUID to string.Message:"+ e1.getMessage());
						return null;
					}
					
					boolean skipDeletedObjScopeCheckInDelta = getBooleanAttribute("skipDeletedObjScopeCheckInDelta");

					String deletedObjectLog = get_requestID()+ " Found deleted object with GUID : " + sObjectGUID + ", processing it without binding";					
					// With skipDeletedObjScopeCheckInDelta set, a deleted or recycled object skips
					// the scope and filter checks. It is reported as a delete keyed only by GUID.
					if((isDeleted || isRecycled) && skipDeletedObjScopeCheckInDelta){
						ResourceObject ro = new ResourceObject();
						ro.setUuid(sObjectGUID);
						ro.setDelete(true);
						_log.info(() -> deletedObjectLog);
						ro.setObjectType(_objectType);
						returnValue = ro;
					} else {
						// A deleted object's live DN sits under the deleted objects container, so
						// scope is judged by its last known parent. The original DN is kept in
						// deletedObjectDN for the identity.
						if ( (isDeleted || isRecycled) && !_groupMemberDelta ) {
							deletedObjectDN = targetDN;
							targetDN = getSingleLDAPAttrValue(attributes, ATTR_LAST_KNOWN_PARENT);
							if(targetDN==null) { // For LastKnownParentAttr not found then need to fetch deletedObjectAttribute 
								// These attributes are kept so the recycle bin branch below does
								// not fetch them a second time.
								deletedObjectAttributs = getDeletedObjectAttributes(sObjectGUID);
								if(deletedObjectAttributs != null) {
									targetDN = getSingleLDAPAttrValue(deletedObjectAttributs, ATTR_LAST_KNOWN_PARENT);
								}
							} else if(targetDN.toLowerCase().contains("cn=deleted objects")){
								targetDN = getDNOfDeletedContainer(targetDN);
								// If the parent cannot be resolved to a live container, scope
								// cannot be judged, and a GUID-only delete is returned.
								if(Util.isEmpty(targetDN) || targetDN.toLowerCase().contains("cn=deleted objects")){
									ResourceObject ro = new ResourceObject();
									ro.setUuid(sObjectGUID);
									ro.setDelete(true);
									_log.info(()->deletedObjectLog);
									ro.setObjectType(_objectType);
									returnValue = ro;
									return returnValue;
								}
							}
						}

						boolean withinScope = false;

						// A negative index means the DN is under no configured container. The
						// index is read against the contact or the account container list,
						// depending on contactsDeltaProcessing.
						Integer index = isTargetDnInScope(targetDN);
						if (index >= 0) {
							String ouName = ""; 
							withinScope = true;

							if (!_twoPhaseDeltaAgg && !_disableContainerFilterForDelta && !_groupMemberDelta) {

								if(contactsDeltaProcessing) {
									ouName = _contactsContainerList.get(index);
									// we need to check if this object belongs to the search scope of the base context 
									if (!Util.isEmpty(contactsIterateSearchFilterMap)) { //we have come here for contacts iterate search filter
										matchingFilter = contactsIterateSearchFilterMap.get(ouName.toLowerCase());
										// Deleted and recycled objects are never re-checked
										// against the filter, so they stay in scope once their
										// container matches.
										if (!Util.isNullOrEmpty(matchingFilter) && !isDeleted && !isRecycled) {
											if(!isObjectPresent(targetDN, ouName, matchingFilter, guidBytes, null)) {										
												withinScope = false;
											}
										}
									} else if (!Util.isNullOrEmpty(_contactSearchFilter)) {
										if (!isDeleted && !isRecycled && !isObjectPresent(targetDN, ouName, _contactSearchFilter, guidBytes, null))
											withinScope = false;
									}
								} else {
									ouName = _containerList.get(index);
									// we need to check if this object belongs to the search scope of the base context 
									if (!Util.isEmpty(iterateSearchFilterMap)) { //we have come here for account iterate search filter
										matchingFilter = iterateSearchFilterMap.get(ouName.toLowerCase());
										if (!Util.isNullOrEmpty(matchingFilter) && !isDeleted && !isRecycled) {
											if(!isObjectPresent(targetDN, ouName, matchingFilter, guidBytes, null)) {										
												withinScope = false;
											}
										}
									} else if (!Util.isNullOrEmpty(_searchFilter)) {
										if (!isDeleted && !isRecycled && !isObjectPresent(targetDN, ouName, _searchFilter, guidBytes, null))
											withinScope = false;
									}
								}
							} 
						}
						
						boolean onlyFsps = false;
						// In group member delta, an out-of-scope group is still processed, but
						// onlyFsps limits it to foreign security principal members.
						if (_groupMemberDelta && !withinScope) {
							onlyFsps = true;
							withinScope = true;
						} else if (_twoPhaseDeltaAgg && "group".equalsIgnoreCase(_objectType)) {
							// need to check whether to include this group if we are in delta2Phase for group
							// include only deleted and recycled groups and ignore rest of the groups.
							if (!isRecycledOrIsDeleted(attributes)) {
								withinScope = false;
								_log.debug(()->get_requestID()+ " Dropping object as it is neither deleted or recycled: "+ sr.getNameInNamespace());
							}
						}

						if (withinScope) {

							_log.debug(()->get_requestID()+ " Constructing resource object with identity:"+ sr.getNameInNamespace());

							ResourceObject ro = new ResourceObject();
							if (isDeleted && !isRecycled && !_groupMemberDelta) { //Delete processing
								// With the recycle bin enabled, a deleted object is rebuilt from
								// its tombstone attributes and marked restorable. Otherwise the
								// object carries only the delete flag and a null identity.
								if (!_twoPhaseDeltaAgg && _manageRecyclBin) {
									// if recyle bin is enabled we will try to fetch attributes for deleted objects.
									if (deletedObjectAttributs == null) {
										deletedObjectAttributs = getDeletedObjectAttributes(sObjectGUID);
									}
									if (deletedObjectAttributs != null ) {
										Map<String, Object> map = buildAttributes(null, _schema, deletedObjectAttributs);
										// msDS principal name is derived from dn and
										// sAMAccountName when the tombstone lacks it. It is left
										// out if either value is missing.
										if (!map.containsKey(ATTR_MSDS_PRINCIPAL_NAME)) {	
											String samAccountName = (String) map.get(ATTR_SAMACCOUNT_NAME);
											String dn = (String) map.get(ATTR_DN);
											if(samAccountName != null && dn != null) {
												String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
												map.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
											}
										}
										ro = AbstractConnector.defaultTransformObject(_schema, map, true);
										ro.setAttribute(ATTR_IIQ_RESTORABLE, true);
									}
									//Setting the identity to the deleted object DN.
									if(deletedObjectDN != null) {
										ro.setIdentity(deletedObjectDN);
									}
								} else {
									ro.setIdentity(null);
								}
								ro.setDelete(true);
							} else if (!_twoPhaseDeltaAgg &&_manageRecyclBin && isRecycled && !_groupMemberDelta) {	
								// recycled object is reported as a delete of its former DN
								ro.setDelete(true);	
								ro.setIdentity(deletedObjectDN);								
							} else if (isDeleted && isRecycled) {
								ro.setDelete(true);								
							} else if (_groupMemberDelta) {
								// With preload, the group's member delta is returned on the
								// object. Without it, the membership is still processed, but this
								// entry yields null.
								if (_groupMembershipPreload) {
									ro.setObjectType("group");
									if (_guidGroupNativeIdentity) {
										targetDN= sr.getNameInNamespace();
									}
									ro.setIdentity(targetDN);
									ro.setAttribute("member", processDeltaGroupMembership(sr, extDN, onlyFsps));
									return ro;								
								}
								// without preload the membership is processed but no object is returned
								processDeltaGroupMembership(sr, extDN, onlyFsps);
								return null;								
							} else {

								ADMembershipCache cacheStore = null;
								boolean isCompleteRO = false;
								Map<String, Object> options = new HashMap<String, Object>();
								options.put("isDeltaAgg", true);
								String key = null;
								if(contactsDeltaProcessing) {
									options.put("isContactObject", true);
									isContactObject = true;
								}

								if ("account".equals(_phaseName)) {
									cacheStore = getUtility().groupMembershipStore();
								}
								// Any of these changes needs a full read, because the change entry
								// carries only the changed attributes.
								if ((_primaryGroupIdInSchema && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null) //primary group changed
										|| (attributes.get(ATTR_NAME.toLowerCase()) != null) //common name was renamed
										|| (attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null) //sAMAccountName changed
										|| ((!_skipGetObjForMemChanges && userHasMembershipChanges(targetDN, _addUsersMembershipList, _removeUsersMembershipList)))
										|| ("account".equalsIgnoreCase(_objectType) && userHasShadowAccountMembershipChange(targetDN, false))
										|| "group".equalsIgnoreCase(_objectType) //group objects need to have all attributes read too
										||	shouldGetFullROInDeltaForSpecificAttributeChanges(attributes)) { //certain attribute changes need us to do a full read of the user/group and rebuild its attribute map
									
									// The full read goes by GUID with the DN passed in options,
									// and by DN only when no GUID was decoded. A failed read drops
									// the entry.
									if (Util.isNotNullOrEmpty(sObjectGUID)) {
										options.put(ATTR_DN, targetDN);
										ro = getObject(_schema.getObjectType(), sObjectGUID, options);
									} else {
										ro = getObject(_schema.getObjectType(), targetDN, options);
									}

									if(ro == null) {
										return null;
									}
									
									key = ADUtil.removeSpacesFromDN(targetDN);

									isCompleteRO = true;

									// The full object already reflects current memberships. Its
									// queued membership and shadow account changes are consumed
									// here so the queues at the top do not report them again.
									removeStoredMembershipsOfUserFromMap(targetDN, _addUsersMembershipList, _removeUsersMembershipList);
									userHasShadowAccountMembershipChange(targetDN, true);
								} else {

									//not a complete RO
									ro = buildObject(null, attributes, _schema, targetDN);

									key = ADUtil.removeSpacesFromDN(targetDN);
									if ("account".equalsIgnoreCase(_objectType)) {
										if(attributes.get(ATTR_ACCESS_CONTROL) != null && ro.getAttribute("IIQDisabled") == null) {
											ro.put("IIQDisabled", false);
										}
										if(attributes.get(ATTR_LOCKOUT_TIME)!=null) {
											String lockoutValue = (String) attributes.get(ATTR_LOCKOUT_TIME).get();
											// A lockoutTime of "0" means not locked. Any other
											// value marks the account as locked.
											if(lockoutValue.equalsIgnoreCase("0")) {
												ro.put("IIQLocked", false);
											}
											else {
												ro.put("IIQLocked", true);
											}
										}
									}

									// Null out changed attributes without values. They will be treated as deletes
									NamingEnumeration<? extends Attribute> attrs = attributes.getAll();
									while ( attrs.hasMore() ) {
										Attribute singleAttribute = attrs.next();
										try {
											singleAttribute.get();
										} catch ( Exception e ) {
											ro.put(singleAttribute.getID(), null);
										}
									}
									
									if ( "account".equalsIgnoreCase(_objectType) ) {
										ro = mergeShadowAccountAttributes(targetDN, ro);
									}
								}

								if (null != cacheStore) {		
									Set<String> groups = null;
									List<String> members = Util.otol(ro.getAttribute(ATTR_MEMBER_OF));
									if (members != null) {
										groups = new HashSet<String>(members);
									} else {
										groups = new HashSet<String>();
									}

									// Cache keys are the space-stripped DN with "+" for pending
									// additions and "-" for pending removals. For example, key
									// "cn=jo,dc=ex" is looked up as "+cn=jo,dc=ex".
									ExtendedDN userKeyDN = new ExtendedDN("+" + key);
									if (cacheStore.contains(userKeyDN)) {
										List cachedGroup = (List) cacheStore.get(userKeyDN);
										if (null != cachedGroup) {
											// Cached groups are merged into memberOf as GUIDs or
											// as DNs to match the group identity form. The set
											// keeps values that appear both in the result and in
											// the cache only once.
											for (String s : Util.safeIterable(Util.otol(cachedGroup))) {
												if (_guidGroupNativeIdentity) {
													groups.add(new ExtendedDN( s ).getObjectGUID());
												} else {
													groups.add(new ExtendedDN( s ).getDn());
												}	 
											}
											ro.setAttribute(ATTR_MEMBER_OF, new ArrayList<String>(groups));
											
											// A partial object with merged memberships is marked
											// incremental, so it is merged with the stored account
											// instead of replacing it.
											if (!isCompleteRO) {
												//partial object, mark it incremental so it gets merged
												ro.setIncremental(true);
											}
										}
										_usersWithMembershipChanges.add("+" + key);
									}

									// Pending removals are recorded only for complete objects. A
									// partial account instead withholds its final update below.
									if (isCompleteRO && cacheStore.contains("-" + key)) {
										_usersWithMembershipChanges.add("-" + key);
									}

								} 
								if ("account".equalsIgnoreCase(_objectType)) {   //check if we need to force finalUpdate
									// A partial account is incomplete and normally a final update.
									// Final update is held back while removals for the same key
									// are still pending.
									if (!isCompleteRO) {
										// by default for a partial account, we set incomplete and final update
										ro.setIncomplete(true);
										ro.setFinalUpdate(true);
										if (null != cacheStore && cacheStore.contains("-" + key)) {//membership removals are still pending for this user
											ro.setFinalUpdate(false);
										}
									}	
									if (Util.isNotNullOrEmpty(targetDN)) {
										// Records whether each DN received a complete object.
										_processedDNs.put(targetDN, isCompleteRO);									
									}									
								}
							}

							if (_twoPhaseDeltaAgg) {
								if (_guidGroupNativeIdentity) {
									ro.setIdentity(sObjectGUID);
								} else {
									if (Util.isNotNullOrEmpty(deletedObjectDN) && (Util.isNotNullOrEmpty(targetDN))) {
										// The regex matches a literal backslash followed by 0, so
										// the first piece is the RDN before the deletion suffix.
										// For example, "CN=Sales\0ADEL:x,CN=Deleted Objects,DC=ex"
										// with parent "OU=Groups,DC=ex" gives
										// "CN=Sales,OU=Groups,DC=ex".
										String[] strs = deletedObjectDN.split("\\\\0");
										if (!Util.isEmpty(strs)) {
											String cn = strs[0]; 
											if (Util.isNotNullOrEmpty(cn)) {
												String DN = cn.concat(",").concat(targetDN);
												ro.setIdentity(DN);
												_log.debug(()->get_requestID()+ " Setting the DN for the deleted group: "+ DN);
											} 
										}
									}									
								}
							}

							// The uuid is always the objectGUID. Contact objects are typed as
							// contact whatever the iterator's object type.
							ro.setUuid(sObjectGUID);
							if (isContactObject) {
								ro.setObjectType("contact");
							} else {
								ro.setObjectType(_objectType);
							}
							returnValue = ro;

						}

					}
				}
			}catch (Exception e) {
				String loggingTargetDN = targetDN;
				_log.error(()-> get_requestID() + " " + e.getClass().toString() + " occurred while processing changes for " + loggingTargetDN + " " + e.getMessage(), e);
				try {
					// The failing context and enumeration are cleared before searchDelta runs
					// again, so the broken result set is not read further. The error is recorded
					// against the current root DN.
					_currentContext = null;					
					_resultSet = null;
					collectErrors(e, _currentrootDN);					
					searchDelta();
				} catch(Exception ex) {
					_log.error(()->get_requestID()+ " Exception while calling searchDelta ", ex);					
				}			
			}
			return returnValue;
		}
	}
}
