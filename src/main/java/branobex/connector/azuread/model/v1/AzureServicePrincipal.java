package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/** A service principal with the application roles it offers. */
public class AzureServicePrincipal {

	@SerializedName("id")
	private String id;

	@SerializedName("displayName")
	private String displayName;

	@SerializedName("description")
	private String description;

	/** "Application", "Legacy", "ManagedIdentity" or "SocialIdp". */
	@SerializedName("servicePrincipalType")
	private String servicePrincipalType;

	/** Each role as its JSON object: id, displayName, description, value, isEnabled, allowedMemberTypes. */
	@SerializedName("appRoles")
	private List<Map<String, Object>> appRoles;

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getServicePrincipalType() {
		return servicePrincipalType;
	}

	public List<Map<String, Object>> getAppRoles() {
		return appRoles;
	}
}
