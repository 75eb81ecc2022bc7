package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of service principals of the directory and the link to the next page. */
public class AzureSPNs {

	@SerializedName("@odata.nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureSPN> servicePrincipals;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureSPN> getServicePrincipals() {
		return servicePrincipals;
	}
}
