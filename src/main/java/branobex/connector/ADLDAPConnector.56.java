package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;

@SuppressWarnings("unchecked")
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

    Map<String, String> _serverMap;
    HashMap<String, HashMap<String, String>> cookieMap;

    public class DirSyncIterator extends AbstractObjectIterator<ResourceObject> {

        List<String> _failedDomain;

        protected StringBuilder _aggErrors;

        ResourceForestDeltaIterator _resourceForestDeltaIterator;

        String _currentrootDN;       

        byte[] _cookie;

        HashMap<String, byte[]> _domainCookie;

        HashMap<String, byte[]> _cookieMapOfGroupMemRun;

        /**
         * The schema we are looping over.
         */
        Schema _schema;

        /**
         * Used to tell the iterator it is only running to save the cookie.
         */
        boolean _isCookieSaveTask;

        boolean _groupMemberDelta;

        String _partitionContextDN;

        ADMembershipCache cacheStoreForCookie;

        /**
         * Persists the per-domain DirSync cookies into the stored application's "deltaAggregation"
         * map, keyed by domain DN, under "users_cookie" or "groups_cookie" depending on the schema
         * type.
         */
        public void saveLatestCookie() throws ConnectorException {
            _log.debug(() -> get_requestID()+" Within DirSyncIterator.saveLatestCookie().");

            try {

                String save4Str = null;
                _log.debug(() -> get_requestID()+" Within ADLDAPConnector.saveLatestCookie().");
                if ("account".equals(_schema.getObjectType())) {
                    save4Str = "users_cookie";


                    _log.debug(() -> get_requestID()+" Saving latest cookies for accounts: ");
                    if (_groupMemberDelta) {

                        save4Str = "users_cookie";
                        // A group-membership delta run snapshots its domain cookies so a later
                        // plain account run can tell which domains it must not overwrite.
                        _cookieMapOfGroupMemRun = (HashMap<String, byte[]>) _domainCookie.clone();
                    } else {
                        // In a plain account run, domains recorded by the group-membership run are
                        // dropped, so their "users_cookie" keeps the value that run saved.
                        if (!Util.isEmpty(_cookieMapOfGroupMemRun)) {
                            for (String domainDN : Util.safeIterable(_cookieMapOfGroupMemRun.keySet())) {

                                if (_domainCookie.containsKey(domainDN)) {
                                    _domainCookie.remove(domainDN);
                                }
                            }
                        }
                    }

                    // Resource-forest cookies fill in only domains with no cookie of their own; an
                    // existing domain cookie always wins.
                    if ((_resourceForestDeltaIterator != null) && !Util.isEmpty(_resourceForestDeltaIterator.getDomainCookie())) {
                        Map<String, byte[]> resourceForestDomainCookie = _resourceForestDeltaIterator.getDomainCookie();
                        for (String domainName : resourceForestDomainCookie.keySet()) {
                            if (!_domainCookie.containsKey(domainName)) {
                                _domainCookie.put(domainName, resourceForestDomainCookie.get(domainName));
                            }
                        }
                    }
                } else if ("group".equals(_schema.getObjectType())) {
                    save4Str = "groups_cookie";

                    _log.debug(() -> get_requestID()+" Saving latest cookies for groups:");

                } else {
                    // This exception is caught below and rethrown wrapped, with the same message.
                    _log.error(() -> get_requestID()+" Unknown object type found:" + _schema.getObjectType());
                    throw new ConnectorException("Unknown object type found:" + _schema.getObjectType());
                }

                // The stored application is preferred; the live application is read only when none
                // is stored.
                Application app = getStoredApplication();
                Object appObj = null;

                if (app != null) {
                    appObj = app.getAttributeValue("deltaAggregation");
                } else {
                  appObj = getApplication().getAttributeValue("deltaAggregation");
                }

                HashMap<String, HashMap<String, String>> localcookieMap = null;
                HashMap<String, String> temp = null;
                // Existing cookies are read for merging unless this run only saves the cookie.

                if ((appObj != null) && !_isCookieSaveTask) {
                    localcookieMap = (HashMap<String, HashMap<String, String>>) appObj;
                }

                if (null != localcookieMap) {
                    cookieMap = new HashMap<String, HashMap<String, String>>(localcookieMap);
                } else {
                    cookieMap = new HashMap<String, HashMap<String, String>>();
                }

                for (String rootdn : _domainCookie.keySet()) {

                    // _failedDomain is matched against the lower-cased DN, so it must hold
                    // lower-case entries.
                    if (!_failedDomain.contains(rootdn.toLowerCase())) {

                        String encodedCookie = Base64.getMimeEncoder().encodeToString(_domainCookie.get(rootdn));
                        // An empty cookie array encodes to an empty string and is skipped rather
                        // than saved.
                        if (!Util.isNotNullOrEmpty(encodedCookie)) {
                            _log.debug(() -> get_requestID()+" Unable to save cookies for domain " + rootdn + " because it is null of empty.");
                            continue;
                        }
                        //Check is app already conatin the cookie for the given rootdc
                        if (cookieMap.containsKey(rootdn.toLowerCase()) && cookieMap.get(rootdn.toLowerCase()) != null) {
                            //if yes ..get the cookie and set it.
                            temp = cookieMap.get(rootdn);
                        } else {

                            //create and set the cookie.
                            temp = new HashMap<String, String>();
                        }

                        _log.info(() -> get_requestID()+" >>> SAVING IN APP >>> [" + rootdn + "], Cookie = [" + encodedCookie + "]");

                        // Only this object type's key is replaced; other keys already in the
                        // domain's map, such as the other cookie type, are kept.
                        temp.put(save4Str, encodedCookie);
                        if (Util.isNotNullOrEmpty(_serverMap.get(rootdn.toLowerCase()))) {
                            _log.debug(() -> get_requestID()+" Saving lastDirsyncServer for " + rootdn + " : " + _serverMap.get(rootdn.toLowerCase()));
                            temp.put("lastDirsyncServer", _serverMap.get(rootdn.toLowerCase()));
                        }

                        _log.debug(() -> get_requestID()+" cookies value:" + encodedCookie);
                        cookieMap.put(rootdn, temp);
                        // The whole map is set again after each domain; if every domain is
                        // skipped, the attribute is left untouched.
                        getStoredApplication().setAttribute("deltaAggregation", cookieMap);

                    }

                }
                // For TestNG runs the cookies are also set on the application.
                if (getBooleanAttribute("TestNG")) {
                    getApplication().setAttribute("deltaAggregation", cookieMap);

                }

            } catch (Exception e) {
                // Any failure, including an unknown object type, surfaces as a ConnectorException.
                _log.error(() -> get_requestID()+" Error occurred while saving cookies.Error:" + e.getMessage(), e);
                throw new ConnectorException("Error occurred while saving cookies. Error:" + e.getMessage());
            }

        }

        @SuppressWarnings("unchecked")
        public Map<String, HashMap<String, String>> getCookieMap() {

            return cookieMap;
        }



        /**
         * Does nothing without a cache store; otherwise stores the current domain's cookie through
         * storeAgainstDomanName.
         */
        public void saveCookieInCache() throws ConnectorException {

            if (null == cacheStoreForCookie)
                return;

            String encodedCookie;
            // With no cookie in hand, or after aggregation errors, the last saved cookie is
            // reloaded, so a failed run does not advance the stored position.
            if (null == _cookie || null != _aggErrors) {
                if (_currentrootDN == null && !Util.isEmpty(_partitionContextDN)) {
                    _currentrootDN = _partitionContextDN;
                }
                _cookie = readLastCookie(_currentrootDN);
            }

            // Null or zero-length cookies are not stored.
            if (null != _cookie && _cookie.length > 0) {

                encodedCookie = Base64.getMimeEncoder().encodeToString(_cookie);

                HashMap<String, String> temp = new HashMap<String, String>();
                _log.debug(() -> get_requestID()+" >>> SAVING IN APP >>> [" + _currentrootDN + "], Cookie = [" + encodedCookie + "]");
                // Always stored under "users_cookie", whatever the schema type.
                temp.put("users_cookie", encodedCookie);
                if (Util.isNotNullOrEmpty(_serverMap.get(_currentrootDN.toLowerCase()))) {
                    _log.debug(() -> get_requestID()+" Saving lastDirsyncServer for " + _currentrootDN + " : " + _serverMap.get(_currentrootDN.toLowerCase()));
                    temp.put("lastDirsyncServer", _serverMap.get(_currentrootDN.toLowerCase()));
                }

                storeAgainstDomanName(_currentrootDN, "DeltaCookie", temp);

            }
        }

    }
}
