package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of role schedule instances on a resource scope and the link to the next page. */
public class AzureRoleInstances {

	@SerializedName("nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureRoleInstance> azureRoleInstances;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureRoleInstance> getAzureRoleInstances() {
		return azureRoleInstances;
	}

	public void setAzureRoleInstances(List<AzureRoleInstance> azureRoleInstances) {
		this.azureRoleInstances = azureRoleInstances;
	}
}
