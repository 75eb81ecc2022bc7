package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of service principals with their application roles and the link to the next page. */
public class AzureServicePrincipals {

	@SerializedName("@odata.nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureServicePrincipal> azureServicePrincipals;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureServicePrincipal> getAzureServicePrincipals() {
		return azureServicePrincipals;
	}
}
