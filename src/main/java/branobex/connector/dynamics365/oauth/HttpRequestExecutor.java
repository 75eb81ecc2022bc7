/*
 * Sends authenticated HTTP requests described by HttpRequest objects and turns the replies into
 * typed HttpResponse objects, with an optional retry layer on top. executeRequest configures or
 * reuses a client for the target host and port. It then sets Content-Type and a bearer
 * Authorization header from the token provider, serialises parameters as JSON or form data, and
 * passes the reply to prepareResponse, which decides success and parses either the body or an
 * error map. executeRequestWithRetry calls executeRequest in a loop and uses status codes and
 * error text to decide whether to try again. Before a retry it invalidates the token on a 401 and
 * sleeps according to Retry-After or an exponential backoff. The client, host and port fields are
 * shared across calls, so an instance keeps one client at a time, and close releases it.
 */
package branobex.connector.dynamics365.oauth;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.TokenProvider;

public class HttpRequestExecutor {

	/**
	 * Client reused across calls; host and port record the target it was configured for, and
	 * executeRequest replaces it when either differs.
	 */
	private HttpClientWrapper httpClient;
	private TokenProvider tokenProvider;
	private Gson gson;
	private String host;
	private int port;

	private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String AUTHORIZATION = "Authorization";
	private static final String UTF8_TAG = "UTF-8";
	private static String HEADER_RETRY_AFTER;
	/**
	 * Patterns covering the 2xx to 5xx status classes, passed with every wrapper request; the
	 * request's own success list is applied later in prepareResponse.
	 */
	private String[] successCodes;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(HttpRequestExecutor.class);

	public HttpRequestExecutor(TokenProvider tokenProvider) {
		gson = new Gson();
		successCodes = new String[] { "2*", "3*", "4*", "5*" };
		this.tokenProvider = tokenProvider;
	}

	public <T> HttpResponse<T> executeRequest(HttpRequest<?> request, Class<T> targetObject) throws Exception {
		HttpResponse<T> response = new HttpResponse<>();
		try {
			URL url = new URL(request.getUrl());
			Map<String, String> requestProps = (request.getRequestProperties() != null)
					? request.getRequestProperties() : new HashMap<>();
			Map<String, String> options = new HashMap<>();
			// Reuse the client unless the target host or port changed
			if (httpClient == null || !url.getHost().equalsIgnoreCase(host) || url.getPort() != port) {
				// The previous client is closed before it is replaced. URL.getPort returns -1 when
				// the URL names no port, and that value is stored and compared like any other.
				close();
				httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options);
				host = url.getHost();
				port = url.getPort();
			}
			// A Content-Type set by the caller is kept; otherwise form encoding or JSON is chosen
			// to match how getRequestParam serialises the params.
			if (!requestProps.containsKey(CONTENT_TYPE)) {
				if (request.isEncodingNeeded()) {
					requestProps.put(CONTENT_TYPE, CONTENT_TYPE_ENCODED);
				} else {
					requestProps.put(CONTENT_TYPE, CONTENT_TYPE_JSON);
				}
			}
			// Authorization is always set, replacing any caller value, with a token fetched from
			// the provider on each call rather than held here, so invalidateToken in the retry
			// loop affects the next attempt.
			requestProps.put(AUTHORIZATION, "Bearer " + tokenProvider.getAccessToken().getToken());
			HttpRequestWrapper httpRequest = new HttpRequestWrapper(
					HttpRequestWrapper.Type.valueOf(request.getType()), url.toString(), requestProps,
					getRequestParam(request.getParams(), request.isEncodingNeeded()), successCodes);
			HttpResponseWrapper httpResponse = httpClient.execute(httpRequest);
			prepareResponse(httpResponse, response, targetObject, request.getSuccessCodes());
		} catch (MalformedURLException | HttpException | UnsupportedEncodingException e) {
			logger.error(() -> "HttpRequestExecutor[method:executeRequest] failed with " + e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.error(() -> "HttpRequestExecutor[method:executeRequest] failed with " + e.getMessage());
			throw e;
		}
		return response;
	}

