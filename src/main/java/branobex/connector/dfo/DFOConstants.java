package branobex.connector.dfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import branobex.connector.dynamics365.DynamicsConstants;

/** Constants of the Finance and Operations connector's data access and aggregation. */
public class DFOConstants {

	/** The HTTP methods of the OData calls; the names are those of the HTTP client's request types. */
	public enum HttpMethod {
		GET, POST, PATCH, DELETE
	}

	/** Answers that are retried: the same as for the other Dynamics web API. */
	public static final List<Integer> RETRYABLE_CODES = DynamicsConstants.RETRYABLE_CODES;

	/** A LegalEntity row must carry its key and its name (the organization role's display name). */
	public static final List<String> LEGAL_ENTITY_REQUIRED_ATTRIBUTES = Collections
			.unmodifiableList(Arrays.asList("LegalEntityId", "Name"));

	/** A SecurityRole row must carry its key and its name. */
	public static final List<String> SECURITY_ROLE_REQUIRED_ATTRIBUTES = Collections
			.unmodifiableList(Arrays.asList("SecurityRoleIdentifier", "SecurityRoleName"));

	/** A SystemUser row must carry its key and its enabled flag (the account's disabled state). */
	public static final List<String> SYSTEM_USER_REQUIRED_ATTRIBUTES = Collections
			.unmodifiableList(Arrays.asList("UserID", "Enabled"));
}
