package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of directory role definitions, as the role type reads them, and the link to the next page. */
public class AzureDirectoryRoles {

	@SerializedName("@odata.nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureDirectoryRole> roleDefinitions;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureDirectoryRole> getRoleDefinitions() {
		return roleDefinitions;
	}
}
