// Stand-in for the connectors' shared library: the token an OAuth2 token endpoint returns.
package connector.common.oauth2.common.token;

public class OAuthToken {

    private final String accessToken;
    private final String tokenType;
    private final String scope;
    private final String refreshToken;
    private final Long expiresIn;
    private final Long expiresAt;

    /**
     * @param expiresIn lifetime in seconds as the endpoint gave it, or null; the expiry time is
     *                  counted from now
     */
    public OAuthToken(String accessToken, String tokenType, String scope, String refreshToken, Long expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.scope = scope;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.expiresAt = expiresIn == null ? null : System.currentTimeMillis() + expiresIn * 1000L;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getScope() {
        return scope;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** Lifetime in seconds, or null when the endpoint gave none. */
    public Long getExpiresIn() {
        return expiresIn;
    }

    /** Expiry time in epoch milliseconds, or null when the endpoint gave no lifetime. */
    public Long getExpiresAt() {
        return expiresAt;
    }
}
