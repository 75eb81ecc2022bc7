package branobex.connector.activedirectory.ldapcontrols;

import java.io.IOException;

import javax.naming.ldap.BasicControl;

import branobex.connector.activedirectory.ldapcontrols.encoder.BerEncoder;

/**
 * Request control for an Active Directory DirSync search, which returns the objects changed since
 * the state a cookie describes. Its value is one BER sequence: the flags, the maximum number of
 * bytes of attribute data to return, and the cookie from the last response (empty for a first,
 * full read). The server answers with a DirSyncResponseControl holding the next cookie.
 */
public final class DirSyncControl extends BasicControl {

    private static final long serialVersionUID = 6103617285624718212L;

    public static final String OID = "1.2.840.113556.1.4.841";

    /**
     * @param flags DirSync flags, e.g. 1 for object security or Integer.MIN_VALUE (0x80000000)
     *        for incremental values of linked attributes
     * @param maxAttributeCount upper limit for the attribute data the server returns per page
     * @param cookie the cookie of the previous response; null or empty starts from scratch
     * @param critical whether the server must refuse the search if it cannot honour the control
     */
    public DirSyncControl(int flags, int maxAttributeCount, byte[] cookie, boolean critical) throws IOException {
        super(OID, critical, null);
        BerEncoder encoder = new BerEncoder(64 + (cookie == null ? 0 : cookie.length));
        encoder.beginSeq(48);
        encoder.encodeInt(flags);
        encoder.encodeInt(maxAttributeCount);
        // Tag 4 is a BER OCTET STRING; a missing cookie is sent as an empty one.
        encoder.encodeOctetString(cookie, 4);
        encoder.endSeq();
        this.value = encoder.getTrimmedBuf();
    }
}
