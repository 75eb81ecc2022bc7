/*
 * Holds the SharePoint Online connector's authentication, crawl and IQService settings as a
 * mutable bean, and derives the OAuth token URL from them. Callers fill the fields through setters
 * and then call setTokenURL. That call reads grantType, sharepointDomain and tokenEndpoint as they
 * are at that moment and stores the result, so those must be set first; getTokenURL returns null
 * until it runs. toString masks the secrets it prints, and hashCode covers only part of the
 * fields.
 */
package branobex.connector.sharepointonline.sharepointauthentication;

import connector.common.Util;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.List;

@Untraced
public class ApplicationConfigurationDetails {
		//Authentication details
	    private String clientID;
	    private String clientSecret;
	    private String sharepointDomain;
	    /**
	     * Must equal one of the four cases in setTokenURL or that method throws; a null value
	     * makes the switch throw NullPointerException.
	     */
	    private String grantType = "CLIENT_CREDENTIALS";
	    /**
	     * Defaults to 0 unless set.
	     */
	    private int pageSize;
	    private boolean allSites = true;
	    /**
	     * The three lists start empty, not null; their setters store the caller's reference as
	     * given, so a null argument later prints as "null" in toString and hashes as 0.
	     */
	    private List<String> includeSites = new ArrayList<String>();
	    private List<String> excludeSites = new ArrayList<String>();
	    private List<String> userExclusionList = new ArrayList<String>();
	    /**
	     * toString prints this flag under the label skipDomainGroups.
	     */
	    private boolean domainGroups;
	    /**
	     * rowLimit, queryTimeout and poolSize carry non-zero defaults; a caller that never sets
	     * them still gets 450, 60000 and 5.
	     */
	    private int rowLimit = 450;
	    private String siteCollectionFilter;
	    private int queryTimeout = 60000;
	    private int poolSize = 5;
	    private String iqServiceHost;
	    private int iqServicePort;
	    private String iqServiceUser;
	    private String iqServicePassword;
	    private boolean useTLSForIQService;
	    
	    /*
	     * Private key and its password
	     */
	    private String privateKey;
	    private String privateKeyPassword;
	    
	    /*
	     * Client certificate
	     */
	    private String certificate;
	    
	    private String authURL;
	    
	    /*
	     * Service account credentials
	     */
	    private String username;
	    private String password;
	    /**
	     * Capitalised field name; setRefreshToken assigns it without "this." because its parameter
	     * name differs in case.
	     */
	    private String RefreshToken;
	    
	    /*
	     * SAML bearer assertion request
	     */
	    private String samlRequest;
	    
	    /*
	     * Token URL, built from the grant type, used in retrieving the access token
	     */
	    private String tokenURL;
	    
	    /*
	     * AD tenant id
	     */
	    private String tenantId;
	    
	    /*
	     * Resource tenant id
	     */
	    private String resourceTenantId;
			
		/*
		*Max retry count
		*/
	    private int maxRetryCount;
		
		/*
		*Base URL of the token endpoint; the Azure default is used when empty
		*/
		private String tokenEndpoint;
	    
	    public ApplicationConfigurationDetails() {
		}

		public String getClientID() {
			return clientID;
		}

		public void setClientID(String clientID) {
			this.clientID = clientID;
		}

		@SensitiveTraceReturn
		public String getClientSecret() {
			return clientSecret;
		}

