/*
 * Sends REST calls through a wrapped HTTP client and turns each reply into a typed HttpResponse.
 * executeRequest sets timeouts, picks the Content-Type, adds a bearer token from the token
 * provider and serialises the parameters. It then runs the call and hands the reply to
 * prepareResponse, which fills in the status, a Gson-parsed body or an error map, and the headers.
 * executeRequestWithRetry repeats executeRequest when the status code or the exception message is
 * retryable, waiting per the Retry-After header or by exponential backoff. One client is kept per
 * host and port and is rebuilt by setupClient when the target changes.
 */
package branobex.connector.microsoft.rest.service;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

public class HttpRequestExecutor 
{
	private HttpClientWrapper httpClient;
	private TokenProvider tokenProvider;
	private Gson gson = new Gson();
	private String host;
	private int port;
	private boolean sharedInstance = false;
	private final ReentrantReadWriteLock clientLock = new ReentrantReadWriteLock();
	private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String AUTHORIZATION = "Authorization";
	private int HTTP_TOO_MANY_REQUESTS = 429;
	private static final String UTF8_TAG = "UTF-8";
	private static String HEADER_RETRY_AFTER;
	/**
	 * Handed to every HttpRequestWrapper; the success flag stored in the HttpResponse is decided
	 * separately in prepareResponse from the request's own success codes.
	 */
	private String[] successCodes = new String[] { "2*", "3*", "4*", "5*" };
	/**
	 * Used only when the request gives no positive maximum; with 1, a request is attempted at most
	 * twice.
	 */
	private static int MAX_RETRY_COUNT  ;
	static{
		HEADER_RETRY_AFTER = "Retry-After";
		MAX_RETRY_COUNT = 1;
	}
	private static ConnectorLogger logger = ConnectorLogger.getLogger(HttpRequestExecutor.class);

	/**
	 * With this constructor the instance is not shared, so executeRequest calls setupClient
	 * without taking any lock.
	 */
	public HttpRequestExecutor(TokenProvider tokenProvider)
	{
		this.tokenProvider = tokenProvider;
	}
	
	public HttpRequestExecutor(TokenProvider tokenProvider, boolean sharedInstance)
	{
		this.tokenProvider = tokenProvider;
		this.sharedInstance = sharedInstance;
	}

	/**
	 * The token is read on every request, so the new provider applies from the next executeRequest
	 * call onward.
	 */
	public void changeTokenProvider(TokenProvider tokenProvider)
	{
		this.tokenProvider = tokenProvider;
	}
	
