package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of directory role definitions, as the PIM role types read them, and the link to the next page. */
public class AzureADRoleDefinitions {

	@SerializedName("@odata.nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureADRoleDefinition> roleDefinitions;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureADRoleDefinition> getRoleDefinitions() {
		return roleDefinitions;
	}
}
