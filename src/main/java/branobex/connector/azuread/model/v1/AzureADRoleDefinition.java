package branobex.connector.azuread.model.v1;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/** A directory role definition (built-in or custom) with the permissions it grants. */
public class AzureADRoleDefinition {

	private static final Gson GSON = new Gson();

	@SerializedName("id")
	private String id;

	@SerializedName("displayName")
	private String displayName;

	@SerializedName("description")
	private String description;

	@SerializedName("isBuiltIn")
	private Boolean isBuiltIn;

	@SerializedName("isEnabled")
	private Boolean isEnabled;

	@SerializedName("templateId")
	private String templateId;

	@SerializedName("version")
	private String version;

	@SerializedName("resourceScopes")
	private List<String> resourceScopes;

	/** Each permission set as its JSON object, holding "allowedResourceActions". */
	@SerializedName("rolePermissions")
	private List<Map<String, Object>> rolePermissions;

	/** The definition in its JSON form, under the keys of the answer it was read from. */
	public String toJson() {
		return GSON.toJson(this);
	}
}
