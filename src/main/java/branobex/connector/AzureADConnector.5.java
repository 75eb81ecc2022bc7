package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.EndpointProvider;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {
	
	private String _filter;
	private String _objectType;
	private ArrayList<String> _schemaAttributes;
	private ArrayList<String> b2cSchemaAttributes;
	private HashMap<String, String> b2cSchemaAttributesMap;
	boolean isServicePlanObject;
	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger;
	
	/**
	 * This method paypulate attribute list for making the Azure AD call to fetched desired attributes
	 * @param schema
	 * @throws SchemaNotDefinedException
	 */
	
	private void populateAttributeList(Schema schema) throws SchemaNotDefinedException {
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();
        
        if(_schemaAttributes.contains("assignedPlans") && schema.getAttributeDefinition("assignedPlans") != null) {
        	String schemaObjectType = schema.getAttributeDefinition("assignedPlans").getSchemaObjectType();
        	
        	if(branobex.tools.Util.isNotNullOrEmpty(schemaObjectType) && schemaObjectType.equalsIgnoreCase("servicePlan")) {
        		
				// The flag is only ever set here, never cleared.
				isServicePlanObject = true;
			}
        }	
        
		for(String attrOrignal: _schemaAttributes) {
			// The "_C" suffix is matched in any case and stripped, e.g. "loyalty_c" is stored as
			// "loyalty" and mapped back to "loyalty_c". b2cSchemaAttributes and its map must
			// already exist.
			if(attrOrignal.toUpperCase().endsWith("_C")) {
				String attrName = attrOrignal.substring(0, attrOrignal.length() - "_C".length());
				b2cSchemaAttributes.add(attrName);
				b2cSchemaAttributesMap.put(attrName, attrOrignal);
			}
		}
	}
	
	/**
	 * The method returns comma separated list of standard schema attributes.
	 * Returns empty string if could not obtain the standard schema attributes.
	 * 
	 * The returned comma separated list of attributes is used in API calls to get the list of accounts/groups/entitlements
	 * @param objectType
	 * @return
	 */
	private String getCSVOfStandardSchemaAttributesForGetAPI(final String objectType) {
		 StringBuilder attributes = new StringBuilder();
		 boolean isSignInActivityNeeded = false;
		 List<String> nonStandardAttr = Arrays.asList("groups","servicePrincipals","manager");
		 List<String> managedIdentityAttributes = Arrays.asList("managedIdentity_principalId", "managedIdentity_location", "managedIdentity_tags", "managedIdentity_type", "managedIdentity_associatedResources");
		 List<String> servicePrincipalRelatedAccountAttributes = Arrays.asList("spn_appDisplayName", "spn_appDescription", "spn_appId", "spn_applicationTemplateId", "spn_appOwnerOrganizationId",
		            "spn_createdDateTime", "spn_homepage", "spn_loginUrl", "spn_logoutUrl", "spn_servicePrincipalType", "spn_signInAudience", "spn_passwordCredentials", "spn_keyCredentials",
		            "spn_tags", "spn_app_owners", "spn_owners", "spn_app_passwordCredentials", "spn_app_keyCredentials", "spn_appRoles", "description");
		 
		 try {
			 List<String> attrNamesList = getSchema(objectType).getAttributeNames();
			 // Old schema names are sent under their mapped API names; unmapped names are sent as
			 // they are.
			 Map<String, String> attrMapping = getAttributeMapping(objectType, "OldToNew");
			 
			 for(String attrName : attrNamesList) {
				 
				 // Non-standard, Exchange Online, managed identity and service principal attributes are skipped.
				 if(nonStandardAttr.contains(attrName) || attrName.startsWith("EXO_") || 
						 managedIdentityAttributes.contains(attrName) || attrName.startsWith("managedidentity_") || 
						 servicePrincipalRelatedAccountAttributes.contains(attrName) || attrName.toLowerCase().startsWith("spn_")) {
					 continue;
				 }
				 
				 // if lastNonInteractiveSignInDateTime is part of schema/entitlementSchemas then beta version API is needed 
				 if("lastSignInDateTime".equalsIgnoreCase(attrName) || "lastNonInteractiveSignInDateTime".equalsIgnoreCase(attrName)) {
					 // Sign-in attributes are not selected directly; at most one signInActivity is
					 // appended at the end, and only when the beta version is configured.
					 isSignInActivityNeeded = isBetaAPIVersionConfigured();
					 continue;
				 }
				 
				 // A comma is added only between entries, so the list never starts with one.
				 if(attributes.length() > 0) {
					 attributes.append(",");
				 }
				 
				  //The "teamsEnabled" attribute is not fetched directly from API.
				  //Instead, "resourceProvisioningOptions" is used from API and "teamsEnabled" is calculated.
				 if("teamsEnabled".equalsIgnoreCase(attrName))
					 attributes.append("resourceProvisioningOptions");
				 else
					 attributes.append(attrMapping.containsKey(attrName) ? attrMapping.get(attrName) : attrName);
				 
			 }
			 // append "signInActivity" if needed.
			 if(isSignInActivityNeeded) {			 
				 if(attributes.length() > 0) {
					 attributes.append(",");
				 }
				 attributes.append("signInActivity");
			 }
		 } catch (Exception e) {
			 // On any failure the list built so far, possibly empty, is returned instead of an
			 // error.
			 logger.warn(() -> "Error occurred while creating csv list of attributes for " + objectType + ": " + e.getMessage());
		 }
		 return attributes.toString();
	}
	
	/**
	 * returns true if the version is "beta" 
	 * @return
	 */
	protected boolean isBetaAPIVersionConfigured() {

		return "beta".equals(configDetails.getApiVersion()) ? true : false;		
	}
	
	/**
	 * @param operation
	 * @param identity
	 * @return
	 * @throws ConnectorException
	 */
	public RequestDetails getRequestDetails(String operation, String identity) throws ConnectorException {
		String endpoint = null;
        List<String> alreadyMigratedOps = Arrays.asList("groupAggregation", "groupMembership", "getGroupObject", "deleteGroup", "updateGroup", "getGroupOwners", "activateTeams", "roleMembership", "onlyGroupMembership", "accessPackageMembership", "managedIdentityGroupMemberships", "fetchMFAAttributes", "servicePrincipalGroupMemberships", "servicePrincipalGroupAndRoleMemberships", "addRoleToSPNReqBody");
        List<String> filterSupportedOps = Arrays.asList("accountAggregation", "groupAggregation");
        List<String> accessDelLogicForChngV5Ops = Arrays.asList("authenticate", "getObject");
		// Operations in this list always go to MS Graph, whatever API is configured for the
		// connector.
		String api = alreadyMigratedOps.contains(operation) ? "msGraph" : configDetails.getAPI();
		String apiVersion = configDetails.getApiVersion();
		
		// When MS Graph is not enabled, the configured version belongs to the other API, so
		// migrated operations are pinned to v1.0.
		if(alreadyMigratedOps.contains(operation) && !configDetails.getUseMSGraphAPI()) {
			apiVersion = "v1.0";
		}
		
		RequestDetails req = EndpointProvider.getRequestDetails(api, apiVersion, operation);
		
		// A non-empty "<api>ResourceBase" attribute, such as msGraphResourceBase, replaces the
		// provider's base URL.
		if(branobex.tools.Util.isNotNullOrEmpty(getStringAttribute(api+"ResourceBase"))) {
			req.setBaseUrl(getStringAttribute(api+"ResourceBase"));
		}
		
		endpoint = req.getBaseUrl() + req.getEndpoint();	
	
		// Only placeholders named in the request's variables are replaced; any other "<...>" token
		// stays in the URL unchanged.
		if(req.getVariables() != null) {
			 List<String> variables = branobex.tools.Util.csvToList(req.getVariables());
			 for(String variable : variables) {
				 switch(variable) {
					case "Domain" :
					endpoint = endpoint.replace("<"+variable+">" , configDetails.getDomain());
					break;
					
					case "Identity":
					endpoint = endpoint.replace("<Identity>" , identity);
					break;
					
					case "schemaAttributes" :
					// The select list is built from the connector's current object type, not from
					// the operation.
					endpoint = endpoint.replace("<schemaAttributes>" , getCSVOfStandardSchemaAttributesForGetAPI(_objectType));
					break;
					
					case "PageSize":
					endpoint = endpoint.replace("<"+variable+">" , ""+ configDetails.getPageSize());
					break;
				}
				 
			 }
		 }
		if(branobex.tools.Util.isNotNullOrEmpty(req.getExpandAPI())) {
			// $expand is added only when the expand attribute is in the schema, so
			// populateAttributeList must have run before this.
			if(_schemaAttributes.contains(req.getExpandAPI())) {
				
				String temp = "&$expand=";
						if(operation.equalsIgnoreCase("getGroupObject")) {
							
							endpoint = endpoint + temp + req.getExpandAPI();
						}else {
							 	endpoint = endpoint + temp + req.getExpandAPI();
						}
			}
				
		}
		
		// Guest (B2B) users are looked up by userPrincipalName filter
		if(branobex.tools.Util.isNotNullOrEmpty(identity) && identity.contains("#EXT#") && !operation.equalsIgnoreCase("groupMembership") && !"update".equals(getOperation())) {
			// Single quotes are doubled to escape them inside the quoted filter value, e.g.
			// O'Neil#EXT# becomes O''Neil#EXT#.
			try {
				String filter = "$filter=" + URLEncoder.encode("userPrincipalName eq '" + identity.replace("'", "''") + "')", "UTF-8");
				endpoint = endpoint + "&" +filter;
			} catch (UnsupportedEncodingException e) {
				logger.warn(() -> "Filter encoding failed with error" + e.getMessage());
			}
		}
		
		// The configured filter is applied only to account and group aggregation.
		if(branobex.tools.Util.isNotNullOrEmpty(_filter) && filterSupportedOps.contains(operation)) {
			
			logger.debug(() -> "_filter is not null");
			try {
				String fil;
				if(skipFilterAttributeReplacement()) {					
					fil = URLEncoder.encode(_filter, StandardCharsets.UTF_8.name());
				}else {
					// Schema attribute names in the filter are rewritten only for MS Graph, and
					// only when no skip flag is set for this object type.
					fil = URLEncoder.encode("msGraph".equals(api) ? AzureUtils.perfromAttributeReplacementForFilter(_filter, _objectType) : _filter, StandardCharsets.UTF_8.name());
				}
				endpoint = appendAdvancedFilter(endpoint, fil);
			} catch (UnsupportedEncodingException e) {
				logger.warn(() -> "Filter encoding failed with error" + e.getMessage());
			}
        }

		req.setEndpoint(endpoint);
		return req;
	}

	private boolean skipFilterAttributeReplacement() {
		boolean skip = false;
		
		// Only account and group types can skip replacement; every other type is always rewritten.
		if("account".equalsIgnoreCase(_objectType) && configDetails.isSkipAccountFilterAttributeReplacement()) skip = true;
		else if("group".equalsIgnoreCase(_objectType) && configDetails.isSkipGroupFilterAttributeReplacement()) skip = true;
		
		return skip;
	}

	/**
	 * @param endpoint
	 * @param tempFilter
	 * @return
	 */
	protected String appendAdvancedFilter(String endpoint, String tempFilter) {
		
		StringBuffer endpointUrl = new StringBuffer(endpoint);
		boolean isAdvanceQueryFilter = false;
		String advancedFilterParam = null;
		// The first parameter found in the URL-encoded filter wins, and it is matched against
		// lowercased text, so entries only match if they are lowercase.
		for(String parameter: advancedQueryParameters) {
			if(tempFilter.toLowerCase().contains(parameter)) {
				isAdvanceQueryFilter = true;
				advancedFilterParam = parameter;
				break;
			}
		}
		
		boolean isAdvancedFilterConfigured = ("account".equalsIgnoreCase(_objectType) && configDetails.isSupportsAdvancedAccountFilter()) || 
				("group".equalsIgnoreCase(_objectType) && configDetails.isSupportsAdvancedGroupFilter());
		
		if(!isAdvanceQueryFilter && !isAdvancedFilterConfigured) {
			endpointUrl.append("&$filter=").append(tempFilter);
		}else if(!endpoint.toLowerCase().contains("expand")) {
			endpointUrl.append("&$count=true")
				.append("&$filter=").append(tempFilter);
		}else {
			endpointUrl.append("&$filter=").append(tempFilter);
		}
		return endpointUrl.toString();
	}
	
	private Set<String> advancedQueryParameters;
	
}
