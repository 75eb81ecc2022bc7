package branobex.connector;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;

public class AzureADConnector extends AbstractIQserviceConnector {

	private HttpResponseWrapper httpResponse;
	
	private Map _jsonObject;
	
	private boolean _isAccessTokenCall;
	
	boolean _isParseException;
	
	private String _objectType;
	
	private String responseErrorMsg;
	
	private ConfigurationDetails configDetails;
	
	private AccessTokenManager tokenManager;
	
	public static Set<Integer> RETRYABLE_RESPONSE_CODE;
	
	private static ConnectorLogger logger;
	
	/**
	 * Returns true when the caller should send the same GET again and false on success; any other
	 * outcome is thrown.
	 */
	private boolean processRead(String urlString) throws IOException, Exception {
		boolean bRetryRequest = false;
		
		try {
			int responseCode = processRequest(urlString, "GET", null, false);
			
			logger.debug(()->"responseCode - "+responseCode);
			
			if (responseCode == 200) { // HTTP 200 - Success
				
				bRetryRequest = false;
				
				// A 200 with no parsed body is only logged, not retried.
				if (_jsonObject == null) {
					logger.warn(()->"200 response code but null response received for API - "+urlString);
				}
				
			} else if(responseCode == 401) {// 401 Unauthorized
					logger.debug(()->"HTTP_UNAUTHORIZED occurred getOAuthToken again");
					// The token is renewed before retrying so the repeated request carries a fresh
					// token.
					tokenManager.regenerateToken(true);
					logger.debug(()->"After getOAuthToken ..");
					bRetryRequest = true;
			}
			else if(RETRYABLE_RESPONSE_CODE.contains(responseCode)) {
				logger.debug(()->"Received response code "+responseCode+". Retrying...");
				bRetryRequest = true;
			}
			else if (responseCode == 404) {
				// 404 - Resource not found
				logger.error(()->"Object was not found");
				throw new ObjectNotFoundException();
			} else {
				if (httpResponse != null) {
					responseErrorMsg = httpResponse.getResponse();
				}
				final String errorMsg = "Response Code - "+responseCode+" Error - "+responseCode+" "+retrieveErrorMessage();
				logger.error(()->errorMsg);
				// For accounts this error text counts as not found instead of a general failure.
				if (_objectType.equalsIgnoreCase("account") && errorMsg.contains("Invalid object identifier")) {
					throw new ObjectNotFoundException();
				}
				else {
					// This exception is caught by the general handler below, so it is still
					// retried if its message matches a configured retryable error.
					throw new ConnectorException(errorMsg);
				}
			}
		} catch(ObjectNotFoundException objectNotFoundExp) {
			logger.error(()->"Object was not found", objectNotFoundExp);
			throw objectNotFoundExp;
		} catch(SocketTimeoutException ex) {
			logger.warn(()->"Exception in reading "+urlString,ex);
			bRetryRequest = true;
		} catch (Exception e) {
			if (_isParseException) {
				logger.error(()->"Parse exception occurred in reading. Retrying.. "+urlString,e);
				bRetryRequest = true;
				// The flag is cleared so the next read does not inherit it.
				_isParseException = false;
			}
			// Connection resets and read timeouts are retried only while provisioning retry is not
			// disabled.
			if(shouldRetryProvisioningOperation() && branobex.tools.Util.isNotNullOrEmpty(e.getMessage())
					&& (e.getMessage().contains("Connection reset") || e.getMessage().toLowerCase().contains("read timed out") || e.getMessage().toLowerCase().contains("premature end of"))) {
				bRetryRequest = true;
			}
			
			// When retryable errors are configured, an exception with a null message is always
			// thrown, even if an earlier check marked it for retry.
			if(!branobex.tools.Util.isEmpty(configDetails.getRetryableErrorsOnAgg())){
				if(e.getMessage() != null){
					for (String retryErrMsg : branobex.tools.Util.safeIterable(configDetails.getRetryableErrorsOnAgg())){
						if(e.getMessage().contains(retryErrMsg)){
							bRetryRequest = true;
							logger.warn(() -> "Retrying for "+e.getMessage());
							break;
						}
					}
					if(!bRetryRequest) {
						throw e;
					}
				} else {
					logger.debug(()->"Non retryable error "+ e.getMessage());
					throw new ConnectorException(getExceptionMessage(e));
				}
			} else {
				if(!bRetryRequest) {
					logger.error(()->"Exception occurred in processRead ",e);
					throw new ConnectorException(getExceptionMessage(e));
				}
			}
			if(bRetryRequest) {
				logger.warn(()->"General exception in reading "+urlString,e);
		    }
		}
		return bRetryRequest;
	}
	
	private boolean shouldRetryProvisioningOperation() {
		
		// Retry is enabled unless explicitly disabled by the attribute.
		return !getBooleanAttribute("disableProvisioningOperationsRetry");
	}
	
	private int executeProvisioningRequest(String urlString,
			String httpPostMethod, StringBuffer buffer, boolean bInit) throws Exception {
		
		// Retrying is the default and is skipped only when disableProvisioningOperationsRetry is
		// true.
		if(shouldRetryProvisioningOperation()) {
			return processUpdateRequestWithRetry( urlString,
				httpPostMethod, buffer, bInit);
		}
		else {
			return processUpdateRequest( urlString,
					httpPostMethod, buffer, bInit);
		}
	}

	/**
	 * Sends an update request once, without retry.
	 * 
	 * @param inputSpecificURL
	 * @param httpPostMethod
	 * @return HTTP response code
	 */
	private int processUpdateRequest(String inputSpecificURL,
			String httpPostMethod, StringBuffer buffer, boolean bInit) throws Exception {
		
		
		int responseCode = 400;
		
		responseCode = processRequest(inputSpecificURL,
				httpPostMethod, buffer, bInit);
		
		_isAccessTokenCall = false;
		
		return responseCode;
	}
}
