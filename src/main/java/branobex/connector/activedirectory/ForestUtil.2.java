package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

/**
 * Contains utility methods to support multiple domains/forest in ADLDAP.
 */
public class ForestUtil{
    /** Logger object */
    private static ConnectorLogger _log;
    
    private Map<String, LdapContext> _contextMapToResolveSID;

    private ADLDAPConnector _connectorInstance;
    
    private Map<String, Integer> _cacheMembershipsCount;


    /** Waits for the group membership store to be replicated
     * and ready for queries. This method will block until the replication is
     * complete or until the configured timeout elapses.  On timeout, the store
     * is replicated again once if allowed and remote cache hosts exist;
     * otherwise a {@link ConnectorException} will be thrown.
     *
     * @param membershipStore
     *            ADMembershipCache instance which is to replicated
     * @param allowRebootstrap
     *            whether the store may be replicated again after a timeout
     * @param options
     *            options passed to the readiness check
     * @throws ConnectorException When the wait times out
     */ 
    private void waitForGroupMembershipStoreReady(ADMembershipCache membershipStore, boolean allowRebootstrap, Map<String, Object> options) throws ConnectorException {
    	
    	//Default wait time of 5 minutes
    	int MAX_WAIT_MILLIS = 300000;
    	int WAIT_INTERVAL_MILLIS = 100;
    	
    	String maxWaitInMin = _connectorInstance.getStringAttribute("cacheReplicationTimeout");
    	
    	if(Util.isNotNullOrEmpty(maxWaitInMin)){
    		// cacheReplicationTimeout is in minutes, e.g. "10" becomes 600000 ms; the product fits
    		// an int only up to 35791 minutes.
    		MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin) * 60 * 1000;
    	}
    	
    	long waitTimeMillis = 0;
    	boolean timedOut = false;

    	//Add flag to options map if we want to record iterative infoLogs
    	if(!Util.isEmpty(options)) {
    		options.put("printInfoLogs", true);
    	}
    	
    	while ( !isCacheReady(membershipStore, options) && !timedOut ) {
    		// The flag is cleared on every pass, so isCacheReady logs at info level only on the
    		// first check and then after every fifth interval.
    		options.put("printInfoLogs", false);
    		if ( waitTimeMillis < MAX_WAIT_MILLIS ) {
    			try {
    				Thread.sleep(WAIT_INTERVAL_MILLIS);
    				waitTimeMillis += WAIT_INTERVAL_MILLIS;
    				
    				// Five 100 ms intervals re-enable info logging about every 500 ms of waiting.
    				if(waitTimeMillis%(WAIT_INTERVAL_MILLIS*5) == 0) {
    					options.put("printInfoLogs", true);
    				}

    			} catch (InterruptedException e) {
    				// An interrupted sleep ends the wait as a ConnectorException rather than
    				// continuing to poll.
    				throw new ConnectorException(e);
    			}
    		} else {
    			timedOut = true;
    		}
    	}

    	if ( timedOut ) {
    		// Replicating again is tried only when remote cache hosts exist.
    		if ( allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0 ) {
    			_log.info(() -> "Timed out waiting for cache to replicate, but rebootstrapping");
    			//Attempt to rebootstrap the membership store here
    			try {
    				membershipStore.replicate();
    			} catch (Exception e) { //catch exception thrown by replicate
    				throw new ConnectorException(e);
    			}
    			// The second wait passes false, so the store is replicated at most once and a
    			// second timeout throws.
    			waitForGroupMembershipStoreReady(membershipStore, false, options);
    		} else {
    			throw new ConnectorException("Timed out waiting for group membership store to become ready after "
    					+ waitTimeMillis + " ms");
    		}

    	}
    	
