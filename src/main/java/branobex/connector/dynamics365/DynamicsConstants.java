package branobex.connector.dynamics365;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Constants shared by the CRM connector's services. */
public class DynamicsConstants {

	/** The HTTP methods of the web API calls; the names are those of the HTTP client's request types. */
	public enum HttpMethod {
		GET, POST, PUT, PATCH, DELETE
	}

	/** Answers that are retried: a refused token (fetched anew before the retry), throttling and unavailable service. */
	public static final List<Integer> RETRYABLE_CODES = Collections.unmodifiableList(Arrays.asList(401, 429, 500, 502, 503, 504));
}
