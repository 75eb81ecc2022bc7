package branobex.connector;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.connector.azuread.request.RequestDetails;

/**
 * Connector for Azure Active Directory.
 */
public class AzureADConnector extends AbstractIQserviceConnector 
{
private Map _jsonObject;
public GenericCache _cache;
public static String CHANGED_OBJECT_ID = "changedObjectIDs";
public static String DELETED_OBJECT_ID = "deletedObjectIDs";
private String _objectType=null;
private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

/**
 * Iterator used for delta aggregation.
 */
public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject>
{
	String _objectType; // Type of the object
	String _cookie; // Delta cookie from previous aggregation
	String _prevCookie; // Delta cookie the delta search started from
	String _nextLink; // nextLink returned by Graph when the delta results span several pages
	Set _changedObjectID; // Set of Object IDs which have changed in the given delta call
	Set _deletedObjectID; // Set of Object IDs which have got deleted since previous delta aggregation
	boolean _isPartitionedAgg; // true when the changed and deleted IDs are put into the cache
	boolean _cookieUpdated; //this will be set to true if the deltaToken is updated while collecting delta data
	String _deltaAttribute; //name of the attribute holding the cookie for the current delta query
	String _deltaObjectType;

	/**
	 * Rebuilds the changed-ID set for this search. A missing cookie is read from the application
	 * attribute, and an empty cookie stops delta aggregation until a full aggregation has stored
	 * one.
	 */
	private void performDeltaSearch() throws ConnectorException
	{
		_changedObjectID = new HashSet();
		if(_cookie==null)
			_cookie= getStringAttribute(_deltaAttribute);
		if(!branobex.tools.Util.isEmpty(_cookie))
		{
			_prevCookie=_cookie;
			logger.info(()->"Found cookie for " + _objectType + " : " + _cookie);
			invokeDeltaQuery(_cookie);
			// Further pages are fetched here only for partitioned aggregation; otherwise the
			// caller follows _nextLink.
			while(_isPartitionedAgg && _nextLink!=null)
			{
				invokeDeltaQuery(_nextLink);
			}
			if (!branobex.tools.Util.isEmpty(_changedObjectID) && !branobex.tools.Util.isEmpty(_deletedObjectID)) 
			{
				_changedObjectID.removeIf(id -> _deletedObjectID.contains("DEL:" + id));
			}
			if (_isPartitionedAgg) {
				populateCache();
			}
			return;
		}else
		{
			logger.error(()->"No delta cookie found ," + _objectType + " delta aggregation can't continue");
			throw new ConnectorException("At least one full aggregation must be performed to execute delta");
		}
	}

	/**
	 * Uses a distributed cache when cacheRmiPort is set and a local cache otherwise.
	 */
	public void populateCache() throws ConnectorException 
	{
		if (branobex.tools.Util.isNotNullOrEmpty(
				(String)getAttribute("cacheRmiPort"))) 
			{
				_cache = DeltaObjectCache.newInstance(-1,
						encodeCacheName(getApplication().getName()),
						getCacheHosts(),
						getCachePort(),
						getRemoteObjectPort(),
						-1);
		    } else {
			_cache = LocalObjectsCache.getNewInstance(getApplication().getName());
		}
		_cache.put(CHANGED_OBJECT_ID, _changedObjectID);
		_cache.put(DELETED_OBJECT_ID, _deletedObjectID);
		_cache.put("prevDeltaCookie",_prevCookie);
		// Size is changed plus deleted IDs plus 2. For example, 3 changed and 1 deleted gives 6.
		_cache.put("Cache.TotalSizeKey", Integer.valueOf(_changedObjectID.size() + 
		_deletedObjectID.size() + 2));
	}

	private void collectDeltaDataUsingMSGraph(String deltaToken) throws ConnectorException, IOException
	{
		RequestDetails req = null;
		String url = null;
		boolean updatedDeltaVars=false;
		// A nextLink or deltaLink from Graph is already a complete URL, so it is used as is. A
		// bare token is put into the endpoint template for the object type.
		if(deltaToken.contains("deltatoken=") || deltaToken.contains("skiptoken=")) //handle case when nextLink/deltaLink is returned by graph
		{
			url=deltaToken;
		}
		else
		{
			switch(_objectType)
			{
				case "group":
				{
					req= getRequestDetails("groupDelta",null);
					url=req.getEndpoint();
					url=url.replace("<groupDeltaToken>", deltaToken); // if deltaToken value passed here it will replace the placeholder 
					break;
				}
				case "account":
				{
					req= getRequestDetails("accountDelta",null);
					url=req.getEndpoint();
					url=url.replace("<accountDeltaToken>",deltaToken);
					break;
				}
			}
		}
		// Cleared so that keys from a previous page, such as a stale nextLink, are not read again.
		if(_jsonObject!=null) //clear if some data is already present in _jsonObject
		_jsonObject.clear();
		processReadRequest(url); // Execute the delta URL
		Map<String, Object> objectMap = new HashMap<>(_jsonObject); //copy of the response data
		//a nextLink is followed until a deltaLink is returned
		if(objectMap.containsKey("@odata.nextLink") && objectMap.get("@odata.nextLink")!=null) 
		{
			_nextLink = objectMap.get("@odata.nextLink").toString();
			logger.info(()->"NextLink Found : "+_nextLink);
		}
		else if(objectMap.containsKey("@odata.deltaLink") && objectMap.get("@odata.deltaLink")!=null)
		{
			// For users the deltaLink ends only the user phase. The search then goes on with group
			// membership deltas.
			if("User".equals(_deltaObjectType)) // for users the token is saved and the search goes on with the group membership delta
			{
				updatedDeltaVars=true;
			}
			else
			{
				_nextLink=null; //if previous iteration had a nextLink then set it to null as this is delta link
				final String deltaCookieLink =objectMap.get("@odata.deltaLink").toString();
				logger.info(()->"deltaLink Found : "+deltaCookieLink);
				if(branobex.tools.Util.isNotNullOrEmpty(deltaCookieLink))
				{
					_cookieUpdated=true;
					// Keeps only the text after "deltatoken=". For example,
					// "...delta?$deltatoken=abc" gives "abc".
					_cookie=deltaCookieLink.substring(deltaCookieLink.indexOf("deltatoken=")+"deltatoken=".length());
				}
			}
		}
		List objectList=null;
		objectList=(List)objectMap.get("value");
		if(branobex.tools.Util.isEmpty(objectList)) //no changed objects in the response
		{
			// The user token is saved and the phase switched even when the last page is empty,
			// because this branch returns early.
			if(updatedDeltaVars)
			{
				final String deltaTokenLink =objectMap.get("@odata.deltaLink").toString();
			 	// Persists the user token under the current delta attribute before _deltaAttribute
			 	// is switched to the membership token.
			 	setConnectorState(_deltaAttribute, deltaTokenLink.substring(deltaTokenLink.indexOf("deltatoken=")+"deltatoken=".length()));
				_deltaObjectType="GroupMembership";
				req= getRequestDetails("groupMembershipDelta",null);
				url=req.getEndpoint();
				// Setting _nextLink keeps the paging loop running into the membership phase.
				_nextLink=url.replace("<groupMembershipDeltaToken>", getStringAttribute("groupMembershipDeltaToken"));
				_deltaAttribute="groupMembershipDeltaToken";
			}
			return;
		}
		Map tmp=null;
		Iterator iterator = objectList.iterator();
		while (iterator.hasNext()) 
		{
			tmp=(Map) iterator.next();
			// Uses objectId when present and falls back to id.
			String objectId= tmp.get("objectId")!=null? tmp.get("objectId").toString():tmp.get("id").toString();
			switch(_deltaObjectType)
			{
				case "User":
				{
					if (tmp.get("@removed") != null)
					{
						if (_deletedObjectID == null)
						{
							_deletedObjectID = new HashSet<>();
						}
						String logMsg ="deleted user objectID : " + objectId;
						logger.debug(()->logMsg);
						// The "DEL:" prefix keeps deleted IDs apart from changed IDs in the cache.
						_deletedObjectID.add("DEL:" + objectId); //prepend DEL: to the objectIds in deleted object cache. 
						continue;
					}
					String logMsg= "Created/modified user objectID : " +objectId ;
					logger.debug(()->logMsg);
					// A user already deleted in this run is not also reported as changed.
					if (!_deletedObjectID.contains("DEL:" + objectId)) {
						_changedObjectID.add(objectId);
					}
					continue;
				}
				case "Group":
				{
					// Group changes are recorded only when aggregating groups.
					if("group".equalsIgnoreCase(_objectType))
					{
						if (tmp.get("@removed") != null)
						{
							if (_deletedObjectID==null||_deletedObjectID.isEmpty()) 
							{
								_deletedObjectID = new HashSet<>();
							}
							String logMsg = "deleted group objectID : " + objectId;
							logger.debug(()->logMsg);
							_deletedObjectID.add("DEL:" + objectId);
						} else
						{
							String logMsg="Created/modified group objectID : " + objectId;
							logger.debug(()->logMsg);
							_changedObjectID.add(objectId);
						}
					}
					continue;
				}
				case "GroupMembership":
				// Each member named in a membership change is treated as a changed user.
				if(tmp.get("members@delta")!=null)
				{
					populateUserIdFromMembersDelta(tmp.get("members@delta"));
				}
				continue;
				default:
				{
					String recievedObjectType = _deltaObjectType;
					logger.info(()-> "Ignoring Change in unknown object type"+recievedObjectType);
				}
			}	
		}
		if(updatedDeltaVars)
		{
			final String deltaTokenLink =objectMap.get("@odata.deltaLink").toString();
		 	setConnectorState(_deltaAttribute, deltaTokenLink.substring(deltaTokenLink.indexOf("deltatoken=")+"deltatoken=".length()));
			_deltaObjectType="GroupMembership";
			req= getRequestDetails("groupMembershipDelta",null);
			url=req.getEndpoint();
			_nextLink=url.replace("<groupMembershipDeltaToken>", getStringAttribute("groupMembershipDeltaToken"));
			_deltaAttribute="groupMembershipDeltaToken";
		}
	}

	private void populateUserIdFromMembersDelta(Object membersDeltaData)
	{
		// members@delta may arrive as a list of members or as a single member map.
		if (membersDeltaData instanceof List)
		{
			List objectIdList= new ArrayList();
			Iterator iterator = ((List)membersDeltaData).iterator();
			while (iterator.hasNext()) 
			{
				Map membersMap=(Map) iterator.next();
				String objectID = membersMap.get("id").toString();
				if (branobex.tools.Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) 
				{
					objectIdList.add(objectID);
					String logMsg = "Membership change for user objectID : " + objectID;
					logger.debug(()->logMsg);
				}
			}
			if(objectIdList.size()>0)
				_changedObjectID.addAll(objectIdList);
		}
		
		if (membersDeltaData instanceof Map)
		{
			String objectID = ((Map)membersDeltaData).get("id").toString();
			if (branobex.tools.Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) 
			{
				_changedObjectID.add(objectID);
				String logMsg = "Membership change for user objectID : " + objectID;
				logger.debug(()->logMsg);
			}
		}	
	}
}
}