		public void setClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
		}

		public String getSharepointDomain() {
			return sharepointDomain;
		}

		public void setSharepointDomain(String sharepointDomain) {
			this.sharepointDomain = sharepointDomain;
		}

		public String getGrantType() {
			return grantType;
		}

		public void setGrantType(String grantType) {
			this.grantType = grantType;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public boolean isAllSites() {
			return allSites;
		}

		public void setAllSites(boolean allSites) {
			this.allSites = allSites;
		}

		public List<String> getIncludeSites() {
			return includeSites;
		}

		public void setIncludeSites(List<String> includeSites) {
			this.includeSites = includeSites;
		}

		public List<String> getExcludeSites() {
			return excludeSites;
		}

		public void setExcludeSites(List<String> excludeSites) {
			this.excludeSites = excludeSites;
		}

		public List<String> getUserExclusionList() {
			return userExclusionList;
		}

		public void setUserExclusionList(List<String> userExclusionList) {
			this.userExclusionList = userExclusionList;
		}

		public boolean isDomainGroups() {
			return domainGroups;
		}

		public void setDomainGroups(boolean domainGroups) {
			this.domainGroups = domainGroups;
		}

		public int getRowLimit() {
			return rowLimit;
		}

		public void setRowLimit(int rowLimit) {
			this.rowLimit = rowLimit;
		}

		public String getSiteCollectionFilter() {
			return siteCollectionFilter;
		}

		public void setSiteCollectionFilter(String siteCollectionFilter) {
			this.siteCollectionFilter = siteCollectionFilter;
		}

		public int getQueryTimeout() {
			return queryTimeout;
		}

		public void setQueryTimeout(int queryTimeout) {
			this.queryTimeout = queryTimeout;
		}

		public int getPoolSize() {
			return poolSize;
		}

		public void setPoolSize(int poolSize) {
			this.poolSize = poolSize;
		}

		public String getIqServiceHost() {
			return iqServiceHost;
		}

		public void setIqServiceHost(String iqServiceHost) {
			this.iqServiceHost = iqServiceHost;
		}

		public int getIqServicePort() {
			return iqServicePort;
		}

		public void setIqServicePort(int iqServicePort) {
			this.iqServicePort = iqServicePort;
		}

		public String getIqServiceUser() {
			return iqServiceUser;
		}

		public void setIqServiceUser(String iqServiceUser) {
			this.iqServiceUser = iqServiceUser;
		}

		public String getIqServicePassword() {
			return iqServicePassword;
		}

		public void setIqServicePassword(String iqServicePassword) {
			this.iqServicePassword = iqServicePassword;
		}
		
		public boolean isUseTLSForIQService() {
			return useTLSForIQService;
		}

		public void setUseTLSForIQService(boolean useTLSForIQService) {
			this.useTLSForIQService = useTLSForIQService;
		}
		
		@SensitiveTraceReturn
		public String getRefreshToken() {
			return RefreshToken;
		}

		public void setRefreshToken(String refreshToken) {
			RefreshToken = refreshToken;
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

		public String getCertificate() {
			return certificate;
		}

		public void setCertificate(String certificate) {
			this.certificate = certificate;
		}
		
		public String getAuthURL() {
			return authURL;
		}

		public void setAuthURL(String authURL) {
			this.authURL = authURL;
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

		public int getMaxRetryCount() {
			return maxRetryCount;
		}

		public void setMaxRetryCount(int maxRetryCount) {
			this.maxRetryCount = maxRetryCount;
		}
		
		public String getTokenEndpoint() {
			return tokenEndpoint;
		}

		public void setTokenEndpoint(String tokenEndpoint) {
			this.tokenEndpoint = tokenEndpoint;
		}
		
		public String getTokenURL() {
			return tokenURL;
		}

		/**
		 * The parameter is a tenant id, not a URL, and only the CLIENT_CREDENTIALS and
		 * CERTIFICATE_CREDENTIALS cases use it. On an unknown grant type it throws before
		 * assigning, so tokenURL keeps its previous value.
		 */
		public void setTokenURL(String tenantId) throws Exception {
			switch(grantType)
			{
				case "CLIENT_CREDENTIALS" :
					// With tenantId "abc" and no tokenEndpoint set, this yields the default
					// access-control host followed by "/abc/tokens/OAuth/2".
					tokenURL = getAzureACSTokenURL(tenantId);
					break;
				case "REFRESH_TOKEN" :
				case "SAML_BEARER_ASSERTION" :
					// The tenant is taken from the domain instead of the parameter:
					// "example.sharepoint.com" becomes "example.onmicrosoft.com", giving the
					// default login host followed by "/example.onmicrosoft.com/oauth2/v2.0/token".
					// A null sharepointDomain throws NullPointerException here.
					tokenURL = getAzureADTokenURL(sharepointDomain.replace("sharepoint.com","onmicrosoft.com"));
					break;
				case "CERTIFICATE_CREDENTIALS" :
					// Same endpoint shape as the refresh and SAML cases, but the path segment is
					// the tenant id passed in.
					tokenURL = getAzureADTokenURL(tenantId);
					break;
				default :
					// The message carries the "error_spo_invalid_grant_type" key followed by the
					// rejected value, e.g. "error_spo_invalid_grant_type: PASSWORD".
					throw new Exception("error_spo_invalid_grant_type: "+ grantType);
			}
		}

		@Override
		public String toString() {
			// clientSecret, iqServicePassword and RefreshToken appear only as fixed asterisks. The
			// private key, certificate, username, password, tenant ids, token URLs and retry count
			// are left out of the string entirely.
			return "ApplicationConfigurationDetails [clientID=" + clientID + ", clientSecret=****, sharepointDomain="
					+ sharepointDomain + ", grantType=" + grantType + ", pageSize=" + pageSize + ", allSites="
					+ allSites + ", includeSites=" + includeSites + ", excludeSites=" + excludeSites
					+ ", userExclusionList=" + userExclusionList + ", skipDomainGroups=" + domainGroups
					+ ", rowLimit=" + rowLimit + ", siteCollectionFilter=" + siteCollectionFilter
					+ ", queryTimeout=" + queryTimeout + ", poolSize=" + poolSize + ", iqServiceHost="
					+ iqServiceHost + ", iqServicePort=" + iqServicePort + ", iqServiceUser=" + iqServiceUser
					+ ", iqServicePassword=*********, useTLSForIQService=" + useTLSForIQService + ", RefreshToken=*******]";
		}

		@Override
		public int hashCode() {
			// Each step multiplies the running value by 31 and adds the next field's hash; null
			// fields add 0 and booleans add 1231 or 1237.
			final int prime = 31;
			int result = 1;
			// Only the fields up to useTLSForIQService plus RefreshToken take part. Two instances
			// that differ only in, say, privateKey or tenantId hash alike.
			result = prime * result + ((RefreshToken == null) ? 0 : RefreshToken.hashCode());
			result = prime * result + (allSites ? 1231 : 1237);
			result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
			result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
			// List hashes depend on their elements, so adding a site to a stored list changes this
			// object's hash. An instance kept in a hash-based collection must not have its lists
			// mutated.
			result = prime * result + ((excludeSites == null) ? 0 : excludeSites.hashCode());
			result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
			result = prime * result + ((includeSites == null) ? 0 : includeSites.hashCode());
			result = prime * result + ((iqServiceHost == null) ? 0 : iqServiceHost.hashCode());
			result = prime * result + ((iqServicePassword == null) ? 0 : iqServicePassword.hashCode());
			result = prime * result + iqServicePort;
			result = prime * result + ((iqServiceUser == null) ? 0 : iqServiceUser.hashCode());
			result = prime * result + pageSize;
			result = prime * result + poolSize;
			result = prime * result + queryTimeout;
			result = prime * result + rowLimit;
			result = prime * result + ((sharepointDomain == null) ? 0 : sharepointDomain.hashCode());
			result = prime * result + ((siteCollectionFilter == null) ? 0 : siteCollectionFilter.hashCode());
			result = prime * result + (domainGroups ? 1231 : 1237);
			result = prime * result + (useTLSForIQService ? 1231 : 1237);
			result = prime * result + ((userExclusionList == null) ? 0 : userExclusionList.hashCode());
			return result;
		}
		
		private String getAzureACSTokenURL(String tenantId) {
			// A null or empty tokenEndpoint, as judged by Util.isNullOrEmpty, falls back to the
			// built-in access-control host; the local variable shadows the field of the same name.
			String tokenEndpoint = Util.isNullOrEmpty(getTokenEndpoint()) ? "https://accounts.accesscontrol.windows.net" : getTokenEndpoint();
			// Only one trailing slash is removed, so "host/" becomes "host" but "host//" becomes
			// "host/", which leaves a doubled slash in the result.
			if(tokenEndpoint.endsWith("/")){
				tokenEndpoint = tokenEndpoint.substring(0, tokenEndpoint.length() - 1);
			}
			return String.format("%s/%s/tokens/OAuth/2", tokenEndpoint, tenantId);
		} 

		/**
		 * tenantIdentifier is either a tenant id or an onmicrosoft.com domain, depending on which
		 * setTokenURL case calls this.
		 */
		private String getAzureADTokenURL(String tenantIdentifier) {
			// The same fallback and slash trimming as the access-control variant, but with the
			// login host and the v2.0 token path.
			String tokenEndpoint = Util.isNullOrEmpty(getTokenEndpoint()) ? "https://login.microsoftonline.com" : getTokenEndpoint();			
			if(tokenEndpoint.endsWith("/")){
				tokenEndpoint = tokenEndpoint.substring(0, tokenEndpoint.length() - 1);
			}
			return String.format("%s/%s/oauth2/v2.0/token", tokenEndpoint, tenantIdentifier);
		} 
}
