package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * An eligible or active role of a principal on a resource scope, as the resource-management API
 * lists role schedule instances. The values are under "properties" in the answer.
 */
public class AzureRoleInstance {

	@SerializedName("id")
	private String id;

	@SerializedName("properties")
	private Properties properties;

	public String getScope() {
		return properties != null ? properties.scope : null;
	}

	public String getRoleDefinitionId() {
		return properties != null ? properties.roleDefinitionId : null;
	}

	public String getPrincipalId() {
		return properties != null ? properties.principalId : null;
	}

	/** "Direct", "Group" or "Inherited". */
	public String getMemberType() {
		return properties != null ? properties.memberType : null;
	}

	/** The kind of the scope ("subscription", "resourcegroup", "managementgroup"...), from the expanded scope. */
	public String getScopeType() {
		if (properties == null || properties.expandedProperties == null) {
			return null;
		}
		Object scope = properties.expandedProperties.get("scope");
		Object type = scope instanceof Map ? ((Map<?, ?>) scope).get("type") : null;
		return type != null ? type.toString() : null;
	}

	static class Properties {
		@SerializedName("scope")
		String scope;

		@SerializedName("roleDefinitionId")
		String roleDefinitionId;

		@SerializedName("principalId")
		String principalId;

		@SerializedName("memberType")
		String memberType;

		@SerializedName("expandedProperties")
		Map<String, Object> expandedProperties;
	}
}
