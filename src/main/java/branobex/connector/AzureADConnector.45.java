package branobex.connector;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ResourceObject;
import branobex.tools.Util;

/**
 * Microsoft AzureAD Connector
 */
public class AzureADConnector extends AbstractIQserviceConnector {
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

	private Map _jsonObject;
	private String _objectType;
	private ConfigurationDetails configDetails;

	/**
	 * Iterator for Delta Aggregation
	 *
	 */
	public class DeltaSyncIterator extends AbstractObjectIterator<ResourceObject> {
		String _objectType;
		String _cookie;
		String _nextLink;

		Set _changedObjectID;
		Set _deletedObjectID;
		boolean _cookieUpdated;

		private void invokeDeltaQuery(String deltaLink) throws ConnectorException {
			try {
				AzureADConnector.this.init();
				if (AzureADConnector.this.configDetails.getUseMSGraphAPI()) {
					collectDeltaDataUsingMSGraph(deltaLink);
				} else {
					collectDeltaDataUsingAzureADGraphAPI(deltaLink);
				}
			} catch (ConnectorException | IOException e) {
				// An API version mismatch means the stored delta link no longer matches the
				// configured API version, so the message tells the user to run a full aggregation
				// first.
				if (e.getMessage().contains("API version mismatch")){
					throw new ConnectorException(e.getMessage() + ". To synchronize the delta link with current API Version,  full aggregation must be executed before running delta aggregation");
				}

				// Without continueOnError, clearing _nextLink stops paging. With it, the error is
				// only logged, the method returns normally, and _nextLink keeps whatever value it
				// already had.
				if (!AzureADConnector.this.configDetails.isContinueOnError()) {
					//Clear the next link so that no further page is followed
					_nextLink = null;
					logger.error(()->"Failed to follow next link, stopping delta agg", e);
					throw new ConnectorException("Error occurred in delta aggregation" + e);
				} else {
					logger.error(()->"Error occurred in delta aggregation", e);
					logger.error(()->"continueOnError  is set to true , continuing with next link ");
				}
			} catch (Exception e) {
				String message = getExceptionMessage(e);
				logger.error(()->"Exception occurred.  " + message, e);
				throw new ConnectorException(
						"Delta query failed with exception.  Error message - " + message);
			} finally {
				// These counts are running totals across every page read in this run, not just
				// this page.
				if(!Util.isEmpty(_changedObjectID))
				logger.info(()->"Total change count :" + _changedObjectID.size());

				if(!Util.isEmpty(_deletedObjectID)) {
				logger.info(()->"Total deleted count :" + _deletedObjectID.size());
				}
			}
		}

