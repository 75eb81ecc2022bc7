/*
 * Decodes an LDAP response control's value, a BER sequence, into a flag, a maximum return length
 * and a cookie, all parsed once in the constructor; the getters read a nonzero flag as more data
 * and an empty cookie as null.
 */
package branobex.connector.activedirectory.ldapcontrols;

import java.io.IOException;

import javax.naming.ldap.BasicControl;

import branobex.connector.activedirectory.ldapcontrols.encoder.BerDecoder;

/**
 * A control to determine if there is more data and to aid with the retrieval of
 * additional data.
 */
public final class DirSyncResponseControl extends BasicControl {
private static final long serialVersionUID = -4497924817230713114L;
  public static final String OID = "1.2.840.113556.1.4.841";

  private int flag;
  private int maxReturnLength;
  private byte[] cookie;

  public DirSyncResponseControl(String paramString, boolean paramBoolean, byte[] paramArrayOfbyte)
      throws IOException {
    super(paramString, paramBoolean, paramArrayOfbyte);
    this.cookie = new byte[0];
    // A null or empty value skips parsing, leaving flag and length at zero and the cookie empty.
    if ((paramArrayOfbyte != null) && (paramArrayOfbyte.length > 0)) {
      BerDecoder localBerDecoder = new BerDecoder(paramArrayOfbyte, 0, paramArrayOfbyte.length);
      localBerDecoder.parseSeq(null);
      this.flag = localBerDecoder.parseInt();
      this.maxReturnLength = localBerDecoder.parseInt();
      // The parse calls must run in this order to match the encoded sequence: two integers, then
      // the cookie.
      this.cookie = localBerDecoder.parseOctetString(4, null);
    }
  }

  public int getFlag() {
    return this.flag;
  }

  public boolean hasMoreData() {
    return this.flag != 0;
  }

  public int getMaxReturnLength() {
    return this.maxReturnLength;
  }

  public byte[] getCookie() {
    return this.cookie.length == 0 ? null : this.cookie;
  }
}
