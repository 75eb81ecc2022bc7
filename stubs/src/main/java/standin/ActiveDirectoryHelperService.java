// Stand-in for the Windows helper service's Active Directory calls (service name "ADConnector"):
// it applies the AD connector's provisioning requests to the LDAP directory stand-in over LDAP, as
// the service applies them to a domain controller, and answers the calls that read through it.
// It runs no PowerShell, Exchange or scripts.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;

/**
 * Writes go to the directory as the service's own account (the bind DN given at start). An
 * account request's "memberOf" values are group DNs whose "member" values change; "password" (or
 * any attribute sent encrypted) becomes the entry's bind password; "IIQDisabled" and the Enable and
 * Disable operations set bit 0x2 of userAccountControl; Unlock clears lockoutTime; AC_NewName and
 * AC_NewParent move or rename the entry. Other "AC_" attributes are options of the service.
 */
public class ActiveDirectoryHelperService implements HelperServiceStandIn.ServiceHandler {

    private static final int UF_ACCOUNTDISABLE = 0x2;
    private static final int UF_NORMAL_ACCOUNT = 0x200;
    private static final String GLOBAL_SECURITY_GROUP = "-2147483646";
    /** A domain controller makes a new user's primary group Domain Users. */
    private static final String DOMAIN_USERS_RID = "513";
    private static final String MEMBER_OF = "memberOf";

    private final String _host;
    private final int _port;
    private final String _bindDN;
    private final String _bindPassword;

    /** Writes to the LDAP directory stand-in on 127.0.0.1, port from -Dstandin.ad.ldapPort (default 10389). */
    public ActiveDirectoryHelperService() {
        this("127.0.0.1", Integer.getInteger("standin.ad.ldapPort", 10389), LdapDirectoryStandIn.ADMIN_DN, LdapDirectoryStandIn.ADMIN_PASSWORD);
    }

    public ActiveDirectoryHelperService(String host, int port, String bindDN, String bindPassword) {
        _host = host;
        _port = port;
        _bindDN = bindDN;
        _bindPassword = bindPassword;
    }

