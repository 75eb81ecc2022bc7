package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of access packages and the link to the next page. */
public class AzureAccessPackages {

	@SerializedName("@odata.nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<AzureAccessPackage> accessPackages;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<AzureAccessPackage> getAccessPackages() {
		return accessPackages;
	}
}
