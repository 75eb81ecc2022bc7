/*
 * Builds configured REST service objects for the connector's native object types, each backed by
 * its own AzureTokenService and HttpRequestExecutor. getService is the general entry point: it
 * picks the token resource from the static AZURE_AD_OBJECTS set, constructs the matching
 * AzureBaseService subclass in a switch, then lets populateConfigDetails apply connector settings
 * on top of the constructor defaults. The static name sets are filled once in the static block and
 * read by every call. The helper factories build channel, membership and PIM services directly,
 * and only getMembershipService runs populateConfigDetails.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.AzureConstants.RessourceAPI;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Schema;

public class AzureServiceFactory {
	
	/**
	 * Resource-management object types; the role-assignment paths read it to collect which related
	 * Azure types the connector's schemas define. These sets are public, mutable statics, so a
	 * change made by any caller affects every later call.
	 */
	public static Set<String> AZURE_OBJECTS;
	public static Set<String> AZURE_AD_OBJECTS;
	public static Set<String> SUPPORTED_OBJECTS;
	public static Set<String> AZURE_PIM_MEMBERSHIP_ATTRS;
	public static Set<String> AZURE_AD_PIM_MEMBERSHIP_ATTRS;
	private static ConnectorLogger logger;

	static {
 		AZURE_OBJECTS = new HashSet<String>(Arrays.asList("managementGroup", "resourceGroup", "subscription", "azureRoleAssignment", "azureActiveRole", "azureEligibleRole"));
 		
 		// Membership here routes a name to MS_GRAPH_API tokens and the msGraphResourceBase
 		// setting. Every other name, including unknown ones, goes to the resource management side.
 		AZURE_AD_OBJECTS = new HashSet<String>(Arrays.asList("channel", "azureADActiveRole", "azureADEligibleRole", "role", "accessPackage", "applicationRole"));
 		
 		// Holds exactly the twelve names of AZURE_OBJECTS and AZURE_AD_OBJECTS combined.
 		SUPPORTED_OBJECTS = new HashSet<String>(Arrays.asList("managementGroup", "resourceGroup", "subscription", "azureRoleAssignment", "channel", "azureEligibleRole", "azureActiveRole", "azureADEligibleRole", "azureADActiveRole", "role", "accessPackage", "applicationRole"));
 		
 		AZURE_PIM_MEMBERSHIP_ATTRS = new HashSet<String>(Arrays.asList("azureActiveRoles", "azureEligibleRoles"));
 		AZURE_AD_PIM_MEMBERSHIP_ATTRS = new HashSet<String>(Arrays.asList("azureADActiveRoles", "azureADEligibleRoles"));
 		logger = ConnectorLogger.getLogger(AzureServiceFactory.class);
 		
	}

	public static AzureBaseService getService(String serviceName, AzureADConnector connectorInst) throws ConnectException {
		AzureBaseService service = null;
		// The resource is chosen before the switch, so "channel" gets MS_GRAPH_API and
		// "subscription" gets RESOURCE_MANAGEMENT_API. An unrecognised name still builds a token
		// service before reaching the default branch's ConnectException.
		RessourceAPI resourceAPI = AZURE_AD_OBJECTS.contains(serviceName) ? RessourceAPI.MS_GRAPH_API : RessourceAPI.RESOURCE_MANAGEMENT_API;
		
		AzureTokenService tokenService = new AzureTokenService(connectorInst, resourceAPI);
		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(tokenService);
		switch(serviceName) {
		case "azureRoleAssignment": {
			// The result keeps schema order. For example, schemas of types subscription,
			// azureRoleAssignment, resourceGroup and role yield [subscription, resourceGroup]:
			// role is not in AZURE_OBJECTS, and the assignment type itself is skipped.
			List listOfSchemas = connectorInst.getSchemas();
			List azureObjectTypesInSchema = new ArrayList();
			// collect the other Azure object types present in the schemas
			for (Schema schema : (List<Schema>) listOfSchemas) {
				String objectType = schema.getNativeObjectType();
				if(!schema.getNativeObjectType().equals("azureRoleAssignment") && AZURE_OBJECTS.contains(schema.getNativeObjectType())) {
					azureObjectTypesInSchema.add(objectType);
				}
			}
			service = new AzureRoleAssignmentService(requestExecutor, azureObjectTypesInSchema);
			break;
		}
		case "managementGroup":
			service = new ManagementGroupService(requestExecutor);
			break;
		case "resourceGroup":
			service = new ResourceGroupService(requestExecutor);
			break;
		case "subscription":
			service = new SubscriptionService(requestExecutor);
			break;
		case "channel":
			// Only the filter read guards against a null connector; populateConfigDetails
			// dereferences connectorInst unconditionally, so getService needs a non-null
			// connector.
			String channelFilter = connectorInst != null?connectorInst.getStringAttribute("channelFilter"):null;
			service = new ChannelManagementService(requestExecutor, channelFilter);
			break;
		case "azureADActiveRole":
		case "azureADEligibleRole":
			String azureADRolesFilter = connectorInst != null?(String)connectorInst.getStringAttribute("azureADRolesFilter"):null;
			service = new AzureADPIMRoleAssignmentService(requestExecutor, connectorInst, azureADRolesFilter);
			// Both PIM names share one class, so setType records which of the two views this
			// instance serves.
			service.setType(serviceName);
			break;
		case "azureActiveRole":
		case "azureEligibleRole":
			String azureRolesFilter = connectorInst != null?(String)connectorInst.getStringAttribute("azureRolesFilter"):null;
			// The pimAzureObjects attribute is passed through as a List, or as null when it is
			// unset.
			service = new AzurePIMRoleAssignmentService(requestExecutor, connectorInst.getAttribute("pimAzureObjects") != null ? (List)connectorInst.getAttribute("pimAzureObjects") : null, connectorInst, azureRolesFilter);
			service.setType(serviceName);
			break;
		case "role":
			String directoryRolesFilter = connectorInst != null?(String)connectorInst.getStringAttribute("directoryRolesFilter"):null;
			service = new AzureADDirectoryRolesService(requestExecutor, connectorInst, directoryRolesFilter);
			service.setType(serviceName);
			// This sets the Graph API version early; populateConfigDetails may still replace it if
			// the attribute named by getApiVersionAttribute is set.
			if(Util.isNotNullOrEmpty((String)connectorInst.getStringAttribute("msgraph-api-version"))) {
				service.setApiVersion((String)connectorInst.getStringAttribute("msgraph-api-version"));
			}
			try {
				// Any init failure is rethrown as ConnectException carrying only the original
				// message, so the cause's stack trace is not kept.
				service.init(connectorInst.getSchema("role"));
			} catch (Exception ex) {
				throw new ConnectException("Failed to init service for AzureAD roles: " + ex.getMessage());
			}	
			break;
		case "accessPackage":
			service = new AzureADAccessPackageService(requestExecutor, connectorInst);
			service.setType(serviceName);
			try {
				service.init(connectorInst.getSchema("accessPackage"));
			} catch (Exception ex) {
				throw new ConnectException("Failed to init service for AzureAD access packages: " + ex.getMessage());
			}	
			break;
		case "applicationRole":
			service = new AzureAppRoleService(requestExecutor, connectorInst);
			service.setType(serviceName);
			try {
				service.init(connectorInst.getSchema("applicationRole"));
			} catch (Exception ex) {
				throw new ConnectException("Failed to init service for Azure application roles: " + ex.getMessage());
			}	
			break;
		default:
			throw new ConnectException("Incorrect service name");
		}
		// This runs for every successful case after construction and init, so configured values
		// override whatever defaults the constructors set.
		populateConfigDetails(service, connectorInst, serviceName);
		final String tempServiceName = serviceName;
		// The supplier defers building the message until the logger evaluates it.
		logger.info(() -> "Azure Service created for " + tempServiceName);
		return service;
	}
	
	/**
	 * Always uses Graph tokens and no channel filter. Only the base URL is applied, verbatim,
	 * without the trailing-slash handling or other settings of populateConfigDetails.
	 */
	public static ChannelManagementService getChannelManagementService(AzureADConnector connectorInst) {
		
		AzureTokenService tokenService = new AzureTokenService(connectorInst, RessourceAPI.MS_GRAPH_API);
		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(tokenService);
		ChannelManagementService	service = new ChannelManagementService(requestExecutor);
		if(Util.isNotNullOrEmpty((String)connectorInst.getStringAttribute("msGraphResourceBase"))) {
			service.setEndpointBaseURL((String)connectorInst.getStringAttribute("msGraphResourceBase"));
		}
		return service;
	}
	
	/**
	 * Collects related Azure types the same way as the azureRoleAssignment case, then configures
	 * the service under that name, so the management base URL setting applies.
	 */
	public static AccountMembershipsService getMembershipService(AzureADConnector connectorInst) {
		AzureTokenService tokenService = new AzureTokenService(connectorInst, RessourceAPI.RESOURCE_MANAGEMENT_API);
		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(tokenService);
		List listOfSchemas = connectorInst.getSchemas();
		List azureObjectTypesInSchema = new ArrayList();
		Iterator iterator = listOfSchemas.iterator();

		while(iterator.hasNext()) {
			Schema schema = (Schema) iterator.next();
			String objectType = schema.getNativeObjectType();
			if(!schema.getNativeObjectType().equals("azureRoleAssignment") && AZURE_OBJECTS.contains(schema.getNativeObjectType())) {
				azureObjectTypesInSchema.add(objectType);
			}
		}
		AccountMembershipsService	service = new AccountMembershipsService(requestExecutor, azureObjectTypesInSchema);
		populateConfigDetails(service, connectorInst, "azureRoleAssignment");
		return service;
	}
	
	/**
	 * Returned without populateConfigDetails, so the configured base URL, API version, filter and
	 * retryable errors are not applied here.
	 */
	public static AzurePIMRoleAssignmentService getAzurePIMMembershipService(AzureADConnector connectorInst) {
		AzureTokenService tokenService = new AzureTokenService(connectorInst, RessourceAPI.RESOURCE_MANAGEMENT_API);
		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(tokenService);
		AzurePIMRoleAssignmentService service = new AzurePIMRoleAssignmentService(requestExecutor,  null, connectorInst);
		
		return service;
	}
	
	public static AzureADPIMRoleAssignmentService getAzureADPIMMembershipService(AzureADConnector connectorInst) {
		AzureTokenService tokenService = new AzureTokenService(connectorInst, RessourceAPI.MS_GRAPH_API);
		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(tokenService);
		AzureADPIMRoleAssignmentService service = new AzureADPIMRoleAssignmentService(requestExecutor, connectorInst);
		
		return service;
	}

	/**
	 * Copies optional connector settings onto a built service; each setting is applied only when
	 * it is present and non-empty, leaving the service's own default otherwise.
	 */
	private static void populateConfigDetails(AzureBaseService service, AzureADConnector connectorInstance, String serviceName) {
		// base url
		String baseURLAttribute = AZURE_AD_OBJECTS.contains(serviceName) ? "msGraphResourceBase" : "azure-management-resource-base";
		if(Util.isNotNullOrEmpty(connectorInstance.getStringAttribute(baseURLAttribute))) {
			String base = connectorInstance.getStringAttribute(baseURLAttribute);
			// keep the trailing "/" of a base the service set itself (its paths follow it without one)
			service.setEndpointBaseURL(String.valueOf(service.getEndpointBaseURL()).endsWith("/") && !base.endsWith("/") ? base + "/" : base);
		}

		// API Version
		String apiVersion = connectorInstance.getStringAttribute(service.getApiVersionAttribute());
		if(Util.isNotNullOrEmpty(apiVersion)) {
			service.setApiVersion(apiVersion);
		}
		// Filter
		String objectFilter = connectorInstance.getStringAttribute(service.getFilterAttribute());
		if(Util.isNotNullOrEmpty(objectFilter)) {
			service.setFilter(objectFilter);
		}
		// retryable errors
		if(connectorInstance.getListAttribute("retryableErrorsOnAgg") != null) {
			service.setRetryableErrors(Util.otol(connectorInstance.getListAttribute("retryableErrorsOnAgg")));
		}
		 
	}
}
