package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

/**
 * This class contains utility methods to work with forest and all domains within the forest.
 */
public class ForestUtil {

    /**
     * Logging reference
     */
    private static ConnectorLogger _log;

    /**
     * Reference to the ADLDAPConnector connector class
     */
    private ADLDAPConnector _connectorInstance;

    /**
     * Get the FSP Membership
     * @param identitySIDInLifeTime SIDs of the identity for which FSP group membership needs to be retrieved
     * @param identityDN identity for whom we need FSP group membership
     * @return List of groups that this identity is part of
     * @throws ConnectorException Exception while retrieving the group membership
     */
    public List<String> getFSPGroupMembership(List<String> identitySIDInLifeTime, String identityDN) throws ConnectorException {
        
        Set<String> groupBaseDNs = getFSPGroupBaseDNs(identityDN);

        // The returned list is never null. Groups are kept in the order found, and duplicates are
        // not removed.
        List<String> groups = new ArrayList<>();
        
        boolean nativeIdentityIsGUID = false;
        
        // The extended DN control is requested only when the group schema's native identity is a
        // GUID.
        if(getApplication().getSchema("group")!=null)
        	nativeIdentityIsGUID = ADUtil.isNativeIdentityGUID(_connectorInstance.getSchema("group"));
 
        try {
            // When no base DNs are returned, no search runs and an empty list is returned.
            if (null != groupBaseDNs) {
                // The page size falls back to 500 when the pageSize attribute is not positive.
                _connectorInstance.setPageSize(_connectorInstance.getIntAttribute("pageSize") > 0 ? _connectorInstance.getIntAttribute("pageSize") : 500);
                // This is the upper bound on pages without entries for one base DN. It defaults to
                // 100 when the attribute is unset, zero or negative, and it stops a server that
                // keeps sending cookies but no entries from keeping the loop alive.
                int emptyEnumerationCount = _connectorInstance.getIntAttribute("maxEmptyEnumerationCount") > 0 ? _connectorInstance.getIntAttribute("maxEmptyEnumerationCount") : 100;
                LdapContext ldapContext = null;
                String searchString = null;

                SearchControls searchControls = _connectorInstance.getSearchControls("ForeignSecurityPrincipals", null);
                
                //Build the search string , based on the input list of SIDs
                if (null == searchString) {
                    List<String> filterSids = new ArrayList<>();
                    for(String identitySid : Util.safeIterable(identitySIDInLifeTime)){
                       filterSids.add("(CN="+identitySid+")"); 
                    }
                    // For example, SIDs A and B give
                    // (&(objectClass=foreignSecurityPrincipal)(|(CN=A)(CN=B))), and an empty SID
                    // list gives an empty (|) term. The filter is built once and shared by every
                    // base DN and page.
                    searchString = "(&(objectClass=foreignSecurityPrincipal)(|" + String.join("", filterSids) + "))";
                }

                //For each group base DN, search its ForeignSecurityPrincipals container
                for (String groupBaseDN : groupBaseDNs) {
                    // Paging state starts fresh for each base DN.
                    Boolean isPageControlFound = null;
                    NamingEnumeration result = null;
                    byte[] cookie = null;
                    boolean hasMore = false;
                    int pageRead = 0;
                    CompositeName name = null;

                    //For paging support
                    do {
                        try {

                        	//If domain setting is defined for membership, get the context from the membership context map
                            if(_connectorInstance.isDomainSettingDefined()){
                            	
                            	_log.debug(()->{return get_requestID()+ "Fetching FSPs for: "+ identityDN + ", getting the context from _domainContextMap";});
                            	// ldapContext is declared outside the base DN loop. With domain
                            	// settings it is looked up for each base DN; otherwise the context
                            	// from the previous base DN is kept, and a membership connection
                            	// is opened only when it is null.
                            	ldapContext = _connectorInstance.getContextFromMembershipContextMap(groupBaseDN);
                            }
                            
                            if(ldapContext== null){
                            	ldapContext = _connectorInstance.getMembershipConnection();
                            }
                            
                            groupBaseDN = "CN=ForeignSecurityPrincipals," + groupBaseDN;
                            name = getCompositeName(groupBaseDN, ldapContext);

                            if (null != ldapContext) {

                                //For the first call, isPageControlFound is null. retrieve it using the ldap context.
                                //If paging is supported, good. Else we proceed without paging.
                                if (isPageControlFound == null) {
                                	// Paging support is probed once per base DN, and later pages
                                	// reuse the answer.
                                	isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
                                }

                                if (null != isPageControlFound && isPageControlFound) {
                                    // The cookie is null on the first page and holds the server's
                                    // cookie on later ones. The control is marked critical.
                                    ldapContext.setRequestControls(new Control[]{ new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true) });
                                }
                                
                                //If the group identity is a GUID, request the extended DN
                                if (nativeIdentityIsGUID){
                                    // JNDI setRequestControls replaces the whole control set. The
                                    // existing controls, such as the paged-results control set
                                    // above, are copied first and the extended DN control is
                                    // appended; setting it alone would drop paging.
                                    List<Control> controlList = new ArrayList<>();
                                    if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    	controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                    }
                                    controlList.add(ExtendedDN.getExtendedDNControl());
                                    ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                                }
                              	
                                result = _connectorInstance.performSearch(ldapContext, name, searchString, searchControls);
                            }

                        } catch (CommunicationException ce) {

                            _log.info(() -> get_requestID() + " Caught  CommunicationException in getGroupMembership: " + ce.getMessage());

                            //Attempt to create the context again
                            _log.debug(() -> get_requestID() + " Creating ldap context again");
                            // Reconnect sequence: try a context for this DN, close the old one,
                            // fall back to the primary connection through connect(), and rethrow
                            // the original exception if both fail. The outer catch then wraps it
                            // in ConnectorException. The handlers below repeat the same sequence.
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ce;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                // The new context must get the extended DN control again before
                                // retryOnException searches with it.
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );


                        } catch(ServiceUnavailableException ce) {

                            final String loggingbaseDN = groupBaseDN;
                            final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
                            _log.info(() -> get_requestID() + " Caught ServiceUnavailableException while trying to read from : " + loggingbaseDN + " - " + loggingUrl + " - " + ce.getMessage());

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ce;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );


                        } catch (NoInitialContextException ce) {

                            _log.info(() -> get_requestID() + " Caught NoInitialContextException in getGroupMembership: " + ce.getMessage());

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ce;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );


                        } catch (OperationNotSupportedException ex) {
                            // This exception is only logged and result is not refreshed, so the
                            // loop goes on with whatever result held before, which is null if no
                            // search has returned for this base DN.
                            _log.error(() -> get_requestID() + " Caught Exception: " + ex.getMessage() + " during fetching the group membership for " + identityDN);
                        } catch (InvalidSearchFilterException ex) {
                            final String loggingbaseDN = groupBaseDN;
                            final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
                            _log.info(() -> { return get_requestID() + " Exception while reading from : " + loggingbaseDN + " - " + loggingUrl + " for group type : " + "ForeignSecurityPrincipals" + " reason is : "+ex.getMessage(); });
                            // This leaves the paging loop and is wrapped in ConnectorException by
                            // the outer catch.
                            throw new RuntimeException("Exception : " + ex.getMessage() + ". Please check configuration of group schema :"+ "ForeignSecurityPrincipals");
                        } catch (NullPointerException ne){
                            _log.info( () -> get_requestID() + " Caught NullPointerException in getGroupMembership for setRequestControls: " + ne.getMessage());

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ne;
                            }

