package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Set;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

	/**
	 * Used as a modulus in next(), so it must be non-zero or next() throws ArithmeticException.
	 */
	private int returnNullROAfter;
	private String _objectType;
	
	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger;
		
	AzurePIMRoleAssignmentService azurePIMRoleService;
	
    // Delta Aggregation implementation
    public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
    	Schema _schema;
		String _objectType;
		String _cookie;
    	String _nextLink;
    	Set _changedObjectID;
    	
		/**
    	 * Deleted object ids, each stored as DEL:object_id
    	 */
		Set _deletedObjectID;
    	Set _processedObjectID;
    	Set _processedDelObjectID;
    	int nullROCount;
    	boolean firstHasNext;
			
		/**
		 * Each call returns at most one object: a placeholder delete on the first call, then one
		 * changed object, then pending deletes once the changes are drained.
		 */
		public Object next() {
			branobex.object.ResourceObject ro = null;
			branobex.object.ResourceObject temp = null;
			
			/*
			 * Set when a user turns out to be outside the defined scope,
			 * so that a pending delete RO is sent in the same call.
			 */
			boolean userOutOfFilter = false;

			// The first call always returns a delete RO with a fixed placeholder identity, before
			// any real change.
			if (firstHasNext)
			{
				logger.info(() -> "Sending blank delete RO ");
				firstHasNext = false;
				ro = new branobex.object.ResourceObject();
				ro.setIdentity("0000000-0000-0000-0000-00000000");
				ro.setObjectType(_objectType);
				ro.setDelete(true);
				return ro;
			} else if (!_changedObjectID.isEmpty())
			{
				Object aID = _changedObjectID.iterator().next();
				String objectID = aID.toString();
				try
				{
					String logMsg = "building full RO for :"+ objectID;
					logger.debug(() -> logMsg);
					temp = getObject ( _objectType, objectID, null );

					/*
					 * When not all groups are aggregated, only O365 groups (if managed)
					 * and security-enabled groups are returned.
					 */
					if ( "group".equalsIgnoreCase(_objectType) && !configDetails.isAggregateAllGroups() ) 
					{
						// A group that is neither a managed Unified group nor an accepted
						// security-enabled group leaves ro null.
						if ( configDetails.isManageO365Groups() && (temp.getAttributes().getList("groupTypes") != null) && temp.getAttributes().getList("groupTypes").contains("Unified") )
						{
							ro = temp;
							logger.debug(() -> "Returning RO for O365 group: "+ objectID );
						}
						
						if (temp.getAttributes().getBoolean ( "securityEnabled" ) )
						{
							if ( configDetails.isSkipMailEnabledGroup() && temp.getAttributes().getBoolean ( "mailEnabled" ) )
							{
								logger.debug(() -> "Returning RO as NULL for  Mail-Enabled Security group: "+ objectID );
							}
							else
							{
								ro = temp;
								logger.debug(() -> "Returning RO for Security-Enabled group: "+ objectID );
							}
						}
					}
					else
					{
						ro = temp;
					}
				} 
				catch(ObjectNotFoundException onfe)
				{
					logger.info(() -> "Object not found exception occurred for "+objectID+" , creating deleted account RO"); 
					ro = new branobex.object.ResourceObject();
					ro.setObjectType(_objectType);
					ro.setIdentity(objectID);
					ro.setDelete(true);
				}
				catch(ConnectorException c)
				{
					// Only access denied errors are skipped, all others fail the aggregation
					if ( ! branobex.tools.Util.isNotNullOrEmpty(c.getMessage()) || ! c.getMessage().contains("Access Denied") ) 
					{
						logger.error(() -> "Error occured while building RO for " + objectID + "Error:", c);
						throw new RuntimeException("Failed to perform delta aggregation "+c);
					}
					
					// Access denied means the user is out of the defined scope; skip this account
					userOutOfFilter = true;
					nullROCount++;
					logger.info(() -> "User out of defined scope error occurred while building RO for " + objectID + " ,Skipping account from delta");
					logger.debug(() -> "null RO count : "+nullROCount);
				}
				// The id is dropped whatever the outcome, including not found or out of scope, so
				// it is never fetched twice.
				_changedObjectID.remove(objectID);
				_processedObjectID.add(objectID);
				_processedDelObjectID.add("DEL:"+objectID);
			}

			// A pending delete is sent in the same call as an out-of-scope skip, so that call
			// still returns an object.
			if ( (_changedObjectID.isEmpty() && !_deletedObjectID.isEmpty() ) 
					|| ( !_deletedObjectID.isEmpty() && userOutOfFilter  
					)
			   )
			{
				{
					Object dID = _deletedObjectID.iterator().next();
					String deletedObjectID = dID.toString();
					// Strips the prefix, for example "DEL:abc" becomes "abc".
					deletedObjectID = deletedObjectID.substring("DEL:".length());
					final String logMsg = "sending delete RO for :" + deletedObjectID;
					logger.debug(() -> logMsg);
					{
						ro = new branobex.object.ResourceObject();
						ro.setIdentity(deletedObjectID);
						ro.setObjectType(_objectType);
						ro.setDelete(true);
						_deletedObjectID.remove("DEL:"+deletedObjectID);
						_processedObjectID.add(deletedObjectID);
						_processedDelObjectID.add("DEL:"+deletedObjectID);
						userOutOfFilter = false;
					}
				}
			}
			
			// Any returned object ends the run of consecutive skips.
			if ( ro != null && nullROCount > 0 )
			{
				nullROCount = 0;
				logger.debug(() -> "null RO count : "+nullROCount);
			}
			// 0 % n is 0, so a null result with no skips becomes a placeholder. With
			// returnNullROAfter 5, skips one to four return null and the fifth returns a
			// placeholder.
			if(ro == null && nullROCount % returnNullROAfter ==0 )
			{
				logger.info(() -> "Sending blank delete RO ");
				ro = new branobex.object.ResourceObject();
				ro.setIdentity("0000000-0000-0000-0000-00000000");
				ro.setObjectType(_objectType);
				ro.setDelete(true);
				nullROCount = 0;
			}
			
			ro = processROForIDN(ro);
			return ro;
		}

		public void close() {
			_schema = null;
			_objectType = null;
			_cookie = null;
			_nextLink = null;
			_changedObjectID = null;
			closeHTTPConnection();
			closeHttpExecutors();
			// The service is nulled after closing, so a second close() does not close it again.
			if(azurePIMRoleService != null)
			{
				azurePIMRoleService.close();
				azurePIMRoleService = null;
			}
		
		}
    } 
}
