package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.SearchResult;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

	public class DirSyncIterator extends AbstractObjectIterator<ResourceObject> {
		
		ResourceForestDeltaIterator _resourceForestDeltaIterator;

		Schema _schema;
		Map<String, Boolean> _processedDNs;
		String _partitionContextDN;
		Set<String> accountSearchList;
		
		/**
		 * If a partial shadow account exists, a removed account is replaced by a fresh full
		 * lookup. Otherwise the shadow attributes are merged in. Without a shadow account,
		 * accountRO is returned unchanged.
		 */
		private ResourceObject mergeShadowAccountAttributes(String targetDN, ResourceObject accountRO){
			ResourceObject shadowAccountRO = userHasPartialShadowAccountRO(targetDN);
			if(shadowAccountRO != null) { // Handled partial Shadow Account
				_log.debug(() -> get_requestID() + " Merging shadow account for: "+targetDN);
				//Partner Shadow Account has been created already
				if (accountRO.isRemove()){ // And deleted in REF  need to Query the AD side to get Full RO
					Map<String, Object> options = new HashMap<String, Object>();
					try {
						accountRO = getObject(_schema.getObjectType(), targetDN, options);
					}
					catch (Exception exp){
						_log.warn(() -> get_requestID() + " Error occurred while building full RO for the Account Forest user" + targetDN+exp.getMessage());
					}
				}
				else {
					//Merge Shadow Account attributes
					Attributes shadowAttrs = shadowAccountRO.getAttributes();
					if (!Util.isEmpty(shadowAttrs)){
						Attributes roAttrs = accountRO.getAttributes();
						// Shadow values overwrite same-named attributes already on the account
						// object.
						roAttrs.putAll(shadowAttrs);
						accountRO.setAttributes(roAttrs);
						// The merged object is flagged incomplete because it holds only the
						// changed attributes plus the shadow ones.
						accountRO.setIncomplete(true);
					}
				}
			}
			return accountRO;
		}
		
		/**
		 * buildShadowAccountRO - to build the full RO for either Shadow Account or someone else whose group membership has been changed.
		 *
		 * @return provisionedRO
		 */
		private ResourceObject buildShadowAccountRO(){
			// get full object for Shadow Accounts & users with group membership changes
			ResourceObject provisionedRO = null;
			// Returns null when there is no resource forest iterator or both of its pending
			// collections are empty.
			if (_resourceForestDeltaIterator != null){
				if (!Util.isEmpty(_resourceForestDeltaIterator.getObjectsRequiredFullGetObject())) {
					// Only one pending DN is handled per call. The full-lookup set is drained
					// before any cached resource forest object is returned.
					ExtendedDN edn = _resourceForestDeltaIterator.getObjectsRequiredFullGetObject().iterator().next();
					String userDN = edn.getDn();
					
					_log.debug(() -> get_requestID() +" Building full RO for user "+userDN+" as it has changes of shadow account");
					
					// query location for single UserObject
					Map<String, Object> options = new HashMap<String, Object>();
					options.put("isDeltaAgg", true);
					try {
						provisionedRO = getObject(_schema.getObjectType(), userDN, options);
					} catch (Exception exp) {
						_log.warn(() -> get_requestID() + " Error occured while building full RO in membership changes processing" + userDN + exp.getMessage());
					} finally {
						_log.debug(() -> get_requestID() +" Removing entry for the DN :" + userDN + "From objectsRequiredFullGetObject list");
						// Removing the entry in finally means a failed lookup is also dropped, so
						// each call consumes one DN and repeated calls cannot stall on the same
						// entry.
						_resourceForestDeltaIterator.getObjectsRequiredFullGetObject().remove(edn);
					}
				}
				else if (!Util.isEmpty(_resourceForestDeltaIterator.getCachedResourceForestRO())) {
					ExtendedDN edn = _resourceForestDeltaIterator.getCachedResourceForestRO().keySet().iterator().next();
					String userDN = edn.getDn();
					provisionedRO = _resourceForestDeltaIterator.getCachedResourceForestRO().get(edn);
					// A cached object is returned at most once and is marked as the final update
					// for that DN.
					provisionedRO.setFinalUpdate(true);
					_log.debug(() -> get_requestID() +" Removing entry for the DN :" + userDN + "From cachedResourceForestRO Map");
					_resourceForestDeltaIterator.getCachedResourceForestRO().remove(edn);
				}
			}
			return provisionedRO;
		}

		public boolean isObjectFromResourceForest(String objectDN) {
			boolean fromForest = false;
			if (!Util.isEmpty(getADApplicationConfig().getResourceForestDomains())) {
				String domainDN = ADUtil.getDomainDNFromSearchDN(objectDN);
				// Only an exact domain DN key in the configured resource forest domains counts as
				// a match.
				if (Util.isNotNullOrEmpty(domainDN) && getADApplicationConfig().getResourceForestDomains().containsKey(domainDN))
					fromForest = true;
			}
			return fromForest;
		}

		
		private void removeStoredMembershipsOfUserFromMap(String userDN, Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap, Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap) {
			ExtendedDN extDN = new ExtendedDN(userDN); 
			removeStoredMembershipsOfUserFromMap(extDN, addMembershipsMap, removeMembershipsMap);
		}
		
		private void removeStoredMembershipsOfUserFromMap(ExtendedDN extDN, Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap, Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap) {
			// remove memberships
			if (!Util.isEmpty(addMembershipsMap))
				addMembershipsMap.remove(extDN);
			if (!Util.isEmpty(removeMembershipsMap))
				removeMembershipsMap.remove(extDN);
		}

		
		private boolean userHasMembershipChangesInBothLists(ExtendedDN userDN , Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap, Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap){
			// True only when the user has pending additions and pending removals.
			return (removeMembershipsMap.containsKey(userDN) && addMembershipsMap.containsKey(userDN));
		}
		
		
		private boolean isFullROProcessedForDN(String userDN){
			boolean isProcessed = false;
			// A DN that is missing or mapped to false both count as not processed.
			if (_processedDNs.containsKey(userDN) && _processedDNs.get(userDN))
				isProcessed = true;
			return isProcessed;
		}
		
		
		/**
		 * isWithinScope - validates whether the fetched object is in scope or not
		 *
		 * @param userDN        the user dn
		 * @param containerList the container list
		 * @return inScope the scope of user object
		 */
		public boolean isWithinScope(String userDN, ArrayList<String> containerList) {
			boolean inScope = false;
			boolean inExclusionList = false;

			@SuppressWarnings("unchecked")
			List<String> blackListContainers = (List<String>) getListAttribute("exclusionOUList");

			// Any exclusion match wins over every inclusion list. Exclusion matching is a
			// case-sensitive substring test, while the container checks below ignore case.
			if (blackListContainers != null) {
				for (String conatiner : blackListContainers) {
					if (userDN.contains(conatiner)) {
						inExclusionList = true;
						
						final String cn = conatiner;
						final String dn = userDN;
						_log.debug(() -> get_requestID() +" Rejecting userDN as it contains exclusion OU "+cn+" UserDN"+ dn);
						break;
					}
				}
			}

			if (!inExclusionList && !Util.isEmpty(containerList)) {
				for (String ouName : containerList) {
					if (Util.isNotNullOrEmpty(userDN) && userDN.toLowerCase().contains(ouName.toLowerCase())) {
						inScope = true;
						break;
					}
				}
			}

			// The account search list is consulted only when a partition context DN is set.
			if (!inExclusionList && Util.isNotNullOrEmpty(_partitionContextDN)) {
				if(!Util.isEmpty(accountSearchList)) {
				for (String ouName : accountSearchList) {
					if (Util.isNotNullOrEmpty(userDN) && userDN.toLowerCase().contains(ouName.toLowerCase())) {
						inScope = true;
						break;
					} 
				}
				}
			}

			return inScope;
		}
		
		private HashMap<String, List<ExtendedDN>> processDeltaGroupMembership( SearchResult groupObject) {
			return processDeltaGroupMembership(groupObject, null, false);
		}
	}	private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

}
