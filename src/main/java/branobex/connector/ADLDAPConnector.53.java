package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ldapcontrols.DirSyncResponseControl;

/**
 * Connector for technologies that support LDAP.
 * 
 */
public class ADLDAPConnector extends LDAPConnector  {

    private static ConnectorLogger _log;
    
    /**
     * Iterates over the DirSync delta changes of the domains to search.
     */
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject>
    {
        /**
         * Domains to search
         */
        Set<String> _domainDNs;

        /**
         * Flag if the Domain is FSP Only.
         */
        boolean _isFspOnlyDomain;
        
        /**
         * flag to check if it is contacts delta aggregation (AD_CONTACT_GROUP)
         */
        boolean shouldProceedWithContactsDelta;

        /**
         * The LDAP context currently being searched, or null if we're
         * starting a new domain or we're done searching all domains.
         */
        LdapContext _currentContext;

        /**
         * The root DN of the domain currently being searched, or
         * null if _currentContext is null.
         */
        String _currentrootDN;

        /**
         * The dirsync cookie extracted from the most recent page of changes
         * fetched for the domain with the rootDN, _currentrootDN.
         * empty is indicated by a zero length array.
         */
        byte[] _cookie;

        /**
         * Map of rootDNs with associated cookies.  This is used when dirsync
         * is getting result from multiple domains in a forest.  As dirsync
         * results are completed from a domain the map is updated with its cookie.
         */
        HashMap<String, byte[]> _domainCookie;

        /**
         * The LDAP result set for the current query.
         * Null until the initial search is performed.
         */
        NamingEnumeration<SearchResult> _resultSet;

        /**
         * The search controls for this query.
         */
        SearchControls _sclt;

        /**
         * Flag to indicate if it is 2 phase delta aggregation.
         */
        boolean _twoPhaseDeltaAgg;

        /**
         * Flag to indicate if it is group membership delta aggregation.
         */
        boolean _groupMemberDelta;

        /**
         * partition context DN
         */
        String _partitionContextDN;

        /**
         * RPC service for creating LDAP context and connect to domain controller
         */
        RPCService _rpcService;
        
        /**
         * flag set to true when contactDelta processing starts
         */
        private boolean contactsDeltaProcessing;


        /**
         * Get the next collection of delta changes for the current search domain.
         * @return True if more delta changes available
         */
        @SuppressWarnings({"unchecked","unused"})
        public boolean searchDelta() throws Exception
        {
            boolean hasMore = false;
            boolean forceSaveCookie = false;

            try
            {
                if (_resultSet != null && _resultSet.hasMore()) {
                    /* i.e, This is to handle condition where _resultSet.hasMore() is false negative*/
                    hasMore = true;
                }

            } catch (Exception ex) {
                // If hasMore() on the open result set throws, the same domain is reopened with the
                // last known cookie instead of being abandoned, so changes already paged past are
                // not fetched again.
                _log.info(()-> get_requestID() + " Exception in searchDelta while iterating over resultSet "+ ex.getMessage());
                _resultSet = null;

                //Setting retries=5 because we need to know if we were successful in retrying to get
                //result Set or not.
                boolean connected = false;
                int attemptCount=0;
                Control[] reqControls = null;
                while((connected==false) && (attemptCount <= 5))
                {
                    try
                    {
                        // The request controls are read before the old context is closed, so the
                        // new context sends the same controls, the DirSync request among them, and
                        // the search resumes as before.
                        if(_currentContext != null)
                            reqControls = _currentContext.getRequestControls();

                        closeContext(_currentContext);
                        _currentContext = null;

                        _currentContext = createContextForDN(_currentrootDN, _rpcService);
                        if(reqControls != null) {
                            _currentContext.setRequestControls(reqControls);
                        }

                        _resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
                        connected=true;
                        if(_resultSet!=null && _resultSet.hasMore()){
                            _log.debug(()-> (get_requestID() + " _resultSet.hasMoreElements = true."));
                            hasMore = true;
                        }
                        else{
                            closeEnumeration(_resultSet);
                            closeContext(_currentContext);
                            _currentContext=null;
                        }
                    }
                    catch (Exception e)
                    {
                        attemptCount++;
                        _log.warn(()-> (get_requestID() + " Dirsync-searchDelta-iterateResult-Retry attempt failed to create new LDAPContext for root DN "+ _currentrootDN));
                    }
                }

                // Once the retries are used up the failure is recorded against the domain and all
                // per-domain state is cleared. The recursive call then starts the next domain in
                // _domainDNs.
                if (connected==false && attemptCount >= 5) {
                    _log.info(()-> (get_requestID() + " Failed to get result set after retry"));
                    //add to errors
                    collectErrors(new Exception("Failed to get resultset"), _currentrootDN); //Added a dummy exception object
                    _currentContext = null;
                    _resultSet = null;
                    _currentrootDN = null;

                    //Go for next domain
                    searchDelta();

                } else {
                    _log.debug(()-> (get_requestID() + " New LDAPContext created for root DN "+ _currentrootDN));
                }
            }

            try {
                // Current result set is exhausted, check for more pages in the current domain
               if (!hasMore && _currentContext != null) {
                   _log.diag(() -> {
                       return get_requestID() +  " _currentrootDN is "+ _currentrootDN;
                   });

                   Control[] respctl = null;
                   int listener = 0;
                   // Reading the response controls is tried at most three times. If every try
                   // fails, respctl stays null and the domain is closed without saving a new
                   // cookie.
                   while (listener < 3 && respctl == null) {
                       try {
                           respctl = _currentContext.getResponseControls();
                       } catch (NamingException e) {
                           _log.warn(()-> get_requestID() + " Error occurred while getting response control: " + e.getMessage());
                       }
                       listener++;
                   }
                   try {
                       if (respctl != null) {
                           for (int i = 0; i < respctl.length; i++) {
                               // This is the object identifier of the DirSync response control.
                               // Its cookie marks how far this domain's changes have been read.
                               if (respctl[i] != null && "1.2.840.113556.1.4.841".equals(respctl[i].getID())) {
                                   DirSyncResponseControl dirSyncRspCtl = new DirSyncResponseControl(respctl[i].getID(),
                                           respctl[i].isCritical(), respctl[i].getEncodedValue());
                                   // The old cookie is dropped first, so a control without a
                                   // cookie leaves _cookie null rather than reusing an older one.
                                   _cookie = null;
                                   if (dirSyncRspCtl != null) {
                                       _cookie = dirSyncRspCtl.getCookie();
                                       // More data means another page from the same domain,
                                       // requested with the cookie just returned. Otherwise the
                                       // domain is finished.
                                       if (dirSyncRspCtl.hasMoreData()) {
                                           if (_resultSet != null) {
                                               _resultSet.close();
                                               _resultSet = null;
                                           }
                                           _log.debug(() -> get_requestID() + " Getting next page of results for: " + _currentrootDN);
                                           _resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
                                           if (_resultSet == null) {
                                               throw new RuntimeException("Failed to search changes from Domain " + _currentrootDN);
                                           }
                                           // Both branches report true, even for an empty page.
                                           // The caller then calls again, and the response
                                           // controls of that page decide whether the domain is
                                           // finished.
                                           if (_resultSet.hasMoreElements()) {
                                               hasMore = true;
                                           } else {
                                               _log.debug(() -> get_requestID() + " Checking if there is more data available in current search in " + _currentrootDN);
                                               hasMore = true;
                                           }
                                       } else {
                                           _log.info(() -> {
                                               return get_requestID() + " No more data available. Storing cookie in map for " + _currentrootDN;
                                           });
                                           // The cookie is stored per root DN only when the domain
                                           // reports no more data, so a partly read domain is not
                                           // marked complete.
                                           _domainCookie.put(_currentrootDN, _cookie);
                                           // close current context if we reach till end of the current search

                                           closeContext(_currentContext);
                                           _currentContext = null;
                                       }
                                   }
                                   break;
                               }
                           }
                       } else {
                           _log.warn( () -> {
                               return get_requestID() + " Failed to get response control for " + getURLFromContext(_currentContext);
                           });
                           /*
                            * No response control for the current search, so go for
                            * the other domains in the list.
                            */
                           _log.debug(() -> get_requestID() + " Closing current context and enumeration and moving to next domain in the list");
                           closeEnumeration(_resultSet);
                           closeContext(_currentContext);
                           _currentContext = null;
                       }
                   } catch (Exception ex) {
                       // Whatever cookie was reached is stored before the exception goes to the
                       // outer handler, so progress in this domain is kept.
                       _domainCookie.put(_currentrootDN, _cookie);
                       throw ex;
                   }
               }

               if (_currentContext == null) {
                   String domainName = null;

                   // Check if we still have domains that need their changelogs queried
                   while (_domainDNs.size() > 0 && !hasMore)
                   {
                       try{
                           // The next domain is any element of the set. It is removed before it is
                           // searched, so each domain is visited at most once, even when it fails
                           // or is skipped.
                           domainName = (String) _domainDNs.iterator().next();
                           if(Util.isNotNullOrEmpty(domainName)) {
                               _domainDNs.remove(domainName);
                               _isFspOnlyDomain = false;
                               // The prefix is compared in lower case, and its length is unchanged
                               // by lowercasing. For example, "fsp_only_domain:dc=a,dc=b" becomes
                               // "dc=a,dc=b" with _isFspOnlyDomain set to true.
                               if (domainName.startsWith("FSP_ONLY_DOMAIN:".toLowerCase())) {
                                   domainName = domainName.substring("FSP_ONLY_DOMAIN:".length(), domainName.length());
                                   _isFspOnlyDomain = true;
                               }
                               _currentrootDN = domainName;

                               _cookie = readLastCookie(_currentrootDN);

                               /*
                                * VERY IMPORTANT Check: When _groupMemberDelta - we append group
                                * and account domains in a single Map. So it is not certain that
                                * every entry will have an associated cookie after readLastCookie().
                                * So we need to skip the 2 phase delta agg for that entry.
                                */
                               if (_groupMemberDelta && _cookie !=null && _cookie.length  == 0) {
                                   // The domain is already removed from the set, so skipping it
                                   // here drops it from this run.
                                   _log.warn(()-> "No initial cookies found for the domain " + _currentrootDN + "Skipping groupMemberDelta phase for this domain.");
                                   continue;
                               }

                               // Create the context for the domain
                               _currentContext = createContextForDN(_currentrootDN, _rpcService);
                               // If no context can be built for the domain DN, the default
                               // connection is used.
                               if(_currentContext == null){
                                   _currentContext=connect();
                               }

                               // The previous domain's result set is closed before the search on
                               // the new context replaces it.
                               if(_resultSet != null){
                                   _resultSet.close();
                                   _resultSet = null;
                               }
                               _log.info( () -> get_requestID() + " Created new context and fetching delta changes for current DN "+_currentrootDN);
                               _resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
                               if (_resultSet == null) {
                                   _log.warn( () -> get_requestID() + " ResultSet is null.");
                                   throw new RuntimeException("Failed to search results from Domain " + _currentrootDN);
                               }
                               // As with paging above, true is returned even for an empty first
                               // result. The next call reads the DirSync response control to
                               // decide whether this domain needs another page.
                               if (_resultSet.hasMoreElements()) {
                                   hasMore = true;
                                   break;
                               } else {
                                   _log.debug( () -> get_requestID() + " Checking if there is more data available in current search in "+_currentrootDN);
                                   hasMore = true;
                                   break;
                               }
                           }
                       }
                       catch(Exception ex) {
                           // A failure in one domain is recorded and its state cleared, and the
                           // while loop goes on with the remaining domains.
                           _log.error( () -> get_requestID() + " Exception in searchDelta for "+ _currentrootDN, ex);
                           _domainCookie.put(_currentrootDN, _cookie);
                           collectErrors(ex, _currentrootDN);
                           // close current context and start next context
                           _currentContext = null;
                           _currentrootDN = null;
                           _resultSet = null;
                       }
                   }
               }
            }
            catch (Exception ex)
            {
                // Any other failure abandons the current domain and restarts the search
                // recursively with the domains still in the set.
                _log.error( () -> get_requestID() + " Exception in searchDelta ", ex);
                collectErrors(ex, _currentrootDN);
               // close current context and start next context
               _currentContext = null;
               _currentrootDN = null;
               _resultSet = null;
               return searchDelta();
            }
            finally
            {
                // We are either done or we just encounterd an error with one of the domains
                if (_domainDNs.size() == 0 && !hasMore && !_twoPhaseDeltaAgg && !shouldProceedWithContactsDelta)
                {
                    boolean loggingHasMore = hasMore;
                    _log.debug( () -> get_requestID()+ " calling saveLatestCookie - domainContextMap size"+
                            _domainDNs.size() +" flag "+ loggingHasMore+" forceSaveCookie "+ forceSaveCookie);
                    /*
                     * saveLatestCookie if PartitionContextDN is empty
                     * Else perform a first phase of 2 Phase Delta Aggregation without saving cookie
                     */
                    if (Util.isEmpty(_partitionContextDN)) {
                        saveLatestCookie();
                    }
                    close();
                } else if(shouldProceedWithContactsDelta && _domainDNs.size()==0 && !hasMore && !_twoPhaseDeltaAgg && contactsDeltaProcessing){
                    boolean loggingHasMore = hasMore;
                    _log.debug( () -> get_requestID()+ " calling saveLatestCookie - domainContextMap size"+
                            _domainDNs.size() +" flag "+ loggingHasMore+" forceSaveCookie "+ forceSaveCookie);
                    saveLatestCookie();
                    close();
                }

            }

            return hasMore;
        }   //searchDelta

    } //class DirSyncIterator




}  //class ADLDAPConnector
