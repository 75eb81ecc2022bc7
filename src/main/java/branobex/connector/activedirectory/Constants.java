package branobex.connector.activedirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fixed names and values shared by the Active Directory connector classes.
 */
public final class Constants {

    private Constants() {
    }

    public static final String NEW_LINE = "\n";

    /**
     * Names, in lower case, that may come as arguments of an account request although they are
     * attribute changes: the move to a new parent container and the rename. They are turned into
     * attribute requests so they are sent with the others.
     */
    public static final Set<String> ACCOUNT_REQUEST_SPECIAL_ATTRIBUTES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("ac_newparent", "ac_newname")));

    /**
     * The shared mailbox permission attributes, in lower case.
     */
    public static final Set<String> SMB_PERMISSIONS_LOWERCASE = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("fullaccess", "sendas", "sendonbehalf")));

    /**
     * Well-known SIDs. A shadow account whose msExchMasterAccountSid is one of these (e.g.
     * S-1-5-10, SELF, for shared and resource mailboxes) has no master account to resolve.
     */
    public static final List<String> wellKnownSidsList = Collections.unmodifiableList(Arrays.asList(
            "S-1-0-0", "S-1-1-0", "S-1-2-0", "S-1-2-1", "S-1-3-0", "S-1-3-1", "S-1-3-4",
            "S-1-5-1", "S-1-5-2", "S-1-5-3", "S-1-5-4", "S-1-5-6", "S-1-5-7", "S-1-5-9",
            "S-1-5-10", "S-1-5-11", "S-1-5-12", "S-1-5-13", "S-1-5-14", "S-1-5-15",
            "S-1-5-17", "S-1-5-18", "S-1-5-19", "S-1-5-20"));

    /**
     * Exchange attributes, in lower case, whose names do not start with msExch.
     */
    public static final Set<String> exchAttributes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "mailnickname", "proxyaddresses", "legacyexchangedn", "homemdb", "homemta",
            "targetaddress", "showinaddressbook", "textencodedoraddress", "publicdelegates",
            "authorig", "unauthorig", "dlmemsubmitperms", "dlmemrejectperms", "altrecipient",
            "deliverandredirect", "mdbusedefaults", "mdbstoragequota", "mdboverquotalimit",
            "mdboverhardquotalimit", "protocolsettings")));

    /**
     * How a connection to a domain is bound.
     */
    public enum BindType {
        /** No server is given: the domain's DNS name is resolved and its address used. */
        DNS
    }

    /**
     * Pieces of the Kerberos configuration file written for SASL binds.
     */
    public static final class Kerberos {

        private Kerberos() {
        }

        public static final String HEADER = "[libdefaults]" + NEW_LINE
                + "\tdns_lookup_kdc = false" + NEW_LINE
                + "\tdns_lookup_realm = false" + NEW_LINE
                + "\tudp_preference_limit = 1" + NEW_LINE;

        public static final String FOOTER = "# end of generated configuration" + NEW_LINE;

        /**
         * One realm of the [realms] section. DOMAIN.NAME is replaced with the realm and
         * kdcEntries with its "kdc = host" lines, each ending in a new line.
         */
        public static final String MULTIPLE_REALM_ENTRIES = "DOMAIN.NAME = {" + NEW_LINE
                + "kdcEntries"
                + "}";
    }

    /**
     * The attributes of the default Active Directory schema, split into those holding DNs and
     * those that do not. Names are compared ignoring case.
     */
    public static final class ADOOTBAttrsHelper {

        private ADOOTBAttrsHelper() {
        }

        private static final List<String> OOTB_DN_TYPES = Collections.unmodifiableList(Arrays.asList(
                "distinguishedName", "member", "memberOf", "manager", "directReports", "managedBy",
                "managedObjects", "secretary", "assistant", "seeAlso", "owner", "msExchCoManagedByLink",
                "altRecipient", "publicDelegates", "authOrig", "unauthOrig", "dLMemSubmitPerms",
                "dLMemRejectPerms", "homeMDB"));

        private static final List<String> OOTB_NON_DN_TYPES = Collections.unmodifiableList(Arrays.asList(
                "objectGUID", "objectSid", "sAMAccountName", "userPrincipalName", "cn", "name",
                "displayName", "givenName", "sn", "initials", "mail", "description", "objectClass",
                "userAccountControl", "primaryGroupID", "accountExpires", "pwdLastSet", "lastLogon",
                "lastLogonTimestamp", "lockoutTime", "whenCreated", "whenChanged", "groupType",
                "telephoneNumber", "title", "department", "company", "employeeID"));

        public static boolean isAttrPresentINDNTypes(String attributeName) {
            return containsIgnoreCase(OOTB_DN_TYPES, attributeName);
        }

        public static boolean isAttrPresentINNonDNTypes(String attributeName) {
            return containsIgnoreCase(OOTB_NON_DN_TYPES, attributeName);
        }

        /**
         * A new, modifiable list of the DN typed attribute names.
         */
        public static List<String> getOotbDnTypesList() {
            return new ArrayList<>(OOTB_DN_TYPES);
        }

        private static boolean containsIgnoreCase(List<String> names, String attributeName) {
            if (null == attributeName) {
                return false;
            }
            String trimmed = attributeName.trim();
            for (String name : names) {
                if (name.equalsIgnoreCase(trimmed)) {
                    return true;
                }
            }
            return false;
        }
    }
}
