/*
 * Holds the connection settings shared by services: OAuth configuration details, a base
 * environment URL, a page size, a grant type and an access token manager. The constructor sets all
 * five, and public setters can replace them later. getHttpExecutor builds an HttpRequestExecutor
 * around whichever token manager is current when it is called.
 */
package branobex.connector.dfo.services;

import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;

public abstract class DFOBaseService {

	private AccessTokenManager tokenManager;
	private String baseEnvironmentURL;
	/**
	 * Stored as given with no range check, so zero or negative values pass through.
	 */
	private int pageSize;
	private OAuthConfigurationDetails oauthConfigurationDetails;
	private String grantType;

	public DFOBaseService(OAuthConfigurationDetails oauthConfigurationDetails, String baseEnvironmentURL, int pageSize, String grantType, AccessTokenManager tokenManager) {
		this.tokenManager = null;
		this.baseEnvironmentURL = "";
		this.pageSize = 0;
		this.oauthConfigurationDetails = null;
		this.grantType = "";
		// Values are assigned through the public setters, so a subclass overriding a setter has it
		// run during this constructor.
		this.setBaseEnvironmentURL(baseEnvironmentURL);
		this.setPageSize(pageSize);
		this.setOauthConfigurationDetails(oauthConfigurationDetails);
		this.setGrantType(grantType);
		this.setTokenManager(tokenManager);
	}

	public AccessTokenManager getTokenManager() {
		return this.tokenManager;
	}

	public void setTokenManager(AccessTokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	public String getBaseEnvironmentURL() {
		return this.baseEnvironmentURL;
	}

	public void setBaseEnvironmentURL(String baseEnvironmentURL) {
		this.baseEnvironmentURL = baseEnvironmentURL;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public OAuthConfigurationDetails getOauthConfigurationDetails() {
		return this.oauthConfigurationDetails;
	}

	public void setOauthConfigurationDetails(OAuthConfigurationDetails oauthConfigurationDetails) {
		this.oauthConfigurationDetails = oauthConfigurationDetails;
	}

	public String getGrantType() {
		return this.grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	/**
	 * Each call creates a new executor, so a token manager set later reaches only executors made
	 * after that.
	 */
	public HttpRequestExecutor getHttpExecutor() {
		return new HttpRequestExecutor(this.getTokenManager());
	}

}
