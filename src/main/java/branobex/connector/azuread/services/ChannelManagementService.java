package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants.HttpMethod;
import branobex.connector.azuread.ChannelMembershipCollector;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class ChannelManagementService extends AzureBaseService
{
    private static ConnectorLogger logger = ConnectorLogger.getLogger(ChannelManagementService.class);
    /**
     * Assigned only when a pool is passed to prepareChannelMembershipCache.
     */
    ThreadPoolExecutor threadPool = null;
    /**
     * Teams still to be read by iterate. It persists across calls and loses one entry per
     * processed team.
     */
    List<Map<String, Object>> _teamIDList = null;
    private int poolSize = 4;
    private int maxPoolSize = 4;
    /**
     * Keep alive seconds for threads.
     */
    private static int _keepAliveTime = 60;
    /**
     * Flag indicating if the threadpool was created within the scope of the current instance. 
     */
    private boolean threadPoolCreated = false;
    
    private static final int HTTP_NOT_FOUND = 404;
    private static String DEFAULT_MSGRAPH_VERSION = "v1.0";
    
    String DEFAULT_BASE_URL = "https://graph.microsoft.com";
    String CHANNEL_ROOT_URL = "/v1.0/teams/%s/channels";
    String CHANNEL_BASE_URL = "/v1.0/teams/%s/channels/%s";
    /**
     * Status codes each request retries, up to MAX_RETRY_COUNT times.
     */
    public static final List<Integer> RETRYABLE_CODES = Arrays.asList(401, 503, 500, 429);
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * Separates channel and team name in aggregated display names; updateDisplayName removes it
     * again.
     */
    public static final String CHANNEL_DISPLAY_NAME_DELIMITER = "[in]";
    public static final String TEAM_EMAIL = "teamEmail";
    private String channelFilter; // Filter to fetch the channels 
    
   
    
    public ChannelManagementService(HttpRequestExecutor requestExecutor, String apiVersion, String endpointBaseURL) 
    {
        super(requestExecutor);
        setApiVersion(apiVersion);
        setEndpointBaseURL(endpointBaseURL);
        setType("channel");
    }
    
    public ChannelManagementService(HttpRequestExecutor requestExecutor) 
    {
    	super(requestExecutor);
    	setApiVersion(DEFAULT_MSGRAPH_VERSION);
        setType("channel");
        setEndpointBaseURL(DEFAULT_BASE_URL);
    }
    
    public ChannelManagementService(HttpRequestExecutor requestExecutor, String channelFilter) 
    {
    	// Uses the default API version and base URL. The filter is applied when listing the
    	// channels of every team.
    	this(requestExecutor);
    	this.channelFilter = channelFilter;
    	
    }
    
    /**
     * Constructor of ChannelManagementService, it sets the request executor, version of API being used and 
     * base URL.
     * @param requestExecutor
     * @param apiVersion
     * @param endpointBaseURL
     * @param retryableErrors List of retryable errors.
     */
    public ChannelManagementService(HttpRequestExecutor requestExecutor, String apiVersion, String endpointBaseURL, List<String> retryableErrors) 
    {
        this(requestExecutor, apiVersion, endpointBaseURL);
        setRetryableErrors(retryableErrors);
    }
    
    @Override
    public void init(Schema schema) 
    {
        // Must run before iterate or provisioning, since the identity and display attributes and
        // every schema filter come from this schema.
        setSchema(schema);
        super.setNativeIdentityAttr(getSchema().getIdentityAttribute());
        super.setDisplayAttribute(getSchema().getDisplayAttribute());
    }
    
    /**
     * Method used to read all channel objects, returning the channels of one team per call.
     */
    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws ConnectorException, Exception 
    {
        List<ResourceObject> channelsROList = null;
        // mail and displayName give each channel its teamEmail and its display name.
        String requiredAttributes = "id,mail,displayName,resourceProvisioningOptions";

        try {
            // Each call returns the channels of exactly one team. The teams still to read stay in
            // _teamIDList between calls, and teams without channels are skipped inside this loop,
            // so an empty iterator comes back only once every team has been read.
            while (true) {
                // Get the list of all the Teams
                if (Util.isEmpty(_teamIDList) && !isActivityCompleted())
                    _teamIDList = AzureADFunctions.getListOfTeams(requestExecutor, getApiVersion(), getEndpointBaseURL(), requiredAttributes, getRetryableErrors());

                if (!Util.isEmpty(_teamIDList) && !isActivityCompleted()) {
                    // Get the Team to Process
                    Map<String, Object> currentTeam = getTeamToProcess();
                    // Iterate over the channels for a given Team
                    channelsROList = getChannelsIterator(currentTeam);
                    // Remove the processed team
                    _teamIDList.remove(currentTeam);
                }
                // Move on to the next team while the current one has no channels
                if (Util.isEmpty(channelsROList) && !Util.isEmpty(_teamIDList))
                    continue;
                // Check if we have processed all Teams
                if (_teamIDList.isEmpty())
                    setActivityCompleted(true);
                // Leaves after one team that yielded channels, or after the last team. The next
                // call resumes with the teams still in _teamIDList.
                break;
            }
        }
        catch(Exception aggrException) {
            logger.error(()-> "Error occurred while aggregating channels   ", aggrException);
            throw new ConnectorException(aggrException);
        }            
      
        Iterator<ResourceObject> channelROIterator = ((channelsROList != null) ? (channelsROList.iterator()) : Collections.emptyIterator());             
        return channelROIterator;
    }

    /**
     * Returns channels as resource objects for a given team
     * @param team
     * @return List of resource objects for channels of a given team
     * @throws Exception exception while reading channels of a given team
     */
    private List<ResourceObject> getChannelsIterator(Map<String, Object> team) throws Exception
    {
        // Stays null when the team has no channels; iterate then moves on to the next team.
        List<ResourceObject> channelsROList = null;
        
        String teamID = (String)team.get("id");
        String teamDisplayName = (String)team.get("displayName");
        String teamEmail = (String)team.get(("mail"));
        // Call function from AzureADFunctions
        List<Map<String,Object>> channelsMap= AzureADFunctions.listChannelsOfTeam(requestExecutor,getApiVersion(), getEndpointBaseURL(), teamID, channelFilter, getRetryableErrors());
        for(Map<String, Object> channel : Util.safeIterable(channelsMap)) {
            if(channelsROList == null)
                channelsROList = new ArrayList<>();
            // Add teamEmail to the channel map
            channel.put(TEAM_EMAIL, teamEmail);
            ResourceObject ro = createROForChannel(channel, getNativeIdentityAttr(), getDisplayAttribute(), teamID, teamDisplayName);
            channelsROList.add(ro);
        }
        return channelsROList;
    }

    /**
     * Returns the Team to be processed
     * @return
     */
    private Map<String, Object> getTeamToProcess() {
        // Select first Team from the list
        return _teamIDList.iterator().next();
    }

    /**
     * @param channel channel attributes
     * @param nativeIdAttribute attribute used as identifier
     * @param displayAttribute attribute used as displayname
     * @param teamID identifier of the team of the channel
     * @param teamDisplayName display name of the team of the channel
     * @return ResourceObject with the channel details
     * @throws Exception Error occured while creating Resource object
     */
    private ResourceObject createROForChannel(Map<String, Object> channel,  String nativeIdAttribute, String displayAttribute, String teamID, String teamDisplayName) throws Exception 
    {
        String nativeChannelId = (String) channel.get(nativeIdAttribute);
        
        // Change the id of channel to "teamID:channelID"
        String channelID = teamID + ":" + nativeChannelId;
        
        // Construct o display name of the channel that includes the corresponding team identifier
        String channelDisplayName = (String) channel.get(displayAttribute) + " " + CHANNEL_DISPLAY_NAME_DELIMITER 
                                    + " " + teamDisplayName; 
        
        // Update the channel object
        channel.put("id", channelID);
        channel.put("displayName", channelDisplayName);
        
        // owners is a dynamic entitlement, hence fetching it only if it is mentioned on the schema.
        if(getSchema().getAttributeNames().contains("owners")
        	&& "private".equalsIgnoreCase((String) channel.get("membershipType"))
        	&& !channel.containsKey("owners")) {
            List<String> owners = fetchOwnersOfChannel(teamID, nativeChannelId);
            if(!owners.isEmpty())
                channel.put("owners", owners);
        }
        
        // Identity and display values are read from the map after the rewrite above. When those
        // attributes are "id" and "displayName", the object carries the composite id and the
        // "[in]" name.
        ResourceObject ro = new ResourceObject( (String) channel.get(this.getNativeIdentityAttr()),
                                                (String) channel.get(this.getDisplayAttribute()),
                                                this.getType(),
                                                channel);        
        return ro;
    }
    
    @Override
    public Iterator<ResourceObject> iterateNextPage() throws ConnectorException 
    {
        return null;
    }
    
    /**
    * Gets the channel specified by the given nativeIdentity.
    * 
    * @param identity the native identifier of the channel in 'teamId:channelId' format.
    * @param options Map of options, not used.
    * @return ResourceObject for the given channel
    * 
    * @throws ConnectorException when the identity is invalid or the channel could not be read
    */
    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException 
    {
      return  readChannel(identity);
    }
    
    /**
     * Performs channel provisioning, or channel membership provisioning for account requests.
     */
    @Override
    public ProvisioningResult provision(AbstractRequest abstractRequest, String userId) throws ConnectorException, GeneralException {

        if (abstractRequest == null)
            throw new InvalidRequestException("Null request in provisioning plan.");
        
        if (abstractRequest instanceof AccountRequest) {
            // Channel membership update
            provisionChannelMembership(abstractRequest, userId);
        }
        else { // Channel provisioning operations.
        switch(abstractRequest.getOp()){

            case Create:
                // Create, modify and delete catch their own failures and record them as a "failed"
                // result on the request.
                createChannel(abstractRequest);
                break;
                
            case Modify:
                modifyChannel(abstractRequest);
                break;
                
            case Delete:
                deleteChannel(abstractRequest);
                break;
                
            default:
                logger.warn(() -> "unsupported operation in channel provisioning request");
                throw new InvalidRequestException("Unsupported operation in channel provisioning : " + abstractRequest.getOp().toString());
            }
        }

        // For account requests the outcomes are stored on each attribute request; nothing here
        // sets the account request's own result.
        return abstractRequest.getResult();
    }

    /**
     * Performs provisioning without a user identifier.
     */
    @Override
    public ProvisioningResult provision(AbstractRequest abstractRequest) 
        throws ConnectorException, GeneralException 
    {
      return provision(abstractRequest, null);
    }

    /**
     * Method used to initialize Thread pool executor and prepare the cache for managing memberships of all the Channels
     * @param threadPool ThreadPoolExecutor
     * @return Map containing private channel members and standard channels in a team
     */
    public Map<String, Object> prepareChannelMembershipCache(ThreadPoolExecutor threadPool) 
    {
        // Keys appear only when there is data. "privateChannels" maps a user id to that user's
        // private channel ids, and "standardChannels" maps a team id to its standard channel ids.
        // Errors are logged and whatever was collected is returned.
        Map<String, Object> membershipData = new HashMap<String, Object>();
        if (threadPool != null)
            this.threadPool = threadPool;
        else {
            // Core and maximum size are both 4 and the queue is unbounded, so at most four calls
            // run at once and the rest wait in the queue.
            threadPool = new ThreadPoolExecutor(poolSize, 
                    maxPoolSize, ChannelManagementService._keepAliveTime,
              TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            threadPoolCreated = true;
        }
        
        List<Map<String, Object>> teamsData = null;
        List<String> teamsIDList = new ArrayList<String>();

        try {
          teamsData = AzureADFunctions.getListOfTeams(requestExecutor, getApiVersion(), getEndpointBaseURL(), "id,resourceProvisioningOptions", getRetryableErrors());
          if (teamsData == null || teamsData.size() <= 0) 
              return membershipData;
          
          for (Map<String, Object> team : Util.safeIterable(teamsData))
              teamsIDList.add((String) team.get("id"));  
  
          Map<String,Object> teamsChannels = getTeamsChannelsUsingThreadPool(threadPool, teamsIDList);
          
          // Collect the members of private channels
          if (teamsChannels.containsKey("privateChannels")) {
              Map<String,List<String>> privateChannelMembers = getPrivateChannelsMembersUsingThreadPool(threadPool, (List<String>) teamsChannels.get("privateChannels"));
              if (privateChannelMembers != null && privateChannelMembers.size() > 0) 
                  membershipData.put("privateChannels", transformMembershipData(privateChannelMembers));
          }
          
          if (teamsChannels.containsKey("standardChannels"))
              membershipData.put("standardChannels", teamsChannels.get("standardChannels"));
          
        } catch(Exception ex) {
          logger.error(()-> "Error occurred while preparing cache : ", ex);
        } finally {
            // Only a pool created in this method is shut down; a pool passed in is left running
            // for the caller.
            if (threadPoolCreated && threadPool != null)
                threadPool.shutdown();
        }
        
        return membershipData;
    }
    
    /**
     * Retrieves the private and standard channels from the list of teams 
     * @param threadPool ThreadPoolExecutor
     * @param teamsIDList List<String>
     * @return Map containing private channel members and standard channels in a team
     */
    public Map<String, Object> getTeamsChannelsUsingThreadPool(ThreadPoolExecutor threadPool, List<String> teamsIDList) 
    {
        List<ChannelMembershipCollector> threadRunnerList = new ArrayList<ChannelMembershipCollector>();
        Map<String, Object> teamsChannels = new HashMap<String, Object>();
        
        for (String teamID: teamsIDList)
            threadRunnerList.add(new ChannelMembershipCollector(requestExecutor, teamID, null, "getChannels", getApiVersion(), getEndpointBaseURL()));
        
        List<String> privateChannels = new ArrayList<String>();
        Map<String,List<String>> standardChannels  = new HashMap<String,List<String>>();
        try {
            // invokeAll blocks until every task has finished. The futures are read in order, and
            // an ExecutionException from one stops the reading, so results of later teams are not
            // collected.
            List<Future<Map<String, Object>>> fList = threadPool.invokeAll(threadRunnerList); // Invoke all the threads and wait for all threads to be processed.

            for(Future<Map<String, Object>> future : fList)
            {
                Map<String, Object> membershipMap = future.get();
                if (membershipMap.get("privateChannels") != null)
                    privateChannels.addAll((List<String>) membershipMap.get("privateChannels"));
                
                if (membershipMap.get("standardChannels") != null)
                    standardChannels.put((String) membershipMap.get("teamID"), (List<String>)membershipMap.get("standardChannels"));
            }
          } catch(InterruptedException ie){
            logger.error(()->"InterruptedException in collect channels list thread", ie);
          } catch(ExecutionException ee) {
            logger.error(()->"ExecutionException in collect channels list thread", ee);
          }
        if (privateChannels.size() > 0)
            teamsChannels.put("privateChannels", privateChannels);
        
        if (standardChannels.size() > 0)
            teamsChannels.put("standardChannels", standardChannels);
        
          return teamsChannels;
    }
    
    /**
     * Retrieves the private channel members using the ThreadPool
     * @param threadPool ThreadPoolExecutor
     * @param privateChannels private channels list
     * @return Map containing the chennelID and it's members
     */
    public Map<String, List<String>> getPrivateChannelsMembersUsingThreadPool(ThreadPoolExecutor threadPool, List<String> privateChannels) 
    {
        List<ChannelMembershipCollector> threadRunnerList = new ArrayList<>();
        Map<String, List<String>> privateChannelMembers = new HashMap<String, List<String>>();

        for (String channelId: privateChannels) {
            // Each entry must be "teamId:channelId". The text before the first colon is the team
            // and the rest is the channel, so "t1:c:2" gives "t1" and "c:2".
            int separatorIndex = channelId.indexOf(":");
            threadRunnerList.add(new ChannelMembershipCollector(requestExecutor, 
                        channelId.substring(0, separatorIndex) , 
                        channelId.substring(separatorIndex + 1) , 
                        "getMembersOfChannel", getApiVersion(), getEndpointBaseURL()));
        }
        
        try {
            // Blocks until all member lookups finish. An ExecutionException stops reading the
            // remaining futures, so later channels are left out of the map.
            List<Future<Map<String, Object>>> fList = threadPool.invokeAll(threadRunnerList); // Invoke all the threads and wait for all threads to be processed.

            for(Future<Map<String, Object>> future : fList)
            {
                Map<String, Object> membershipMap = future.get();
                if (membershipMap.get("members") != null)
                    privateChannelMembers.put((String) membershipMap.get("channelID"), (ArrayList<String>)membershipMap.get("members"));
            }
          } catch(InterruptedException ie){
            logger.error(()-> "InterruptedException  in loadMembershipDetails for thread", ie);
          } catch(ExecutionException ee) {
            logger.error(()-> "ExecutionException in loadMembershipDetails for thread" , ee);
          }
          return privateChannelMembers;
    }
    
    /**
     * Transforms the channel to members data into member to channels data, where the key is the userID.
     * 
     * @param privateChannelMembers map of private channel identifier to the members of the channel
     * @return Map containg membership details for each user
     */
    private Map<String, List<String>> transformMembershipData(Map<String, List<String>> privateChannelMembers){
        
        // Inverts channel to members into member to channels: {c1:[u1,u2], c2:[u1]} becomes
        // {u1:[c1,c2], u2:[c1]}. The order inside a user's list follows HashMap iteration order,
        // and a user listed twice under one channel gets that channel twice.
        Map<String, List<String>> transformedData = new HashMap<String, List<String>>();
        Iterator<String> itr = privateChannelMembers.keySet().iterator();
        while (itr.hasNext()){
            String channelId = itr.next();
            for (String userId: privateChannelMembers.get(channelId)) {
                if (transformedData.containsKey(userId))
                    transformedData.get(userId).add(channelId);
                else {
                    ArrayList<String> memberChannels = new ArrayList<String>();
                    memberChannels.add(channelId);
                    transformedData.put(userId, memberChannels);
                }
            }
        }
        return transformedData;
    }
    
    /**
     * Prepares the endpoint for a given operation
     * 
     * @param nativeIdentity object specifying the native identity to get the endpoint for.
     * @param operation required operation.
     * @return String containing operation endpoint.
     * @throws ConnectorException 
     */
    private String prepareEndpoint(String nativeIdentity, String operation) throws ConnectorException {
        StringBuilder urlBuilder = new StringBuilder(getEndpointBaseURL());
        switch (operation) {
            case "listChannelsOfTeam":
                urlBuilder.append("/").append(getApiVersion()).append("/teams/")
                        .append(nativeIdentity).append("/channels");
                break;
            case "getObject":
                urlBuilder.append(nativeIdentity).append("?api-version=").append(getApiVersion());
                break;
            default:
                throw new ConnectorException("Operation not supported");
        }
        String endpoint = urlBuilder.toString();
        logger.debug(()-> "Operation : " + operation + ", Endpoint URL :  " + endpoint);
        return endpoint;
    }

    /**
     *
     * Delete channel.
     * @param request
     */
    private void deleteChannel(AbstractRequest request) {

        ProvisioningResult result = new ProvisioningResult();
        String nativeId = request.getNativeIdentity();

        try{
            validateNativeId(nativeId);

            // Limit 2 splits only at the first colon; validateNativeId has ensured a colon exists
            // after at least one character.
            String[] nativeIdArray = nativeId.split(":", 2);
            String endpoint = getEndpointBaseURL() + String.format(CHANNEL_BASE_URL, nativeIdArray[0], nativeIdArray[1]);
            HttpRequest httpRequest = new HttpRequest<>(HttpMethod.DELETE.toString(), endpoint);
            httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
            httpRequest.setRetryCodes(RETRYABLE_CODES);

            logger.info(()-> "API endpoint for Delete channel" + endpoint);
            HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, Void.class );

            if(!response.isSuccessful()){
                // A 404 becomes ObjectNotFoundException, and the catch below turns it into a
                // failed result like any other error.
                if(HTTP_NOT_FOUND == response.getResponseCode()){
                    logger.warn(()-> "No Channel found with id as  " + nativeId);
                    throw new ObjectNotFoundException(nativeId + " not found !" + AzureADFunctions.getErrorMessage(response));
                }

                throw new ConnectorException("Call to delete channel failed :" + AzureADFunctions.getErrorMessage(response));
            }

            result.setStatus("committed");
            request.setResult(result);
            logger.info(() -> "Call to delete channel succeeded : " + nativeId);

        }catch(Exception ex){
            logger.error(() -> "Channel delete operation failed. ", ex);
            result.addError("Channel delete operation failed. " + ex.getMessage());
            result.setStatus("failed");
            request.setResult(result);
        }
    }

    /**
     *
     * Modify channel.
     * @param request
     */
    private void modifyChannel(AbstractRequest request) {
        ProvisioningResult result = new ProvisioningResult();
        String nativeId = request.getNativeIdentity();

        try{
            // Rejects a missing or malformed native id, and any non-empty owners value, before
            // anything is sent.
            validateRequest(request, nativeId);
            List<AttributeRequest> channelAttributes = request.getAttributeRequests();

            // Create channel JSON Object from the request
            Map<String, Object> channel = channelAttributes.stream().collect(Collectors.toMap(AttributeRequest::getName, AttributeRequest::getValue));

            // Strips the " [in] team" suffix added during aggregation, so the name sent back is
            // the channel's own.
            updateDisplayName(channel);
            // Owners are changed through user entitlements, not this PATCH. An owners request with
            // an empty value passes validation and is dropped here.
            channel.remove("owners");
            // Only schema attributes go into the PATCH body.
            channel.keySet().retainAll(getSchema().getAttributeNames());

            String[] nativeIdArray = nativeId.split(":", 2);
            String teamId = nativeIdArray[0];
            String channelId = nativeIdArray[1];
            String endpoint = getEndpointBaseURL() + String.format(CHANNEL_BASE_URL, teamId, channelId);
            HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(HttpMethod.PATCH.toString(), endpoint, channel);
            httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
            httpRequest.setRetryCodes(RETRYABLE_CODES);

            logger.info(()-> "API endpoint to modify channel" + endpoint);

            HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, Void.class);
            if(!response.isSuccessful()){
                if(HTTP_NOT_FOUND == response.getResponseCode()){
                    logger.warn(()-> "No Team/Channel found with native id as  " + nativeId);
                    throw new ObjectNotFoundException("No Team/Channel found with native id as  " + nativeId + ". " + AzureADFunctions.getErrorMessage(response));
                }

                throw new ConnectorException("Call to modify channel failed :" + AzureADFunctions.getErrorMessage(response));
            }

            result.setStatus("committed");
            request.setResult(result);
            logger.info(() -> "Call to modify channel succeeded");

        }catch(Exception ex){
            logger.error(() -> "Channel modify operation failed. ", ex);
            result.addError("Channel modify operation failed. " + ex.getMessage());
            result.setStatus("failed");
            request.setResult(result);
        }
    }

    /**
     *
     * Create a new Channel.
     * @param request
     */
    private void createChannel(AbstractRequest request) {

        ProvisioningResult result = new ProvisioningResult();
        List<AttributeRequest> channelAttributes = request.getAttributeRequests();
        // Create channel JSON Object from the request
        Map<String, Object> channel = channelAttributes.stream().collect(Collectors.toMap(AttributeRequest::getName, AttributeRequest::getValue));

        // Read before the schema filter below, which may remove teamEmail from the map.
        String teamEmail = (String) channel.get(TEAM_EMAIL);

        try{
            if (Util.isNullOrEmpty(teamEmail)) {
                throw new InvalidRequestException("'teamEmail' is mandatory to create a channel.");
            }

            if (Util.isNullOrEmpty((String) channel.get("displayName"))) {
                throw new InvalidRequestException("'displayName' is mandatory to create a channel.");
            }

            // Removing attributes not defined in schema
            channel.keySet().retainAll(getSchema().getAttributeNames());

            // Modifying displayName to only channel name.
            updateDisplayName(channel);

            // Update the list of owners.
            List<String> requestedOwners = updateOwner(channel);

            // find team ID from email.
            Map<String, Object> team = fetchTeamDetails("mail", teamEmail);

            String teamId = (String) team.get("id");
            String teamDisplayName = (String) team.get("displayName");
            String endpoint = getEndpointBaseURL() + String.format(CHANNEL_ROOT_URL, teamId);
            HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(HttpMethod.POST.toString(), endpoint, channel);
            httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
            httpRequest.setRetryCodes(RETRYABLE_CODES);

            logger.info(()-> "API endpoint to create channel" + endpoint);

            HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if(!response.isSuccessful()){
                if(HTTP_NOT_FOUND == response.getResponseCode()){
                    logger.warn(()-> "No Team found with id as  " + teamId);
                    throw new ObjectNotFoundException("No Team found with id as  " + team.get("id") + ". " + AzureADFunctions.getErrorMessage(response));
                }

                throw new ConnectorException("Call to create channel failed :" + AzureADFunctions.getErrorMessage(response));
            }
            result.setStatus("committed");
            // Prepare Resource Object of the channel
            HashMap channelCreated = (HashMap)response.getResponse();

            // Set teamEmail
            channelCreated.put(TEAM_EMAIL, teamEmail);
            // Set the other details of the channel in resource object. They don't come as part of response so copying them from the request.
            if (requestedOwners != null)
                channelCreated.put("owners", requestedOwners);

            // The response is filtered after teamEmail and owners are added, so those survive only
            // if the schema has them. Owners being present keeps createROForChannel from fetching
            // them again.
            channelCreated.keySet().retainAll(getSchema().getAttributeNames());
            // Set the channel's resource Object.
            result.setObject(createROForChannel(channelCreated, getSchema().getIdentityAttribute(), getSchema().getDisplayAttribute(), teamId, teamDisplayName));

            request.setResult(result);

            logger.info(() -> "Call to create channel succeeded");

        }catch(Exception ex){
            logger.error(() -> "Channel create operation failed. ", ex);
            result.addError("Channel create operation failed. " + ex.getMessage());
            result.setStatus("failed");
            request.setResult(result);
        }
    }

    /**
     * Read a Channel
     * @param nativeIdentity native id of the channel.
     * @return Resource Object containing channel details
     * @throws ConnectorException exception observer during read operation.
     */
    public ResourceObject readChannel(String nativeIdentity) throws ConnectorException {
        ResourceObject ro;
        try{

            validateNativeId(nativeIdentity);

            String[] nativeIdArray = nativeIdentity.split(":", 2);
            String teamId = nativeIdArray[0];
            String channelId = nativeIdArray[1];
            String endpoint = getEndpointBaseURL() + String.format(CHANNEL_BASE_URL, teamId, channelId);
            HttpRequest httpRequest = new HttpRequest<>(HttpMethod.GET.toString(), endpoint);
            httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
            httpRequest.setRetryCodes(RETRYABLE_CODES);


            HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if(!response.isSuccessful()){
                if(HTTP_NOT_FOUND == response.getResponseCode()){
                    logger.warn(()-> "No channel found with id as  " + nativeIdentity);
                    throw new ObjectNotFoundException("No channel found with id as  " + nativeIdentity + ". " + AzureADFunctions.getErrorMessage(response));
                }

                throw new ConnectorException("Call to read channel failed :" + AzureADFunctions.getErrorMessage(response));
            }

            logger.info(() -> "Call to read channel succeeded");
            HashMap channel = (HashMap)response.getResponse();

            // Filtered before teamEmail is added, so teamEmail is kept regardless of the schema.
            channel.keySet().retainAll(getSchema().getAttributeNames());
            // Fetch the team details to set the display name
            Map<String, Object> team = fetchTeamDetails("id", teamId);
            String teamDisplayName = (String)team.get("displayName");
            String teamEmail = (String)team.get("mail");

            channel.put(TEAM_EMAIL, teamEmail);
            ro = createROForChannel(channel, getSchema().getIdentityAttribute(), getSchema().getDisplayAttribute(), teamId, teamDisplayName);

        }catch(Exception ex){
            // A missing channel is not logged as an error, while other failures are. Anything that
            // is not a ConnectorException is wrapped in one.
            if(!(ex instanceof ObjectNotFoundException))
                logger.error(()-> "Channel create operation failed. ", ex);

            if(!(ex instanceof ConnectorException))
                throw new ConnectorException(ex);

            throw (ConnectorException) ex;
        }

        return ro;
    }

    /**
     * Get the details of the team to fetch team and display name
     * @param queryParam query param for filter
     * @param value query param value
     * @return team details
     * @throws Exception unable to fetch team details
     */
    private Map<String, Object> fetchTeamDetails(String queryParam, String value) throws Exception {
        // Single quotes are doubled so the value stays a literal inside the filter.
        String endpoint = getEndpointBaseURL() + "/v1.0/groups?$select=id,displayName,mail&$filter=("+ queryParam +"%20eq%20'" + value.trim().replace("'", "''") + "')";
        HttpRequest httpRequest = new HttpRequest<>(HttpMethod.GET.toString(), endpoint);
        httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
        httpRequest.setRetryCodes(RETRYABLE_CODES);
        logger.info(() -> "Endpoint for getting team from email " + endpoint);
        // Execute request to fetch a team group
        HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        if(!response.isSuccessful() || response.getResponse() == null){
            if(HTTP_NOT_FOUND == response.getResponseCode()){
                logger.warn(()-> "No Team found with" + queryParam +" as  " + value);
                throw new ObjectNotFoundException("No Team found with "+ queryParam +" as  " + value + ". " + AzureADFunctions.getErrorMessage(response));
            }

            throw new ConnectorException("Fail to find Team from " + queryParam +" as :" + value + ". " + AzureADFunctions.getErrorMessage(response));
        }

        HashMap responseMap = (HashMap) response.getResponse();
        // A filter that matches nothing returns an empty value list rather than a 404, so that
        // case ends below. With several matches the first one is used.
        List<Map<String, Object>> objectList = (List<Map<String, Object>>) responseMap.get("value");
        if(Util.isEmpty(objectList))
            throw new InvalidRequestException("Failed to find a team associated with email address " + value);

        return objectList.get(0);
    }

    /**
     * Fetchdata of user associated with a given userid
     * @param userid
     * @return user details
     * @throws Exception
     */
    private Map<String, Object> fetchUPN(String userid) throws Exception{
        String endpoint = getEndpointBaseURL() + "/v1.0/users/"+ userid;
        HttpRequest httpRequest = new HttpRequest<>(HttpMethod.GET.toString(), endpoint);
        httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
        httpRequest.setRetryCodes(RETRYABLE_CODES);
        logger.info(() -> "Endpoint for getting user from userid" + endpoint);
        HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        if(!response.isSuccessful() || response.getResponse() == null){
            if(HTTP_NOT_FOUND == response.getResponseCode()){
                logger.warn(()-> "No user found for " + userid);
                throw new ObjectNotFoundException("No user found for " + userid + ". " + AzureADFunctions.getErrorMessage(response));
            }
            throw new ConnectorException("Fail to find user from " + userid + ". " + AzureADFunctions.getErrorMessage(response));
        }
        return (HashMap<String, Object>) response.getResponse();
    }
    /**
     * Return user details associated with a given email or Upn.
     * @param userEmailorUPN email or userPrinicpalName
     * @return user details data 
     * @throws Exception exception while creating request
     */
    private Map<String, Object> fetchUserID(String userEmailorUPN) throws Exception{

        // Single quotes are doubled so the value stays a literal inside the filter.
        String filterValue = userEmailorUPN.trim().replace("'", "''");
        // Matches the value against either mail or userPrincipalName; with quotes doubled,
        // "O'Neil" is sent as "O''Neil". With several matches the first id is used.
        String endpoint = getEndpointBaseURL() + "/v1.0/users?$select=id&$filter=(mail%20eq%20'" + filterValue + "'%20or%20userPrincipalName%20eq%20'" + filterValue + "')";
        HttpRequest httpRequest = new HttpRequest<>(HttpMethod.GET.toString(), endpoint);
        httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
        httpRequest.setRetryCodes(RETRYABLE_CODES);
        logger.info(() -> "Endpoint for getting user from email/upn " + endpoint);
        HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        if(!response.isSuccessful() || response.getResponse() == null){
            if(HTTP_NOT_FOUND == response.getResponseCode()){
                logger.warn(()-> "No user found for " + userEmailorUPN);
                throw new ObjectNotFoundException("No user found for " + userEmailorUPN + ". " + AzureADFunctions.getErrorMessage(response));
            }

            throw new ConnectorException("Fail to find user from " + userEmailorUPN + ". " + AzureADFunctions.getErrorMessage(response));
        }

        HashMap responseMap = (HashMap) response.getResponse();
        List<Map<String, Object>> objectList = (List<Map<String, Object>>) responseMap.get("value");
        if(Util.isEmpty(objectList))
            throw new InvalidRequestException("Failed to find a user associated with " + userEmailorUPN);

        return objectList.get(0);

    }

    /**
     * Validate the native ID to ensure it is complying with {@code teamId:chennelId} format.
     * @param nativeId native ID value.
     * @throws InvalidRequestException when validation fails
     */
    private void validateNativeId(String nativeId) throws InvalidRequestException {
        if(Util.isNullOrEmpty(nativeId))
            throw new InvalidRequestException("Native ID is mandatory to perform channel provisioning operations.");

        // indexOf below 1 rejects both a value without a colon and one starting with a colon, so
        // the team part is never empty. "t1:" still passes with an empty channel part.
        if(nativeId.indexOf(":") < 1)
            throw new InvalidRequestException("Native ID must be in 'teamId:channelId' format.");
    }

    /**
     * Update the displayName attribute by removing " [in] {team_displayName}"
     * @param channel channel JSON response in the form of a map.
     */
    private void updateDisplayName(Map<String, Object> channel){

        if(channel.containsKey("displayName")){
            String displayName = (String) channel.get("displayName");
            if (Util.isNotNullOrEmpty(displayName) && displayName.contains(CHANNEL_DISPLAY_NAME_DELIMITER)) {
                // "\\[in]" matches the literal text "[in]". Limit 2 keeps only what precedes the
                // first occurrence, trimmed, so "General [in] Sales" gives "General".
                channel.replace("displayName", displayName.split("\\[in]", 2)[0].trim());
            }
        }
    }

    /**
     * Update owner IDs and prepare a role JSON.
     * @param channel aggregated or request attributes in a form of JSON.
     * @return List of owner IDs
     */
    private List<String> updateOwner(Map<String, Object> channel) throws Exception {
        // When provisioning private channel using the create request, we can supply a list of owners as attribute value.
        // These owners will have an 'owner' role while other members will not have any roles.
        // This list of owners is NOT part of the channel object - it is added separately with the "members" element is
        // channel.
        if(Util.isEmpty(channel) || channel.containsKey("owners")) {
            // Get owner attribute value.
            List<String> owners = Util.otol(channel.remove("owners"));
            // An empty map or an empty owners value returns null. Otherwise owners has been
            // removed from the map, because it is not part of the channel object.
            if(Util.size(owners) < 1 )
                return null;

            // Owners - can be set only for private channels.
            if(channel.get("membershipType") != null && "private".equalsIgnoreCase((String)channel.get("membershipType"))){
                List<Map<String, Object>> members = new ArrayList<>();
                // Each owner is resolved from mail or UPN to a user id and added as a member with
                // the owner role. One owner that cannot be resolved fails the whole create.
                for(String owner : owners){
                    // Get user ID from email/userPrincipalName
                    Map<String, Object> user = fetchUserID(owner);
                    if(!Util.isEmpty(user)){
                        String userid = (String) user.get("id");
                        members.add(prepareRoleMap(userid));
                    }else {
                        throw new InvalidRequestException("Failed to find user id corresponding to owners supplied in the request");
                    }
                }

                channel.put("members", members);
                return owners;
            }else{
                throw new InvalidRequestException("Adding owners explicitly is supported for private channels only.");
            }
        }
        return null;
    }

    /**
     * Returns a map with role = "owner"
     * @param userid user id to be used as value for @odata.bind
     * @return Map describing the user as a channel member with the owner role
     */
    private Map<String, Object> prepareRoleMap(String userid){
        return prepareRoleMap(userid, "owner");
    }

    /**
     * Returns a map with entries such as @odata.type and user@odata.bind
     * <br/>
     * Example:<br/>
     * {@literal
     * "@odata.type": "#microsoft.graph.aadUserConversationMember",
     * "roles": [
     *   "owner"
     * ],
     * "user@odata.bind": "https://graph.microsoft.com/v1.0/users('{userid}')" },
     * }
     * @param userid user id to be used as value for @odata.bind
     * @param role role to be set for the user, none when null or empty.
     * @return Map describing the user as a channel member
     */
    private Map<String, Object> prepareRoleMap(String userid, String role){

        Map<String, Object> owner = new HashMap<>();
        owner.put("@odata.type", "#microsoft.graph.aadUserConversationMember");
        owner.put("user@odata.bind", String.format("https://graph.microsoft.com/v1.0/users('%s')", userid));
        // A null or empty role leaves out "roles", so the user is added as a plain member.
        if(Util.isNotNullOrEmpty(role))
            owner.put("roles", Arrays.asList(role));

        return owner;
    }

    /**
     *
     * @param request Request
     * @param nativeId Native Identifier
     * @throws InvalidRequestException The exception that is thrown when request is invalid
     */
    private void validateRequest(AbstractRequest request, String nativeId) throws InvalidRequestException {

        validateNativeId(nativeId);
        List<AttributeRequest> attRequests = request.getAttributeRequests();
        // Owners update is not supported on direct request and has to be assigned as entitlements from the user object.
        if(attRequests.stream().anyMatch(attReq -> attReq != null && "owners".equalsIgnoreCase(attReq.getName())
                && !Util.isEmpty(Util.otol(attReq.getValue())))){
            throw new InvalidRequestException("Owners update is not supported on the Channel object directly, it can be set via entitlementassignment on the user object.");
        }
    }

    /**
     * Fetches list of owners given a channel.
     * @param teamId team identifier
     * @param channelId channel identifier
     * @return List of owners of the given channel.
     * @throws ConnectorException exception thrown while fetching the owners of the channel
     */
    private List<String> fetchOwnersOfChannel(String teamId, String channelId) throws Exception {

        List<String> owners = new ArrayList<>();
        String nextLink = null;
        String endpoint = getEndpointBaseURL() + String.format("/v1.0/teams/%s/channels/%s/members", teamId, channelId);
        // Follows @odata.nextLink until the last page.
        do{
            HttpRequest request = new HttpRequest<>(HttpMethod.GET.toString(), nextLink != null ? nextLink : endpoint.toString());
            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(RETRYABLE_CODES);
            request.setRetryErrorMessage(getRetryableErrors());

            HttpResponse response = requestExecutor.executeRequestWithRetry(request, HashMap.class);
            if(response.isSuccessful() && response.getResponse() != null){
                HashMap responseMap = (HashMap) response.getResponse();
                nextLink = (String) responseMap.get("@odata.nextLink");
                List<Map<String, Object>> objectList = (List<Map<String, Object>>) responseMap.get("value");
                if(!branobex.tools.Util.isEmpty(objectList)){
                    for (Map<String, Object> member : objectList) {
                        if(member.containsKey("roles")){
                            List roles = (List) member.get("roles");
                            if (!Util.isEmpty(roles) && roles.contains("owner")) {
                            	// Prefers the member's email. Without one, the user id is looked
                            	// up to get the userPrincipalName, one extra call per such owner.
                            	// Members with neither are skipped.
                            	if (Util.isNotNullOrEmpty((String)member.get("email"))) {
                            		 owners.add((String) member.get("email"));
                            	} else if (Util.isNotNullOrEmpty((String)member.get("userId"))) {
                            		Map<String, Object> user = fetchUPN((String)member.get("userId"));
                            		owners.add((String)user.get("userPrincipalName"));
                            	}
                            }
                        }
                    }
                }

            }else{
            	int responseCode = response.getResponseCode();
    			String errorMessage = AzureADFunctions.getErrorMessage(response);
    			if (Util.isNotNullOrEmpty(errorMessage)) {
    				// A 404 for a soft-deleted channel is only logged, not thrown. A failed
    				// response with no error text throws.
    				if(HTTP_NOT_FOUND == responseCode && (errorMessage.toLowerCase().contains("softdeleted")
    						|| errorMessage.toLowerCase().contains("soft-deleted"))) {
    					logger.info(()-> "The channel " + teamId + " :" + channelId +"is soft deleted. So owner was not found");
    				}
    			} else {
    				throw new ConnectorException("Fail to find owners of a channel - " + teamId + " :" + channelId + ". " + AzureADFunctions.getErrorMessage(response));
    			}
            }
        }while(nextLink != null);
        return owners;
    }

    /**
     * Fetch membership id of the channel
     * @param teamId Team identifier
     * @param channelId channel identifier
     * @param userId User identifier 
     * @return Member identifier
     * @throws ConnectorException Fail to get the membership id exception
     */
    private String fetchMembershipIdOfChannel(String teamId, String channelId, String userId) throws Exception{

        String nextLink = null;
        String endpoint = getEndpointBaseURL() + String.format("/v1.0/teams/%s/channels/%s/members", teamId, channelId);
        do{
        	HttpRequest request = new HttpRequest<>(HttpMethod.GET.toString(), nextLink != null ? nextLink : endpoint.toString());
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, HashMap.class);
            if(response.isSuccessful() && response.getResponse() != null){
                HashMap responseMap = (HashMap) response.getResponse();
                nextLink = (String) responseMap.get("@odata.nextLink");
                List<Map<String, Object>> objectList = (List<Map<String, Object>>) responseMap.get("value");
                if(!branobex.tools.Util.isEmpty(objectList)){
                    for (Map<String, Object> member : objectList) {
                        if(member.containsKey("userId")){
                            String userIdOfMember = (String) member.get("userId");
                            // Returns the membership "id", not the user id. A null or empty userId
                            // never matches and ends in the exception below.
                            if(Util.isNotNullOrEmpty(userId) && userId.equals(userIdOfMember)){
                                return (String)member.get("id");
                            }
                        }
                    }
                }
            }else{
                throw new ConnectorException("Fail to find membership id of user - " + userId + " - and channel id" + channelId + ". " + AzureADFunctions.getErrorMessage(response));
            }
        }while(nextLink != null);
        throw new ConnectorException("Fail to find membership id of user - " + userId + " - and channel id" + channelId + ". ");
    }

    /**
     *
     * @param abstractRequest Account Request for provisioning channel member.
     * @param userId user identifier
     */
    private void provisionChannelMembership(AbstractRequest abstractRequest, String userId){

        List<AttributeRequest> attRequestList = abstractRequest.getAttributeRequests();

        for(AttributeRequest request : Util.safeIterable(attRequestList)){
            try{
                // Only the "channels" attribute is provisioned, and other attribute requests are
                // ignored. Each one carries its own result, and a failure in one does not stop the
                // next.
                if(request != null && "channels".equalsIgnoreCase(request.getName())){
                    List<String> channelIds = getRequestValuesAsList(request);

                    switch(request.getOp()){
                        case Add:
                            addUserToChannel(userId, channelIds, request);
                            break;
                        case Remove:
                            removeUserFromChannel(userId, channelIds, request);
                            break;
                        default:
                            throw new InvalidRequestException("unsupported operation type for owners - " + request.getOp());
                    }
                }

            }catch(Exception ex){
                // This overwrites any result already set on the attribute request, so the recorded
                // error is this message followed by the cause.
                setErrorInRequest(request, "Failed to provision owner - " + ex.getMessage());
            }
        }

    }

    /**
     * Remove the user from channel
     * @param userId user id
     * @param channelIds channel identifiers
     * @param request attribute request
     */
    private void removeUserFromChannel(String userId, List<String> channelIds, AttributeRequest request){

        // Channels already removed earlier in the list stay removed when a later one fails. The
        // request is marked committed only when every channel succeeded; otherwise it holds the
        // error of the first failure.
        boolean error = false;
        for(String channelId : Util.safeIterable(channelIds)){
            try {
                validateNativeId(channelId);
                String[] nativeIdArray = channelId.split(":", 2);
                String teamId = nativeIdArray[0];
                String nativeChannelId = nativeIdArray[1];
                // Deletion needs the membership id, which is not the user id, so the channel's
                // members are scanned first. A user who is not a member makes this throw and ends
                // the loop.
                String membershipId = fetchMembershipIdOfChannel(teamId, nativeChannelId, userId);
                String endpoint = getEndpointBaseURL() + String.format("/v1.0/teams/%s/channels/%s/members/%s", teamId, nativeChannelId, membershipId);
                HttpRequest httpRequest = new HttpRequest<>(HttpMethod.DELETE.toString(), endpoint);
                httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
                httpRequest.setRetryCodes(RETRYABLE_CODES);
                logger.info( () -> "Endpoint to remove membership " + endpoint);

                HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
                if(!response.isSuccessful()){
                    throw new ConnectorException("Fail to provision membership change for user " + userId + ", channel Id " + channelId + ". " + AzureADFunctions.getErrorMessage(response));
                }
            }catch(Exception ex){
                setErrorInRequest(request, ex.getMessage());
                error = true;
                // Stop at the first failed channel.
                break;
            }
        }

        if(!error){
            // Only if no errors are encountered, set the result in request object.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("committed");
            request.setResult(result);
        }
    }

    /**
     *
     * @param userId user id
     * @param channelIds channel Identifiers
     * @param request Membership change request.
     */
    private void addUserToChannel(String userId, List<String> channelIds, AttributeRequest request){

        // Channels already joined earlier in the list stay joined when a later one fails. The
        // request is marked committed only when every channel succeeded; otherwise it holds the
        // error of the first failure.
        boolean error = false;
        for(String channelId : Util.safeIterable(channelIds)){
            try {

                validateNativeId(channelId);
                String[] nativeIdArray = channelId.split(":", 2);
                String teamId = nativeIdArray[0];
                String nativeChannelId = nativeIdArray[1];
                String endpoint = getEndpointBaseURL() + String.format("/v1.0/teams/%s/channels/%s/members", teamId, nativeChannelId);
                // A "role" argument on the attribute request is sent as the member role. Without
                // it the user is added with no role.
                Attributes metadata = request.getArguments();
                String role = null;
                if(!Util.isEmpty(metadata) && metadata.containsKey("role"))
                    role = (String) metadata.get("role");
                Map<String, Object> payload = prepareRoleMap(userId,role);
                HttpRequest httpRequest = new HttpRequest<>(HttpMethod.POST.toString(), endpoint, payload);
                httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
                httpRequest.setRetryCodes(RETRYABLE_CODES);
                logger.info( () -> "Endpoint to add channel membership " + endpoint);
                
                HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
                if(!response.isSuccessful()){
                    throw new ConnectorException("Fail to provision membership change for user " + userId + ", channel Id " + channelId + ". " + AzureADFunctions.getErrorMessage(response));
                }
            }catch(Exception ex){
                setErrorInRequest(request, ex.getMessage());
                error = true;
                // Stop at the first failed channel.
                break;
            }
        }

        if(!error){
            // Only if no errors are encountered, set the result in request object.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("committed");
            request.setResult(result);
        }
    }

    /**
     *
     * @param req Attribute Request
     * @return List of entitlements
     * @throws InvalidRequestException The exception that is thrown when request is invalid
     */
    private List<String> getRequestValuesAsList(AttributeRequest req) throws InvalidRequestException {
        Object value = req.getValue();
        // A missing value or operation records a failed result on the request and throws.
        nullPropertyCheck(req, value, "Value must be supplied in attribute request !!");
        nullPropertyCheck(req, req.getOp(), "Operation type must be supplied in attribute request !!");
        List<String> entitlements = null;
        // A single string becomes a one-element list. A List is used as given, with its elements
        // taken as strings.
        if(value instanceof String) {
            entitlements = new ArrayList<>();
            entitlements.add( (String) value);
        } else if(value instanceof List<?>) {
            entitlements = (List<String>) value;
        } else {
            setErrorInRequest(req, "Unsupported value type !!" + value.toString());
            throw new InvalidRequestException("Unsupported value type !!" + value.toString());
        }

        return entitlements;
    }

    /**
     *
     * @param req Attribute REquest
     * @param message message to be logged.
     */
    private void setErrorInRequest(AttributeRequest req, String message){

        // Replaces any earlier result on the request.
        ProvisioningResult result = new ProvisioningResult();
        logger.error(()-> message);
        result.addError(message);
        result.setStatus("failed");
        req.setResult(result);
    }

    /**
     *
     * @param req Attribute REquest
     * @param obj value of the attribute
     * @param message message to be logged
     * @throws InvalidRequestException The exception that is thrown when request is invalid
     */
    private void nullPropertyCheck(AttributeRequest req, Object obj,  String message) throws InvalidRequestException{
        if(obj == null){
            setErrorInRequest(req, message);
            throw new InvalidRequestException(message);
        }
    }
}
