package branobex.connector.azuread;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.model.v1.AzureADRoleDefinitions;
import branobex.connector.azuread.model.v1.AzureAccessPackages;
import branobex.connector.azuread.model.v1.AzureDirectoryRoles;
import branobex.connector.azuread.model.v1.AzureServicePrincipals;
import branobex.connector.azuread.model.v1.pim.AzureADRoleInstances;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * Static helpers that send Graph requests through HttpRequestExecutor. Every unsuccessful response
 * is logged and rethrown as a ConnectorException carrying the text from getErrorMessage.
 */
public class AzureADFunctions {

	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADFunctions.class);

	/**
	 * This function will return list of teams found in Azure AD.
	 * 
	 * @param executor
	 * @param apiVersion
	 * @param endpointBaseURL
	 * @param commaSeparatedAttr
	 * @param retryableErrors
	 * @return a list of teams found in the API response.
	 * @throws Exception
	 */
    public static List<Map<String, Object>> getListOfTeams(HttpRequestExecutor executor, String apiVersion, String endpointBaseURL, String commaSeparatedAttr, List<String> retryableErrors) throws Exception {

        List<Map<String, Object>> teamsList = new ArrayList<>();
        StringBuilder endpoint = new StringBuilder();
        // The filter is written already URL-encoded ('+' for spaces), and $top=999 sets the page
        // size of each request.
        endpoint.append(endpointBaseURL).append("/").append(apiVersion).append("/groups?$filter=groupTypes/any(c:c+eq+'Unified')")
        .append("&$top=999");
        if(Util.isNotNullOrEmpty(commaSeparatedAttr)) {
            // The attribute list is appended as given, without encoding, so it must already be
            // URL-safe.
            endpoint.append("&$select=" + commaSeparatedAttr);
        }

        HttpResponse<HashMap> response;
        String nextLink = null;
        do {

            // Only the first request uses the built endpoint. Later pages use the nextLink
            // verbatim, since it already carries the filter, top and select options.
            HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextLink) ? nextLink : endpoint.toString());
            request.setRetryCodes(AzureConstants.defaultRetryCodes);
            request.setRetryErrorMessage(retryableErrors);
            response = executor.executeRequestWithRetry(request, HashMap.class);

            if (!response.isSuccessful()) {
            	String errorMsg = getErrorMessage(response);
            	// errorMsg is held in a local because the logging lambda needs an effectively
            	// final value. The lambda also defers building the message until the level is
            	// enabled.
            	logger.error(() -> "Error occurred in 'getListOfTeams' : " + errorMsg);
    			throw new ConnectorException(errorMsg);
            }

            Map res = (Map) response.getResponse();
            // Paging stops only when nextLink is absent. A page with a missing or empty "value"
            // adds nothing, but paging still continues.
            nextLink = (String) res.get("@odata.nextLink");

            List objectList = (List) res.get("value");
            if(!Util.isEmpty(objectList)) {
                for (Iterator<Map> iterator = objectList.iterator(); iterator.hasNext();) {
                
                    Map tempTeamsMap = iterator.next();
                    // The $filter only narrows the results to Unified groups. A group is kept only
                    // if its resourceProvisioningOptions list contains "Team". If
                    // commaSeparatedAttr is given without resourceProvisioningOptions, Graph omits
                    // that property and the result is always empty.
                    if(tempTeamsMap.containsKey("resourceProvisioningOptions")) {
                        List resourceProvOption = (List) tempTeamsMap.get("resourceProvisioningOptions");
                        if(!Util.isEmpty(resourceProvOption) && resourceProvOption.contains("Team")) {
                            teamsList.add(tempTeamsMap);
                        }
                    }
                }
            }
        }while(null != nextLink);

        return teamsList;
    }

	/**
	 * This function will return list of channels found in Azure AD.
	 * 
	 * @param executor
	 * @param apiVersion
	 * @param endpointBaseURL
	 * @param teamID
	 * @param channelFilter
	 * @param retryableErrors
	 * @return a list of channels found in the API response.
	 * @throws Exception
	 */
    public static List<Map<String, Object>> listChannelsOfTeam(HttpRequestExecutor executor, String apiVersion, String endpointBaseURL, String teamID, String channelFilter, List<String> retryableErrors) throws Exception {

        List<Map<String, Object>> channelList = new ArrayList<>();
        StringBuilder endpoint = new StringBuilder();
        endpoint.append(endpointBaseURL).append("/").append(apiVersion).append("/teams/").append(teamID).append("/channels");
        if(Util.isNotNullOrEmpty(channelFilter)) {
            // Unlike the team listing, this filter is plain text and is URL-encoded here.
            endpoint.append("?$filter=").append(URLEncoder.encode(channelFilter, StandardCharsets.UTF_8.name()));
        }

        HttpResponse<HashMap> response;
        String nextLink = null;

        do {

            HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextLink) ? nextLink : endpoint.toString());
            request.setRetryCodes(AzureConstants.defaultRetryCodes);
            request.setRetryErrorMessage(retryableErrors);
            response = executor.executeRequestWithRetry(request, HashMap.class);

            if (!response.isSuccessful()) {
            	String errorMsg = getErrorMessage(response);
            	logger.error(() -> "Error occurred in 'listChannelsOfTeam' : " + errorMsg);
    			throw new ConnectorException(errorMsg);
            }

            Map res = (Map) response.getResponse();
            nextLink = (String) res.get("@odata.nextLink");
            List objectList = (List) res.get("value");

            if(!Util.isEmpty(objectList)) {
                channelList.addAll(objectList);
            }
        }while(null != nextLink);

        return channelList;
    }

	/**
	 * This function iterates response body to form an error message.
	 * 
	 * @param response
	 * @return error message
	 */
	public static <T> String getErrorMessage(HttpResponse<T> response) {
		StringBuilder errorMsg = new StringBuilder();
		// A null response gives an empty message rather than an exception.
		if (response == null) {
			return errorMsg.toString();
		}

		// Reading the error body never throws. Any failure here, such as an unexpected type in the
		// body, is logged at debug level, and the text built so far is returned, which may be
		// empty.
		try {
			Map<String, Object> errorResponse = response.getError();
			if (!Util.isEmpty(errorResponse)) {
				Object errorDetailObject = errorResponse.get("error");
				if (errorDetailObject instanceof Map) {
					// A parseFailure error carries the real Graph error as a JSON string in its
					// message field. That string is parsed and its inner code and message are
					// reported. If parsing fails, or the inner body has no "error" map, the raw
					// message text is used instead.
					if ("parseFailure".equals(((Map) errorDetailObject).get("code"))) {
						try {
							String errorDetailString = (String) ((Map) errorDetailObject).get("message");
							Map errorMap = AzureUtils.parseJsonString(errorDetailString);
							errorMsg.append(response.getResponseCode() + " "
									+ ((Map) errorMap.get("error")).get("code")).append(" : ").append(((Map) errorMap.get("error")).get("message"));
						} catch (Exception ex) {
							errorMsg.append(((Map) errorDetailObject).get("message"));
						}
					} else {
						// Output format is code, then Graph code, then message. For example,
						// response code 404 with code NotFound and message Missing gives "404
						// NotFound : Missing".
						errorMsg.append(response.getResponseCode() + " " + ((Map) errorDetailObject).get("code")).append(" : ").append(((Map) errorDetailObject).get("message"));
					}
				} else {
					// A non-map error value is appended as its string form. A body without an
					// "error" key appends the text "null".
					errorMsg.append(errorDetailObject);
				}
			}
		} catch (Exception ex) {
			logger.debug(() -> "Failed to read error details from response " + ex.getMessage());
		}

		return errorMsg.toString();
	}

	/**
	 * This will set all the request properties that are required for making connection to AzureAD.
	 * 
	 * @param httpRequest to set properties on 
	 * @param configDetails for the connector configuration
	 * @return HttpRequest object
	 */
	public static <T> HttpRequest<T> populateRequestProperties(HttpRequest<T> httpRequest, ConfigurationDetails configDetails) {
		Map<String, String> requestProperties = new HashMap<>();
		// The timeout is configured in seconds and sent in milliseconds, so 60 becomes "60000".
		// The read timeout is used for both socket and connection timeouts. Values above 2147483
		// seconds overflow int.
		requestProperties.put("http.socket.timeout", Integer.toString(1000 * configDetails.getMaxReadTimeout()));
		requestProperties.put("http.connection.timeout", Integer.toString(1000 * configDetails.getMaxReadTimeout()));
		httpRequest.setRequestProperties(requestProperties);
		httpRequest.setMaxRetryCount(configDetails.getMaxRetryCount());
		// The connector's retryable codes are copied into a new list, so changes to the request's
		// list do not reach the shared constant.
		httpRequest.setRetryCodes(AzureADConnector.RETRYABLE_RESPONSE_CODE.stream().collect(Collectors.toList()));
		httpRequest.setRetryErrorMessage(configDetails.getRetryableErrorsOnAgg());
		return httpRequest;
	}

	/**
	 * This function will return list of Azure roles found in Azure AD.
	 * 
	 * @param executor
	 * @param apiVersion
	 * @param endpointBaseURL
	 * @param pageSize
	 * @param nextLink
	 * @param azureADRolesFilter
	 * @return list of roles along with next link for retrieving next page or null in case all objects were returned
	 */
	public static AzureADRoleDefinitions getAzureADRoles(final HttpRequestExecutor executor, String apiVersion, String endpointBaseURL,
			int pageSize, String nextLink, String azureADRolesFilter) throws Exception {

		// pageSize is not used in the request.
		AzureADRoleDefinitions roleDefinitions = null;
		HttpResponse<AzureADRoleDefinitions> response = null;
		
		StringBuilder endpoint = new StringBuilder();
		// No "/" is inserted here, so endpointBaseURL must end with one. The team methods add it
		// themselves.
		endpoint.append(endpointBaseURL).append(apiVersion).append("/roleManagement/directory/roleDefinitions");
		
		if(Util.isNotNullOrEmpty(azureADRolesFilter)) {
			endpoint.append("?$filter=").append(URLEncoder.encode(azureADRolesFilter, StandardCharsets.UTF_8.name()));
		}

		// Each call fetches a single page. The caller passes the returned next link back in to get
		// the following page.
		HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextLink) ? nextLink : endpoint.toString());
		request.setRetryCodes(AzureConstants.defaultRetryCodes);
		response = executor.executeRequestWithRetry(request, AzureADRoleDefinitions.class);

		if (!response.isSuccessful()) {
			String errorMsg = getErrorMessage(response);
			logger.error(() -> "Error occurred in 'get AzureAD PIM roles' : " + errorMsg);
			throw new ConnectorException(errorMsg);
		}

		roleDefinitions = response.getResponse();

		return roleDefinitions;
	}

	/**
	 * Fetch the user's role assignments like directoryRoles or appRoles and appRoleAssignments etc..
	 * @param requestExecutor
	 * @param apiVersion
	 * @param baseURL
	 * @param userId
	 * @param reqType
	 * @return Object representing user's role assignments
	 * @throws Exception
	 */
	public static AzureADRoleInstances listAzureADRoleInstanceForUser(HttpRequestExecutor requestExecutor, String apiVersion,
			String baseURL, String userId, String reqType) throws Exception {

		final AzureADRoleInstances usersRoleInstances = new AzureADRoleInstances();

		String nextPageLink = null;
		StringBuilder endpoint = new StringBuilder(baseURL);
		// "%%20" in the format becomes a literal "%20". For example, reqType "roleAssignments" and
		// userId "abc" give
		// ".../roleManagement/directory/roleAssignments?$filter=principalId%20eq%20'abc'". userId
		// is inserted without encoding.
		endpoint.append(apiVersion).append(String.format("/roleManagement/directory/%s?$filter=principalId%%20eq%%20'%s'", reqType,
				userId));
		do {

			HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextPageLink) ? nextPageLink : endpoint.toString());
			// Each page request gets at most one retry.
			request.setMaxRetryCount(1);
			request.setRetryCodes(AzureConstants.defaultRetryCodes);
			HttpResponse<AzureADRoleInstances> response = new HttpResponse<>();
			response = requestExecutor.executeRequestWithRetry(request, AzureADRoleInstances.class);

			if (!response.isSuccessful()) {
				String errorMsg = getErrorMessage(response);
				logger.error(() -> "Error occurred in getting user's AzureAD PIM role assignment' : " + errorMsg);
				throw new ConnectorException(errorMsg);
			}

			AzureADRoleInstances restResponse = response.getResponse();
			// A null body or an empty next link ends the loop. Unlike the team loops, an empty
			// string also stops paging here.
			nextPageLink = (restResponse != null) ? restResponse.getNextPageLink(): null;
			if(restResponse != null && !Util.isEmpty(restResponse.getRoleInstances())) {
				// The first non-empty page's list becomes the accumulator, and later pages are
				// added into that same list. If no page has entries, the result keeps the new
				// object's default instances.
				if (Util.isEmpty(usersRoleInstances.getRoleInstances())) {
					usersRoleInstances.setRoleInstances(restResponse.getRoleInstances());
				} else {
					usersRoleInstances.getRoleInstances().addAll(restResponse.getRoleInstances());
				}
			}

		} while (!Util.isEmpty(nextPageLink));

		return usersRoleInstances;
	}

	/**
	 * Fetch all the role assignments like directoryRoles or appRoles and appRoleAssignments etc..
	 * @param requestExecutor
	 * @param apiVersion
	 * @param baseURL
	 * @param reqType
	 * @return Object representing the role assignments
	 * @throws Exception
	 */
	public static AzureADRoleInstances listAzureADRoleInstance(HttpRequestExecutor requestExecutor, String apiVersion,
			String baseURL, String reqType) throws Exception {

		final AzureADRoleInstances usersRoleInstances = new AzureADRoleInstances();

		String nextPageLink = null;
		StringBuilder endpoint = new StringBuilder(baseURL);
		// There is no filter here, so every assignment of the given type across all principals is
		// paged in.
		endpoint.append(apiVersion).append(String.format("/roleManagement/directory/%s", reqType));
		do {

			HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextPageLink) ? nextPageLink : endpoint.toString());
			request.setMaxRetryCount(1);
			request.setRetryCodes(AzureConstants.defaultRetryCodes);
			HttpResponse<AzureADRoleInstances> response = new HttpResponse<>();
			response = requestExecutor.executeRequestWithRetry(request, AzureADRoleInstances.class);

			if (!response.isSuccessful()) {
				String errorMsg = getErrorMessage(response);
				logger.error(() -> "Error occurred in getting user's AzureAD PIM role assignment' : " + errorMsg);
				throw new ConnectorException(errorMsg);
			}

			AzureADRoleInstances restResponse = response.getResponse();
			nextPageLink = (restResponse != null) ? restResponse.getNextPageLink(): null;
			if(restResponse != null && !Util.isEmpty(restResponse.getRoleInstances())) {
				if (Util.isEmpty(usersRoleInstances.getRoleInstances())) {
					usersRoleInstances.setRoleInstances(restResponse.getRoleInstances());
				} else {
					usersRoleInstances.getRoleInstances().addAll(restResponse.getRoleInstances());
				}
			}

		} while (!Util.isEmpty(nextPageLink));

		return usersRoleInstances;
	}

	/**
	 * This function will return list of Azure directory roles found in Azure AD.
	 * 
	 * @param executor
	 * @param apiVersion
	 * @param endpointBaseURL
	 * @param nextLink
	 * @param directoryRolesFilter
	 * @return list of directory roles along with next link for retrieving next page or null in case all objects were returned
	 */
	public static AzureDirectoryRoles getAzureDirectoryRoles(final HttpRequestExecutor executor, String apiVersion, String endpointBaseURL,
			String nextLink, String directoryRolesFilter) throws Exception {

		AzureDirectoryRoles directoryRoles = null;
		HttpResponse<AzureDirectoryRoles> response = null;

    	StringBuilder endpoint = new StringBuilder();
    	endpoint.append(endpointBaseURL).append(apiVersion).append("/roleManagement/directory/roleDefinitions");

		if(Util.isNotNullOrEmpty(directoryRolesFilter)) {
			endpoint.append("?$filter=").append(URLEncoder.encode(directoryRolesFilter, StandardCharsets.UTF_8.name()));
		}

		HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextLink) ? nextLink : endpoint.toString());
		request.setRetryCodes(AzureConstants.defaultRetryCodes);
		response = executor.executeRequestWithRetry(request, AzureDirectoryRoles.class);

		if (!response.isSuccessful()) {
			String errorMsg = getErrorMessage(response);
			logger.error(() -> "Error occurred in 'get AzureAD roles' : " + errorMsg);
			throw new ConnectorException(errorMsg);
		}

		directoryRoles = response.getResponse();

		return directoryRoles;
	}

	/**
	 * Check if Azure-AD role schema object is exist and has properties configured.
	 * 
	 * @param accountSchema
	 * @param roleSchema
	 * @return true or false, depending on whether schema object is properly configured or not
	 */
	public static boolean isAzureADRoleSchemaObjectConfigured(Schema accountSchema, Schema roleSchema) {
		boolean isAzureADRoleSchemaObjectConfigured = false;

		// Both schemas must be present, but only the account schema is inspected. The result is
		// true only when its "roles" attribute refers to schema object type "role", ignoring case.
		if (null != accountSchema && null != roleSchema) {
			AttributeDefinition rolesAttributeDefinition = accountSchema.getAttributeDefinition("roles");
			if (null != rolesAttributeDefinition)
				if ("role".equalsIgnoreCase(rolesAttributeDefinition.getSchemaObjectType())) {
					isAzureADRoleSchemaObjectConfigured = true;
				}
		}

		return isAzureADRoleSchemaObjectConfigured;
	}

    /**
     * Fetch Azure AD access packages.
     * @param executor for making connections
     * @param endpoint used when no next link is given
     * @param nextLink link to the next page, or null
     * @return The access packages returned by the request.
     * @throws Exception
     */
    public static AzureAccessPackages getAzureAccessPackages(final HttpRequestExecutor executor, final String endpoint,  final String nextLink) throws Exception {

        AzureAccessPackages accessPackages = null;
        HttpResponse<AzureAccessPackages> response = null;

        HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextLink) ? nextLink : endpoint);
        request.setRetryCodes(AzureConstants.defaultRetryCodes);
        response = executor.executeRequestWithRetry(request, AzureAccessPackages.class);
        // A null response is turned into a ConnectorException that names the URL, instead of
        // failing later on isSuccessful().
        if(response == null) {
            logger.error(() -> "Null response received for the request : " + request.getUrl());
            throw new ConnectorException("Null response received for the request : " + request.getUrl());
        }

        if (!response.isSuccessful()) {
            String errorMsg = getErrorMessage(response);
            logger.error(() -> "Error occurred in 'get AzureAD access packages' : " + errorMsg);
            throw new ConnectorException(errorMsg);
        }

        accessPackages = response.getResponse();

        return accessPackages;
    }

    /**
     * Fetch Azure AD service principals used for application roles.
     * 
     * @param executor for making connections
     * @param endpoint used when no next link is given
     * @param nextLink link to the next page, or null
     * @return The service principals returned by the request.
     * @throws Exception
     */
    public static AzureServicePrincipals getAzureAppRoles(final HttpRequestExecutor executor, final String endpoint, final String nextLink) throws Exception {
    	
    	AzureServicePrincipals AzureApplications = null;
    	HttpResponse<AzureServicePrincipals> response = null;

		Map<String, String> requestProperties = new HashMap<String, String>();
		// Graph accepts advanced query options such as $count, $search and some $filter forms on
		// directory objects only when this header is set.
		requestProperties.put("ConsistencyLevel", "eventual");

    	HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), (null != nextLink) ? nextLink : endpoint);
    	request.setRetryCodes(AzureConstants.defaultRetryCodes);
    	request.setRequestProperties(requestProperties);

    	response = executor.executeRequestWithRetry(request, AzureServicePrincipals.class);
        if(response == null) {
            logger.error(() -> "Null response received for the request : " + request.getUrl());
            throw new ConnectorException("Null response received for the request : " + request.getUrl());
        }

    	if (!response.isSuccessful()) {
    		String errorMsg = getErrorMessage(response);
    		logger.error(() -> "Error occurred in 'get Azure Service Principals' : " + errorMsg);
    		throw new ConnectorException(errorMsg);
    	}

    	AzureApplications = response.getResponse();

    	return AzureApplications;
    }

    /**
     * Performs a single GET with no paging and returns the raw JSON map. A null or unsuccessful
     * response throws ConnectorException.
     */
    public static Map getAzureADObject(final HttpRequestExecutor executor, final String endpoint) throws Exception {

    	HttpResponse<HashMap> response = null;

    	HttpRequest<Void> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpoint);
    	request.setRetryCodes(AzureConstants.defaultRetryCodes);

    	response = executor.executeRequestWithRetry(request, HashMap.class);

    	if(response == null) {
            logger.error(() -> "Null response received for the request : " + request.getUrl());
            throw new ConnectorException("Null response received for the request : " + request.getUrl());
        }

    	if (!response.isSuccessful()) {
    		String errorMsg = getErrorMessage(response);
    		logger.error(() -> "Error occurred in 'get Azure Service Principals' : " + errorMsg);
    		throw new ConnectorException(errorMsg);
    	}

    	Map res = (Map) response.getResponse();
    	return res;
    }
}
