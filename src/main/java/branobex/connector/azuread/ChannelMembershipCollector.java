/*
 * Collects channel data for one team as a Callable task: call picks, from the operation string,
 * either the team's channel listing or one channel's member list, and wraps the result in a map.
 * Both fetchers build a REST path from the base URL, API version and ids, then follow
 * "@odata.nextLink" page by page through the executor. An error response or exception stops paging
 * and is logged, and whatever was gathered so far is returned rather than an exception.
 */
package branobex.connector.azuread;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.tools.Util;

public class ChannelMembershipCollector implements Callable<Map<String, Object>>{

    private static ConnectorLogger logger = ConnectorLogger.getLogger(ChannelMembershipCollector.class);
	private HttpRequestExecutor executor; 

	String teamId;
	String channelId;
	String operation;	
	String apiVersion;
	String endpointBaseURL;
	
	/**
	 * The two defaults assigned first are overwritten by the apiVersion and endpointBaseURL
	 * arguments, so the fields end up holding whatever is passed, null included.
	 */
	public ChannelMembershipCollector(HttpRequestExecutor executor, String teamId, String channelId, String operation, String apiVersion, String endpointBaseURL){
		this.apiVersion = "v1.0";
		this.endpointBaseURL = "https://graph.microsoft.com";
		this.executor = executor;
		this.teamId=teamId;
		this.channelId=channelId;
		this.operation=operation;
		this.apiVersion=apiVersion;
		this.endpointBaseURL=endpointBaseURL;
	}
	
	public void setExecutor(HttpRequestExecutor executor) {
        this.executor = executor;
    }
	
	public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
	
	public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
	
	public void setOperation(String operation) {
        this.operation = operation;
    }
	
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setEndpointBaseURL(String endpointBaseURL) {
		this.endpointBaseURL = endpointBaseURL;
	}


	
	/**
	 * Returns an empty map when operation matches neither name; "getChannels" is compared ignoring
	 * case, but "getMembersOfChannel" must match exactly.
	 */
	@Override
	public Map<String, Object> call() throws Exception {
		Map<String, Object> data = new HashMap<>();
		
		if("getChannels".equalsIgnoreCase(operation)) {
			// The fetcher's map replaces the empty one, so the result holds only the channel keys
			// that were present plus "teamID".
			data = getChannelsOfTeam();
			data.put("teamID", teamId);
		}
		if ("getMembersOfChannel".equals(operation)) {
			data.put("members", getMembersOfChannel());
            // The key joins both ids with a colon, e.g. team "t1" and channel "c1" give "t1:c1",
            // the same form getChannelsOfTeam uses for channel entries.
            data.put("channelID", teamId + ":" + channelId);
			// Copied into an effectively final local because data is reassigned above, and the
			// logging lambda could not capture it otherwise.
			Map<String, Object> logData = data;
			logger.debug(() -> "Members Data " + logData);
		}

		return data;
	}
	
	public Map<String, Object> getChannelsOfTeam() {
		//Get Endpoint
		StringBuilder endpoint = new StringBuilder();
		// Produces base/version/teams/{teamId}/channels for the first page; later pages use the
		// nextLink URL exactly as the server returned it.
		endpoint.append(endpointBaseURL).append("/").append(apiVersion)
				.append("/teams/").append(teamId).append("/channels");

        HttpRequest<Object> httpRequest;
		HttpResponse<HashMap> response;
		Map<String, Object> channelsMap = new HashMap<>();
		Map<String, String> dataMap;
		String membershipType;
		String channelId;
		String nextLink = null;
		List<Object> objectList;
		List<String> standardChannelList = new ArrayList<>();
		List<String> privateChannelList = new ArrayList<>();
        try {
            do {
                //HTTPRequest
                httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextLink != null ? nextLink : endpoint.toString());
                response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
                //Check SUCCESS response
                if (response.isSuccessful()) {
                    //Get Response
                    HashMap<String, Object> responseMap = response.getResponse();
                    // A missing nextLink yields null, which ends the do-while after this page.
                    nextLink = (String) responseMap.get("@odata.nextLink");
                    //Get Value attribute from response
                    objectList = (List<Object>) responseMap.get("value");
                    if (!Util.isEmpty(objectList)) {
                        for (Object data : objectList) {
                            dataMap = (Map<String, String>) data;
                            membershipType = dataMap.get("membershipType");
                            channelId = dataMap.get("id");
							// Only a membershipType of "private", in any case, goes to the private
							// list; any other value, including a missing one, counts as standard.
							if("private".equalsIgnoreCase(membershipType)) {
								privateChannelList.add(teamId + ":" + channelId);
							}else {
								standardChannelList.add(teamId + ":" + channelId);
							}
                        }
                    }
                } else {
                    // The error body must hold an "error" map with "code" and "message", or the
                    // cast fails into the catch below; breaking here keeps channels from earlier
                    // pages.
                    String errorMsg = (String) ((Map) response.getError().get("error")).get("code") + " : "
                            + (String) ((Map) response.getError().get("error")).get("message");
                    logger.error(() -> errorMsg);
                    break;
                }
            } while (nextLink != null);
        } catch (Exception exception) {
            // Failures on any page, including cast errors on unexpected response shapes, land
            // here, and the lists gathered so far are still returned.
            logger.error(() -> "Error occurred in 'getChannelsOfTeam' for teamId:  " + this.teamId + " message : ", exception);
        }

		// Empty lists are left out, so a team with no channels yields an empty map rather than
		// empty lists.
		if(standardChannelList.size()>0) {
			channelsMap.put("standardChannels", standardChannelList);
			logger.debug(() -> "Standard Channels :" + standardChannelList);
		}
		if(privateChannelList.size()>0) {
			channelsMap.put("privateChannels", privateChannelList);
			logger.debug(() -> "private Channels :" + privateChannelList);
		}
		
		return channelsMap;
	}

	public List<String> getMembersOfChannel() {
        
        StringBuilder endpoint = new StringBuilder(endpointBaseURL);
        endpoint.append("/").append(apiVersion)
                .append("/teams/").append(teamId)
                .append("/channels/").append(channelId).append("/members");

		HttpResponse<HashMap> response;
		HttpRequest<Object> httpRequest;
		List<String> membersList = new ArrayList<>();
		String memberId;
		List<Object> objectList;
		Map<String, String> dataMap;
		String nextLink = null;
		try {
			do {
				httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextLink != null ? nextLink : endpoint.toString());
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
				//Check SUCCESS response
				if (response.isSuccessful()) {
					//Get Response
					HashMap<String, Object> responseMap = response.getResponse();
					nextLink = (String) responseMap.get("@odata.nextLink");
					//Get Value attribute from response
					objectList = (List<Object>) responseMap.get("value");
					if (!Util.isEmpty(objectList)) {
						for (Object data : objectList) {
							dataMap = (Map<String, String>) data;
							// Each entry contributes its "userId", added even when absent, so the
							// list may hold nulls.
							memberId = dataMap.get("userId");
							membersList.add(memberId);
						}
					}
				} else {
					// As in getChannelsOfTeam, a failed page is logged and stops paging, keeping
					// the members already collected.
					String errorMsg = (String) ((Map) response.getError().get("error")).get("code") + " : "
							+ (String) ((Map) response.getError().get("error")).get("message");
					logger.error(() -> errorMsg);
					break;
				}
			} while (nextLink != null);
		} catch (Exception exception) {
                    String logId = teamId+":"+channelId;
		    logger.error(()->"Error Occurred while Fetching members of channel : "+logId, exception);
        }

		return membersList;
	}

}
