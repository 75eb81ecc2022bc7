/*
 * Holds the connection settings for one Active Directory domain: DN, NetBIOS name, forest,
 * servers, credentials, port, SSL and authentication options. The map constructor copies each
 * recognised key whose value is non-null, normalising several of them, and otherwise leaves the
 * defaults. setPassword decrypts the stored password through the owning connector's services and
 * registers the plain value with LogContext. Equality and hashing look only at the trimmed domain
 * DN without regard to letter case, so configs for the same DN collapse to one entry in hash-based
 * collections.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;

@Untraced
public class DomainConfig {
    String _domainDN = null;
    String _netBIOS = null;
    List<String> _serverList = null;
    String _user = null;
    String _password = null;
    String _decryptedPassword = null;
    boolean _useSSL = false;
    /**
     * Defaults used when the map has no port or authorizationType key; the port stays a string
     * exactly as configured after trimming.
     */
    String _port = "389";
    String _authType = "simple";
    String _domainIterateSearchFilter = null;
    String _useGroupMembershipPreloading = null;
    String _forestName = null;
    boolean _useServerless = false;
    /**
     * Separate from _authType: this one comes from the authenticationType key and is set to simple
     * by the constructor, while _authType comes from authorizationType.
     */
    String _authenticationType = null;
    LDAPConnector _connectorInstance = null;
    boolean _disableShadowAccountMembership = false;
    String _shadowAccountMembershipFilter = null;

    @SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }

    /**
     * Besides storing the value, registers it with LogContext as sensitive, matching what
     * setPassword does after decrypting.
     */
    public void setDecryptedPassword(String _decryptedPassword) {
        this._decryptedPassword = _decryptedPassword;
        LogContext.addSensitiveValue(this._decryptedPassword);
    }

    /**
     * Delegating first sets _connectorInstance, which setPassword needs for decryption; keys that
     * are absent or map to null keep the field defaults.
     */
    DomainConfig(Map domains, ADLDAPConnector connectorInstance) throws ConnectorException {
        this(connectorInstance);

        if (null != domains.get("domainDN")) {
            // Normalised before storing: spaces are removed through ADUtil, then the whole DN is
            // lowercased.
            this.setDomainDN(ADUtil.removeSpacesFromDN(Util.otos(domains.get("domainDN"))).toLowerCase());
        }
        if (null != domains.get("domainNetBiosName")) {
            this._netBIOS = Util.otos(domains.get("domainNetBiosName"));
            this.setNetBIOS(this._netBIOS);
        }
        if (null != domains.get("forestName")) {
            this.setForestName(Util.otos(domains.get("forestName")).toLowerCase().trim());
        }
        if (null != domains.get("user")) {
            this.setUser(Util.otos(domains.get("user")).trim());
        }
        if (null != domains.get("password")) {
            // Goes through setPassword, so a decryption failure aborts construction with
            // ConnectorException.
            this.setPassword(Util.otos(domains.get("password")));
        }
        if (null != domains.get("useSSL")) {
            this.setUseSSL(Util.otob(domains.get("useSSL")));
        }
        if (null != domains.get("authenticationType")) {
            this.setAuthenticationType(Util.otos(domains.get("authenticationType")));
        }
        if (null != domains.get("servers")) {
            // Each entry is trimmed into a new list that replaces any previous server list.
            List tempServerlist = new ArrayList();
            for (String server : Util.safeIterable(Util.otol(domains.get("servers")))) {
                tempServerlist.add(server.trim());
            }
            this.setServerList(tempServerlist);
        }
        if (null != domains.get("port")) {
            this.setPort(Util.otos(domains.get("port")).trim());
        }
        if (null != domains.get("authorizationType")) {
            this.setAuthType(Util.otos(domains.get("authorizationType")));
        }
        if (null != domains.get("domainIterateSearchFilter")) {
            this.setDomainIterateSearchFilter(Util.otos(domains.get("domainIterateSearchFilter")));
        }
        if (null != domains.get("useGroupMembershipPreloading")) {
            // Kept as the raw string, whereas disableShadowAccountMembership below is converted
            // with Util.otob.
            this._useGroupMembershipPreloading = Util.otos(domains.get("useGroupMembershipPreloading"));
        }
        if (null != domains.get("disableShadowAccountMembership")) {
            this._disableShadowAccountMembership = Util.otob(domains.get("disableShadowAccountMembership"));
        }
        if (null != domains.get("shadowAccountMembershipFilter")) {
            this.setShadowAccountMembershipFilter(Util.otos(domains.get("shadowAccountMembershipFilter")));
        }
    }

    public DomainConfig(ADLDAPConnector connectorInstance) {
        _connectorInstance = connectorInstance;
        // Default that the map constructor overrides when an authenticationType key is present.
        setAuthenticationType("simple");
    }

    public String getForestName() {
        return _forestName;
    }

    public void setForestName(String _forestName) {
        this._forestName = _forestName;
    }

    public String getDomainDN() {
        return _domainDN;
    }

    public void setDomainDN(String _domainDN) {
        this._domainDN = _domainDN;
    }

    public String getNetBIOS() {
        return _netBIOS;
    }

    public void setNetBIOS(String _netBIOS) {
        this._netBIOS = _netBIOS;
    }

    public List<String> getServerList() {
        return _serverList;
    }

    public void setServerList(List<String> _serverList) {
        this._serverList = _serverList;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String _user) {
        this._user = _user;
    }

    @SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }

    /**
     * Stores the value as given and, when it is non-empty, replaces _decryptedPassword with the
     * decrypted form; any decryption error is wrapped in ConnectorException. A null or empty value
     * leaves the previous decrypted password in place.
     */
    public void setPassword(String _password) throws ConnectorException {
        this._password = _password;
        if (Util.isNotNullOrEmpty(this._password)) {
            try {
                _decryptedPassword = _connectorInstance.getConnectorServices().decrypt(this._password);
                LogContext.addSensitiveValue(_decryptedPassword);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }
    }

    public String getAuthenticationType() {
        return _authenticationType;
    }

    public void setAuthenticationType(String _authType) {
        this._authenticationType = _authType;
    }

    public boolean getUseSSL() {
        return _useSSL;
    }

    public void setUseSSL(boolean _useSSL) {
        this._useSSL = _useSSL;
    }

    public String getPort() {
        return _port;
    }

    public void setPort(String _port) {
        this._port = _port;
    }

    public String getAuthType() {
        return _authType;
    }

    public void setAuthType(String _authType) {
        this._authType = _authType;
    }

    public String getDomainIterateSearchFilter() {
        return _domainIterateSearchFilter;
    }

    public void setDomainIterateSearchFilter(String filter) {
        this._domainIterateSearchFilter = filter;
    }

    public String getUseGroupMembershipPreloading() {
        return _useGroupMembershipPreloading;
    }

    public void setUseGroupMembershipPreloading(String _useGroupMembershipPreloading) {
        this._useGroupMembershipPreloading = _useGroupMembershipPreloading;
    }

    public boolean getUseServerless() {
        return _useServerless;
    }

    public void setUseServerless(boolean _useServerless) {
        this._useServerless = _useServerless;
    }

    public boolean getDisableShadowAccountMembership() {
        return _disableShadowAccountMembership;
    }

    public void setDisableShadowAccountMembership(boolean disableShadowAccountMembership) {
        this._disableShadowAccountMembership = disableShadowAccountMembership;
    }

    public String getShadowAccountMembershipFilter() {
        return _shadowAccountMembershipFilter;
    }

    public void setShadowAccountMembershipFilter(String _disableShadowMembershipIndexes) {
        this._shadowAccountMembershipFilter = _disableShadowMembershipIndexes;
    }

    @Override
    public String toString() {
        // Leaves out both password fields, printing only forest, DN, user and authentication type.
        return getForestName() + "/" + getDomainDN() + " - " + getUser() + " auth="
                + getAuthenticationType();
    }

    @Override
    public int hashCode() {
        // Matches equals: the trimmed domain DN, ignoring case.
        int h = 0;
        // A null DN hashes to 0, consistent with equals treating it as a missing DN.
        if (null != _domainDN) {
            for (char c : _domainDN.trim().toCharArray()) {
                // Folding each char to upper then lower case gives DC and dc the same codes, for
                // example both hash to 31*100+99 = 3199; trimming first makes surrounding
                // whitespace irrelevant.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
            }
        }
        return h;
    }

    // Just trying to compare domain dn so it does not matter that we are looking at different forest
    @Override
    public boolean equals(Object obj) {
        // Only the trimmed DN is compared, through Util.nullSafeCaseInsensitiveEq; servers, user,
        // credentials and forest play no part, and a null or non-DomainConfig argument gives
        // false.
        if (null != obj && obj instanceof DomainConfig) {
            DomainConfig dConfig = (DomainConfig) obj;
            if (Util.nullSafeCaseInsensitiveEq(null == this._domainDN ? null : this._domainDN.trim(),
                    null == dConfig.getDomainDN() ? null : dConfig.getDomainDN().trim())) {
                return true;
            }
        }
        return false;
    }
}
