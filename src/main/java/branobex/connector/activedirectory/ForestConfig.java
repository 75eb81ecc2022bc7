/*
 * Holds the connection and behaviour settings for one Active Directory forest, filled either
 * through setters or from an options map by the second constructor. Setting a non-empty password
 * decrypts it at once through the owning connector's services and registers the plain value with
 * LogContext as sensitive, so the connector must be stored before any password is set. Equality
 * and hashing look only at the trimmed forest name, ignoring case, so configs group by forest.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;

@Untraced
public class ForestConfig {
    String _authorizationType;
    String _forestName;
    String _gcServer;
    String _userName;
    String _password;
    /**
     * Plain form of _password, filled by setPassword; it is left as it was when a null or empty
     * password is set.
     */
    String _decryptedPassword;
    boolean _useTLS;
    boolean _manageAllDomains;
    boolean _resourceForest;
    String _groupMembershipPreloading;
    /**
     * Starts null, but both constructors replace it with "simple" through the first constructor.
     */
    String _authenticationType = null;

    LDAPConnector _connectorInstance;


    public ForestConfig(ADLDAPConnector connectorInstance) {
        this._connectorInstance = connectorInstance;
        setAuthenticationType("simple"); //by default set auth type to simple

    }

    public ForestConfig(Map options, ADLDAPConnector connectorInstance) throws ConnectorException
    {
        // Must run first: it stores the connector that setPassword below needs for decryption, and
        // sets the "simple" default that an authenticationType option may then override.
        this(connectorInstance);

        // Each key is applied only when present in the map, so absent keys keep the field
        // defaults; forestName and gcServer are lowercased and trimmed, user is only trimmed, and
        // password is passed as given.
        if (null != options.get("authorizationType")) {
            this.setAuthorisationType(Util.otos(options.get("authorizationType")));
        }
        if (null != options.get("forestName")) {
            this.setForestName(Util.otos(options.get("forestName")).toLowerCase().trim());
        }
        if (null != options.get("gcServer")) {
            this.setGcServer(Util.otos(options.get("gcServer")).toLowerCase().trim());
        }
        if (null != options.get("user")) {
            this.setUserName(Util.otos(options.get("user")).trim());
        }
        if (null != options.get("password")) {
            this.setPassword(Util.otos(options.get("password")));
        }
        if (null != options.get("useTLS")) {
            this.setUseTLS(Util.otob(options.get("useTLS")));
        }
        // useSSL is read after useTLS, so when both keys are present the useSSL value wins.
        if (null != options.get("useSSL")) {
            this.setUseTLS(Util.otob(options.get("useSSL")));
        }
        if (null != options.get("manageAllDomains")) {
            this.setManageAllDomains(Util.otob(options.get("manageAllDomains")));
        }
        if (null != options.get("authenticationType")) {
            this.setAuthenticationType(Util.otos(options.get("authenticationType")));
        }
        if (null != options.get("useGroupMembershipPreloading")) {
            // Only lowercased, not trimmed, unlike forestName and gcServer.
            this.setGroupMembershipPreloading(Util.otos(options.get("useGroupMembershipPreloading")).toLowerCase());
        }
        if (null != options.get("isResourceForest")) {
            this.setResourceForest(Util.otob(options.get("isResourceForest")));
        }
    }

    public String getGroupMembershipPreloading() {
        return _groupMembershipPreloading;
    }
    
    public void setGroupMembershipPreloading(String groupMembershipPreloading) {
        _groupMembershipPreloading = groupMembershipPreloading;
    }


    public String getAuthorisationType() {
        return _authorizationType;
    }

    public void setAuthorisationType(String authorizationType) {
        this._authorizationType = authorizationType;
    }

    public String getForestName() {
        return _forestName;
    }

    public void setForestName(String forestName) {
        this._forestName = forestName;
    }

    public String getGcServer() {
        return _gcServer;
    }

    public void setGcServer(String gcServer) {
        this._gcServer = gcServer;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    @SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }

    /**
     * Stores the encrypted value first and, when it is non-empty, decrypts it and marks the result
     * sensitive for logging; a decryption failure is rethrown as ConnectorException after
     * _password has already been replaced.
     */
    public void setPassword(String password) throws ConnectorException {
        this._password = password;
        if ( Util.isNotNullOrEmpty(this._password) ) {
            try {
                this._decryptedPassword = this._connectorInstance.getConnectorServices().decrypt(this._password);
                LogContext.addSensitiveValue(this._decryptedPassword);
            }
            catch(Exception e) {
                throw new ConnectorException(e);
            }
        }
    }

    public String getAuthenticationType() {
        return _authenticationType;
    }
    public void setAuthenticationType(String authType) {
        this._authenticationType = authType;
    }

    public boolean isUseTLS() {
        return _useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this._useTLS = useTLS;
    }

    public boolean isResourceForest() {
        return _resourceForest;
    }

    public void setResourceForest(boolean resourceForest) {
        this._resourceForest = resourceForest;
    }

    @SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }
    /**
     * Sets the plain value directly, without decrypting or registering it with LogContext; a later
     * setPassword with a non-empty value overwrites it.
     */
    public void setDecryptedPassword(String password) {
        _decryptedPassword = password;
    }

    public boolean isManageAllDomains() {
        return _manageAllDomains;
    }

    public void setManageAllDomains(boolean manageAllDomains) {
        this._manageAllDomains = manageAllDomains;
    }

    @Override
    public String toString(){
        // Leaves out both passwords; for forest "corp", server "gc1", user "svc" and type "simple"
        // it gives corp/gc1@svcauth=simple.
        return getForestName()+"/"+getGcServer()+"@"+getUserName()+"auth="+getAuthenticationType();
    }

    @Override
    public boolean equals(Object obj){
        // Only forest names are compared, each trimmed first, so configs that differ in server,
        // user or flags still count as equal.
        if(null != obj && obj instanceof ForestConfig){
            ForestConfig fConfig = (ForestConfig)obj;
            String otherForestName = fConfig.getForestName();
            if(Util.nullSafeCaseInsensitiveEq(_forestName != null ? _forestName.trim() : null,
                    otherForestName != null ? otherForestName.trim() : null)){
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode(){
        // Matches equals by hashing the trimmed name one character at a time in lower case, so
        // names that differ only in case or outer spaces hash alike; for example " AD " trims to
        // "AD", giving 97, then 31*97+100 = 3107.
        if (_forestName == null) {
            return 0;
        }
        String name = _forestName.trim();
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }
}
