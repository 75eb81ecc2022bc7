package branobex.connector.businesscentral.model.v1;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * One page of an OData collection: its entries and the link to the next page (null on the last).
 *
 * @param <T> the entry type
 */
public class BaseListModel<T> {

	@SerializedName("value")
	private List<T> valueList;

	@SerializedName("@odata.nextLink")
	private String nextLink;

	public List<T> getValueList() {
		return valueList;
	}

	public String getNextLink() {
		return nextLink;
	}
}
