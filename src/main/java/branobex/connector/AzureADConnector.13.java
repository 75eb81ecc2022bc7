package branobex.connector;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;

public class AzureADConnector extends AbstractIQserviceConnector {
    private Map _jsonObject;
    boolean _fetchDeltaKey;
    private String _objectType;
    private ConfigurationDetails configDetails;
    private static ConnectorLogger logger;

 private void updateDeltaLink() throws Exception {
        logger.debug(()-> "Inside updateDeltaLink");
        StringBuffer endPoint = new StringBuffer("");
        String attrName = getDeltaLinkAttribute(_objectType);
        endPoint.append(configDetails.getResourceBase("azureADGraph") + "/");
        endPoint.append(configDetails.getDomain() + "/");
        if("account".equalsIgnoreCase(_objectType))
            endPoint.append("directoryObjects?");
        else
            endPoint.append("groups?");
        endPoint.append("api-version=1.6");
        endPoint.append("&deltaLink=");
        endPoint.append("&ocp-aad-dq-include-only-delta-token=true");

        try{
            // Makes the read request only fetch the delta key
            _fetchDeltaKey = true;
            processReadRequest(endPoint.toString());
            Map<String, Object> jsonObject = new HashMap<>(_jsonObject);
            String deltaLink = (String)jsonObject.get("aad.deltaLink");
            deltaLink = deltaLink.substring(deltaLink.indexOf("deltaLink=")+"deltaLink=".length());
            setConnectorState(attrName, deltaLink);
            saveConnectorState();
        }catch (ConnectorException | IOException e){
            logger.warn(()-> "Exception occurred while fetching delta link for " + _objectType +
                    " : " + e);
        }finally {
            // Resets the flag even on failure so later reads return full results instead of only
            // the delta key.
            _fetchDeltaKey = false;
        }
    }
	
 
    private void updateDeltaLinkForMSGraphAPI(){
        logger.debug(() -> "Inside update delta link for MSGraph");

        RequestDetails rd  = null;
        try {
        	switch (_objectType){
	            case "account":
	                // Accounts store two tokens, one for accounts and one for group membership,
	                // each read separately.
	                rd = getRequestDetails("fetchAccountDeltaLink", null);
	                String accDeltaLink = (String) performReadAndGetProperty(rd.getEndpoint(),
	                        "@odata.deltaLink");
	                // An empty or missing link leaves the stored token unchanged.
	                if (branobex.tools.Util.isNotNullOrEmpty(accDeltaLink))
	                setConnectorState("accountDeltaToken",
	                        accDeltaLink.substring(accDeltaLink.indexOf("deltatoken=")+
	                                "deltatoken=".length()));

	                rd = getRequestDetails("fetchGroupMembershipDeltaLink", null);
	                String membershipDeltaLink = (String) performReadAndGetProperty(rd.getEndpoint(),
	                        "@odata.deltaLink");
	                if (branobex.tools.Util.isNotNullOrEmpty(membershipDeltaLink))
	                setConnectorState("groupMembershipDeltaToken",
	                        membershipDeltaLink.substring(membershipDeltaLink.indexOf("deltatoken=") +
	                                "deltatoken=".length()));
	                break;
	            case "group":
	            		 rd = getRequestDetails("fetchGroupDeltaLink", null);
			         String grpDeltaLink = (String) performReadAndGetProperty(rd.getEndpoint(),
			                 "@odata.deltaLink");
			         if (branobex.tools.Util.isNotNullOrEmpty(grpDeltaLink))
			         setConnectorState("groupDeltaToken",
			                 grpDeltaLink.substring(grpDeltaLink.indexOf("deltatoken=") +
			                         "deltatoken=".length()));
			         break;
	            default:
	                logger.info(() -> "Delta Aggregation is not supported by object type :" + _objectType);
	                break;
	        }
        	
        	// Saved once after the switch, so a failure in any read skips persisting every token
        	// set before it.
        	saveConnectorState();
        }catch (Exception e){
            logger.warn(()-> "Exception occurred while fetching delta link for " + _objectType +
                    " : " + e);
        }

    }

 private Object performReadAndGetProperty(String endPoint, String property) throws ConnectorException, IOException {

        // Cleared first so a property from an earlier read is not returned when this response
        // lacks it.
        if(_jsonObject != null)
            _jsonObject.clear();

        processReadRequest(endPoint);
        Map<String,Object> jsonObject = new HashMap<>(_jsonObject);
        return jsonObject.get(property);
    }
}
