package branobex.connector.microsoft.rest.objects.v1;

import java.util.List;
import java.util.Map;

/**
 * One REST call as the request executors send it: method, URL, body (or query) parameters,
 * request headers, whether the parameters go form-encoded, and how it is retried.
 *
 * @param <T> the type of the parameters
 */
public class HttpRequest<T> {

	private String type;
	private String url;
	private T params;
	private Map<String, String> requestProperties;
	private boolean encodingNeeded;
	private List<Integer> successCodes;
	private List<Integer> retryCodes;
	private List<String> retryErrorMessage;
	private int maxRetryCount;

	public HttpRequest(String type, String url) {
		this(type, url, null);
	}

	public HttpRequest(String type, String url, T params) {
		this(type, url, params, null, false);
	}

	public HttpRequest(String type, String url, T params, Map<String, String> requestProperties, boolean encodingNeeded) {
		this.type = type;
		this.url = url;
		this.params = params;
		this.requestProperties = requestProperties;
		this.encodingNeeded = encodingNeeded;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public T getParams() {
		return params;
	}

	public void setParams(T params) {
		this.params = params;
	}

	public Map<String, String> getRequestProperties() {
		return requestProperties;
	}

	public void setRequestProperties(Map<String, String> requestProperties) {
		this.requestProperties = requestProperties;
	}

	public boolean isEncodingNeeded() {
		return encodingNeeded;
	}

	public List<Integer> getSuccessCodes() {
		return successCodes;
	}

	public List<Integer> getRetryCodes() {
		return retryCodes;
	}

	public void setRetryCodes(List<Integer> retryCodes) {
		this.retryCodes = retryCodes;
	}

	public List<String> getRetryErrorMessage() {
		return retryErrorMessage;
	}

	public void setRetryErrorMessage(List<String> retryErrorMessage) {
		this.retryErrorMessage = retryErrorMessage;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}
}
