package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;

public class AzureADConnector extends AbstractIQserviceConnector {

	public static final List<String> CREATE_SPN_ATTRS_LIST = Arrays.asList("spn_appDisplayName","spn_appId","spn_appTemplateName","spn_appTemplateId");
	private static String DEFAULT_API_VERSION = "1.6";
	private static String DEFAULT_MSGRAPH_VERSION = "v1.0";
	private static String DEFAULT_MS_VERSION = "/v1.0/";
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";
	private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";
	private static String O365_GROUP_FILTER = "groupTypes/any(c:c eq 'Unified')";
	public static String CHANGED_OBJECT_ID = "changedObjectIDs";
	public static String DELETED_OBJECT_ID = "deletedObjectIDs";

	private ArrayList<String> _schemaAttributes;
	private static int HTTP_TOO_MANY_REQUESTS = 429;
	private static int _keepAliveTime = 60;
	public static Set<Integer> RETRYABLE_RESPONSE_CODE = new HashSet<>(Arrays.asList(503, 408, 502, 504, 500, 403, HTTP_TOO_MANY_REQUESTS));
	/**
	 * The same as RETRYABLE_RESPONSE_CODE but without 403.
	 */
	public static Set<Integer> RETRYABLE_RESPONSE_CODE_FOR_ROLE_MEMBERSHIPS = new HashSet<>(Arrays.asList(503, 408, 502, 504, 500, HTTP_TOO_MANY_REQUESTS));
	// Maps new (MS Graph) account attribute names to the old ones
	private static Map<String, String> accNewToOldAttributeMapping = Arrays.stream(new String[][] {
			{ "id", "objectId" },
			{ "mobilePhone", "mobile" },
			{ "faxNumber", "facsimileTelephoneNumber" },
			{ "onPremisesSyncEnabled", "dirSyncEnabled" },
			{ "onPremisesLastSyncDateTime", "lastDirSyncTime" },
			{ "deletedDateTime", "deletedTimestamp" },
			{ "signinSessionsValidFromDateTime", "refreshTokensValidFromDateTime" },
			{ "businessPhones", "telephoneNumber" },
			{ "identities", "signinNames,userIdentities" },  
			{ "officeLocation", "physicalDeliveryOfficeName" },
			{ "onPremisesImmutableId", "immutableId"},
			{ "externalUserState", "userState"}
	}).collect(Collectors.toMap(value -> value[0], data -> data[1]));
			
	/**
	 * Both signinNames and userIdentities map to identities, so this mapping is many-to-one. Each
	 * key appears only once, which Collectors.toMap needs; a duplicate key would throw when the
	 * class loads.
	 */
	private static Map<String, String> accOldToNewAttributeMapping = Arrays.stream(new String[][] {
			{ "objectId", "id" },
			{ "mobile", "mobilePhone" },
			{ "facsimileTelephoneNumber", "faxNumber" },
			{ "dirSyncEnabled", "onPremisesSyncEnabled" },
			{ "lastDirSyncTime", "onPremisesLastSyncDateTime" },
			{ "deletedTimestamp", "deletedDateTime" },
			{ "refreshTokensValidFromDateTime", "signinSessionsValidFromDateTime" },
			{ "telephoneNumber", "businessPhones" },
			{ "signinNames", "identities" },
			{ "userIdentities", "identities" },
			{ "physicalDeliveryOfficeName", "officeLocation" },
			{ "immutableId", "onPremisesImmutableId" },
			{ "userState", "externalUserState" }
	}).collect(Collectors.toMap(value -> value[0], data -> data[1]));

	private static ConnectorLogger logger = ConnectorLogger
			.getLogger(AzureADConnector.class);

	private String operation;

	private boolean performROProcessing;
	
	AzurePIMRoleAssignmentService azurePIMRoleService;
	List<String> azurePIMScopeToConsider;
	List<String> azurePIMInstanceTypes;
	
	Map<Integer, String> iqServiceErrorData;
	int currentPageNumber;
	
	
	/**
	 * @return the operation
	 */
	private String getOperation() {
		return this.operation;
	}

	/**
	 * 
	 * @param operation
	 */
	private void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * 
	 * @return ROProcessingStatus
	 */
	private boolean getROProcessingStatus() {
		return performROProcessing;
	}

	/**
	 * 
	 * @param status
	 */
	private void setROProcessingStatus(boolean status) {
		this.performROProcessing = status;
	}

	/**
	 * Returns the account attribute mapping, old to new names when type is
	 * "OldToNew", otherwise new to old names.
	 * 
	 * @param objectType
	 * @param type
	 * @return Map<String, String>
	 */
	public static Map<String, String> getAttributeMapping(
			final String objectType, final String type) {

		// objectType is not used. Any type other than "OldToNew", including null, returns the
		// new-to-old mapping, where "identities" maps to the comma-joined
		// "signinNames,userIdentities".
		return "OldToNew".equals(type) ? accOldToNewAttributeMapping
				: accNewToOldAttributeMapping;
	}
	
	// Records the IQService error for the given page
	private void addIQServiceError(int page, String errorJson) {
		// The map is created on the first error, so getIQServiceErrorData returns null until then.
		// A second error for the same page replaces the first one.
		if(iqServiceErrorData == null) {
			iqServiceErrorData = new HashMap<>();
		}
		iqServiceErrorData.put(page, errorJson);
	}
	
	
	/**
	 * @return the IQService errors by page number
	 */
	private Map<Integer, String> getIQServiceErrorData() {
		return iqServiceErrorData;
	}

	/**
	 * @return the current page number
	 */
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}
	
	public void increementCurrentPageNumber() {
		 // Counts up from 0.
		 currentPageNumber++;
	}

	/**
	 * Post-processes the resource object when running in IdentityNow.
	 * 
	 * @param ro
	 * @return the given resource object
	 */
	private branobex.object.ResourceObject processROForIDN(branobex.object.ResourceObject ro) {
		// Skip RO processing outside IdentityNow
		if (Util.isIdentityNow() && getROProcessingStatus()) {
			// Both conditions must hold. In every case the same object is returned.
			PostROProcessor.processRO(PostROProcessor.AZURE_AD_CONNECTOR_TYPE, ro);
		}
		return ro;
	}
	
	/**
	 * Creates the PIM service only once, on the first call, and reuses it afterwards. The
	 * populateRequisite flag only counts on that first call: a later call with true leaves the
	 * scope and instance type lists as they were, or null. When it is true, _schemaAttributes must
	 * already be set.
	 */
	public AzurePIMRoleAssignmentService getAzurePIMRoleAssignmentService(boolean populateRequisite){
		if(this.azurePIMRoleService == null){
			this.azurePIMRoleService = AzureServiceFactory.getAzurePIMMembershipService(this);
			if(populateRequisite) {
			// The scope stays null when "pimAzureObjects" is not configured.
			this.azurePIMScopeToConsider = getAttribute("pimAzureObjects") != null ? (List<String>) getAttribute("pimAzureObjects") : null;
			this.azurePIMInstanceTypes = new ArrayList<>();
			if(_schemaAttributes.contains("azureEligibleRoles")) {
				this.azurePIMInstanceTypes.add("azureEligibleRoles");
			}
			if(_schemaAttributes.contains("azureActiveRoles")) {
				this.azurePIMInstanceTypes.add("azureActiveRoles");
			}
			}
		}
		return this.azurePIMRoleService;
	}
}
