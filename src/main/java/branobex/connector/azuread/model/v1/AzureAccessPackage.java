package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/** An access package, read with its catalog and assignment policies expanded. */
public class AzureAccessPackage {

	@SerializedName("id")
	private String id;

	@SerializedName("displayName")
	private String displayName;

	@SerializedName("description")
	private String description;

	@SerializedName("isHidden")
	private boolean hidden;

	/** The expanded catalog object; null when the listing did not expand it. */
	@SerializedName("catalog")
	private Map<String, Object> catalog;

	/** Each policy as its JSON object: id, displayName, description, expiration... */
	@SerializedName("assignmentPolicies")
	private List<Map<String, Object>> assignmentPolicies;

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isHidden() {
		return hidden;
	}

	public Map<String, Object> getCatalog() {
		return catalog;
	}

	public List<Map<String, Object>> getAssignmentPolicies() {
		return assignmentPolicies;
	}
}
