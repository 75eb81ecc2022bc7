package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of the resource groups of a subscription and the link to the next page. */
public class ResourceGroups {

	@SerializedName("nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<ResourceGroup> resourceGroups;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}

	public void setResourceGroups(List<ResourceGroup> resourceGroups) {
		this.resourceGroups = resourceGroups;
	}
}
