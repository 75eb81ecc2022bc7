package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.ResourceObject;

/**
 * A page of a resource-management listing read as plain maps: the "value" array, one map per
 * object, and the link to the next page.
 */
public class ListOfMap {

	/** Absent on the last page. */
	@SerializedName("nextLink")
	private String nextPageLink;

	@SerializedName("value")
	private List<Map<String, Object>> listOfMap;

	public String getNextPageLink() {
		return nextPageLink;
	}

	public List<Map<String, Object>> getListOfMap() {
		return listOfMap;
	}

	/**
	 * The objects of the page, each named by its identityAttribute value and shown by its
	 * displayAttribute value. The iterator supports remove.
	 */
	public Iterator<ResourceObject> getResourceObjectIterator(String identityAttribute, String displayAttribute, String objectType) {
		return getResourceObjectIteratorAfterFilter(identityAttribute, displayAttribute, objectType, null, null);
	}

	/**
	 * As getResourceObjectIterator, keeping only the maps whose filterAttribute value equals
	 * filterValue; a null filterAttribute keeps all of them.
	 */
	public Iterator<ResourceObject> getResourceObjectIteratorAfterFilter(String identityAttribute, String displayAttribute,
			String objectType, String filterAttribute, String filterValue) {
		List<ResourceObject> objects = new ArrayList<>();
		if (listOfMap != null) {
			for (Map<String, Object> map : listOfMap) {
				if (map == null || (filterAttribute != null && !String.valueOf(filterValue).equals(String.valueOf(map.get(filterAttribute))))) {
					continue;
				}
				Object identity = map.get(identityAttribute);
				Object display = map.get(displayAttribute);
				objects.add(new ResourceObject(identity != null ? identity.toString() : null,
						display != null ? display.toString() : null, objectType, map));
			}
		}
		return objects.iterator();
	}
}
