/*
 * Reads incremental Active Directory changes through a DirSync-driven iterator nested in an LDAP
 * connector subclass. The iterator's state (_objectType, the mode flags, _currentrootDN and the
 * per-domain filter map) decides both the LDAP filter and the request controls that getResult
 * builds for each delta search. getResult sets the controls on the given context and searches; on
 * failure it replaces the context, retries with a pause, and publishes the replacement in
 * _currentContext. collectErrors accumulates per-domain failures into a shared text buffer and a
 * failed-domain list.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.connector.activedirectory.ldapcontrols.DirSyncControl;

/**
 * Inner classes reach connector attributes, search and context helpers through
 * ADLDAPConnector.this.
 */
public class ADLDAPConnector extends LDAPConnector {


    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

    /**
     * Equals Integer.MAX_VALUE; inside DirSyncIterator it is shadowed by the inner constant of the
     * same value.
     */
    private static final int MAX_VALUE = 2147483647;

    /**
     * Iterates over the account and group changes read with the DirSync control.
     */
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
        /** The current object type. */
        String _objectType;


        /**
         * collectErrors adds lowercased domain names here, so the list must exist before it is
         * called with a non-null domain.
         */
        List<String> _failedDomain;

        /**
         * Created lazily by collectErrors; holds each distinct exception text once.
         */
        protected StringBuilder _aggErrors;

       /**
        * Maps a base DN to an extra filter that getResult ANDs into the search filter, but only in
        * plain single-phase account or default searches.
        */
       private Map<String, String> domainIterateSearchFilterMap;

        /** An iterator to handle multiple resource forests. */
        ResourceForestDeltaIterator _resourceForestDeltaIterator;

        /** The current LDAP context. */
        LdapContext _currentContext;

        /** The current rootDN we are reading from */
        String _currentrootDN;

        public static final int MAX_VALUE = 2147483647;

        /** Flag to indicate this is a two phase aggregation. */
        boolean _twoPhaseDeltaAgg;

        /** Flag to indicate if the group membership deltas should be processed. */
        boolean _groupMemberDelta;

        /** Flag to indicate if the accountId should be GUID. */
        boolean _guidAccountNativeId;
        /** Flag to indicate if the Group Identity Id be GUID. */
        boolean _guidGroupNativeIdentity;

        /**
         * Value sent with the extended DN control, added only in group membership mode when a GUID
         * flag is set.
         */
        private final byte[] ASN_ENCODED_VALUE_1 = { 0x30, 0x03, 0x02, 0x01, 0x01 };

        /**
         * When true, getResult discards the type-based filter and uses the dirSyncCookieFilter
         * attribute or a fixed recycled-user filter.
         */
        boolean _initializeDirSync;

        /**
         * Has effect only when _groupMemberDelta is false: it swaps in the contact filter and adds
         * one extra control.
         */
        private boolean contactsDeltaProcessing = false;



            /**
             * The duplicate check searches the whole buffer text, so a repeated exception is not
             * appended again, yet its domain is still added to _failedDomain on every call. A null
             * exception records only the domain.
             */
            protected void collectErrors(Exception e, String domain) {
            if (_aggErrors == null) {
                _aggErrors = new StringBuilder();
            }
            if (domain != null) {
                _failedDomain.add(domain.toLowerCase());
            }
            if (e != null && !_aggErrors.toString().contains(e.toString())) {
                if (domain != null) {
                    _aggErrors.append("[ERROR for domain - ").append(domain).append("] ").append(e.toString())
                            .append(" ");
                } else {
                    _aggErrors.append("[ERROR] ").append(e.toString()).append(" ");
                }
            }
        }

