// Stand-in for the connectors' shared library: the credentials of the JWT-assertion grant (claims, header, signing key).
package connector.common.oauth2.common.credentials;

import java.util.Map;

/** What a signed JWT assertion is built from. */
public class JwtGrantCredentials extends Credentials {

    private final String issuer;
    private final String audience;
    private final String subject;
    private final String expiry;
    private final String privateKey;
    private final String privateKeyPassword;
    private final Map<String, String> header;
    private final Map<String, String> payload;

    /**
     * @param expiry             lifetime of the assertion in minutes, counted from its signing
     * @param privateKey         PKCS#8 RSA key, PEM or bare base64, encrypted or not
     * @param privateKeyPassword password of an encrypted key
     * @param header             JWT header entries (alg, typ, x5t...)
     * @param payload            further claims besides iss, aud, sub and exp
     */
    public JwtGrantCredentials(String clientId, String clientSecret, String issuer, String audience, String subject,
            String expiry, String privateKey, String privateKeyPassword, Map<String, String> header,
            Map<String, String> payload) {
        super(clientId, clientSecret);
        this.issuer = issuer;
        this.audience = audience;
        this.subject = subject;
        this.expiry = expiry;
        this.privateKey = privateKey;
        this.privateKeyPassword = privateKeyPassword;
        this.header = header;
        this.payload = payload;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAudience() {
        return audience;
    }

    public String getSubject() {
        return subject;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Map<String, String> getPayload() {
        return payload;
    }
}
