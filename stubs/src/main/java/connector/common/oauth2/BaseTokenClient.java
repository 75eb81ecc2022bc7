// Stand-in for the connectors' shared library: the OAuth2 token client and its builder.
package connector.common.oauth2;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.token.OAuthToken;

/**
 * Asks a token endpoint for a token: one form POST (application/x-www-form-urlencoded) of the
 * parameters its builder put together.
 */
public class BaseTokenClient {

    private final String tokenUrl;
    private final Map<String, String> requestParams;
    private final boolean forceRefresh;
    private OAuthToken token;

    protected BaseTokenClient(String tokenUrl, Map<String, String> requestParams, boolean forceRefresh) {
        this.tokenUrl = tokenUrl;
        this.requestParams = requestParams;
        this.forceRefresh = forceRefresh;
    }

    /** True when no token was fetched yet, the last one has expired, or a refresh was forced. */
    public boolean needsRefresh() {
        return forceRefresh || token == null
                || (token.getExpiresAt() != null && System.currentTimeMillis() >= token.getExpiresAt());
    }

    /** The token fetched last, or null before the first fetch. */
    public OAuthToken getToken() {
        return token;
    }

    /**
     * Fetches a new token. A refused or failed request throws an IOException whose message holds
     * the endpoint's answer and whose cause is the HttpException.
     */
    public OAuthToken generateToken() throws Exception {
        String body = post(tokenUrl, "application/x-www-form-urlencoded", toForm(requestParams), "Token request");
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Token response from " + tokenUrl + " is not a JSON object: " + body, e);
        }
        String accessToken = text(json, "access_token");
        if (accessToken == null) {
            throw new IOException("Token response from " + tokenUrl + " holds no access_token: " + body);
        }
        String expiresIn = text(json, "expires_in");
        token = new OAuthToken(accessToken, text(json, "token_type"), text(json, "scope"),
                text(json, "refresh_token"), expiresIn == null ? null : Long.valueOf(expiresIn.trim()));
        return token;
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String toForm(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * POSTs a body and returns the answer of a 2xx response. Any other outcome throws an
     * IOException carrying the answer (or the failure) in its message and the HttpException as
     * its cause.
     */
    static String post(String url, String contentType, String body, String what) throws IOException {
        URL target = new URL(url);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Accept", "application/json");
        try (HttpClientWrapper client = HttpClientWrapper.configure(target.getHost(), target.getPort(), false, null,
                null, null)) {
            return client.execute(new HttpRequestWrapper(HttpRequestWrapper.Type.POST, url, headers, body,
                    new String[] { "2*" })).getResponse();
        } catch (HttpException e) {
            throw new IOException(what + " to " + url + " failed"
                    + (e.getErrorCode() == 0 ? "" : " with status " + e.getErrorCode()) + ": " + e.getMessage(), e);
        }
    }

    /** Puts the token request together; a grant's builder adds its own parameters in build(). */
    public static class OAuth2TokenClientBuilder {

        /** The form parameters of the token request, filled by build(). */
        protected Map<String, String> requestParams = new LinkedHashMap<>();
        protected Credentials credentials;
        private final Map<String, String> extraParams = new LinkedHashMap<>();
        private final boolean forceRefresh;
        private String tokenUrl;

        /** @param forceRefresh whether the client must fetch a new token even while one is valid */
        public OAuth2TokenClientBuilder(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        public void setOAuthCredentials(Credentials credentials) {
            this.credentials = credentials;
        }

        public void setTokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
        }

        /** Adds a form parameter; it overrides one of the same name that build() puts in. */
        public void addRequestParameter(String name, String value) {
            extraParams.put(name, value);
        }

        /** Puts the client's credentials and the added parameters into requestParams. */
        protected void build() throws Exception {
            if (credentials != null) {
                requestParams.put("client_id", credentials.getClientId());
                requestParams.put("client_secret", credentials.getClientSecret());
            }
            requestParams.putAll(extraParams);
        }

        /** Builds the parameters and returns a client ready to fetch the token. */
        public BaseTokenClient init() throws Exception {
            if (tokenUrl == null || tokenUrl.isEmpty()) {
                throw new IllegalStateException("No token URL set");
            }
            requestParams.clear();
            build();
            return new BaseTokenClient(tokenUrl, new LinkedHashMap<>(requestParams), forceRefresh);
        }
    }
}
