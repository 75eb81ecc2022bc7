package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

	
	private static ConnectorLogger _log;

	Map<String, String> _serverMap;
	
	HashMap<String, HashMap<String, String>> cookieMap;

	public class DirSyncIterator extends AbstractObjectIterator<ResourceObject>{
		
		String _objectType;
		Schema _schema;

		boolean _twoPhaseDeltaAgg;
		boolean _groupMemberDelta;
		
		Map<String, Map<String, String>> _existingCookieMap;
		
		boolean _initializeDirSync;
		
		
		/**
		 * Returns the DirSync cookie saved for rootDN. It never returns null: an empty array means
		 * no usable cookie, so DirSync starts from scratch with a full read.
		 */
		public byte[] readLastCookie(String rootDN) throws ConnectorException {
			
			String appName = getApplication().getName();
			_log.debug(() -> get_requestID() + " Reading the cookie details for: " + appName + ", and for current root DN : " + rootDN);
			
			byte[] cookie = null;
			
			HashMap<String, String> savedObject = new HashMap<>();
			
			Object appObj = null;
			
			// A map already held by this iterator takes precedence over the application's
			// "deltaAggregation" attribute.
			if(Util.isEmpty(_existingCookieMap)) {
				
				appObj = getApplication().getAttributeValue("deltaAggregation");
			} else {
				appObj = _existingCookieMap;
			}
			
			// Account runs with group member delta store ADUtil.deepCloneMap of the cookies, so
			// later calls read that map instead of the application attribute.
			if("account".equalsIgnoreCase(_objectType) && _groupMemberDelta && appObj != null) {
				
				HashMap cookieMap  = (HashMap) appObj;
				
				_existingCookieMap = ADUtil.deepCloneMap(cookieMap);
			}
				
			if(appObj != null) {
				
				HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) appObj;
				
				if(cookieMap.containsKey(rootDN)) {
					
					_log.debug(() -> get_requestID() + " Found cookies for domain " + rootDN);
					
					savedObject = cookieMap.get(rootDN);
					
					// Reuse the domain controller that served the last DirSync for this root DN
					if(savedObject != null && savedObject.containsKey("lastDirsyncServer") && _initializeDirSync == false) {
						
						final String fastestDC = savedObject.get("lastDirsyncServer");
						
						_log.debug(() -> get_requestID() + " Found lastDirsyncServer for " + rootDN + " : " + fastestDC);
						
						// The key is lowercased, so lookups in _serverMap must lowercase the root
						// DN too.
						_serverMap.put(rootDN.toLowerCase(), fastestDC);
					}
					
					if(savedObject != null) {
						
						// This check is case-sensitive, unlike the _objectType check above. Any
						// type other than account or group throws.
						if("account".equals(_schema.getObjectType())) {
							
							if(savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))) {
								
								// The MIME decoder skips line breaks and other characters outside
								// the Base64 alphabet in the stored value.
								cookie = Base64.getMimeDecoder().decode(savedObject.get("users_cookie"));
							} else {
							
								
								_log.warn(() -> get_requestID() + " No last saved user cookies found for "+ rootDN + " Performing full aggregation with dirSync control.");
								cookie = new byte[0];
							}
						} else if("group".equals(_schema.getObjectType())) {
							
							// In two-phase delta aggregation groups continue from the users cookie
							if(_twoPhaseDeltaAgg && savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))) {
								
								cookie = Base64.getMimeDecoder().decode(savedObject.get("users_cookie"));
							} else if(savedObject.containsKey("groups_cookie") && Util.isNotNullOrEmpty(savedObject.get("groups_cookie"))) {
								
								cookie = Base64.getMimeDecoder().decode(savedObject.get("groups_cookie"));
							} else {
							
								_log.warn(() -> get_requestID() + " No last saved group cookies found for "+ rootDN + " Performing full aggregation with dirSync control.");
								cookie = new byte[0];
							}
						} else {
							throw new ConnectorException("Unknown object type is being delta aggregated.");
						}
						
					} else {
						
						_log.warn(() -> get_requestID() + " Null cookies found for "+ rootDN + "Setting cookies to null.");
						cookie = new byte[0];
					}
				} else {
					_log.warn(() -> get_requestID() + " No 'cookies found for "+ rootDN); 
					cookie = new byte[0];
				}
				
			} else {
				_log.warn(() -> get_requestID() + " key dirSyncCookie doesn't exists. "); 
				cookie = new byte[0];
			}
			return cookie;
		}

	}
}