                            ldapContext = tempLdapContext;

                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie);
                        } catch (Exception e) {
                            final String loggingbaseDN = groupBaseDN;
                            final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
                            _log.info(() -> get_requestID() + " Exception in reading from : " + loggingbaseDN + " - " + loggingUrl + " - " + e.getMessage());
                            // Errors that shouldRetry rejects end the whole call; retryable ones
                            // get the same reconnect sequence as the handlers above.
                            if (!_connectorInstance.shouldRetry(e, null, null)) {
                                throw new RuntimeException(get_requestID() + " Exception in reading changes for : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
                            }
                            _log.debug(() -> get_requestID() +" Retrying connection");

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw e;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );

                        }

                        if (null != result) {       
                            // hasMore is assigned in the loop condition, so it is false once the
                            // page is drained; the cookie check below depends on that.
                            while (hasMore = _connectorInstance.hasMore(result)) {
                                // pageRead is reset whenever an entry is read, so it only counts
                                // pages fetched since the last entry. With the default limit of
                                // 100, the loop for this base DN stops after 100 such pages in a
                                // row.
                                pageRead = 0;
                                
                                SearchResult searchResult = (SearchResult)result.next();
                                // uDN is the DN parsed by ExtendedDN from the returned name, and
                                // it is used only for the range-based read of memberOf below.
                                String uDN = new ExtendedDN(searchResult.getNameInNamespace()).getDn();
                                
                                Attribute groupMemberAttr = null;
                                if (null != searchResult) {

                                    Attributes atts = searchResult.getAttributes();
                                    if (null != atts) {
                                        groupMemberAttr = atts.get("memberOf");
                                    }
                                }

                                //This FSP is a member of one or more groups
                                if (null != groupMemberAttr) {
                                    final int size = groupMemberAttr.size();
                                    
                                    _log.debug(()->{return get_requestID() + " Got memberOf as " + size;});
                                
                                    List list = new ArrayList<>(size);
                                    
                                    //Load them into a list
                                    if (size > 1) {
                                        NamingEnumeration<?> values = groupMemberAttr.getAll();

                                        if (null != values) {
                                            while (values.hasMore()) {

                                                Object value = values.next();
                                                if (null != value) {

                                                    _log.debug(()->{return get_requestID() + " Added " + value + "to list";});
                                                    list.add(value);
                                                   
                                                }
                                            }
                                        }
                                    } else {
                                    	// This branch is reached when memberOf has zero or one
                                    	// value. With zero values, Attribute.get() throws
                                    	// NoSuchElementException, and the catch treats that as too
                                    	// many values for a single read.
                                    	try{
                                            String value = Util.otos(groupMemberAttr.get());
                                            list.add(value);
                                            final String loggedVal = value;
                                            _log.debug(()->{return get_requestID() + " Added " + loggedVal + "to list";});
                                    	}catch(NoSuchElementException nEx){
                                    		// Only memberOf is re-read through range retrieval. An
                                    		// attribute named member is logged and leaves the list
                                    		// empty.
                                    		if (groupMemberAttr.getID().equalsIgnoreCase("member") || groupMemberAttr.getID().equalsIgnoreCase("memberOf") ){
                                    			//Too many values for a single read, fall back to range based retrieval
                                    				_log.info(()->{ return " Vals for member attribute exceeded maxValsRange. Using range based retrieval";});
                                    					
                                    				if (groupMemberAttr.getID().equalsIgnoreCase("memberOf"))
                                    					list = _connectorInstance.retrieveAttrValUsingRanger(uDN, "memberOf");
                                    		}
                                    	}
                                    }

                                    if (null != list) {
                                        // A group reached through several SIDs or base DNs is
                                        // added once per hit.
                                        groups.addAll(list);
                                    }
                                }
                            }

                            // The paged-results response decides whether another page follows. A
                            // non-null cookie requests the next page and increments pageRead; a
                            // null cookie ends this base DN.
                            if (!hasMore) {
                                Control[] ctrls = ldapContext.getResponseControls();
                                if (null != ctrls) {
                                    int i = 0;
                                    while (i < ctrls.length) {
                                        if (ctrls[i] instanceof PagedResultsResponseControl) {
                                            PagedResultsResponseControl prrCtrl = (PagedResultsResponseControl) ctrls[i];

                                            cookie = prrCtrl.getCookie();
                                            if (null != cookie) {
                                                hasMore = true;
                                                pageRead++;
                                            } else {
                                                _log.debug( () -> get_requestID() + " Page response control returned null cookie.");
                                                hasMore = false;
                                            }
                                        }
                                        i++;
                                    }
                                } else {
                                    // No response controls means the server did not page, so this
                                    // one result is the whole answer for the base DN.
                                    _log.debug( () -> "No response control  found.");
                                    hasMore = false;
                                }
                            }
                        } else {
                            // A null result ends this base DN without adding groups.
                            final String loggingDN = groupBaseDN;
                            _log.debug( () -> get_requestID() + " No groups found for  " + identityDN + " in " + loggingDN);
                            hasMore = false;
                        }

                        // A value above 1 means at least one page since the last entry came back
                        // empty.
                        if (pageRead > 1) {
                            final int loggingCount = pageRead;
                            _log.debug( () -> "Empty page count: " + loggingCount);
                        }
                    } while (hasMore && pageRead < emptyEnumerationCount);
                }
            }
        } catch (NamingException e) {
            // Every failure leaves this method as ConnectorException, including the
            // RuntimeExceptions thrown inside the loop.
            throw new ConnectorException(e);
        } catch (Exception ex) {
            throw new ConnectorException(ex);
        }

        return groups;
    }

    
}
