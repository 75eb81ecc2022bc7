package branobex.connector.microsoft.rest.service;

import branobex.connector.microsoft.rest.objects.v1.AccessToken;

/** Supplies the bearer token that the request executors put on each call. */
public interface TokenProvider {

	AccessToken getAccessToken() throws Exception;

	/** Forgets the current token, so that the next call asks for a new one. */
	default void invalidateToken() {
	}
}
