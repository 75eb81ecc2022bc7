package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Map;
import javax.naming.ldap.LdapContext;

import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {
	
	private static ConnectorLogger _log;
	HashMap<String,String> _uSNChangeHighestChangeNumMap;

	private Map<String, LdapContext> _domainSettingContextMap;
	
	public class ADUSNIterator extends AbstractObjectIterator<ResourceObject>{
		
		ADLDAPIterator _adLdapIterator;
		boolean _twoPhaseDeltaAgg;
		Schema _schema;

		@Override
		public boolean hasNext() {
			// When the wrapped iterator is exhausted, the highest change numbers are persisted;
			// every call that returns false saves them again.
			boolean _hasNext = _adLdapIterator.hasNext();
			if (_hasNext == false) {
				_log.debug(() -> get_requestID()+" DeltaAggregation completed.");  
				saveLastChangeNumber(_schema);
			} else {
				_log.debug(() -> get_requestID()+" HasMore objects to retrieve.");  
			}
			return _hasNext;
				 
		}

		@Override
		public Object next() {
			return _adLdapIterator.next();
		}
		
		public HashMap<String, String> getHighestChangeNumber() throws GeneralException, ConnectorException {
			// The domain context map is built on first use, or rebuilt when empty.
			if (_domainSettingContextMap == null || (_domainSettingContextMap != null && _domainSettingContextMap.size() <= 0)) {
				_domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
			}
			for (String domainName : _domainSettingContextMap.keySet()) {

				LdapContext domainCtx = _domainSettingContextMap.get(domainName);
				_log.debug(() -> get_requestID()+" Retrieving highetstChange number for " + domainName);
				String _changeNumber = ADLDAPConnector.this.getHighestChangeNumber("highestCommittedUSN",domainCtx);
				// A domain whose number is null or empty gets no entry, so its stored value stays
				// as it was.
				if(Util.isNotNullOrEmpty(_changeNumber)){
					_log.info(() -> get_requestID()+" Found highest uSNchange number for " + domainName + ": "+ _changeNumber);
					// Keys are lowercased, so saveLastChangeNumber finds stored entries by the
					// same lowercase domain name.
					_uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), _changeNumber);
				} else {
					_log.info(() -> get_requestID()+" HighetstChange number for " + domainName + " ruturend null, skipping...");
				}
			}
			return _uSNChangeHighestChangeNumMap;
	    }

		@Override
		public void close() {
			// Domain contexts are closed before the wrapped iterator.
			closeContextForDomains(_domainSettingContextMap);
			_adLdapIterator.close();
		}
		
		
		public void saveLastChangeNumber(Schema schema){
			String change_saved_for = null;
			HashMap<String, HashMap<String, String>> changeNumberMap = null;
			try {
				if ("account".equals(schema.getObjectType())) {
					change_saved_for = "change_saved_for_users";
					_log.debug(() -> get_requestID()+" Saving last change number for accounts");
				} else if ("group".equals(schema.getObjectType())) {
					// In two-phase delta aggregation the group pass records its number under the
					// users key.
					if(_twoPhaseDeltaAgg){
						change_saved_for = "change_saved_for_users";
					}else{
						change_saved_for = "change_saved_for_groups";
					}
					_log.debug(() -> get_requestID()+" Saving last change number for groups");
				}else {
					_log.error(()->get_requestID()+" Unknown object type found:"+schema.getObjectType()); 
					// Thrown inside the try, so an unknown type is only logged and nothing is
					// stored.
					throw new ConnectorException("Unknown object type found:"+schema.getObjectType());
				}

				changeNumberMap = new HashMap<String, HashMap<String, String>>();
				//Get map if its already present
				Object applicationObj = ADLDAPConnector.this.getApplication().getAttributeValue("deltaAggregation");
				if(applicationObj!=null){
					changeNumberMap = (HashMap<String, HashMap<String, String>>)applicationObj;
				}
				HashMap<String,String> temp = null;

				if(changeNumberMap!=null){

					for(String rootDN : _uSNChangeHighestChangeNumMap.keySet()) {
						String changeNumber = _uSNChangeHighestChangeNumMap.get(rootDN);
						if(Util.isNotNullOrEmpty(changeNumber)){
							// check if object has already records or not
							if (changeNumberMap.containsKey(rootDN.toLowerCase())) {
								temp = changeNumberMap.get(rootDN);
							} else {
								temp = new HashMap<String, String>();
							}

							// Only this object type's key is replaced; the other type's number in
							// the same domain entry is kept.
							temp.put(change_saved_for, changeNumber);

							_log.info(() -> get_requestID()+" Change number for " + rootDN + ": " + changeNumber);
							changeNumberMap.put(rootDN, temp);	
						} else {
							_log.info(() -> get_requestID()+" Unable to save change number for domain " + rootDN +" because it is null of empty.");
						}
					}	
				}
				
				ADLDAPConnector.this.getApplication().removeAttribute("deltaAggregation");
				ADLDAPConnector.this.getApplication().setAttribute("deltaAggregation", changeNumberMap);
				_log.info(() -> get_requestID()+" Stored lastchangenumber value in map."); 
			}catch(Exception e){
				_log.error(()->get_requestID()+" Error occurred while saving latest changenumber.Error:" +e.getMessage(),e); 	
			}

		}
		
	}
	
	
	
	
}
