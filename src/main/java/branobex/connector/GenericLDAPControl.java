package branobex.connector;

import javax.naming.ldap.BasicControl;

/**
 * An LDAP request control given by its OID and, where the control needs one, an already
 * BER-encoded value. Used for the controls that carry no value or a fixed one, such as show
 * deleted objects, domain scope, extended DN, or the extended controls an application lists in
 * its configuration.
 */
public class GenericLDAPControl extends BasicControl {

    private static final long serialVersionUID = -3404215838406434624L;

    /**
     * A non-critical control without a value.
     */
    public GenericLDAPControl(String id) {
        super(id);
    }

    /**
     * A control without a value.
     */
    public GenericLDAPControl(String id, boolean critical) {
        super(id, critical, null);
    }

    /**
     * @param value the BER-encoded control value, or null for none
     */
    public GenericLDAPControl(String id, boolean critical, byte[] value) {
        super(id, critical, value);
    }
}
