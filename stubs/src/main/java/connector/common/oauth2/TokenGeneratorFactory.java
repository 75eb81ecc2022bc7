// Stand-in for the connectors' shared library: fetches an OAuth2 token for the grant named in a parameter map.
package connector.common.oauth2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import connector.common.oauth2.common.token.OAuthToken;

public final class TokenGeneratorFactory {

    /** The first SAML assertion element of a WS-Trust answer, whatever its namespace prefix. */
    private static final Pattern SAML_ASSERTION =
            Pattern.compile("<((?:\\w+:)?)Assertion[\\s>].*?</\\1Assertion>", Pattern.DOTALL);

    private TokenGeneratorFactory() {
    }

    /**
     * Fetches a token from params "token_url" for the grant in params "grant_type":
     * CLIENT_CREDENTIALS, REFRESH_TOKEN (params "refresh_token") or SAML_BEARER_ASSERTION (the
     * SOAP request params "saml_request_body" is first POSTed to params "saml_assertion_url" and
     * the SAML assertion of its answer is sent base64url-encoded). "client_id" and
     * "client_secret" are sent with every grant; the entries of the map under
     * "oauth_request_parameters" are added as form parameters and win over the grant's own.
     *
     * @return access_token, token_type, scope, expires_in (seconds, Long), expires_at (epoch
     *         milliseconds, Long), refresh_token when the endpoint gave one, and assertion (the
     *         SAML assertion sent) for the SAML grant
     */
    public static Map<String, Object> getTokenInfo(Map<String, Object> params) throws Exception {
        String grantType = (String) params.get("grant_type");
        BaseTokenClient.OAuth2TokenClientBuilder builder = new BaseTokenClient.OAuth2TokenClientBuilder(true);
        builder.setTokenUrl((String) params.get("token_url"));
        String assertion = null;
        if ("CLIENT_CREDENTIALS".equals(grantType)) {
            builder.addRequestParameter("grant_type", "client_credentials");
        } else if ("REFRESH_TOKEN".equals(grantType)) {
            builder.addRequestParameter("grant_type", "refresh_token");
            builder.addRequestParameter("refresh_token", (String) params.get("refresh_token"));
        } else if ("SAML_BEARER_ASSERTION".equals(grantType)) {
            assertion = fetchSamlAssertion((String) params.get("saml_assertion_url"),
                    (String) params.get("saml_request_body"));
            builder.addRequestParameter("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer");
            builder.addRequestParameter("assertion", assertion);
        } else {
            throw new IllegalArgumentException("Unsupported OAuth2 grant type: " + grantType);
        }
        builder.addRequestParameter("client_id", (String) params.get("client_id"));
        builder.addRequestParameter("client_secret", (String) params.get("client_secret"));
        Object extra = params.get("oauth_request_parameters");
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> param : ((Map<?, ?>) extra).entrySet()) {
                builder.addRequestParameter(String.valueOf(param.getKey()),
                        param.getValue() == null ? null : param.getValue().toString());
            }
        }

        OAuthToken token = builder.init().generateToken();
        Map<String, Object> tokenInfo = new HashMap<>();
        tokenInfo.put("access_token", token.getAccessToken());
        tokenInfo.put("token_type", token.getTokenType());
        tokenInfo.put("scope", token.getScope());
        tokenInfo.put("expires_in", token.getExpiresIn());
        tokenInfo.put("expires_at", token.getExpiresAt());
        if (token.getRefreshToken() != null) {
            tokenInfo.put("refresh_token", token.getRefreshToken());
        }
        if (assertion != null) {
            tokenInfo.put("assertion", assertion);
        }
        return tokenInfo;
    }

    /** POSTs the SOAP request and returns the assertion of the answer, base64url-encoded. */
    private static String fetchSamlAssertion(String url, String soapRequest) throws Exception {
        String answer = BaseTokenClient.post(url, "application/soap+xml; charset=utf-8", soapRequest,
                "SAML assertion request");
        Matcher assertion = SAML_ASSERTION.matcher(answer == null ? "" : answer);
        if (!assertion.find()) {
            throw new IllegalStateException("No SAML assertion in the answer from " + url + ": " + answer);
        }
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(assertion.group().getBytes(StandardCharsets.UTF_8));
    }
}
