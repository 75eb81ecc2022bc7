package branobex.connector.activedirectory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;

/**
 * Preloads the foreign memberships of one domain: the groups there whose members include
 * foreign security principals are added to the group membership store under the principal's
 * objectSid, which is how accounts of the other forests look them up.
 */
public class MultiForestMembershipIterator extends SingleForestMembershipIterator {

    private static final Pattern SID = Pattern.compile("S-\\d+(-\\d+)+");

    public MultiForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search,
            RPCService rpcService) throws ConnectorException {
        super(connectorInstance, search, rpcService);
    }

    /** Groups that have members at all; the foreign ones are picked by their DN. */
    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        return "(&(objectClass=group)(member=*))";
    }

    /** The objectSid of a foreign security principal ("CN=S-1-5-...,CN=ForeignSecurityPrincipals,..."). */
    @Override
    protected String getMemberKey(String memberDN) {
        if (null == memberDN || !_connectorInstance.getUtility().isForeignUser(memberDN)) {
            return null;
        }
        Matcher matcher = SID.matcher(memberDN);
        return matcher.find() ? matcher.group() : null;
    }
}
