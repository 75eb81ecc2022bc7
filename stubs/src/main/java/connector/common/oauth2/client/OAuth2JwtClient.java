// Stand-in for the connectors' shared library: the OAuth2 token client of the JWT-assertion grant and its builder.
package connector.common.oauth2.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.google.gson.Gson;

import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;

/**
 * The JWT-assertion grant (RFC 7523): the token request carries a JWT signed with the client's
 * RSA key (RS256). The client it builds is a {@link BaseTokenClient}.
 */
public final class OAuth2JwtClient {

    private OAuth2JwtClient() {
    }

    public static class OAuth2JwtBuilder extends BaseTokenClient.OAuth2TokenClientBuilder {

        private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
        /** Claims holding a time in seconds since the epoch, written as JSON numbers. */
        private static final String[] TIME_CLAIMS = { "iat", "nbf", "exp" };

        public OAuth2JwtBuilder(boolean forceRefresh) {
            super(forceRefresh);
        }

        /** Puts grant_type and the signed assertion in, then the credentials and added parameters. */
        @Override
        protected void build() throws Exception {
            if (!(credentials instanceof JwtGrantCredentials)) {
                throw new IllegalStateException("The JWT grant needs JwtGrantCredentials");
            }
            requestParams.put("grant_type", JWT_BEARER);
            requestParams.put("assertion", constructJWTAssertion((JwtGrantCredentials) credentials));
            super.build();
        }

        /**
         * Signs header.payload with the credentials' private key (RS256) and returns the compact
         * JWT. The payload holds iss, sub, aud, exp (now plus the credentials' expiry in
         * minutes), the credentials' further claims, and a random jti when none is given.
         */
        protected String constructJWTAssertion(JwtGrantCredentials credentials) throws Exception {
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            if (credentials.getHeader() != null) {
                header.putAll(credentials.getHeader());
            }
            if (!"RS256".equals(header.get("alg"))) {
                throw new IllegalArgumentException("Only RS256 signing is supported, not " + header.get("alg"));
            }

            long now = System.currentTimeMillis() / 1000;
            Map<String, Object> payload = new LinkedHashMap<>();
            putIfSet(payload, "iss", credentials.getIssuer());
            putIfSet(payload, "sub", credentials.getSubject());
            putIfSet(payload, "aud", credentials.getAudience());
            if (credentials.getExpiry() == null) {
                throw new IllegalArgumentException("No expiry given for the JWT assertion");
            }
            payload.put("exp", now + 60L * Long.parseLong(credentials.getExpiry().trim()));
            if (credentials.getPayload() != null) {
                payload.putAll(credentials.getPayload());
            }
            payload.putIfAbsent("jti", UUID.randomUUID().toString());
            for (String claim : TIME_CLAIMS) {
                if (payload.get(claim) instanceof String) {
                    payload.put(claim, Long.valueOf(((String) payload.get(claim)).trim()));
                }
            }

            Gson gson = new Gson();
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String signingInput = base64.encodeToString(gson.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(readPrivateKey(credentials.getPrivateKey(), credentials.getPrivateKeyPassword()));
            signer.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + base64.encodeToString(signer.sign());
        }

        private static void putIfSet(Map<String, Object> claims, String name, String value) {
            if (value != null) {
                claims.put(name, value);
            }
        }

        /** Reads a PKCS#8 RSA key, PEM or bare base64, decrypting it with the password when encrypted. */
        private static PrivateKey readPrivateKey(String key, String password) throws GeneralSecurityException {
            if (key == null || key.trim().isEmpty()) {
                throw new IllegalArgumentException("No private key given");
            }
            if (key.contains("BEGIN RSA PRIVATE KEY")) {
                throw new IllegalArgumentException("PKCS#1 keys are not supported; give the key in PKCS#8 form");
            }
            byte[] der = Base64.getMimeDecoder().decode(key.replaceAll("-----[^-]*-----", ""));
            PKCS8EncodedKeySpec spec;
            EncryptedPrivateKeyInfo encrypted = null;
            try {
                encrypted = new EncryptedPrivateKeyInfo(der);
            } catch (IOException notEncrypted) {
                // a plain PKCS#8 key
            }
            if (encrypted == null) {
                spec = new PKCS8EncodedKeySpec(der);
            } else {
                if (password == null) {
                    throw new IllegalArgumentException("The private key is encrypted and no password was given");
                }
                // for PBES2 (openssl's default) the parameters name the real scheme, such as
                // PBEWithHmacSHA256AndAES_256
                String algorithm = "PBES2".equalsIgnoreCase(encrypted.getAlgName())
                        ? encrypted.getAlgParameters().toString() : encrypted.getAlgName();
                SecretKey secret = SecretKeyFactory.getInstance(algorithm)
                        .generateSecret(new PBEKeySpec(password.toCharArray()));
                Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.DECRYPT_MODE, secret, encrypted.getAlgParameters());
                spec = encrypted.getKeySpec(cipher);
            }
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        }
    }
}
