/*
 * Holds the settings of one OAuth2 token request as plain mutable properties and compares them by
 * value. Every field is set only through its setter and read back unchanged through its getter;
 * nothing is checked or defaulted here, so which fields matter depends on the grant type the
 * caller sets. equals and hashCode both cover all seventeen fields, the secrets and caeFlag
 * included, so two instances built from the same configuration are equal and hash alike.
 */
package branobex.connector.azuread.oauth.client;

import java.util.Objects;

/**
 * The settings an OAuth2 token client needs for one grant. Two details with the same values are
 * equal, so a token cached for one set of settings is found again for the same settings.
 */
public class OAuthConfigurationDetails {

	/**
	 * Every reference field starts as null until its setter is called; a grant that needs none of
	 * a field simply leaves it null.
	 */
	private String clientID;
	private String clientSecret;
	private String tokenURL;
	private String authURL;
	private String scope;
	/**
	 * Held as text and compared exactly, so "client_credentials" and "CLIENT_CREDENTIALS" make two
	 * unequal details.
	 */
	private String grantType;
	private String username;
	private String password;
	private String refreshToken;
	private String certificate;
	private String privateKey;
	private String privateKeyPassword;
	private String samlRequest;
	private String tenantId;
	private String resourceTenantId;
	private String domain;
	/**
	 * A primitive, so it starts as false and an unset flag equals one set to false.
	 */
	private boolean caeFlag;

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getTokenURL() {
		return tokenURL;
	}

	public void setTokenURL(String tokenURL) {
		this.tokenURL = tokenURL;
	}

	public String getAuthURL() {
		return authURL;
	}

	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}

	public String getSamlRequest() {
		return samlRequest;
	}

	public void setSamlRequest(String samlRequest) {
		this.samlRequest = samlRequest;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getResourceTenantId() {
		return resourceTenantId;
	}

	public void setResourceTenantId(String resourceTenantId) {
		this.resourceTenantId = resourceTenantId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean getCaeFlag() {
		return caeFlag;
	}

	public void setCaeFlag(boolean caeFlag) {
		this.caeFlag = caeFlag;
	}

	/**
	 * Value equality over mutable fields: calling a setter after an instance has been used as a
	 * hash map key changes its hash, and the entry is no longer found under it.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Rejects null too, since null is never an instance; subclasses are accepted.
		if (!(o instanceof OAuthConfigurationDetails)) {
			return false;
		}
		OAuthConfigurationDetails other = (OAuthConfigurationDetails) o;
		// Objects.equals counts two nulls as equal, so an unset field matches only another unset
		// field; a scope of null and a scope of "" make the two details unequal.
		return Objects.equals(clientID, other.clientID)
				&& Objects.equals(clientSecret, other.clientSecret)
				&& Objects.equals(tokenURL, other.tokenURL)
				&& Objects.equals(authURL, other.authURL)
				&& Objects.equals(scope, other.scope)
				&& Objects.equals(grantType, other.grantType)
				&& Objects.equals(username, other.username)
				&& Objects.equals(password, other.password)
				&& Objects.equals(refreshToken, other.refreshToken)
				&& Objects.equals(certificate, other.certificate)
				&& Objects.equals(privateKey, other.privateKey)
				&& Objects.equals(privateKeyPassword, other.privateKeyPassword)
				&& Objects.equals(samlRequest, other.samlRequest)
				&& Objects.equals(tenantId, other.tenantId)
				&& Objects.equals(resourceTenantId, other.resourceTenantId)
				&& Objects.equals(domain, other.domain)
				&& caeFlag == other.caeFlag;
	}

	/**
	 * Must stay in step with equals: a field added to one of the two has to be added to the other,
	 * or equal details could hash differently.
	 */
	@Override
	public int hashCode() {
		// Objects.hash boxes caeFlag and hashes the seventeen values in this order, null counting
		// as zero.
		return Objects.hash(clientID, clientSecret, tokenURL, authURL, scope, grantType, username, password, refreshToken, certificate, privateKey, privateKeyPassword, samlRequest, tenantId, resourceTenantId, domain, caeFlag);
	}
}
