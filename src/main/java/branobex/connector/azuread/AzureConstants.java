package branobex.connector.azuread;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Constants shared by the cloud-directory connector and its REST services. */
public class AzureConstants {

	/** The HTTP methods of the REST calls; the names are those of the HTTP client's request types. */
	public enum HttpMethod {
		GET, POST, PUT, PATCH, DELETE
	}

	/** The REST APIs a token is asked for; the string form is the key of the API's settings. */
	public enum RessourceAPI {
		MS_GRAPH_API("msGraph"), AZURE_AD_API("azureADGraph"), RESOURCE_MANAGEMENT_API("managementAPI");

		private final String key;

		RessourceAPI(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/** Group kinds a create request can name in groupTypes besides Security and Office365; the string form is the value given. */
	public enum GroupTypes {
		DISTRIBUTION_LIST("Distribution");

		private final String value;

		GroupTypes(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** Answers that are retried when a request names no retry codes of its own: throttling and unavailable service. */
	public static final List<Integer> defaultRetryCodes = Collections.unmodifiableList(Arrays.asList(429, 500, 502, 503, 504));
}
