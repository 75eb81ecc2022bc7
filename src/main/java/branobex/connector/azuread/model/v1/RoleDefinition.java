package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * A role definition of the resource-management API. The role's name and kind are under
 * "properties" in the answer.
 */
public class RoleDefinition {

	private static final String BUILT_IN_ROLE = "BuiltInRole";

	/** The full id, ending in "/providers/Microsoft.Authorization/roleDefinitions/{name}". */
	@SerializedName("id")
	private String id;

	/** The role definition's GUID. */
	@SerializedName("name")
	private String name;

	@SerializedName("properties")
	private Properties properties;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRoleName() {
		return properties != null ? properties.roleName : null;
	}

	/** True for the roles the platform defines, false for custom roles. */
	public boolean isBuiltIn() {
		return properties != null && BUILT_IN_ROLE.equalsIgnoreCase(properties.type);
	}

	static class Properties {
		@SerializedName("roleName")
		String roleName;

		/** "BuiltInRole" or "CustomRole". */
		@SerializedName("type")
		String type;
	}
}