        /**
         * Performs the delta search on the given base DN, recreating the
         * context and retrying when the search fails.
         */
        @SuppressWarnings("unchecked")
        public NamingEnumeration<SearchResult> getResult(final String baseDn, LdapContext ctx, byte[] cookies, SearchControls sclt)
                throws Exception {
            // Built before the filter because getDeltaSearchControls may also clear the
            // returning-object flag on sclt, which the search below reuses.
            ArrayList<Control> controlList = getDeltaSearchControls(cookies, sclt);
            Control[] controls = controlList.toArray(new Control[controlList.size()]);
            String searchFilter = _objectType;
            // Example: _objectType "Account", no group or contact mode, and a root DN absent from
            // the resource forest map gives the user filter that excludes computers.
            if ("account".equals(searchFilter.toLowerCase())) {
                if (!_groupMemberDelta) {
                    if(contactsDeltaProcessing) {
                        searchFilter = "(objectClass=Contact)";
                    }else{
                        searchFilter = "(&(objectClass=User)(!(objectCategory=computer)))";
                        // The resource-forest filter applies only when the iterator exists and the
                        // configured map has the current root DN as a key.
                        if (_resourceForestDeltaIterator != null && !Util.isEmpty(ADLDAPConnector.this.getADApplicationConfig().getResourceForestDomains())
                                && ADLDAPConnector.this.getADApplicationConfig().getResourceForestDomains().containsKey(_currentrootDN)) {
                            searchFilter = "(&((sAMAccountType=805306368))((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))))";
                        }
                    }
                } else {
                    // Group membership deltas search groups even though the object type is
                    // account.
                    searchFilter = "(&(objectClass=group))";
                }
            } else {
                searchFilter =  ADLDAPConnector.this.buildDefaultFilterString(searchFilter);
            }
            // Initialisation mode overrides every filter chosen above, including the per-domain
            // iterate filter.
            if (this._initializeDirSync) {
                String dirSyncCookieFilter = ADLDAPConnector.this.getStringAttribute("dirSyncCookieFilter");
                if (Util.isNotNullOrEmpty(dirSyncCookieFilter)) {
                    searchFilter = ADLDAPConnector.this.getStringAttribute("dirSyncCookieFilter");
                } else {
                    searchFilter = "(&(objectClass=user)(!(isDeleted=TRUE))(isRecycled=TRUE))";
                }
            } else {
                if (!Util.isEmpty(domainIterateSearchFilterMap) && !_twoPhaseDeltaAgg && !_groupMemberDelta && !contactsDeltaProcessing) {
                    String  iterateSearchFilterStr = domainIterateSearchFilterMap.get(baseDn);
                    if (Util.isNotNullOrEmpty(iterateSearchFilterStr)) {
                        // Wrapping happens only when the text neither starts with "(" nor ends
                        // with ")". For example "department=Sales" becomes "(department=Sales)",
                        // and the final filter is "(&" + filter + "(department=Sales))".
                        if (!iterateSearchFilterStr.startsWith("(") && !iterateSearchFilterStr.endsWith(")")) {
                            iterateSearchFilterStr = "(" + iterateSearchFilterStr + ")";}
                        searchFilter = "(&" + searchFilter + iterateSearchFilterStr + ")";
                    }
                }
            }
            // Effectively final copies are needed because the logging lambdas capture them.
            String loggingSearchfilter = searchFilter;
            String loggingUrl = ADLDAPConnector.this.getURLFromContext(ctx);
            NamingEnumeration searchRes = null;
            try {
                // The DirSync cookie travels in these controls, so they must be set on the context
                // before searching.
                ctx.setRequestControls(controls);
                Name name = ADLDAPConnector.this.getCompositeName(baseDn, ctx);
                ADLDAPConnector._log.info(() -> ADLDAPConnector.this.get_requestID() + " Performing delta search call on " + baseDn + ", with iterate filter "
                        + loggingSearchfilter + " With cookie " + Base64.getMimeEncoder().encodeToString(cookies));
                searchRes = ADLDAPConnector.this.search(ctx, name, searchFilter, sclt);
            } catch (Exception e) {
                ADLDAPConnector._log.info(() -> ADLDAPConnector.this.get_requestID() + " Error occurred in reading from : " + baseDn + " - " + loggingUrl + " " + e.getMessage());
                int retryCount = 0;
                boolean retryRequired = false;
                int maxRetryAttempt = ADLDAPConnector.this.getIntAttribute("aggregationMaxRetries");
                int retryIntervalInSeconds = ADLDAPConnector.this.getIntAttribute("aggregationRetryThreshold");
                // Attribute values below 1 fall back to 5 attempts and 10 seconds.
                if (maxRetryAttempt < 1) {
                    maxRetryAttempt = 5;
                }
                if (retryIntervalInSeconds < 1) {
                    retryIntervalInSeconds = 10;
                }
                // Each pass first opens a fresh context for the base DN, then closes the previous
                // enumeration and context. The first pass therefore closes the caller's context,
                // and a null new context rethrows the original exception.
                do {
                    ADLDAPConnector._log.debug(() -> ADLDAPConnector.this.get_requestID() + " Performing retry operation to search delta for baseDN : " + baseDn);
                    LdapContext ctxTemp = ADLDAPConnector.this.createContextForDN(baseDn);
                    ADLDAPConnector.this.closeEnumeration(searchRes);
                    ADLDAPConnector.this.closeContext(ctx);
                    if (ctxTemp == null) {
                        throw e;
                    }
                    ctx = ctxTemp;
                    // Callers must read the live context from _currentContext, since the ctx
                    // argument may now be closed.
                    _currentContext = ctxTemp;
                    try {
                        ctx.setRequestControls(controls);
                        Name name = ADLDAPConnector.this.getCompositeName(baseDn, ctx);
                        searchRes = ADLDAPConnector.this.search(ctx, name, searchFilter, sclt);
                        retryRequired = false;
                    } catch (Exception ex) {
                        retryRequired = true;
                        retryCount++;
                        int loggingCount = retryCount;
                        ADLDAPConnector._log.info(() -> ADLDAPConnector.this.get_requestID() + " Failed to read after retrying " + loggingCount + " times, from : " + baseDn
                                + " - " + loggingUrl + " - " + ex.getMessage());
                        // The pause follows every failure, including the last. With defaults, five
                        // failures take 50 seconds and then throw, because retryCount reaches 5 >=
                        // 5, so the loop never ends through its while condition.
                        Thread.sleep(retryIntervalInSeconds * 1000);
                        if (retryCount >= maxRetryAttempt) {
                            throw new RuntimeException("Failed to read after retrying " + retryCount + " times, from : " + baseDn
                                    + " - " + ADLDAPConnector.this.getURLFromContext(ctx) + " - " + ex.getMessage(), ex);
                        }
                    }
                } while (retryRequired && retryCount <= maxRetryAttempt);
            }
            // Holds the result from whichever context finally succeeded.
            return searchRes;
        }