	public <T> HttpResponse<T> executeRequest(HttpRequest<?> request, Class<T> targetObject) throws Exception 
	{
		HttpResponse<T> response = new HttpResponse<>();
		boolean readLocked = false;
		try
		{
			URL url = new URL(request.getUrl());
			// When the request has its own properties map, the Content-Type and Authorization
			// entries below are written into that same map.
			Map<String, String> rp = request.getRequestProperties() != null ? request.getRequestProperties() : new HashMap<String, String>();
			Map<String, Object> options = new HashMap<>();
			if(rp.containsKey("http.socket.timeout") ) {
				// A non-numeric value makes Integer.parseInt throw a NumberFormatException, which
				// the generic catch logs and rethrows; without the property the value is 180000.
				options.put("http.socket.timeout",Integer.parseInt(rp.get("http.socket.timeout")));
			} else {
				options.put("http.socket.timeout",180000);
			}
			if(rp.containsKey("http.connection.timeout") ) {
				options.put("http.connection.timeout",Integer.parseInt(rp.get("http.connection.timeout")));
			} else {
				options.put("http.connection.timeout",180000);
			}
			options.put("http.idle.connection.timeout",15);

			// a shared instance holds the read lock while it uses the client, and a client that must
			// be (re)created is set up under the write lock
			if(!sharedInstance) {
				setupClient(url, options);
			} else {
				clientLock.readLock().lock();
				readLocked = true;
				// This check runs under the read lock; setupClient repeats it under the write lock
				// because another thread may have rebuilt the client in between.
				if(httpClient == null || !url.getHost().equalsIgnoreCase(host) || url.getPort() != port) {
					clientLock.readLock().unlock();
					readLocked = false;
					clientLock.writeLock().lock();
					try {
						setupClient(url, options);
						// Taking the read lock before releasing the write lock is a downgrade that
						// ReentrantReadWriteLock permits; no writer can replace the client before
						// this request has used it.
						clientLock.readLock().lock();
						readLocked = true;
					} finally {
						clientLock.writeLock().unlock();
					}
				}
			}
			if (!rp.containsKey(CONTENT_TYPE)) {
				if (request.isEncodingNeeded()) {
					rp.put(CONTENT_TYPE, CONTENT_TYPE_ENCODED);
				} else {
					rp.put(CONTENT_TYPE, CONTENT_TYPE_JSON);
				}
			}
			// This replaces any Authorization value the caller supplied, and the token provider is
			// asked for a token on every call.
			rp.put(AUTHORIZATION, "Bearer " + tokenProvider.getAccessToken().getToken());
			HttpRequestWrapper httpRequestWrapper = new HttpRequestWrapper(
					HttpRequestWrapper.Type.valueOf(request.getType()),
					url.toString(),
					rp,
					getRequestParam(request.getParams(), request.isEncodingNeeded()),
					successCodes
			);
			logger.debug(() -> "Sending request to URL " + request.getUrl());

			HttpResponseWrapper httpResponse =
					httpClient.execute(httpRequestWrapper);

			prepareResponse(httpResponse, response, targetObject, request.getSuccessCodes());

		} catch(MalformedURLException | HttpException | UnsupportedEncodingException e)
		{
			logger.error(()->"HttpRequestExecutor[method:executeRequest] failed with " + e.getMessage() + " for URL " + request.getUrl(),e);
			throw e;
		}catch (Exception e) {
			logger.error(()->"HttpRequestExecutor[method:executeRequest] failed with " + e.getMessage() + " for URL " + request.getUrl(),e);
			throw e;
		} finally {
			// readLocked is true only while the read lock is held, so a failure between the unlock
			// and the relock never leads to unlocking a lock that is not held.
			if(readLocked) {
				clientLock.readLock().unlock();
			}
		} 
		return response;
	}


	/**
	 * Trace with a maximum of 1: the first attempt has count 1, and a retryable result waits and
	 * loops. The second attempt has count 2 and ends the loop even if it is retryable, returning
	 * its response.
	 */
	public <T> HttpResponse<T> executeRequestWithRetry(HttpRequest<?> request, Class<T> targetObject)
	throws Exception
	{
		HttpResponse<T> response = new HttpResponse<>();
		boolean retry = false;
		int retryCount = 0;
		int maxRetryCount = request.getMaxRetryCount() > 0 ? request.getMaxRetryCount() : MAX_RETRY_COUNT;

		do
		{
			try
			{
				retryCount++;
				retry = false;
				response = executeRequest(request, targetObject);
				retry = isRetryRequired(request, response.getResponseCode(), null);
			} catch (Exception e)
			{
				// After a wait the response is null, so the code is 0 and only a match on the
				// error message can cause another retry.
				int responseCode = response != null ? response.getResponseCode() : 0;
				logger.warn(()->new StringBuilder().append("Response Code :").append(responseCode).toString());
				// Once the attempts are used up, the exception is rethrown without checking
				// whether it is retryable.
				if(retryCount > maxRetryCount)
				{
					retry = false;
					throw  e;
				}
				retry = isRetryRequired(request, responseCode, e.getMessage());
				if(!retry) {
					throw  e;
				}
			}
			if(retry && retryCount <= maxRetryCount)
			{
				int logCount = retryCount;
				logger.warn(() -> "Retrying Request for URL " + request.getUrl() + " Retry count : " + logCount);
				// On the exception path the response holds no reply headers, so the wait comes
				// from the backoff formula.
				retryAfter(response, retryCount);
				// retryAfter keeps the interrupt status when its sleep is interrupted; this check
				// turns that status into an exception instead of another attempt.
				if(Thread.currentThread().isInterrupted())
				{
					throw new InterruptedException("Request retry was interrupted");
				}
				// Cleared so that an exception in the next attempt does not report the previous
				// attempt's response code.
				response = null;
			}

		}while(retry && retryCount <= maxRetryCount);

		return response;
	}

