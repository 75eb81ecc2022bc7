package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Map;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ConnectionManager;
import branobex.object.ResourceObject;

public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    private String _requestId;

    // Contexts opened per domain while checking the search filter
    Map<String,LdapContext> _filterCheckdomainContextMap;
    LdapContext _filterContext;

    public class DirSyncIterator extends AbstractObjectIterator<ResourceObject> {

        LdapContext _currentContext;

        NamingEnumeration<SearchResult> _resultSet;

        // Flag to prevent repeated close() calls.
        boolean _closed;

        /**
         * Release the resultSet field and close down the LDAP contexts held by this iterator and the connector.
         */
        @Override
        public void close(){
            if(!_closed){
                // Set before cleanup, so a close that throws part way is never retried on a later
                // call.
                _closed = true;
                try{
                    if(_resultSet != null){
                        _resultSet.close();
                        _resultSet = null;
                    }
                    ConnectionManager.closeContext(_currentContext);
                    _currentContext = null;
                    // These belong to the enclosing connector, so closing this iterator also
                    // releases them for the connector.
                    ConnectionManager.closeContext(ADLDAPConnector.this._filterContext);
                    ADLDAPConnector.this._filterContext = null;
                    ADLDAPConnector.this.closeContextForDomains(ADLDAPConnector.this._filterCheckdomainContextMap);
                    // Shell disposal runs only when a request id is set.
                    if(ADLDAPConnector.this._requestId != null){
                        ADLDAPConnector.this.initiateRPCToDisposeShell();
                    }

                }catch(Exception e){
                    _log.warn(() -> e.getMessage());
                }
            }
        }
    }
}
