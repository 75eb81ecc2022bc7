package branobex.connector.azuread.response;

/** The outcome of one REST call as ResponseProcessor gives it: the HTTP status and the parsed body. */
public class Response {

	private int responseCode;

	private Object response;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/** The parsed JSON body (a map), or null when the answer had none. */
	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}
}
