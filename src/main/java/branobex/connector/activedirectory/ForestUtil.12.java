package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

public class ForestUtil {
    private static ConnectorLogger _log;

    private Map<String, String> _domainSecurityIdentifierMap;

    private ADLDAPConnector _connectorInstance;

    /**
     * Returns true only when the cache port is non-negative, preloading is not disabled, the
     * domain count is not exactly one, and no forest or domain sets preloading explicitly.
     */
    public boolean isDataAnalysisEnabled() {
        try {
            if (getCachePort() < 0) {
                _log.debug(() -> "Cache port is invalid, data analysis is skipped");
                return false;
            }
        } catch (ConnectorException e) {
            // A failed port lookup is only logged; the checks below still decide the result.
            _log.error(() -> "Exception occurred while getting RMI replication port.", e);
        }
        if (getApplication().getBooleanAttributeValue("disableComputePreloading")) {
            return false;
        }
        List<ForestConfig> forestList = _connectorInstance.getADApplicationConfig().getForestList();
        List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainList();
        // Exactly one domain disables the analysis; other counts go on to the preloading checks.
        if (Util.size(domainList) == 1) {
            return false;
        }
        // An explicit group membership preloading setting on any forest or domain turns the analysis off
        if (!Util.isEmpty(forestList)) {
            for (final ForestConfig forestConf : forestList) {
                final String preloadingValue = forestConf.getGroupMembershipPreloading();
                if (Util.isNotNullOrEmpty(preloadingValue)) {
                    // Only "true" or "false", in any case, count as explicit; other non-empty
                    // values are ignored.
                    if (("true".equalsIgnoreCase(preloadingValue)) || ("false".equalsIgnoreCase(preloadingValue))) {
                        return false;
                    }
                }
            }
        }
        if (!Util.isEmpty(domainList)) {
            for (final DomainConfig domainConf : domainList) {
                // Domains without a forest name are never checked for preloading.
                if (Util.isNotNullOrEmpty(domainConf.getForestName())) {
                    final String preloadingValue = domainConf.getUseGroupMembershipPreloading();
                    if (Util.isNotNullOrEmpty(preloadingValue)) {
                        if (("true".equalsIgnoreCase(preloadingValue)) || ("false".equalsIgnoreCase(preloadingValue))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public Map<String, String> getDomainSecurityIdentifierMap() {
        return this._domainSecurityIdentifierMap;
    }

    public void setDomainSecurityIdentifierMap(Map<String, String> domainSecurityIdentifierMap) {
        this._domainSecurityIdentifierMap = domainSecurityIdentifierMap;
    }
}
