/*
 * Holds the forest, host, credential and TLS settings read from a connector options map. The
 * constructor copies each key that is present through its setter and lower-cases forest names. The
 * password setter decrypts the stored value through the connector's services and registers the
 * plain text with LogContext as a sensitive value. An absent key leaves its field null, or false
 * for useTLS.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;

@Untraced
public class ExchangeConfig {

    String _exchangeForest;
    List<String> _exchHost;
    String _userName;
    String _password;
    String _decryptedPassword;
    boolean _useTLS;
    List<String> _accountForestList;
    LDAPConnector _connectorInstance;

    public ExchangeConfig(Map options, ADLDAPConnector _connectorInstance) throws ConnectorException {
        // This is assigned before any setter runs because setPassword needs the connector to
        // decrypt; with a null connector the password is stored but never decrypted.
        this._connectorInstance = _connectorInstance;
        if (null != options.get("exchangeForest"))
            setExchangeForest(Util.otos(options.get("exchangeForest")).toLowerCase().trim());
        if (null != options.get("accountForestList")) {
            List<String> accountForestList = Util.otol(options.get("accountForestList"));
            if(!Util.isEmpty(accountForestList)) {
                // replaceAll lower-cases the entries in place in the list returned by Util.otol,
                // and that same list is then stored.
                accountForestList.replaceAll(s -> s.toLowerCase());
            }
            setAccountForestList(accountForestList);
        }
        if (null != options.get("ExchHost"))
            setExchHost(Util.otol(options.get("ExchHost")));
        if (null != options.get("user"))
            setUserName(Util.otos(options.get("user")));
        //add to sensitive value store
        if (null != options.get("password"))
            setPassword(Util.otos(options.get("password")));
        // When useTLS is absent, the field keeps its default of false.
        if (null != options.get("useTLS")) {
            setUseTLS(Util.otob(options.get("useTLS")));
        }
    }

    public String getExchangeForest() {
        return _exchangeForest;
    }

    public void setExchangeForest(String _exchangeForest) {
        this._exchangeForest = _exchangeForest;
    }

    public List<String> getExchHost() {
        return _exchHost;
    }

    public void setExchHost(List<String> _exchHost) {
        this._exchHost = _exchHost;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String _userName) {
        this._userName = _userName;
    }

    @SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }

    public void setDecryptedPassword(String password) {
        this._decryptedPassword = password;
        // Registers the plain text with LogContext like setPassword does, but performs no
        // decryption itself.
        LogContext.addSensitiveValue(this._decryptedPassword);
    }

    @SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }

    public void setPassword(String _password) throws ConnectorException {
        this._password = _password;
        // A null or empty password, or a missing connector, skips decryption and leaves any
        // earlier decrypted value in place.
        if (Util.isNotNullOrEmpty(_password) && _connectorInstance != null) {
            try {
                this._decryptedPassword = _connectorInstance.getConnectorServices().decrypt(this._password);
                LogContext.addSensitiveValue(this._decryptedPassword);
            } catch (Exception e) {
                // Any failure during decryption, checked or runtime, is rethrown wrapped in a
                // ConnectorException.
                throw new ConnectorException(e);
            }
        }
    }

    public boolean getUseTLS() {
        return _useTLS;
    }

    public void setUseTLS(boolean _useTLS) {
        this._useTLS = _useTLS;
    }

    /**
     * @return the _accountForestList
     */
    public List<String> getAccountForestList() {
        return _accountForestList;
    }

    /**
     * @param _accountForestList the _accountForestList to set
     */
    public void setAccountForestList(List<String> _accountForestList) {
        this._accountForestList = _accountForestList;
    }
}
