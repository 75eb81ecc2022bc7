package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

/** A resource group of a subscription. */
public class ResourceGroup {

	/** The full resource id, "/subscriptions/{subscription}/resourceGroups/{name}". */
	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
