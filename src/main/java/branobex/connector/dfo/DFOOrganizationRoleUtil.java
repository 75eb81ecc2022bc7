/*
 * Builds a ResourceObject for the organization role schema from one legal entity map and one
 * security role map. Its identifier joins LegalEntityId and SecurityRoleIdentifier with "::", and
 * its display name joins the role name and the entity name with " (on) ". Any exception raised
 * while reading the maps or filling the object becomes a ConnectorException that lists the
 * identifiers read up to that point.
 */
package branobex.connector.dfo;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * 
 * This class provides utility methods related to the OrganizationRole Schema support
 * for the DFO Connector
 * 
 *
 */
public class DFOOrganizationRoleUtil {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOOrganizationRoleUtil.class);
	private static final String SECURITY_ROLE_IDENTIFIER = "securityRoleIdentifier";
	private static final String SECURITY_ROLE_DESCRIPTION = "roleDescription";
	private static final String SECURITY_ROLE_USER_LICENSE_TYPE = "securityRoleUserLicenseType";
	private static final String SECURITY_ROLE_ACCESS_TO_SENSITIVE_DATA = "securityRoleAccessToSensitiveData";
	private static final String SECURITY_ROLE_CONTEXT_STRING = "securityRoleContextString";	
	private static final String SECURITY_ROLE_NAME = "securityRoleName";
	private static final String LEGAL_ENTITY_ID = "legalEntityId";	
	private static final String LEGAL_ENTITY_NAME = "legalEntityName";
	private static final String ORGANIZATION_ROLE_IDENTIFIER = "organizationRoleIdentifier";
	private static final String ORGANIZATION_ROLE_NAME = "organizationRoleName";
	
	/**
	 * This method when called with valid legalEntity, securityRole Map and the schema will return 
	 * Organization Role Object
	 * 
	 * @param legalEntity
	 * @param securityRole
	 * @param schema
	 * @return organizationRoleRO 
	 * @throws ConnectorException
	 */
	public static ResourceObject buildOrganizationRoleRO(final Map<String, Object> legalEntity, final Map<String, Object> securityRole, Schema schema)
			throws ConnectorException {
		
		// These locals are declared before the try and start as empty strings so the catch block
		// can report them; if the legalEntity map is null, the failure comes before any of them is
		// set and all four show as empty.
		ResourceObject organizationRoleRO = null;
		String securityRoleIdentifier = "";
		String legalEntityId = "";
		String securityRoleName = "";
		String legalEntityName = "";
		String organizationRoleName = "";
		
		try{
			
			// For LegalEntityId "USMF" and SecurityRoleIdentifier "ADMIN" this gives
			// "USMF::ADMIN", which DFOUTils.getOrganizationRoleIdSplit later splits back into
			// exactly two parts.
			String organizationRoleIdentifier = Util.otos(legalEntity.get("LegalEntityId")) + "::"
					+ Util.otos(securityRole.get("SecurityRoleIdentifier"));
			LOGGER.debug(()-> "Building RO for the OrganizationRole: " + organizationRoleIdentifier);
			// For SecurityRoleName "Clerk" and Name "Main" the name becomes "Clerk (on) Main"; the
			// same value is stored as an attribute and used as the display name.
			organizationRoleName = Util.otos(securityRole.get("SecurityRoleName")) + " (on) "
					+ Util.otos(legalEntity.get("Name"));
			
			securityRoleIdentifier = Util.otos(securityRole.get("SecurityRoleIdentifier"));
			String securityRoleDescription = Util.otos(securityRole.get("Description"));
			String securityRoleContext = Util.otos(securityRole.get("ContextString"));
			boolean securityRoleAccessToSensitiveData = Util.otob(securityRole.get("AccessToSensitiveData"));
			securityRoleName = Util.otos(securityRole.get("SecurityRoleName"));
			String securityRoleUserLicenseType = Util.otos(securityRole.get("UserLicenseType"));
			
			legalEntityId = Util.otos(legalEntity.get("LegalEntityId"));
			legalEntityName = Util.otos(legalEntity.get("Name"));
					
			// A null schema also fails here inside the try and is reported through the
			// ConnectorException below.
			organizationRoleRO = new ResourceObject(organizationRoleIdentifier, schema.getObjectType());

			organizationRoleRO.put(SECURITY_ROLE_IDENTIFIER, securityRoleIdentifier);
			
			// Description, license type and context string are added only when non-empty, so an
			// empty value leaves the attribute absent rather than set to "".
			if (Util.isNotNullOrEmpty(securityRoleDescription))
				organizationRoleRO.put(SECURITY_ROLE_DESCRIPTION, securityRoleDescription);
			
			if (Util.isNotNullOrEmpty(securityRoleUserLicenseType))
				organizationRoleRO.put(SECURITY_ROLE_USER_LICENSE_TYPE, securityRoleUserLicenseType);
		
			// The sensitive-data flag is always written, because it is a boolean that has no empty
			// case.
			organizationRoleRO.put(SECURITY_ROLE_ACCESS_TO_SENSITIVE_DATA, securityRoleAccessToSensitiveData);
			
			if (Util.isNotNullOrEmpty(securityRoleContext))
				organizationRoleRO.put(SECURITY_ROLE_CONTEXT_STRING, securityRoleContext);
			
			organizationRoleRO.put(SECURITY_ROLE_NAME, securityRoleName);
			organizationRoleRO.put(LEGAL_ENTITY_ID, legalEntityId);
			organizationRoleRO.put(LEGAL_ENTITY_NAME, legalEntityName);
			organizationRoleRO.put(ORGANIZATION_ROLE_IDENTIFIER, organizationRoleIdentifier);
			organizationRoleRO.put(ORGANIZATION_ROLE_NAME, organizationRoleName);
			
			organizationRoleRO.setDisplayName(organizationRoleName);
			
		}catch(Exception e){
			// The message holds the role identifier, the role name, the entity id and the entity
			// name.
			StringBuilder errorMessage = new StringBuilder("Error occurred while constructing ResourceObject for OrganizationRole, with details: ");
			errorMessage.append("securityRoleIdentifier: " + securityRoleIdentifier).append(", securityRoleName: " + securityRoleName)
			.append(", legalEntityId: " + legalEntityId).append(", legalEntityName: " + legalEntityName);

			throw new ConnectorException(errorMessage.toString());
		}
		
		return organizationRoleRO;
	}
}
