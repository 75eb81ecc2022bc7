package branobex.connector.microsoft.rest.objects.v1;

import java.util.List;
import java.util.Map;

/**
 * One REST call as the request executors send it: method, URL, body (or query) parameters,
 * request headers, whether the parameters go form-encoded, and how it is retried.
 *
 * @param <T> the type the caller reads the answer as; the parameters are of any type (a map,
 *            a model object, text)
 */
public class HttpRequest<T> {

	private String type;
	private String url;
	private Object params;
	private Map<String, String> requestProperties;
	private boolean encodingNeeded;
	private List<Integer> successCodes;
	private List<Integer> retryCodes;
	private List<String> retryErrorMessage;
	private int maxRetryCount;

	public HttpRequest(String type, String url) {
		this(type, url, null);
	}

	public HttpRequest(String type, String url, Object params) {
		this(type, url, params, null, false);
	}

	public HttpRequest(String type, String url, Object params, Map<String, String> requestProperties, boolean encodingNeeded) {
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

	public void setUrl(String url) {
		this.url = url;
	}

	public Object getParams() {
		return params;
	}

	public void setParams(Object params) {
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