        /**
         * Builds the request controls for the DirSync delta search.
         */
        private ArrayList<Control> getDeltaSearchControls(byte[] cookies, SearchControls sclt) throws IOException {
            // Order matters per mode. Outside group mode, DirSync comes first, then the optional
            // contacts control. In group mode, the extended DN control precedes DirSync. The
            // domain-scope control is always appended last when enabled.
            ArrayList<Control> cntl = new ArrayList<>();
            DirSyncControl dirSyncControl = null;
            Control extendedDN = null;
            if (!_groupMemberDelta) {
                // The first argument differs by mode: 1 here, Integer.MIN_VALUE in group
                // membership mode.
                dirSyncControl = new DirSyncControl(1, MAX_VALUE, cookies, true);
                cntl.add(dirSyncControl);
                if(contactsDeltaProcessing) {
                    cntl.add(new GenericLDAPControl("1.2.840.113556.1.4.417",true));
                }
            } else {
                dirSyncControl = new DirSyncControl(Integer.MIN_VALUE, MAX_VALUE, cookies, true);
                if (_guidAccountNativeId || _guidGroupNativeIdentity) {
                    extendedDN = new GenericLDAPControl("1.2.840.113556.1.4.529", true, this.ASN_ENCODED_VALUE_1);
                    cntl.add(extendedDN);
                    // This mutates the caller's SearchControls, which getResult then passes
                    // unchanged to every search attempt.
                    sclt.setReturningObjFlag(false);
                }
                cntl.add(dirSyncControl);
            }

           // Read on every call, so a changed attribute takes effect on the next search.
           boolean  serverDomainScopeControlEnabled = ADLDAPConnector.this.getBooleanAttribute("useDomainScopeControl");
            if(serverDomainScopeControlEnabled){
                cntl.add(new GenericLDAPControl("1.2.840.113556.1.4.1339"));
            }
            return cntl;
        }
    }

}
