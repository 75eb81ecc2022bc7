package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the list models of the management API: the link to the next page of the list. The
 * answer has no such key on its last page, so the link stays null there.
 */
public class BaseModel {

	@SerializedName(value = "nextLink", alternate = { "@odata.nextLink" })
	private String nextPageLink;

	public String getNextPageLink() {
		return nextPageLink;
	}
}
