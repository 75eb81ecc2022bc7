package branobex.connector.activedirectory;

import java.io.Serializable;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.naming.ldap.Control;

import branobex.connector.GenericLDAPControl;

/**
 * A DN in the extended form that Active Directory returns when a search carries the extended DN
 * control, e.g. {@code <GUID=9f4c0a5e-...>;<SID=S-1-5-21-...>;CN=Jo,OU=People,DC=corp,DC=com}.
 * The parts in angle brackets are split off: the GUID is kept (as {UPPER-CASE}, the form of the
 * objectGUID identities), and what follows them is the plain
 * DN. A string without such parts is taken as a plain DN. A leading '+' or '-' (the marker of a
 * pending membership addition or removal in the delta cache) stays at the front of the DN.
 * <p>
 * Two instances are equal when their DNs are equal ignoring case and the spacing around the RDN
 * separators, whatever GUID they carry, so an instance built from a plain DN finds one built from
 * the extended form of the same DN in a map. Instances are serializable because they are kept as
 * keys and values of the membership cache.
 */
public class ExtendedDN implements Serializable {

    private static final long serialVersionUID = 4190771553163316205L;

    /** OID of the extended DN control. */
    private static final String EXTENDED_DN_OID = "1.2.840.113556.1.4.529";

    /**
     * Control value SEQUENCE { INTEGER 1 }: the GUID and SID parts come back as strings
     * (dashed GUID, S-1-5-... SID) rather than as hex.
     */
    private static final byte[] STRING_FORMAT_VALUE = {0x30, 0x03, 0x02, 0x01, 0x01};

    private static final Pattern EXTENDED_FORM = Pattern.compile("^[+-]?<(GUID|SID)=[^>]*>;.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern SPACES_AROUND_SEPARATORS = Pattern.compile("\\s*([,=])\\s*");

    /** The text the instance was built from. */
    private final String extendedDN;

    /** The plain DN, with the delta marker if there was one. */
    String dn;

    private String objectGUID;

    /** dn in the form used for equality. */
    private String key;

    public ExtendedDN(String extendedDN) {
        this.extendedDN = extendedDN;
        if (null != extendedDN) {
            String marker = "";
            int i = 0;
            if (extendedDN.startsWith("+") || extendedDN.startsWith("-")) {
                marker = extendedDN.substring(0, 1);
                i = 1;
            }
            // Take off the <NAME=value> parts, each followed by ';' except possibly the last.
            while (extendedDN.startsWith("<", i)) {
                int close = extendedDN.indexOf('>', i);
                if (close < 0) {
                    break;
                }
                String part = extendedDN.substring(i + 1, close);
                int eq = part.indexOf('=');
                if (eq > 0 && "GUID".equalsIgnoreCase(part.substring(0, eq).trim())) {
                    this.objectGUID = "{" + part.substring(eq + 1).trim().toUpperCase() + "}";
                }
                i = close + 1;
                if (extendedDN.startsWith(";", i)) {
                    i++;
                }
            }
            this.dn = marker + extendedDN.substring(i);
        }
        this.key = normalize(this.dn);
    }

    /**
     * The plain DN; empty when the text held only extended parts, null when it was null.
     */
    public String getDn() {
        return dn;
    }

    /**
     * Replaces the DN, e.g. with that of the account a foreign member resolves to.
     */
    public void setDn(String dn) {
        this.dn = dn;
        this.key = normalize(dn);
    }

    /**
     * The GUID part as {UPPER-CASE}, or null when there was none.
     */
    public String getObjectGUID() {
        return objectGUID;
    }

    /**
     * Sets the GUID, e.g. for an object read by its plain DN; equality is not affected.
     */
    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    /**
     * True when the value (a String, or a collection holding one) is in the extended form.
     */
    public static boolean isTypeExtendedDN(Object value) {
        if (value instanceof String) {
            return EXTENDED_FORM.matcher((String) value).matches();
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (element instanceof String && EXTENDED_FORM.matcher((String) element).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new critical extended DN control asking for the GUID and SID parts in string form.
     */
    public static Control getExtendedDNControl() {
        return new GenericLDAPControl(EXTENDED_DN_OID, true, STRING_FORMAT_VALUE.clone());
    }

    /**
     * Lower case, without the spaces around ',' and '=': "CN=Jo Ed, OU=People" gives
     * "cn=jo ed,ou=people".
     */
    private static String normalize(String plainDN) {
        if (null == plainDN) {
            return null;
        }
        return SPACES_AROUND_SEPARATORS.matcher(plainDN.trim()).replaceAll("$1").toLowerCase();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExtendedDN)) {
            return false;
        }
        String otherKey = ((ExtendedDN) other).key;
        return null == key ? null == otherKey : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return null == key ? 0 : key.hashCode();
    }

    /**
     * The text the instance was built from, extended parts and marker included.
     */
    @Override
    public String toString() {
        return extendedDN;
    }
}