    /** The connector gives the credentials of each domain in its domainSettings entry (password encoded). */
    @Override
    @SuppressWarnings("unchecked")
    public boolean givesCredentials(String user, String password, Map<String, Object> args, Map<String, Object> app) {
        return ((List<Map<String, Object>>) app.getOrDefault("domainSettings", Collections.emptyList())).stream()
                .anyMatch(domain -> user.equals(domain.get("user")) && password.equals(HelperServiceStandIn.decode(domain.get("password"))));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(RpcRequest request, Set<String> secrets, Map<String, Object> result) {
        Map<String, Object> args = request.getArguments();
        try (LDAPConnection ldap = new LDAPConnection(_host, _port, _bindDN, _bindPassword)) {
            switch (request.getMethod()) {
                case "testConfiguration":
                    for (Object dn : (List<Object>) args.getOrDefault("searchDNsToTest", Collections.emptyList())) {
                        if (ldap.getEntry(String.valueOf(dn), "1.1") == null) {
                            throw new IllegalArgumentException("The search DN " + dn + " does not exist in the directory.");
                        }
                    }
                    break;
                case "getObject":
                    // Terminal-services, gMSA and shell-disposal reads: the directory keeps none of them.
                    break;
                case "provision":
                    provision(ldap, (ProvisioningPlan.AbstractRequest) args.get("Request"), secrets, result);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported call ADConnector/" + request.getMethod());
            }
        } catch (LDAPException e) {
            throw new IllegalArgumentException(e.getDiagnosticMessage() != null ? e.getDiagnosticMessage() : e.getMessage(), e);
        }
    }

    private void provision(LDAPConnection ldap, ProvisioningPlan.AbstractRequest req, Set<String> secrets,
                           Map<String, Object> result) throws LDAPException {
        String dn = req.getNativeIdentity();
        boolean account = !"group".equals(req.getType());
        ObjectOperation op = req.getOp();
        if (op == ObjectOperation.Create) {
            create(ldap, req, dn, account, secrets);
        } else if (op == ObjectOperation.Delete) {
            removeFromAllGroups(ldap, dn);
            ldap.delete(dn);
        } else if (op == ObjectOperation.Enable || op == ObjectOperation.Disable) {
            setDisabled(ldap, dn, op == ObjectOperation.Disable);
        } else if (op == ObjectOperation.Unlock) {
            ldap.modify(dn, new Modification(ModificationType.REPLACE, "lockoutTime", "0"));
        }
        if (op != ObjectOperation.Create && op != ObjectOperation.Delete) {
            dn = modify(ldap, req, dn, secrets);
        }
        for (AttributeRequest attr : req.getAttributeRequests()) {
            ProvisioningResult committed = new ProvisioningResult();
            committed.setStatus(ProvisioningResult.STATUS_COMMITTED);
            attr.setResult(committed);
        }
        result.put("returnRequest", req);
        result.put("createdOnServer", _host);
        if (op != ObjectOperation.Delete) {
            result.put("distinguishedName", dn);
        }
    }

    private void create(LDAPConnection ldap, ProvisioningPlan.AbstractRequest req, String dn, boolean account,
                        Set<String> secrets) throws LDAPException {
        Entry entry = new Entry(dn);
        RDN rdn = new DN(dn).getRDN();
        entry.addAttribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
        List<String> groups = new ArrayList<String>();
        boolean disabled = false;
        for (AttributeRequest attr : req.getAttributeRequests()) {
            String name = attr.getName();
            if (MEMBER_OF.equalsIgnoreCase(name)) {
                groups.addAll(HelperServiceStandIn.strings(attr.getValue()));
            } else if ("IIQDisabled".equals(name)) {
                disabled = Boolean.parseBoolean(String.valueOf(attr.getValue()));
            } else if (isPassword(name, secrets)) {
                // A domain controller sets a password only through unicodePwd, given as a quoted
                // UTF-16LE value over an encrypted connection; this stub instead writes the
                // decoded text to userPassword, and the Modify path in modify() does the same with
                // a replace.
                entry.setAttribute("userPassword", HelperServiceStandIn.decode(attr.getValue()));
            } else if (!name.startsWith("AC_") && attr.getValue() != null) {
                entry.setAttribute(name, HelperServiceStandIn.strings(attr.getValue()));
            }
        }
        if (account) {
            entry.setAttribute("objectClass", "top", "person", "organizationalPerson", "user");
            entry.setAttribute("userAccountControl", String.valueOf(UF_NORMAL_ACCOUNT | (disabled ? UF_ACCOUNTDISABLE : 0)));
            entry.setAttribute("primaryGroupID", DOMAIN_USERS_RID);
        } else {
            entry.setAttribute("objectClass", "top", "group");
            if (!entry.hasAttribute("groupType")) {
                entry.setAttribute("groupType", GLOBAL_SECURITY_GROUP);
            }
        }
        ldap.add(entry);
        for (String group : groups) {
            ldap.modify(group, new Modification(ModificationType.ADD, "member", dn));
        }
    }

    /** Applies the attribute requests of a Modify (or of an Enable, Disable...); returns the entry's DN after a move or rename. */
    private String modify(LDAPConnection ldap, ProvisioningPlan.AbstractRequest req, String dn, Set<String> secrets)
            throws LDAPException {
        List<Modification> mods = new ArrayList<Modification>();
        String newName = null;
        String newParent = null;
        for (AttributeRequest attr : req.getAttributeRequests()) {
            String name = attr.getName();
            List<String> values = HelperServiceStandIn.strings(attr.getValue());
            if ("AC_NewName".equalsIgnoreCase(name)) {
                newName = String.valueOf(attr.getValue());
            } else if ("AC_NewParent".equalsIgnoreCase(name)) {
                newParent = String.valueOf(attr.getValue());
            } else if (MEMBER_OF.equalsIgnoreCase(name)) {
                ModificationType type = attr.getOp() == ProvisioningPlan.Operation.Remove ? ModificationType.DELETE : ModificationType.ADD;
                for (String group : values) {
                    ldap.modify(group, new Modification(type, "member", dn));
                }
            } else if ("IIQDisabled".equals(name)) {
                setDisabled(ldap, dn, Boolean.parseBoolean(String.valueOf(attr.getValue())));
            } else if (isPassword(name, secrets)) {
                mods.add(new Modification(ModificationType.REPLACE, "userPassword", HelperServiceStandIn.decode(attr.getValue())));
            } else if (!name.startsWith("AC_")) {
                ModificationType type = attr.getOp() == ProvisioningPlan.Operation.Add ? ModificationType.ADD
                        : attr.getOp() == ProvisioningPlan.Operation.Remove ? ModificationType.DELETE : ModificationType.REPLACE;
                mods.add(new Modification(type, name, values.toArray(new String[0])));
            }
        }
        if (!mods.isEmpty()) {
            ldap.modify(dn, mods);
        }
        if (newName == null && newParent == null) {
            return dn;
        }
        DN current = new DN(dn);
        String rdn = newName != null ? newName : current.getRDNString();
        String parent = newParent != null ? newParent : current.getParentString();
        ldap.modifyDN(dn, rdn, true, parent);
        String moved = rdn + "," + parent;
        for (String group : groupsOf(ldap, dn)) {
            ldap.modify(group, new Modification(ModificationType.DELETE, "member", dn),
                    new Modification(ModificationType.ADD, "member", moved));
        }
        return moved;
    }

    private void setDisabled(LDAPConnection ldap, String dn, boolean disabled) throws LDAPException {
        Entry entry = ldap.getEntry(dn, "userAccountControl");
        if (entry == null) {
            throw new IllegalArgumentException("There is no such object on the server: " + dn);
        }
        int flags = entry.hasAttribute("userAccountControl") ? entry.getAttributeValueAsInteger("userAccountControl") : UF_NORMAL_ACCOUNT;
        flags = disabled ? flags | UF_ACCOUNTDISABLE : flags & ~UF_ACCOUNTDISABLE;
        ldap.modify(dn, new Modification(ModificationType.REPLACE, "userAccountControl", String.valueOf(flags)));
    }

    private void removeFromAllGroups(LDAPConnection ldap, String dn) throws LDAPException {
        for (String group : groupsOf(ldap, dn)) {
            ldap.modify(group, new Modification(ModificationType.DELETE, "member", dn));
        }
    }

    /** The DNs of the groups that list the entry as a member. */
    private static List<String> groupsOf(LDAPConnection ldap, String dn) throws LDAPException {
        List<String> groups = new ArrayList<String>();
        for (SearchResultEntry group : ldap.search(ldap.getRootDSE().getAttributeValue("namingContexts"),
                SearchScope.SUB, Filter.createEqualityFilter("member", dn), "1.1").getSearchEntries()) {
            groups.add(group.getDN());
        }
        return groups;
    }

    private static boolean isPassword(String name, Set<String> secrets) {
        return "password".equalsIgnoreCase(name) || secrets.contains(name);
    }
}
