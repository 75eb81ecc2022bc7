package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of the management entities listing: the entities and the link to the next page. */
public class ManagedEntities {

	@SerializedName(value = "nextLink", alternate = { "@nextLink" })
	private String nextPageLink;

	@SerializedName("value")
	private List<ManagedEntity> managedEntities;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<ManagedEntity> getManagedEntities() {
		return managedEntities;
	}
}
