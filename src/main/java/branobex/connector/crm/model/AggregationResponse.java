package branobex.connector.crm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * This class represents Aggregation Response of CRM connector
 */
public class AggregationResponse {

    /**
     * Gson maps these fields from the OData JSON property names.
     */
    @SerializedName("@odata.context")
    @Expose
    private String context;

    /**
     * odata.nextLink to fetch further page of data
     */
    @SerializedName("@odata.nextLink")
    @Expose
    private String nextPageLink;

    /**
     * list of various objects
     */
    @SerializedName("value")
    @Expose
    private List<Map<String, Object>> objectsList;

    /**
     * Get the URL of the next paging response.
     *
     * @return The URL of the next paging response.
     */
    public String getNextPageLink() {
        // Null or empty on the last page, which ends paging.
        return nextPageLink;
    }

    /**
     * It will fetch the list of the different resource objects of the schema
     * @return the list of the different resource objects of the schema
     */
    public List<Map<String, Object>> getObjectsList() {
        // Holds the JSON "value" array, with one property map per record.
        return objectsList;
    }
}
