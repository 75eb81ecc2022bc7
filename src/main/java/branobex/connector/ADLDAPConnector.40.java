package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log;
	HashMap<String, String> _uSNChangeHighestChangeNumMap;

	/**
	 * Object used to find USN changed,Created,deleted
	 */
	public class ADUSNIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		int _lastSavedChangeNumber;
		ArrayList<String> _changedObjMap;
		ADLDAPIterator _adLdapIterator;
		Schema _schema;

		/**
		 * Returns null for a null result, a missing DN, a uSNChanged of zero or less, a skipped or
		 * already-processed object, or any caught failure.
		 */
		protected branobex.object.ResourceObject getDeltaObject(SearchResult sr) {
			branobex.object.ResourceObject ro = null;
			try {
				final String type = _schema.getObjectType();
				if (null != sr) {
					_log.debug(() -> {
						return get_requestID() + " Retrieving attributes of object:" + sr.getName();
					});
					javax.naming.directory.Attributes objAttrs = sr.getAttributes();
					String targetDN = sr.getNameInNamespace();
					String sUSNChanged = getSingleLDAPAttrValue(objAttrs, "uSNChanged");
					String sUSNCreated = getSingleLDAPAttrValue(objAttrs, "uSNCreated");
					String sIsDeleted = getSingleLDAPAttrValue(objAttrs, "isDeleted");
					int uSNChanged = Util.atoi(sUSNChanged);
					int uSNCreated = Util.atoi(sUSNCreated);
					boolean isDeleted = Util.atob(sIsDeleted);

					if (Util.isNotNullOrEmpty(targetDN) && (uSNChanged > 0)) {
						Map ops = new HashMap();
						String sObjectGUID = null;
						try {
							_log.debug(() -> {
								return get_requestID() + " Finding objectGUID of object:" + targetDN;
							});
							Attribute guidAttr = objAttrs.get("objectguid");
							if (guidAttr != null) {
								byte[] guidBytes = (byte[]) guidAttr.get();
								if (guidBytes != null) {
									sObjectGUID = getObjectGUIDAsString(guidBytes);
								}
							} else {
								_log.warn(() -> {
									return get_requestID() + " objectGUID attribute not found.";
								});
							}
						} catch (Exception e) {
							_log.error(() -> {
								return get_requestID() + " Failed to convert objectGUID to string.Message:" + e.getMessage();
							}, e);
						}

						if (isDeleted) {
							_log.info(() -> {
								return get_requestID() + " Object " + targetDN + " has been deleted.";
							});
							// A deleted object carries no identity, so without a GUID nothing can
							// identify it and null is returned.
							if (sObjectGUID != null) {
								final String loggingSObjectGUID = sObjectGUID;
								_log.debug(() -> {
									return get_requestID() + " Found ObjectGUID:" + loggingSObjectGUID;
								});
								ro = new branobex.object.ResourceObject();
								ro.setUuid(sObjectGUID);
								ro.setIdentity(null);
								ro.setDelete(true);
								_log.debug(() -> {
									return get_requestID() + " Sent object with uUID:" + loggingSObjectGUID + " as deleted object to IIQ.";
								});
							} else {
								_log.warn(() -> {
									return get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not be able"
											+ "to delete account link.";
								});
							}
						} else {
							// An object whose created and changed numbers are both at or below the
							// last saved number counts as already synchronized and yields nothing.
							if ((uSNCreated <= _lastSavedChangeNumber) && (uSNChanged <= _lastSavedChangeNumber)) {
								_log.warn(() -> {
									return get_requestID() + " Unknown uSNChange number:" + uSNChanged;
								});
							} else {
								_log.info(() -> {
									return get_requestID() + " Object :" + targetDN + " with usnchanged:" + uSNChanged
											+ " has been created or modified.";
								});
								if (_changedObjMap == null) {
									_log.error(() -> {
										return get_requestID() + " Found changedObjMap set to null.";
									});
									// This exception is caught by the outer handler, so the method
									// logs it and returns null.
									throw new Exception("Found changedObjMap set to null.");
								} else if (!_changedObjMap.contains(targetDN)) {
									// Asks the server to include uSNChanged in the fetched object.
									ops.put("additionalAttrs", new String[]{"uSNChanged"});
									 try {
										 _log.debug(() -> {
											 return get_requestID() + " Retrieving the object from server.";
										 });
										 ro = getObject(type, targetDN, ops);
										 if ((ro != null) && (sObjectGUID != null)) {
											 final String loggingSObjectGUID = sObjectGUID;
											 _log.debug(() -> {
												 return get_requestID() + " Set resourceObject uuid as:" + loggingSObjectGUID;
											 });
											 ro.setUuid(sObjectGUID);
											 if (_adLdapIterator._currentIterator != null) {
												 String iteratorBaseDn = _adLdapIterator._currentIterator._baseDn;
												 String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
												 // Only a domain already present in the map is
												 // updated, keyed in lower case; the value stored is
												 // this object's raw uSNChanged string.
												 if (Util.isNotNullOrEmpty(domainName) && !Util.isEmpty(_uSNChangeHighestChangeNumMap)
														 && _uSNChangeHighestChangeNumMap.containsKey(domainName.toLowerCase())) {
													 _uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), sUSNChanged);
												 }
											 }
										 } else {
											 _log.warn(() -> {
												 return get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not"
														 + " be able to delete account link when object gets deleted.";
											 });
										 }
									 } catch (Exception e) {
										 _log.debug(() -> {
											 return get_requestID() + " object :" + targetDN + " is invalid IIQ object.Message:" + e.getMessage();
										 });
									 }

									 // Keep the cache of processed DNs bounded
									 if (_changedObjMap.size() >= 1000) {
										 _log.debug(() -> {
											 return get_requestID() + " Clearing changes cache.";
										 });
										 _changedObjMap.clear();
									 }
									 // The DN is cached even when the fetch failed or returned
									 // null, so this object is not fetched again until the cache
									 // is cleared.
									 _changedObjMap.add(targetDN);
								} else {
									_log.debug(() -> {
										return get_requestID() + " Object " + targetDN + " has already been processed.";
									});
								}
							}
						}
					} else {
						_log.debug(() -> {
							return get_requestID() + " Could not find targetDN or uSNChanged value of object.";
						});
					}
				}

			} catch (Exception e) {
				_log.error(() -> {
					return get_requestID() + " Error occurred in getDeltaObject().Message:" + e.getMessage();
				}, e); 
			}
			return ro;
		}
	}
}