		/**
		 * Collects the IDs of changed and deleted objects from the
		 * Azure AD Graph delta endpoint
		 * 
		 * @param deltaLink
		 *            Cookie
		 * @throws ConnectorException , IOException
		 */
		private void collectDeltaDataUsingAzureADGraphAPI(String deltaLink) throws ConnectorException, IOException {
        	StringBuilder urlBuilder = new StringBuilder();
			// A bare cookie is put into the endpoint template's <deltaLink> placeholder. A full
			// link that already contains "deltaLink=" is used as it is, with only the api-version
			// appended.
			if (!deltaLink.contains("deltaLink=")) {
				RequestDetails req = null;
				if("account".equals(_objectType)) {
					req = getRequestDetails("accountDelta", null);
				} else {
					req = getRequestDetails("groupDelta", null);
				}
	        	urlBuilder.append(req.getEndpoint().replace("<deltaLink>", deltaLink));
			} else {
				urlBuilder.append(deltaLink);
	        	urlBuilder.append("&api-version=" + AzureADConnector.this.configDetails.getApiVersion());
			}
        	
			logger.info(()->"URL for delta sync query" + urlBuilder);

			// _jsonObject is read right after the request, so it is cleared first to stop a
			// nextLink or deltaLink from an earlier page being picked up again.
			if (_jsonObject != null) {
				_jsonObject.clear();
			}
			processReadRequest(urlBuilder.toString());
			Map objectMap = new HashMap(_jsonObject); 
			// A nextLink means more pages follow. A deltaLink comes without one and ends paging.
			// If neither is present, _nextLink is left unchanged.
			if (objectMap.containsKey("aad.nextLink") && objectMap.get("aad.nextLink") != null) {
				_nextLink = objectMap.get("aad.nextLink").toString();
				logger.info(()->"NextLink Found : " + _nextLink);
			} else if (objectMap.containsKey("aad.deltaLink") && objectMap.get("aad.deltaLink") != null) {
				_nextLink = null;
				String deltaCookieLink = objectMap.get("aad.deltaLink").toString();
				logger.info(()->"deltaLink Found : " + deltaCookieLink);
				if (Util.isNotNullOrEmpty(deltaCookieLink)){
					_cookieUpdated = true;
					// The cookie is the text after "deltaLink=", so "...?deltaLink=abc" gives
					// "abc".
					_cookie = deltaCookieLink.substring(
								deltaCookieLink.indexOf("deltaLink=") + "deltaLink=".length());
					}
			}
			
			List objectList = null;
			objectList = (List<Map<String, Object>>) objectMap.get("value");

			if (!Util.isEmpty(objectList)) {
				for (Iterator iterator = objectList.iterator(); iterator.hasNext();) {
					
					Map object = (Map) iterator.next();
					String interceptionDataType = object.get("objectType").toString();
					String objectId = object.get("objectId").toString();
					
					switch (interceptionDataType) {
					case "User":
						// Hard-deleted and soft-deleted users are both treated as deletions. The
						// "DEL:" prefix keeps their IDs apart from changed IDs.
						if ((object.get("aad.isDeleted")!=null && (Boolean)object.get("aad.isDeleted")) || ((object.get("aad.isSoftDeleted") !=null && (Boolean)object.get("aad.isSoftDeleted")))) {
							if (_deletedObjectID == null) {
								_deletedObjectID = new HashSet();
							}
							final String logMsg = "deleted user objectID : " + objectId;
							logger.debug(()->logMsg);
							//Deleted ID will have prefix DEL: 
							_deletedObjectID.add("DEL:" + objectId);
						} else {
							final String logMsg = "Created/modified user objectID : " + objectId;
							logger.debug(()->logMsg);
							// Once an ID is recorded as deleted, later changes to it are dropped,
							// so the deletion wins.
							if(!_deletedObjectID.contains("DEL:" + objectId)) {
								_changedObjectID.add(objectId);
							}
						}
						break;
					case "Group":
						// Group records are only collected when groups are being aggregated.
						if ("group".equalsIgnoreCase(_objectType)) {
							if ((object.get("aad.isDeleted")!=null && (Boolean)object.get("aad.isDeleted")) || ((object.get("aad.isSoftDeleted") !=null && (Boolean)object.get("aad.isSoftDeleted")))) {
								if (Util.isEmpty(_deletedObjectID)) {
									_deletedObjectID = new HashSet();
								}
								final String logMsg = "deleted group objectID : " + objectId;
								logger.debug(()->logMsg);
								//Deleted ID will have prefix DEL: 
								_deletedObjectID.add("DEL:" + objectId);
							} else {
								final String logMsg = "Created/modified group objectID : " + objectId;
								logger.debug(()->logMsg);
								_changedObjectID.add(objectId);
							}

						}
						break;
					// For a link change, the target object is the one recorded as changed.
					case "DirectoryLinkChange":
						objectId = object.get("targetObjectId").toString();
						if (!_deletedObjectID.contains("DEL:" + objectId)) {
							_changedObjectID.add(objectId);
						}
						final String logMsg = "Link change for user objectID : " + objectId;
						logger.debug(()->logMsg);
						break;
					default:
						logger.info(()->"Ignoring Change in unknown object type" + interceptionDataType);
						break;
					}
				}
			}
		}
	}
}
