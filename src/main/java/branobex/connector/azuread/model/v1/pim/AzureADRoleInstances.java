package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of directory role schedule instances and the link to the next page. */
public class AzureADRoleInstances {

	@SerializedName("@odata.nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureADRoleInstance> roleInstances;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureADRoleInstance> getRoleInstances() {
		return roleInstances;
	}

	public void setRoleInstances(List<AzureADRoleInstance> roleInstances) {
		this.roleInstances = roleInstances;
	}
}
