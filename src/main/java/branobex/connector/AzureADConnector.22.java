package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.response.Response;
import branobex.connector.azuread.response.ResponseProcessor;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private HttpResponseWrapper httpResponse;

	private String _host;
	private int _port;
	private HttpClientWrapper _httpClient;
	private Map _jsonObject;
	private int _maxReadTimeout;
	private String _objectType;
	private String responseErrorMsg;

	private ConfigurationDetails configDetails;

	public static Set<Integer> RETRYABLE_RESPONSE_CODE;

	private static ConnectorLogger logger;

	/**
	 * Process request With Retry
	 * 
	 * @param urlString
	 * @param requestType
	 * @param paramBuffer
	 * @param encoded
	 * @return
	 */
	private int processUpdateRequestWithRetry(String urlString, String requestType, StringBuffer paramBuffer,
			boolean encoded) throws Exception {
		// Stays 400 until an attempt returns, so a failure before any response is judged for retry
		// as a 400.
		int responseCode = HttpStatus.SC_BAD_REQUEST;
		boolean bRetryRequest = false;
		int nRetryCount = 0;
		int maxRetryCount = configDetails.getMaxRetryCount();
		do {
			try {
				bRetryRequest = false;
				responseCode = processUpdateRequest(urlString, requestType, paramBuffer, encoded);
				if (responseCode != HttpStatus.SC_CREATED && responseCode != HttpStatus.SC_NO_CONTENT
						&& responseCode != HttpStatus.SC_OK) {
					if (httpResponse != null) {
						this.responseErrorMsg = this.httpResponse.getResponse();
					}
					final String errorMsg = "Response Code - " + responseCode + " Error - " + responseCode + " "
							+ this.retrieveErrorMessage();
					logger.error(() -> errorMsg);
					if (shouldConnectorRetry(responseCode, errorMsg)) {
						bRetryRequest = true;
					}
				}
			} catch (Exception e) {
				if (shouldConnectorRetry(responseCode, e.getMessage())) {
					bRetryRequest = true;
				} else if (!bRetryRequest) {
					throw e;
				}
			}
			nRetryCount++;
			// The count rises after every attempt, so a limit of 3 allows 4 attempts, with a pause
			// after each of the first 3 only.
			if (bRetryRequest && nRetryCount <= maxRetryCount) {
				int retryInterval = getRetryInterval(nRetryCount);
				logger.info(() -> "Request is eligible for retry . It will be retried after");
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException ie) {

				}
			}
		} while (bRetryRequest && nRetryCount <= maxRetryCount);
		// Exhausted retries are only logged; the caller gets the last response code and must check
		// it.
		if (bRetryRequest && nRetryCount > maxRetryCount) {
			logger.warn(() -> "Exception occurred while trying to send data to Server. Number of retries exceeded."
					+ retrieveErrorMessage());
		}
		return responseCode;
	}

	/**
	 * Sends the request to the given URL and processes the response
	 * 
	 * @param urlString
	 * @param requestType
	 * @param paramBuffer
	 * @param hasCredentials
	 * @return
	 * @throws Exception
	 */
    private int processRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean hasCredentials) throws Exception {
        URL url = new URL(urlString);
        int responseCode = 0;
        HttpClientWrapper httpClientForToken = null;
        try {
            // Cleared first so that retrieveErrorMessage and _jsonObject never carry over data
            // from an earlier request.
            this.httpResponse = null;
            this._jsonObject = null;
            this.responseErrorMsg = null;
            Map options = new HashMap();
            if ("GET".equalsIgnoreCase(requestType)) {
            	// _maxReadTimeout is in seconds and the option takes milliseconds, so 30 becomes
            	// 30000. Only GET requests get a read timeout.
            	options.put("http.socket.timeout", 1000 * _maxReadTimeout);
            }
            options.put("http.idle.connection.timeout", 15);
            // Credential requests use their own client, which is closed at the end of this method
            // and never shared.
            if(hasCredentials) {
            	httpClientForToken = HttpClientWrapper.configure(url.getHost(), url.getPort(), false,
                        null, null, options);
                this.httpResponse = httpClientForToken.execute(createRequest(urlString, requestType, paramBuffer,hasCredentials));
            } else {
            	// The shared client belongs to a single host and port. A request to another
            	// endpoint closes it before a new one is built.
            	if (!this._host.equalsIgnoreCase(url.getHost()) || this._port != url.getPort()) {
                    this._host = url.getHost();
                    this._port = url.getPort();
                    closeHTTPConnection();
                }
                if (null == this._httpClient) {
                    this._httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false,
                    		null, null, options);
                }
                this.httpResponse = this._httpClient.execute(createRequest(urlString, requestType, paramBuffer,hasCredentials));
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                this.responseErrorMsg = e.getMessage();
                responseCode = ((HttpException) e).getErrorCode();
				logger.info(() -> "Response Code : " + ((HttpException) e).getErrorCode());
            }
            this.httpResponse = null;
            // A code of 0 means the exception was not an HttpException, and it is rethrown. A 200
            // with a timeout, reset or truncation message is rethrown too. Other HTTP error codes
            // fall through and are returned, with no response body.
            if (responseCode == 0 || (responseCode == HttpStatus.SC_OK
					&& Util.isNotNullOrEmpty(e.getMessage())
					&& (e.getMessage().toLowerCase().contains("read timed out")|| e.getMessage().contains("Connection reset")|| e.getMessage().toLowerCase().contains("premature end of"))
					)) {
				logger.error(() -> "Exception occurred while processing request ", e);
				throw e;
			} 
//  Continuous access evaluation challenge: the token lacks required claims
			else if (isCaeEventTriggered(e)) {
				logger.error(() -> "Exception occurred while processing request due to CAE event",e);
				Map errorMap=(Map) JsonUtil.parseJson(e.getMessage(),Map.class);
            	HttpResponse httpResponse=new HttpResponse();
            	httpResponse.setError(errorMap);
				String errorMessage=AzureADFunctions.getErrorMessage(httpResponse);
            	throw new ConnectorException(errorMessage);
			}
        }
        Response res = null;
        final List httpCodeWithResponseContent = Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_CREATED);
        if (null != this.httpResponse) {
            responseCode = this.httpResponse.getStatus();
            // The second argument is true only for 200 or 201 responses from the msGraph resource
            // base.
            res = ResponseProcessor.processResponse(this.httpResponse, ( httpCodeWithResponseContent.contains(responseCode)) && urlString.contains(configDetails.getResourceBase("msGraph")), getSchema(_objectType).getAttributeNames(),_objectType);
            responseCode = this.httpResponse.getStatus();
            final int code = responseCode;
			logger.debug(() -> "responseCode - " + code);
        }
        // _jsonObject is set only when a 200 or 201 body parses to a Map. Otherwise it stays null.
        if (httpCodeWithResponseContent.contains(responseCode) && res != null) {
            Object _object = res.getResponse();
            if (_object != null && _object instanceof Map) {
                this._jsonObject = (Map) _object;
            }

        }
        if (httpClientForToken != null) {
			logger.debug(() -> "Closing http Client For Token ");
            try {
                httpClientForToken.close();
            } catch (Exception e) {
				logger.error(() -> "Error while closing HTTP client for token " + getExceptionMessage(e));
            }
            httpClientForToken = null;
        }
        return responseCode;
    }

	/**
	 * Checks whether the error is a 401 continuous access evaluation challenge
	 * asking for more claims
	 * 
	 * @param e
	 * @return
	 */
	private boolean isCaeEventTriggered (Exception e) {
		// True only when the CAE flag is on, the error is a 401 HttpException, and its
		// WWW-Authenticate header contains insufficient_claims.
		boolean caeEventTriggered = false;
		
		if (configDetails.getCaeFlag() && e instanceof HttpException) {
			HttpException httpException = (HttpException) e;
			if(!Util.isEmpty(httpException.getResponseHeaders()) && HttpStatus.SC_UNAUTHORIZED == (Util.otoi(httpException.getErrorCode())))
			{
				Map responseHeaders = httpException.getResponseHeaders();
				if (responseHeaders.containsKey(HttpHeaders.WWW_AUTHENTICATE)) {

					String claimsHeader = (String) responseHeaders.get(HttpHeaders.WWW_AUTHENTICATE);
					caeEventTriggered = claimsHeader.contains("insufficient_claims");
				}
			}
		}		
		return caeEventTriggered;
	}

	/**
	 * To find whether the connector is eligible for retry
	 * 
	 * @param responseCode
	 * @param errorMsg
	 * @return
	 */
	private boolean shouldConnectorRetry(int responseCode, String errorMsg) {
		boolean shouldRetry = false;
		// 403 is never retried, even if it is listed as retryable.
		if (responseCode != HttpStatus.SC_FORBIDDEN && RETRYABLE_RESPONSE_CODE.contains(responseCode)) {
			shouldRetry = true;
		} else {
			if (Util.isNotNullOrEmpty(errorMsg) &&
					(errorMsg.contains("Connection reset"))) {
				shouldRetry = true;
			} else if (errorMsg != null && configDetails.getProvisioingRetryErrors() != null) {
				// Each configured entry is a plain substring match against the message, which also
				// includes the response code text.
				for (String errMsg : Util.safeIterable(configDetails.getProvisioingRetryErrors())) {
					if (errorMsg.contains(errMsg)) {
						shouldRetry = true;
						break;
					}
				}
			}
		}
		return shouldRetry;
	}

	/**
	 * retrieveErrorMessage from json response
	 * 
	 * @return
	 */
	public String retrieveErrorMessage() {
		String errorMsg = null;
		Map errorObj = null;
		Map msgObj = null;
		try {
			// The stored error text takes precedence over the response body.
			if (this.responseErrorMsg != null) {
				Object parsedObj = JsonUtil.parseJson(this.responseErrorMsg);
				if (parsedObj instanceof Map) {
					errorObj = (Map) parsedObj;
				}

			} else if (this.httpResponse != null && this.httpResponse.getResponse() != null) {
				Object parsedObj = JsonUtil.parseJson(this.httpResponse.getResponse());
				if (parsedObj instanceof Map) {
					errorObj = (Map) parsedObj;
				}
			}
			if (errorObj != null) {
				// Handles {"error":"text"}, {"error":{"message":"text"}} and
				// {"odata.error":{"message":{"value":"text"}}}.
				Object error = errorObj.get("error");
				if (error instanceof String) {
					errorMsg = (String) error;
				} else {
					msgObj = (Map) error;
				}
				if (msgObj == null) {
					msgObj = (Map) errorObj.get("odata.error");
				}
				if (msgObj != null) {
					Object message = msgObj.get("message");
					if (message instanceof Map) {
						errorMsg = (String) ((Map) message).get("value");
					} else {
						errorMsg = (String) message;
					}
				}
			}
		} catch (Exception e) {
			logger.error(() -> "Error occurred while parsing response error object " + ", error object:"
					+ this.responseErrorMsg,e);
			// If parsing fails, the raw error text is returned unchanged. This can be null when
			// the body came from httpResponse.
			errorMsg = this.responseErrorMsg;
		}
		//For cases where there is response body but no error message in response. 
		if (errorMsg == null && this.responseErrorMsg != null) {
			errorMsg = this.responseErrorMsg;
		}
		return errorMsg;
	}

}
