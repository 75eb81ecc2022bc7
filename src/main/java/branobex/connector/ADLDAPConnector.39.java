package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

import branobex.object.Filter;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;

    HashMap<String, String> _uSNChangeHighestChangeNumMap;

    /**
     * Resource objects for delta aggregation, read through an ADLDAPIterator built from the same
     * schema, filter and options.
     */
    public class ADUSNIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
        SearchControls _ctls;
        ADLDAPIterator _adLdapIterator;
        int _lastSavedChangeNumber;
        ArrayList<String> _changedObjMap;
        boolean _twoPhaseDeltaAgg = false;

        private static final String ATTR_USNCHANGED = "uSNChanged";
        private static final String ATTR_USNCREATED = "uSNCreated";
        private static final String ATTR_ISDELETED = "isDeleted";

        Map<String, Object> _adUSNOptions;
        Schema _schema;

        public ADUSNIterator(Schema schema, Filter filter, Map<String, Object> options) {
            super(schema);
            _schema = null;
            _adLdapIterator = new ADLDAPIterator(schema, null, filter, options, false);
            _ctls = new SearchControls();
            _ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            _changedObjMap = new ArrayList();

            _adUSNOptions = options;
            _twoPhaseDeltaAgg = Util.getBoolean(options, "twoPhaseDeltaAgg");

            _schema = schema;
        }

        public void init() throws ConnectorException {
            try {
                Control ctrl = new GenericLDAPControl("1.2.840.113556.1.4.417");

                // Compute the highest change numbers only once per connector
                if (Util.isEmpty(_uSNChangeHighestChangeNumMap)) {
                    // The map lives on the outer connector, so every iterator of this connector
                    // shares the first computed values and skips this query.
                    getHighestChangeNumber();
                }

                // The control is passed in so the delta search runs with it in USN_CHANGE mode.
                _adLdapIterator.initAsDeltaAggregator(ctrl, null, null, DeltaIterationMode.USN_CHANGE);
            } catch (Exception e) {
                _log.error(() -> get_requestID() + " Error occurred in ADUSNIterator.init()", e);

                // Every failure, including a ConnectorException, is rewrapped here with the cause
                // kept.
                throw new ConnectorException("Error occurred while executing USNChange delta aggregation. Error: " + e.getMessage(), e);
            }
        }
    }
}