    	_log.info(() ->	"Cache is ready on " + Util.getHostName() + " : " + membershipStore);
    }
    
    /**
     * Gets the objectSid of the domain specified by the domainDN
     * 
     * @param ctx
     * @param domainDN
     * @return the domain objectSid as a string, or an empty string if not found
     * @throws NamingException
     */
    private String getObjectSecurityIdentifierDomain(LdapContext ctx, String domainDN) throws NamingException {

    	String domainSecurityIdentifier = "";

    	SearchControls searchControls = new SearchControls();
    	searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    	NamingEnumeration result = ctx.search(_connectorInstance.getCompositeName(domainDN, ctx) ,
    			"(&(objectClass=domainDNS))", searchControls);

    	if (result.hasMoreElements() ) {
    		SearchResult searchResult = (SearchResult) result.nextElement();
    		domainSecurityIdentifier = ADLDAPConnector.SIDToString((byte[]) searchResult
    				.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_SID)
    				.get());
    	}

    	// A copy is needed because the lambda can capture only an effectively final variable.
    	String loggingDomainSecurityIdentifier = domainSecurityIdentifier;
    	_log.debug(() -> "Returning Sid for" + domainDN + " - " + loggingDomainSecurityIdentifier );

    	return domainSecurityIdentifier;
    }
    
    /**
     *  Extract the SID from a string of type
     *  CN=S-1-5-21-3586693289-2116098875-2948136363-36645609(Users)
     *  assuming there is a SID in the CN (i.e. builtin entities)
     *  
     * @param identifier
     * @return the SID, or an empty string if none is found
     */
    private String getDomainSecurityIdentifier(String identifier) {
    	
    	String domainSecurityIdentifier = "";
    	
    	// Exactly six hyphen groups keep the domain part and drop the trailing RID, e.g.
    	// "S-1-5-21-3586693289-2116098875-2948136363-36645609" gives
    	// "S-1-5-21-3586693289-2116098875-2948136363".
    	Matcher cnMatcher = Pattern.compile("S(-\\d*){6}").matcher(identifier);
    	if (cnMatcher.find() ) {
    		domainSecurityIdentifier = cnMatcher.group();
    	}
    	
    	return domainSecurityIdentifier;
    }
    
    /**
     * For a foreign security principal, extracts the objectSid from the name which is of 
     * the format S-1-2-3-4-5-6-7
     * 
     * @param identifier Foreign identity object, in the format
     * S-1-2-3-4-5-6-7
     * 
     * @return the objectSid, or an empty string if none is found
     */
    private String getForeignUserObjectSid(String identifier) {

    	String foreignIdentityObjectSID = "";

    	// Unlike the domain pattern, this takes the whole hyphen and digit run, RID included, e.g.
    	// "S-1-2-3-4-5-6-7" is returned entire.
    	Matcher sidMatcher = Pattern.compile("S[-\\d]+").matcher(identifier);
    	if (sidMatcher.find() ) {
    		foreignIdentityObjectSID = sidMatcher.group();
    	}

    	return foreignIdentityObjectSID;
    }
    
    /**
     * Queries the AD server to get the user DN and GUID for the given security identifier
     * @param objectSid The security identifier
     * @param rootDN The root DN of the managed system to contact
     * @return A map containing the DN and GUID for the given security identifier
     * @throws Exception
     */
    private Map<String, Object> queryManagedSystemForObjectSid(String objectSid, String rootDN) throws Exception {
    	_log.debug(() -> "Getting DN for the security identifier: " + objectSid + ", with 'rootDN' as: " + rootDN) ;

    	LdapContext domainCtx = null;
    	Map<String, Object> userAttrs = new HashMap<String, Object>();

    	// Contexts are reused across calls and keyed by removeSpacesFromDN(rootDN).
    	if (!Util.isEmpty(_contextMapToResolveSID) && _contextMapToResolveSID.containsKey(removeSpacesFromDN(rootDN))) {
    		domainCtx = _contextMapToResolveSID.get(removeSpacesFromDN(rootDN));
    	}else{
    		domainCtx = createContextForDN(rootDN);
    		// A null context is stored too, so later lookups for this rootDN find the key, get
    		// null and return an empty map without another attempt.
    		_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
    	}
        if (null != domainCtx) {

    		SearchControls searchControls = new SearchControls();
    		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    		searchControls.setReturningAttributes(new String[] {ADLDAPConnector.ATTR_DN, ADLDAPConnector.ATTR_OBJECT_GUID});

    		/**
    		 * Get the user objectGuid and distinguishedName for the given objectSid (security identifier)
    		 */
    		NamingEnumeration result = null;
    		// A NamingException on the cached context causes one retry on a new context that
    		// replaces the cached one; a failure on the retry propagates to the caller.
    		try{
    			result = domainCtx.search(getCompositeName(rootDN, domainCtx) ,
    					"(&(objectSid=" + objectSid + ")(objectClass=user)(objectCategory=person))", searchControls);
    		}catch(NamingException ex){
				_log.info(() -> "ObjectSid look up failed with cached context " + ex.getMessage() + ", Performing retry");
				_connectorInstance.closeContext(domainCtx);
				domainCtx = createContextForDN(rootDN);
				_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
				result = domainCtx.search(getCompositeName(rootDN, domainCtx) ,
    					"(&(objectSid=" + objectSid + ")(objectClass=User)(objectCategory=person))", searchControls);
				_log.debug(() -> "ObjectSid look up succeeded on retry with new ldapContext");
    		}

    		// Only the first match is used; with no match or no context the returned map is empty.
    		if (result != null && result.hasMoreElements() ) {

    			SearchResult searchResult = (SearchResult) result.nextElement();
    			userAttrs.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(searchResult.getAttributes(),
    					ADLDAPConnector.ATTR_DN));
    			userAttrs.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString((byte[])searchResult.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));

    		}
    	}//END-IF domainCtx is not null
    	
    	return userAttrs;
    }
    
    /**
     * For the given identity, extract the required attributes from its domain
     * 
     * @param identity DN of the entity for which the attributes need to be fetched
     * @param attrsToReturn Accepts a list of attributes that needs to be queried
     * and returned
     * @return The map containing the values of the specified attributes
     */
    private Map<String, Object> queryManagedSystemForUserAttributes(String identity, List<String> attrsToReturn) {

    	_log.debug(() ->	"Contacting managed system to fetch the attributes for: " + identity) ;

    	NamingEnumeration attrs;
    	Map<String, Object> userAttributes = null;
    	LdapContext domainCtx = null;
    	
    	try {
    		
    		// Each call opens its own context and the finally block closes it; nothing is cached
    		// here.
    		domainCtx = createContextForDN(_connectorInstance.getDomainDNFromSearchDN(identity));
    		if(null != domainCtx) {
    			attrs = domainCtx.getAttributes(identity, attrsToReturn.toArray(new String[attrsToReturn.size()])).getAll();

    			userAttributes = new HashMap<String, Object>();

    			while (attrs.hasMoreElements()) {
    				Attribute attr = (Attribute)attrs.nextElement();
    				// Attribute.get() keeps only the first value of a multi-valued attribute.
    				userAttributes.put(attr.getID(), attr.get());
    			}
    		}        	
        } catch (Exception e) {
        	// Any failure is logged and the method returns an empty map rather than throwing.
        	_log.warn(() -> "Unable to fetch requested attributes for " + identity + " " + e.getMessage());
        }finally{
        	_connectorInstance.closeContext(domainCtx);
        	domainCtx = null;
        }
    	
    	// The caller always gets a map, empty when no context, no attributes or an error.
    	return Util.isEmpty(userAttributes) ? Collections.<String, Object>emptyMap() : userAttributes;
    }

    public int getCacheMembershipsCount() {
    	int membershipsCount = 0;
    	// The total is the sum of the per-DN counts, e.g. 3 and 4 give 7.
    	for (String dn : Util.safeIterable(_cacheMembershipsCount.keySet())) {
    		int mcount = _cacheMembershipsCount.get(dn);
    		membershipsCount += mcount;
    	}
    	return membershipsCount;

    }
    
    /**
     * Update memberships counts map
     * @param dn
     * @param count
     */
	public void setMembershipCountForDn(String dn, int count) {
		if (null != _cacheMembershipsCount) {			
			// put replaces an earlier count for the same DN, so setting it again does not add to
			// the total.
			_cacheMembershipsCount.put(dn, count);
		}
		
	}
}
