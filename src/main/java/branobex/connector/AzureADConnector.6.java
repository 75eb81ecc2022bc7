package branobex.connector;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureGroupMembershipsCollector;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureMFAService;
import branobex.connector.azuread.services.AzureManagedIdentityService;
import branobex.connector.azuread.services.AzureSPNService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {
	
	private Map _jsonObject;

    boolean _deltaAggregation;
     
    private String _objectType;

	private ArrayList<String> _schemaAttributes;
	
	private ConfigurationDetails configDetails;

	List<String> exoAttrList;

	boolean isSharedMailboxAttrPresent;

    /**
     *	 _objects is a Map object which holds all the details of fetched ResourceObject;
     */
    private Map<String, branobex.object.ResourceObject> _objects;
    
    private Map<String, Map<String, Object>> riskyUsersMap;

    private static ConnectorLogger logger;

	AzureTokenService tokenService;
    
    HttpRequestExecutor requestExecutor;

	public branobex.object.ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
		branobex.object.ResourceObject returnObject = null ;
        
		// group hierarchy objects are handled separately
        if(isGetForGroupHierarchy(objectType)){
        	return performGetForHierarchyGroup(objectType, identity, options);
		}
        setOperation("getObject");
		// These flags come from the "operation" option: "create", "pta" and "b2bPta". Any other
		// value leaves all of them false.
		boolean isFound = false, isCallFromCreate = false, isCallFromAuth = false, isB2BUserAuth = false;
		String errAttachMessage = "Access Denied";
     
       if(branobex.tools.Util.isNullOrEmpty(identity)){
    	   logger.error(()-> "Object ID is null");
    	   	throw new ConnectorException("Get object failed, object id is null or empty");
       }
        if(branobex.tools.Util.isNotNullOrEmpty(objectType)) {
        	_objectType = objectType;
		} else {
			logger.warn(()-> "Object type is null. Assuming 'account' object type");
			// A missing type falls back to "account" for both the local and the instance field,
			// since later checks read _objectType.
			objectType = _objectType = "account";
		}
         if(!branobex.tools.Util.isEmpty(options)) {
        	    String opr = options.get("operation")!=null?(String) options.get("operation"):null;
        	    if(opr != null){
        	    	switch(opr) {
			        	case "create":
							isCallFromCreate = true;
							errAttachMessage = "created successfully, Unable to fetch using defined scope";
			        		break;
			        	case "pta":
			        		isCallFromAuth = true;
			        		break;
			        	case  "b2bPta":
							isB2BUserAuth = true;
							break;
			        	default:
			        		break;		
		        	}
        	    }
        	    
         }
        
        Schema schema = getSchema(objectType);
        
        if (null == schema) {
	        LoggingUtil.debug(AzureADConnector.class, "Schema not found for object type: {0}", new Object[] {objectType});
	        throw new ConnectorException("Schema not found for: " + objectType);
	    }
        
        // Fills _schemaAttributes, which later decides whether owners, role assignments, channels
        // and app role assignments are fetched.
        populateAttributeList(schema);
        
        String filterName = "userFilters";
        
        String userPrincipalName = null, userId = null, attributeName = null, groupObjectId = null;
        Map objectMap = null, fetchedObjectMap = null, tempObjectMap = null;
        AzureBaseService azureBaseService = null;
        try {
			init();
			branobex.object.ResourceObject returnObj = null;
			// Managed identities are read with a Resource Management API token, not a Microsoft
			// Graph token.
			if (branobex.tools.Util.isNotNullOrEmpty(identity) && "account".equals(objectType)
					&& AzureUtils.isNativeIDManagedIdentity(identity)) {
				AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				AzureManagedIdentityService azureManagedIdentityService = AzureManagedIdentityService
						.getAzureManagedIdentityService(this, configDetails);
				returnObj = azureManagedIdentityService.getObject(identity, httpRequestExecutor);
				return returnObj;
			} else if ("account".equals(objectType) && AzureUtils.isNativeIDForSPN(identity)) {
				// Service principals are reachable as accounts only when the SPN feature flag is
				// on.
				if (!isSPNFeatureFlagEnabled()) {
					logger.error(()-> {
						return "Get operation can not be performed for service principal as feature flag CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false";
					});
					throw new ConnectorException("Get operation can not be performed for service principal.");
				}
				AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				AzureSPNService spnService = AzureSPNService.getAzureSPNService(this, configDetails, azureTokenService,
						httpRequestExecutor, true);
				// The SPN service is closed even when the lookup throws.
				try {
					returnObj = spnService.getObject(identity, httpRequestExecutor);
				} finally {
					spnService.close();
				}
				return returnObj;
			} else if (AzureServiceFactory.AZURE_OBJECTS.contains(objectType)
					|| "channel".equalsIgnoreCase(objectType)
					|| "role".equalsIgnoreCase(objectType)
					|| "accessPackage".equalsIgnoreCase(objectType)
					|| "applicationRole".equalsIgnoreCase(objectType)) {
				// Types in AZURE_OBJECTS need Azure management enabled. Access packages need their
				// own flag. Channel, role and applicationRole are always allowed.
				if (configDetails.isEnableAzureManagement() || "channel".equalsIgnoreCase(objectType)
						|| "role".equalsIgnoreCase(objectType)
						|| ("accessPackage".equalsIgnoreCase(objectType)
								&& configDetails.isAccessPackageManagementEnabled())
						|| "applicationRole".equalsIgnoreCase(objectType)) {
					logger.info(()-> "Initiating get object operation request for Azure/Channel Object '" + _objectType
							+ "'");
					try {
						azureBaseService = AzureServiceFactory.getService(objectType, this);
						azureBaseService.setSchema(getSchema(objectType));
					} catch (Exception e) {
						logger.error(()-> { return "Service creation for '" + _objectType + "' failed :";}, e);
						throw new ConnectorException(e.getMessage());
					}
					returnObj = azureBaseService.getObject(identity, options);
					return returnObj;
				} else {
					throw new ConnectorException("Get Object operation of object type '" + objectType + "' is not enabled");
				}
			}

			// Every non-account type uses the group filter.
			if(!_objectType.equalsIgnoreCase("account")) {
				filterName = "groupFilters";
			}
			String objectURL = this.getBaseUrl(identity, isB2BUserAuth);

			// Owners are expanded only for accounts whose schema lists "owners".
			if(branobex.tools.Util.isNotNullOrEmpty(objectURL) && _schemaAttributes.contains("owners") && _objectType.equalsIgnoreCase("account")) {
					objectURL = objectURL + "?$expand=owners";
			}

			String filterString = (String) getAttribute(filterName);
			// With a filter configured, the object is read by URL and then queried again through
			// the filter by userPrincipalName (accounts) or displayName (other types). Only an
			// object inside the filter scope is returned.
			if(branobex.tools.Util.isNotNullOrEmpty(filterString)) {
				logger.debug(()-> { return "filterName is not null, applying filters for get object operation." ;});
				processReadRequest(objectURL);
				// Copied because _jsonObject is cleared before getMap() refills the objects.
				tempObjectMap = new HashMap<>(_jsonObject);

				if(isB2BUserAuth && !branobex.tools.Util.isEmpty(tempObjectMap)) {
					// The B2B lookup returns a collection under "value"; only its first entry is
					// used.
					tempObjectMap = (Map) ((List)tempObjectMap.get("value")).get(0);
				}

				if (tempObjectMap == null || tempObjectMap.size() < 1) {
					logger.debug(()->{ return "Object " + identity + " not found";});
					throw new ObjectNotFoundException();
				}

				isFound = true;

				if(_objectType.equalsIgnoreCase("account")) {
					userPrincipalName = (String) tempObjectMap.get("userPrincipalName");
					attributeName = "userPrincipalName";
					userId = (String) tempObjectMap.get("objectId");
				}else {
					userPrincipalName = (String) tempObjectMap.get("displayName");
					attributeName = "displayName";
				}
				if(_objectType.equalsIgnoreCase("account") && branobex.tools.Util.isNotNullOrEmpty(userId)
						&& this.isRiskyUserAttributesAddedInAccountSchema()) {
					this.populateRiskyUsersDetails(null, userId);
				}

				if(branobex.tools.Util.isNotNullOrEmpty(userPrincipalName)) {
					constructGetObjectFilter(attributeName, userPrincipalName);
					this._jsonObject.clear();
					getMap();

					if (!branobex.tools.Util.isEmpty(_objects)) {
						Iterator iteratorObject = _objects.values().iterator();
						if (null != iteratorObject && iteratorObject.hasNext()) {
							// Group display names can repeat, so the filtered result may hold
							// several groups. Only the one whose objectId equals the requested
							// identity, ignoring case, is returned.
							if(_objectType.equalsIgnoreCase("group")) {
								// without a matching group this falls through to the not-found check
								while(iteratorObject.hasNext()) {
									returnObject = (branobex.object.ResourceObject) iteratorObject.next();
									objectMap = returnObject.getAttributes();
									if (!branobex.tools.Util.isEmpty(objectMap)) {
										groupObjectId = (String) objectMap.get("objectId");
										if (identity.equalsIgnoreCase(groupObjectId)) {
											return returnObject;
										} else {
											objectMap = null;
										}
									}
								}
							} else {
								returnObject = (branobex.object.ResourceObject) iteratorObject.next();
								// Role assignments are not fetched for calls made from create.
								if (configDetails.isFetchAzureRoleAssignmentInGetObject() && !isCallFromCreate && "account".equals(_objectType)
										&& this.configDetails.isEnableAzureManagement() && this._schemaAttributes.contains("azureRoleAssignments")) {
									logger.info(() -> "Fetching azure role assignment for account");
									objectMap = returnObject.getAttributes();
									String nativeId = (String) objectMap.get("objectId");
									fetchAzureRoleAssignmentForAccount(objectMap, nativeId);
								}
								return returnObject;
							}
						}
					}
				}
			} else {				
				processReadRequest(objectURL);

				fetchedObjectMap = new HashMap(_jsonObject);
				
				if(isB2BUserAuth) {
					fetchedObjectMap = (Map) ((List)fetchedObjectMap.get("value")).get(0);
				}
				
				this.exoAttrList = this.getListOfEXOAttributeFromSchema(true);				
				if ("account".equals(_objectType) && configDetails.isManageExchangeOnline()
						&& (!branobex.tools.Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent)) {
					// Identities containing "@" are resolved to the fetched objectId.
					String idValue = (identity.indexOf("@") > -1 ? (String) fetchedObjectMap.get("objectId") : identity);
					if (configDetails.isPerformGetObjectForEXOAttributes()) {
						this.perfromGetObjectForExchangeAttribute(fetchedObjectMap, identity);
					} else {
						this.getExchangeAttributesFromDatabase(fetchedObjectMap, identity);
					}

				}

				if("account".equals(_objectType)) {
					//risky user attribute processing
					if(this.isRiskyUserAttributesAddedInAccountSchema()) {
						this.populateRiskyUsersDetails(null, (String) fetchedObjectMap.get("objectId"));
					}
					
					if(isFetchSignInActivityRequired() && branobex.tools.Util.isNotNullOrEmpty(identity)) {
						this.fetchSignInActivityOfUser(identity);
					}

					if(isFetchMFAAttributesRequired(schema) && branobex.tools.Util.isNotNullOrEmpty(branobex.tools.Util.otos(fetchedObjectMap.get("objectId")))) {
						AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
						fetchedObjectMap = azureMFAService.fetchMFAAttributesOfUser(fetchedObjectMap);
					}
					 
					if (this._schemaAttributes.contains("appRoleAssignments") && branobex.tools.Util.isNotNullOrEmpty(branobex.tools.Util.otos(fetchedObjectMap.get("objectId")))) {
						AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
						HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
						try {
							fetchedObjectMap = fetchAppRoleAssignmentsOfUser(fetchedObjectMap, branobex.tools.Util.otos(fetchedObjectMap.get("objectId")), httpRequestExecutor);
						} finally {
							httpRequestExecutor.close();
						}
					}
					fetchedObjectMap = buildUserObject(fetchedObjectMap);
										
				} else {
					// PIM attributes come from the local database, so they are skipped on
					// IdentityNow.
					if(Util.isIdentityNow() == false && containsPIMAttributesInSchema() && isPIMUseAllowed(configDetails)) {						
						Map attributeValueMap = getPIMAttributesFromIIQDatabase(fetchedObjectMap.get("id").toString());
						fetchedObjectMap.putAll(attributeValueMap);						
					}					
					
					fetchedObjectMap = buildGroupObject(fetchedObjectMap);					
				}
				if (!branobex.tools.Util.isEmpty(fetchedObjectMap)) {
					objectMap = fetchedObjectMap;
				}
			}
			
			// In the filtered path objectMap is still null when no match was returned, so the
			// exception below becomes the scoped "not fetched" error because isFound is set.
			if (branobex.tools.Util.isEmpty(objectMap)) {
				throw new ObjectNotFoundException();
			}
			
			// When the schema names no display or identity attribute, "displayName" and "objectId"
			// are used.
			String displayAttr = schema.getDisplayAttribute();
			String identityAttr = schema.getIdentityAttribute();
			
			String displayName = null;
			String nativeID = null;
			
			if(branobex.tools.Util.isNotNullOrEmpty(displayAttr)) {
				displayName = (String)objectMap.get(displayAttr);
			}else {
				displayName = (String)objectMap.get("displayName");
			}
			
			if(branobex.tools.Util.isNotNullOrEmpty(identityAttr)) {
				nativeID = (String)objectMap.get(identityAttr);
			}else {
				nativeID = (String)objectMap.get("objectId");
			}
			
			if (configDetails.isFetchAzureRoleAssignmentInGetObject() && !isCallFromCreate && "account".equals(_objectType)
					&& this.configDetails.isEnableAzureManagement() && this._schemaAttributes.contains("azureRoleAssignments")) {
				logger.info(() -> "Populating Azure Role Assignment for user");
				fetchAzureRoleAssignmentForAccount(objectMap, nativeID);
			}

			boolean markROIncomplete = false;
			// On IdentityNow the channel membership is never filled in, so the object is always
			// marked incomplete. Elsewhere it is marked incomplete when the database lookup
			// returns false.
			if (configDetails.isEnableTeamGovernance() && (!isCallFromCreate) && "account".equals(_objectType)
					&& this._schemaAttributes.contains("channels")) {
				logger.info(() -> "Populating channel membership details for user");

				if(!Util.isIdentityNow()) {
					markROIncomplete = !getChannelMembershipFromDatabase(objectMap, nativeID);
				}else {
					markROIncomplete = true;
				}
			}
			
			// Convert empty attribute values to null.
			try {
				// If conversion fails, the error is logged and the unconverted map is kept.
				objectMap = AzureUtils.convertEmptyToNull(objectMap);
			} catch (Exception e) {
				logger.error(()-> { return "Error occurred while converting empty values to null -";}, e);
			}

			if("group".equals(_objectType) && !branobex.tools.Util.isEmpty(objectMap) && schema.getAttributeNames().contains("memberOf")) {
				AzureTokenService tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(tokenService);

				try {
					String baseURL = configDetails.getResourceBase("msGraph");
					AzureGroupMembershipsCollector collector = AzureGroupMembershipsCollector.buildInstanceForGet(this, configDetails, httpRequestExecutor, baseURL);
					// Memberships are looked up by the group's identity-attribute value. Any
					// failure is only logged, and the group is returned without memberOf.
					List memberOfList = collector.buildGroupMembershipsForSingleGroup(branobex.tools.Util.otos(objectMap.get(schema.getIdentityAttribute())));
					if(!branobex.tools.Util.isEmpty(memberOfList)) {
						objectMap.put("memberOf", memberOfList);
					}
				} catch (Exception e) {
					logger.warn(()-> { return "Error occurred while getting group memberships for " + identity;});
				} finally {
					if(null != httpRequestExecutor) {
						httpRequestExecutor.close();
					}
				}
			}

			branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject(nativeID, displayName, _objectType, objectMap);
			if(markROIncomplete) {
				resourceObject.setIncomplete(true);
			}
			return processROForIDN(resourceObject);
		}  catch (ObjectNotFoundException e) {
			logger.error(()-> { return "ObjectNotFoundException Exception occurred in get object. ";}, e);
        		// An object that was read by ID but then not returned by the filtered lookup ends
        		// up here with isFound set. It is reported as a ConnectorException naming the type
        		// and errAttachMessage (for example "account Access Denied") rather than as
        		// not-found.
        		if(isFound) {
	    			throw new  ConnectorException(_objectType + " " + errAttachMessage );
	    		}
	    		throw new  ObjectNotFoundException();
		} catch (Exception e) {
			logger.error(()-> { return "Exception occurred in Get Object ";}, e);
			throw new ConnectorException(e);
		} finally {
			// Clears the per-call state (_objects, Exchange attribute list, shared-mailbox flag,
			// risky-user cache) on every exit path, so the next call starts empty.
			this.close();
			this._objects.clear();
			this.isSharedMailboxAttrPresent = false;
			this.exoAttrList = null;
			this.riskyUsersMap.clear();
			
			// The shared request executor is kept open during delta aggregation and is closed and
			// dropped only outside it.
			if(!this._deltaAggregation && null != requestExecutor) {
				requestExecutor.close();
				requestExecutor = null;
			}
			
			if(null != azureBaseService) {
				azureBaseService.close();
			}
		}
	}

}