	private void retryAfter(HttpResponse<?> response, int retryCount)
	{
		try
		{
			int sleepInterval = getRetryInterval(response, retryCount);
			logger.warn(() -> "Request will be retried after : " + sleepInterval + " ms" );
			// An interrupt ends the wait early; the interrupt status is kept and no retry follows.
			Thread.sleep(sleepInterval);
		} catch (InterruptedException e)
		{
			logger.warn(()->"Error in retryAfter ",e);
			Thread.currentThread().interrupt();
		}
	}

	private int getRetryInterval(HttpResponse<?> response, int retryCount)
	{
		int interval = 0;
		if(response != null && !Util.isEmpty(response.getHeaders())
				&& response.getHeaders().containsKey(HEADER_RETRY_AFTER))
		{
			String retryAfterValue = response.getHeaders().get(HEADER_RETRY_AFTER);
			try
			{
				// The cast applies before the multiplication, so seconds are cut to whole seconds:
				// "2" gives 2000 ms and "1.5" gives 1000 ms.
				return (int)Double.parseDouble(retryAfterValue) * 1000;
			} catch (NumberFormatException e)
			{
				// The header may instead hold an HTTP date; a past date gives no wait and an
				// unreadable one falls back to the backoff below.
				try
				{
					// The wait is the time from now until the given date in milliseconds, clamped
					// at zero.
					return (int)Math.max(0, Duration.between(Instant.now(), ZonedDateTime.parse(retryAfterValue.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()).toMillis());
				} catch (DateTimeParseException ignored)
				{
				}
			}
		}
		// exponential backoff with up to one second of random jitter
		Random randomGenerator = new Random();
		// nextInt(1001) adds 0 to 1000 ms: a first retry waits 2000 to 3000 ms and a second waits
		// 4000 to 5000 ms.
		interval = (1 << retryCount) * 1000 + randomGenerator.nextInt(1000 + 1);
		return interval;
	}

	/**
	 * A nonzero code is checked against the request's retry codes, or against
	 * AzureConstants.defaultRetryCodes when it has none. If that fails, any configured message
	 * that is a substring of the error message makes the result true.
	 */
	private boolean isRetryRequired(HttpRequest<?> request, int responseCode, String errorMsg)
	{
		boolean retryRequired = false;
		List<Integer> retryableCodes = Util.isEmpty(request.getRetryCodes())? AzureConstants.defaultRetryCodes :
				request.getRetryCodes();
		if(responseCode != 0)
		{
			retryRequired = retryableCodes.contains(responseCode);
		}
		if(!retryRequired && Util.isNotNullOrEmpty(errorMsg))
		{
			for(String retryErrMsg : Util.safeIterable(request.getRetryErrorMessage()))
			{
				if(errorMsg.contains(retryErrMsg))
				{
					return true;
				}
			}
		}
		return retryRequired;
	}

	/**
	 * Without encoding, a String is passed through and any other object becomes Gson JSON. With
	 * encoding, the map entries are joined as URL-encoded pairs, each preceded by '&': {a="x y"}
	 * gives "&a=x+y".
	 */
	private <T> String getRequestParam(T params, boolean encodingRequired) throws UnsupportedEncodingException
	{
		if(params == null)
		{
			return null;
		}
		if(!encodingRequired)
		{
			return params instanceof String ? (String) params : gson.toJson(params);
		}

		@SuppressWarnings("unchecked")
		Map<String, String> mapParam = (Map<String, String>) params;

		StringBuilder builder = new StringBuilder();

		for (String key : mapParam.keySet())
		{
			builder.append("&")
					.append(key).append("=")
					.append(URLEncoder.encode(mapParam.get(key), UTF8_TAG));
		}

		return builder.toString();
	}

	/**
	 * A null reply gets an error map with code nullResponse and no response code. Otherwise the
	 * status is stored and success is tested; the body is parsed into targetObject on success, and
	 * into an error map on failure. Headers are copied in both cases.
	 */
	private <T> void prepareResponse(HttpResponseWrapper httpResponse, HttpResponse<T> response, Class<T> targetObject, List<Integer> successCodes)
	{
		if(httpResponse == null)
		{
			Map<String, Object> errorObj = new HashMap<>();
			Map<String, Object> messageObject = new HashMap<>();
			messageObject.put("message","Null response from the client");
			messageObject.put("code", "nullResponse");
			errorObj.put("error", messageObject);
			response.setError(errorObj);
		}
		else {
			int responseCode = httpResponse.getStatus();
			logger.debug(() -> "ResponseCode : " +  responseCode);
			response.setResponseCode(responseCode);

			// With no success codes on the request, any status below 299 counts as success: 204
			// succeeds, 299 fails.
			boolean requestSuccessful = !Util.isEmpty(successCodes) ? successCodes.contains(responseCode) : (responseCode < 299);
			if (requestSuccessful) {
				response.setSuccessful(true);
				if (httpResponse.getResponse() != null) {
					response.setResponse(gson.fromJson(httpResponse.getResponse(), targetObject));
				}
				logger.debug(() -> "Request is successful");
			} else {
				if (httpResponse.getResponse() != null) {
					String cleanedResponse = cleanResponseFormat(httpResponse.getResponse());
					try {
						response.setError(gson.fromJson(cleanedResponse, Map.class));
					} catch (Exception e) {
						Map<String, Object> errorObj = new HashMap<>();
						Map<String, Object> messageObject = new HashMap<>();
						messageObject.put("message", httpResponse.getResponse());
						messageObject.put("code", "parseFailure");
						errorObj.put("error", messageObject);
						response.setError(errorObj);
					}
					logger.debug(() -> "Request failed");
				}
			}

			if (httpResponse.getHeaders() != null) {
				response.setHeaders(httpResponse.getHeaders());
			}
		}
	}


	private String cleanResponseFormat(String response)
	{
		// A body that already parses as a JSON object is kept as it is. Otherwise escaped quotes are
		// unescaped, then any text around the outermost braces is cut: Error: {\"code\":1} becomes
		// {"code":1}.
		try
		{
			if(gson.fromJson(response, Map.class) != null)
			{
				return response;
			}
		} catch (Exception e)
		{
		}
		response = response.replaceAll("\\\\\"", "\"");
		if(!response.startsWith("{") && response.contains("{") && response.contains("}"))
		{
			response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
		}
		return response;
	}

	/**
	 * Closes the current client and only logs an IOException.
	 */
	public void close()
	{
		if (httpClient != null)
		{
			try
			{
				httpClient.close();
			}catch (IOException e)
			{
				logger.error(() -> "Request executor close failed with ",e);
			}
		}
	}

	/**
	 * The client is rebuilt when none exists or the host or port differs. URL.getPort returns -1
	 * when no port is written, so the same host with and without an explicit port counts as a
	 * change.
	 */
	private void setupClient(URL url, Map<String, Object> options) throws HttpException
	{
		if(httpClient == null || !url.getHost().equalsIgnoreCase(host) || url.getPort() != port)
		{
			if(httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException unimportant) {
				}
			}
			httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options);
			host = url.getHost();
			port = url.getPort();
		}
	}

}