	/**
	 * Attempts are counted from 1 and the loop continues only while a retry is wanted and fewer
	 * than maxRetryCount attempts have been made. So maxRetryCount 3 allows at most three calls,
	 * and 0 or 1 allows one. A failed response is returned as is when no retry applies.
	 */
	public <T> HttpResponse<T> executeRequestWithRetry(HttpRequest<?> request, Class<T> targetObject) throws Exception {
		boolean retry = false;
		HttpResponse<T> response = new HttpResponse<>();
		int retryCount = 0;
		int maxRetryCount = request.getMaxRetryCount();

		do {
			retry = false;
			retryCount++;
			try {
				response = executeRequest(request, targetObject);
				if (!response.isSuccessful()) {
					String error = getErrorMessage(response);
					// The retry decision uses the status code or the formatted error text, for
					// example "429 TooManyRequests : ..." matching a configured message.
					retry = (retryCount <= maxRetryCount
							&& isRetryRequired(request, response.getResponseCode(), error));
					if (retry) {
						logger.info(() -> "Request not succeeded, retry to follow. Error " + error);
						// A 401 calls invalidateToken, so the next executeRequest asks the
						// provider for its token again.
						if (response.getResponseCode() == 401) {
							tokenProvider.invalidateToken();
						}
					}
				}
			} catch (Exception e) {
				// Exceptions other than HttpException keep code 0, so only their message can
				// trigger a retry.
				int responseCode = 0;
				if (e instanceof HttpException) {
					HttpException httpException = (HttpException) e;
					// A 2xx or 404 carried by the exception is turned into a response and returned
					// at once, with no retry.
					response = handleHTTPException(httpException);
					if (null != response) {
						return response;
					}
					responseCode = httpException.getErrorCode();
				}
				if (retryCount < maxRetryCount && isRetryRequired(request, responseCode, e.getMessage())) {
					int logCount = retryCount;
					logger.warn(() -> "Retrying Request , retry count : " + logCount);
					retry = true;
					// With no response, retryAfter falls back to exponential backoff.
					response = null;
				} else {
					throw e;
				}
			}
			if (retry) {
				// The wait is based on the attempt just made; an interrupt during the sleep
				// becomes an InterruptedException here, which ends the loop.
				retryAfter(response, retryCount);
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Request retry was interrupted");
				}
			}
		} while (retry && retryCount < maxRetryCount);
		return response;
	}

	/**
	 * Only statuses 200 to 299 (successful) and 404 (unsuccessful) map to a response, both with an
	 * empty body; any other code, or a null exception, gives null, and the caller then treats it
	 * as a failure.
	 */
	private <T> HttpResponse<T> handleHTTPException(HttpException httpException) {
		HttpResponse<T> response = null;
		if (null != httpException) {
			int statusCode = httpException.getErrorCode();
			if (statusCode >= 200 && statusCode < 300) {
				response = new HttpResponse<T>();
				response.setResponse(null);
				response.setResponseCode(statusCode);
				response.setSuccessful(true);
			} else if (statusCode == 404) {
				response = new HttpResponse<T>();
				response.setResponse(null);
				response.setResponseCode(statusCode);
				response.setSuccessful(false);
			}
			if (null != response) {
				logger.debug(() -> "Handled HttpException successfully for status code: " + statusCode);
			}
		}
		return response;
	}

	private void retryAfter(HttpResponse<?> response, int retryCount) {
		try {
			int sleepInterval = getRetryInterval(response, retryCount);
			logger.warn(() -> "Request will be retried after : " + sleepInterval + " ms");
			Thread.sleep(sleepInterval);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early; the interrupt status is kept and no retry follows.
			logger.warn(() -> "Error in retryAfter ", e);
			Thread.currentThread().interrupt();
		}
	}

	private int getRetryInterval(HttpResponse<?> response, int retryCount) {
		int interval = 0;
		if (response == null || Util.isEmpty(response.getHeaders())
				|| !response.getHeaders().containsKey(HEADER_RETRY_AFTER)) {
			// Exponential backoff with up to one second of random jitter
			Random randomGenerator = new Random();
			// With retryCount 3 this gives 8000 plus 0 to 1000 ms, so 8000 to 9000 ms. Callers
			// pass the attempt number, so the wait doubles with each attempt.
			interval = ((1 << retryCount) * 1000) + randomGenerator.nextInt(1001);
		} else {
			// The header is read as seconds, and the cast comes before the multiply: "2.5" becomes
			// 2000 ms. A date value gives the wait until that time.
			String retryAfterValue = response.getHeaders().get(HEADER_RETRY_AFTER);
			try {
				interval = (int) Double.parseDouble(retryAfterValue) * 1000;
			} catch (NumberFormatException e) {
				// A value that is neither a number nor an RFC 1123 date throws a
				// DateTimeParseException out of the retry loop. A date already past gives 0 ms.
				long delay = ZonedDateTime.parse(retryAfterValue.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
						.toInstant().toEpochMilli() - System.currentTimeMillis();
				interval = (int) Math.max(0L, delay);
			}
		}
		return interval;
	}

	@SuppressWarnings("unchecked")
	private boolean isRetryRequired(HttpRequest<?> request, int responseCode, String errorMsg) {
		boolean retryRequired = false;
		if (responseCode != 0) {
			retryRequired = (request.getRetryCodes().contains(responseCode));
		}
		if (Util.isNotNullOrEmpty(errorMsg) && !retryRequired) {
			for (String retryErrMsg : Util.safeIterable(request.getRetryErrorMessage())) {
				if (errorMsg.contains(retryErrMsg)) {
					retryRequired = true;
					break;
				}
			}
		}
		return retryRequired;
	}

	@SuppressWarnings("unchecked")
	private <T> String getRequestParam(T params, boolean encodingRequired) throws UnsupportedEncodingException {
		String parameter = null;
		if (params != null) {
			if (!encodingRequired) {
				parameter = (params instanceof String) ? (String) params : gson.toJson(params);
			} else {
				StringBuilder str = new StringBuilder();
				Map<String, String> paramData = (Map<String, String>) params;
				for (String key : paramData.keySet()) {
					str.append("&").append(key).append("=")
							.append(URLEncoder.encode(paramData.get(key), HttpRequestExecutor.UTF8_TAG));
				}
				parameter = str.toString();
			}
		}
		return parameter;
	}

	@SuppressWarnings("unchecked")
	private <T> void prepareResponse(HttpResponseWrapper httpResponse, HttpResponse<T> response,
			Class<T> targetObject, List<Integer> successCodes) {

		int responseCode = httpResponse.getStatus();
		logger.debug(() -> "ResponseCode : " + responseCode);
		response.setResponseCode(responseCode);

		// The request's own success codes decide when given; otherwise any status below 299
		// counts. A 201 with the list [200] is therefore a failure.
		boolean requestSuccessful = (!Util.isEmpty(successCodes)) ? successCodes.contains(responseCode)
				: responseCode < 299;
		if (requestSuccessful) {
			response.setSuccessful(true);
			if (httpResponse.getResponse() != null) {
				response.setResponse(gson.fromJson(httpResponse.getResponse(), targetObject));
			}
			logger.debug(() -> "Request is successful");
		} else if (httpResponse.getResponse() != null) {
			try {
				response.setError(gson.fromJson(httpResponse.getResponse(), Map.class));
			} catch (Exception ex) {
				logger.debug(() -> "Error json to Map transformation failed");
				Map<String, Object> errorMap = new HashMap<>();
				errorMap.put("error", httpResponse.getResponse());
				response.setError(errorMap);
			}
			logger.debug(() -> "Request failed");
		}
		if (httpResponse.getHeaders() != null) {
			response.setHeaders(httpResponse.getHeaders());
		}
	}

	/**
	 * Close failures are logged, not thrown; the field keeps its reference.
	 */
	public void close() {
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				logger.error(() -> "Request executor close failed with " + e.getMessage());
			}
		}
	}

	/**
	 * Reads the "error" entry. A nested map yields "<status> <code> : <message>", for example "429
	 * TooManyRequests : Slow down". Any other value is appended as text, which gives "null" when
	 * the entry is absent. A missing error map or any other failure gives an empty string.
	 */
	public static <T> String getErrorMessage(HttpResponse<T> response) {
		StringBuilder errorBuilder = new StringBuilder();
		if (response != null) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> errorMap = response.getError();
				Object errorDetails = errorMap.get("error");
				if (errorDetails instanceof Map) {
					errorBuilder
							.append(response.getResponseCode() + " "
									+ ((Map<String, Object>) errorDetails).get("code"))
							.append(" : " + ((Map<String, Object>) errorDetails).get("message"));
				} else {
					errorBuilder.append(errorDetails);
				}
			} catch (Exception ex) {
				logger.debug(() -> "Failed to read error details from response " + ex.getMessage());
			}
		}
		return errorBuilder.toString();
	}

	static {
		// Header name looked up in getRetryInterval to choose between the server's wait and
		// backoff.
		HEADER_RETRY_AFTER = "Retry-After";
	}

}
