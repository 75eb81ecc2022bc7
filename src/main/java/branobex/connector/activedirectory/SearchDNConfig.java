/*
 * Holds the directory search settings for an Active Directory connector: base DNs, search filters,
 * search scope, and several sets of DNs used for membership lookups. The map constructor reads a
 * fixed group of option keys. It normalizes the DN values through ADUtil and splits the
 * semicolon-separated group membership DN into a set. The forest name, the domain DN and the
 * cross-domain, local and FSP sets are filled only through their setters. Every constructor and
 * accessor is wrapped in entry, exit and throw calls on one static ConnectorTracingAspect
 * instance, each using its own static join-point descriptor prepared once when the class loads.
 * toString summarizes the non-empty string settings without tracing.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * A plain mutable holder with no synchronization. The fields are package-visible, so code in the
 * same package can write them directly and bypass the trimming and DN normalization done by the
 * constructor and setters.
 */
public class SearchDNConfig {
	/**
	 * The configuration DN (searchDN) for Active Directory
	 */
	String _searchDN;
	/**
	 * The DN searched for primary groups (groups referenced through the
	 * primaryGroupID attribute of an account). Falls back to the searchDN
	 * when not configured.
	 */
	String _primaryGroupSearchDN;
	/**
	 * The LDAP search filter used when iterating objects.
	 */
	String _iterateSearchFilter;
	/**
	 * The semicolon-separated DNs searched for group memberships.
	 */
	String _groupMembershipSearchDN;
	/**
	 * The filter string used to find the members of a group.
	 */
	String _groupMemberFilterString;
	/**
	 * The search scope.
	 */
	String _searchScope;
	/**
	 * The name of the forest this connector is aggregating.
	 */
	String _forestName;
	/**
	 * The DN of the domain root.
	 */
	String _domainDN;
	/**
	 * Every searchDN to be traversed in order to find the groups
	 * a given account belongs to.
	 */
	Set<String> _groupMembershipSearchDNs;
	/**
	 * Every searchDN to be traversed for cross-domain group memberships.
	 */
	Set<String> _crossDomainGroupMembershipSearchDNs;
	/**
	 * Every searchDN to be traversed for local group memberships.
	 */
	Set<String> _localMembershipSearchDNs;
	/**
	 * Every searchDN to be traversed for Foreign Security Principal memberships.
	 */
	Set<String> _FSPMembershipSearchDNs;

    /**
     * The single tracing aspect instance shared by every object of this class. It is created in
     * the static initializer and returned by localAspectOf, which each traced constructor and
     * accessor calls several times per invocation.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Static join-point descriptors, one per traced constructor or method, filled by
     * initJoinPoints in index order. Index 26 describes the class's static initialization and is
     * handed to initLogger; indexes 0 to 25 are each used by exactly one member.
     */
    private static StaticPart ajc$tjp_0;
    private static StaticPart ajc$tjp_1;
    private static StaticPart ajc$tjp_2;
    private static StaticPart ajc$tjp_3;
    private static StaticPart ajc$tjp_4;
    private static StaticPart ajc$tjp_5;
    private static StaticPart ajc$tjp_6;
    private static StaticPart ajc$tjp_7;
    private static StaticPart ajc$tjp_8;
    private static StaticPart ajc$tjp_9;
    private static StaticPart ajc$tjp_10;
    private static StaticPart ajc$tjp_11;
    private static StaticPart ajc$tjp_12;
    private static StaticPart ajc$tjp_13;
    private static StaticPart ajc$tjp_14;
    private static StaticPart ajc$tjp_15;
    private static StaticPart ajc$tjp_16;
    private static StaticPart ajc$tjp_17;
    private static StaticPart ajc$tjp_18;
    private static StaticPart ajc$tjp_19;
    private static StaticPart ajc$tjp_20;
    private static StaticPart ajc$tjp_21;
    private static StaticPart ajc$tjp_22;
    private static StaticPart ajc$tjp_23;
    private static StaticPart ajc$tjp_24;
    private static StaticPart ajc$tjp_25;
    private static StaticPart ajc$tjp_26;

    static {
        // The descriptors must exist first, because initLogger two lines below receives
        // ajc$tjp_26, and every traced member builds its join point from one of these fields.
        initJoinPoints();
        // The aspect instance is set here during class initialization, before any constructor or
        // accessor of this class can run, so the tracing calls in those members find it already in
        // place.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.activedirectory.SearchDNConfig");
        // Registers the logger against the static-initialization descriptor. It depends on both
        // the descriptor and the instance prepared by the two lines above, so this line has to
        // stay last in the block.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_26);
    }
    
    //~ Methods -------------------------------------------------------------------------------------------------------
    
    /**
     * Reads the search settings from the given connector options.
     * @param cfg the connector options
     */
    public SearchDNConfig(Map cfg) {
    	// The join point records this object as both this and target, with the options map as its
    	// only argument, so the tracing calls can report what the configuration was built from.
    	JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, cfg);
    	try {
    		// The entry trace is sent before any option is read, so a failure while reading the
    		// map still shows a matching entry record.
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);

		    // Each option is applied only when its key maps to a non-null value; an absent key
		    // leaves the matching field null. Example: a map holding only searchDN yields non-null
		    // _searchDN and _primaryGroupSearchDN, while the filter, membership DN, member filter
		    // string and scope stay null.
		    if (null != cfg.get("searchDN")) {
		        setSearchDN(ADUtil.removeSpacesFromDN(Util.otos(cfg.get("searchDN"))));
		    }
		    
		    // Fall back to the searchDN when no primary group search DN is configured
		    if (null != cfg.get("primaryGroupSearchDN")) {
		        setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDN(Util.otos(cfg.get("primaryGroupSearchDN"))));
		    } else {
		    	// Reads _searchDN, which the block above must already have set. Moving this
		    	// fallback before that block would hand it null. _primaryGroupSearchDN is a copy
		    	// taken here, so a later setSearchDN call does not change it.
		    	setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDN(_searchDN));
		    }
		    
		    // The value goes through setIterateSearchFilter, which trims it, so the stored filter
		    // can differ from the raw option.
		    if (null != cfg.get("iterateSearchFilter")) {
		        setIterateSearchFilter(Util.otos(cfg.get("iterateSearchFilter")));
		    }
		    
		    // The raw option string is normalized and stored first. The next line reads it back
		    // through the getter, so these two calls must stay in this order or the split would
		    // see null.
		    if (null != cfg.get("groupMembershipSearchDN")) {
		        setGroupMembershipSearchDN(ADUtil.removeSpacesFromDN(Util.otos(cfg.get("groupMembershipSearchDN"))));
		        // Splits on ';' into a HashSet, which drops duplicates and does not keep the
		        // option's order; the setter then normalizes each entry again. Example: if the
		        // normalized string is "ou=A,dc=x;ou=B,dc=x;ou=A,dc=x", the set gets two entries.
		        // String.split drops trailing empty pieces, so a final ';' adds nothing, but
		        // "a;;b" yields an empty entry.
		        setGroupMembershipSearchDNs(new HashSet<String>(Arrays.asList(getGroupMembershipSearchDN().split(";"))));
		    }
		    
		    // The member filter string and the scope are stored exactly as given, with no
		    // trimming, DN normalization or range check.
		    if (null != cfg.get("groupMemberFilterString")) {
		        setGroupMemberFilterString(Util.otos(cfg.get("groupMemberFilterString")));
		    }
		    
		    if (null != cfg.get("searchScope")) {
		        setSearchScope(Util.otos(cfg.get("searchScope")));
		    }
		    // The exit trace is reached only when every option above was applied without an
		    // exception.
		    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    	} catch (Throwable e) {
    		// Any failure in the steps above, including one from ADUtil or Util, is traced and
    		// then rethrown unchanged. Because the constructor then ends abruptly, no partly
    		// filled object reaches the caller.
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
    		throw e;
    	}
	}
    
    /**
     * Default constructor.
     */
    public SearchDNConfig() {
    	// Leaves every field null. A configuration built this way gets all its values through the
    	// setters, with only the normalization those setters apply themselves.
    	JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
    		throw e;
    	}
	}

    /**
     * @return the forestName
     */
    public String getForestName() {
    	JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// The value is held in a temporary so the exit trace records exactly what is returned.
    		// The other getters follow the same pattern.
    		String ajc$tmp$return$0 = _forestName;
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
    		return ajc$tmp$return$0;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

    /**
     * @param forestName the forestName to set
     */
    public void setForestName(String forestName) {
    	JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, forestName);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// Stored as given. Nothing in this class normalizes the forest name, and the map
    		// constructor never sets it.
    		this._forestName = forestName;
    		// Void methods report null as their result to the exit trace.
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

    /**
     * @return the _domainDN
     */
    public String getDomainDN() {
    	JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// Returns the field as set; the map constructor does not fill it, so it stays null
    		// until setDomainDN is called.
    		String ajc$tmp$return$0 = _domainDN;
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
    		return ajc$tmp$return$0;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

	/**
	 * @param domainDN the _domainDN to set
	 */
	public void setDomainDN(String domainDN) {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, domainDN);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored as given, without the DN space removal the constructor applies to the
			// searchDN options.
			this._domainDN = domainDN;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _crossDomainGroupMembershipSearchDNs
	 */
	public Set<String> getCrossGroupMembershipSearchDNs() {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored set itself rather than a copy, so changes the caller makes to it
			// alter this configuration.
			Set ajc$tmp$return$0 = _crossDomainGroupMembershipSearchDNs;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param crossGroupMembershipSearchDNs the _crossDomainGroupMembershipSearchDNs to set
	 */
	public void setCrossGroupMembershipSearchDNs(
			Set<String> crossGroupMembershipSearchDNs) {
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this, crossGroupMembershipSearchDNs);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Keeps the caller's set by reference, with no copy and no DN normalization. This
			// differs from setGroupMembershipSearchDNs, which builds a normalized copy.
			this._crossDomainGroupMembershipSearchDNs = crossGroupMembershipSearchDNs;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _FSPMembershipSearchDNs
	 */
	public Set<String> getFSPMembershipSearchDNs() {
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored reference, which is null until setFSPMembershipSearchDNs is
			// called, since no constructor fills it.
			Set ajc$tmp$return$0 = _FSPMembershipSearchDNs;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param fSPMembershipSearchDNs the _FSPMembershipSearchDNs to set
	 */
	public void setFSPMembershipSearchDNs(Set<String> fSPMembershipSearchDNs) {
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this, fSPMembershipSearchDNs);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored by reference, unnormalized, like the cross-domain and local sets.
			this._FSPMembershipSearchDNs = fSPMembershipSearchDNs;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _localMembershipSearchDNs
	 */
	public Set<String> getLocalMembershipSearchDNs() {
		JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored reference, which is null until the setter is called; the map
			// constructor does not fill it.
			Set ajc$tmp$return$0 = _localMembershipSearchDNs;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param localMembershipSearchDNs the _localMembershipSearchDNs to set
	 */
	public void setLocalMembershipSearchDNs(Set<String> localMembershipSearchDNs) {
		JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this, localMembershipSearchDNs);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored by reference, so later changes to the caller's set show through the getter.
			this._localMembershipSearchDNs = localMembershipSearchDNs;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _searchDN
	 */
    public String getSearchDN() {
    	JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// Returns the value as stored. Through the map constructor it has already passed
    		// ADUtil.removeSpacesFromDN; through setSearchDN it is returned exactly as given.
    		String ajc$tmp$return$0 = _searchDN;
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
    		return ajc$tmp$return$0;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

    
    /**
     * @param searchDN the _searchDN to set
     */
    public void setSearchDN(String searchDN) {
    	JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this, searchDN);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// Stored as given. Changing it here does not update _primaryGroupSearchDN, which the
    		// map constructor copied from it only once.
    		this._searchDN = searchDN;
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

    /**
	 * @return the _primaryGroupSearchDN
	 */
	public String getPrimaryGroupSearchDN() {
		JoinPoint point = Factory.makeJP(ajc$tjp_14, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns either the configured primary group DN or the copy of searchDN made at
			// construction, whichever the constructor chose.
			String ajc$tmp$return$0 = _primaryGroupSearchDN;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param primaryGroupSearchDN the _primaryGroupSearchDN to set
	 */
	public void setPrimaryGroupSearchDN(String primaryGroupSearchDN) {
		JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this, primaryGroupSearchDN);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored as given. The map constructor passes either the normalized option or the
			// normalized searchDN, so normalization depends on the caller.
			this._primaryGroupSearchDN = primaryGroupSearchDN;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _iterateSearchFilter
	 */
	public String getIterateSearchFilter() {
		JoinPoint point = Factory.makeJP(ajc$tjp_16, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String ajc$tmp$return$0 = _iterateSearchFilter;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param iterateSearchFilter the _iterateSearchFilter to set
	 */
	public void setIterateSearchFilter(String iterateSearchFilter) {
		JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this, iterateSearchFilter);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// trim surrounding whitespace from the filter
			if(Util.isNotNullOrEmpty(iterateSearchFilter)) {
				// Trimming happens only when Util.isNotNullOrEmpty accepts the value. A null or
				// empty argument reaches the field unchanged.
				iterateSearchFilter = iterateSearchFilter.trim();
			}
			// Example: "  (objectClass=user) " is stored as "(objectClass=user)"; inner spaces are
			// left as they are.
			this._iterateSearchFilter = iterateSearchFilter;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	
	/**
	 * @return the _groupMembershipSearchDN
	 */
	public String getGroupMembershipSearchDN() {
		JoinPoint point = Factory.makeJP(ajc$tjp_18, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the whole option string as stored, not the split set; the set is read
			// through getGroupMembershipSearchDNs.
			String ajc$tmp$return$0 = _groupMembershipSearchDN;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param groupMembershipSearchDN the _groupMembershipSearchDN to set
	 */
	public void setGroupMembershipSearchDN(String groupMembershipSearchDN) {
		JoinPoint point = Factory.makeJP(ajc$tjp_19, this, this, groupMembershipSearchDN);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Only the raw string changes here. _groupMembershipSearchDNs is not rebuilt, because
			// the map constructor derives it from this value once. A caller changing one should
			// set the other too.
			this._groupMembershipSearchDN = groupMembershipSearchDN;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _groupMemberFilterString
	 */
	public String getGroupMemberFilterString() {
		JoinPoint point = Factory.makeJP(ajc$tjp_20, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String ajc$tmp$return$0 = _groupMemberFilterString;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param groupMemberFilterString the _groupMemberFilterString to set
	 */
	public void setGroupMemberFilterString(String groupMemberFilterString) {
		JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this, groupMemberFilterString);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored as given, without trimming, unlike the iterate filter.
			this._groupMemberFilterString = groupMemberFilterString;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @return the _searchScope
	 */
	public String getSearchScope() {
		JoinPoint point = Factory.makeJP(ajc$tjp_22, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the scope string unchecked, since no setter or constructor step limits it to
			// particular values.
			String ajc$tmp$return$0 = _searchScope;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
			return ajc$tmp$return$0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param searchScope the _searchScope to set
	 */
	public void setSearchScope(String searchScope) {
		JoinPoint point = Factory.makeJP(ajc$tjp_23, this, this, searchScope);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stored as given. Any value, including null, is accepted.
			this._searchScope = searchScope;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

    /**
     * @return the _groupMembershipSearchDNs
     */
    public Set<String> getGroupMembershipSearchDNs() {
    	JoinPoint point = Factory.makeJP(ajc$tjp_24, this, this);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// Returns the normalized copy built by the setter, the same instance on every call, so
    		// changes made through it are kept.
    		Set ajc$tmp$return$0 = _groupMembershipSearchDNs;
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ajc$tmp$return$0);
    		return ajc$tmp$return$0;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

    /**
     * @param groupMembershipSearchDNs the _groupMembershipSearchDNs to set
     */
    public void setGroupMembershipSearchDNs(Set<String> groupMembershipSearchDNs) {
    	JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this, groupMembershipSearchDNs);
    	try {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    		// The entries are copied into a new set with their spaces removed. Changes the caller
    		// makes afterwards are not visible through the getter.
    		this._groupMembershipSearchDNs = groupMembershipSearchDNs;
    		// The parameter is assigned to the field first, so a null argument leaves the field
    		// null and skips the copy below.
    		if(null != _groupMembershipSearchDNs) {
    			// A LinkedHashSet keeps the input's iteration order and accepts null entries.
    			// Entries that normalize to the same DN collapse into one, so the result can be
    			// smaller than the input.
    			Set<String> normalized = new LinkedHashSet<String>();
    			for(String dn : _groupMembershipSearchDNs) {
    				// Null and empty entries skip normalization and are added exactly as they are.
    				if(Util.isNotNullOrEmpty(dn)) {
    					// Uses the variant that keeps letter case. Entries coming from the map
    					// constructor have already passed through removeSpacesFromDN, so they are
    					// normalized twice.
    					dn = ADUtil.removeSpacesFromDNWithoutCaseChange(dn);
    				}
    				normalized.add(dn);
    			}
    			// Replaces the caller's set with the copy, so this object no longer holds the
    			// caller's reference.
    			this._groupMembershipSearchDNs = normalized;
    		}
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}

    @Override
    public String toString() {
		// Unlike the other members, this method has no tracing calls around it.
		StringBuilder b = new StringBuilder();
    	b.append("SearchDNConfig[");
        // Each string setting is appended only when non-empty, and none of the sets are shown.
        // Example: with only searchDN "dc=x" and scope "SUBTREE" set, the result is
        // "SearchDNConfig[searchDN=dc=x, searchScope=SUBTREE]".
        if (Util.isNotNullOrEmpty(_searchDN)) {
            b.append("searchDN=" + _searchDN);
        }

        if (Util.isNotNullOrEmpty(_primaryGroupSearchDN)) {
            b.append(", primaryGroupSearchDN=" + _primaryGroupSearchDN);
        }

        if (Util.isNotNullOrEmpty(_iterateSearchFilter)) {
            b.append(", iterateSearchFilter=" + _iterateSearchFilter);
        }

        if (Util.isNotNullOrEmpty(_groupMembershipSearchDN)) {
            b.append(", groupMembershipSearchDN=" + _groupMembershipSearchDN);
        }

        if (Util.isNotNullOrEmpty(_groupMemberFilterString)) {
            b.append(", groupMemberFilterString=" + _groupMemberFilterString);
        }

        if (Util.isNotNullOrEmpty(_searchScope)) {
            b.append(", searchScope=" + _searchScope);
        }

        if (Util.isNotNullOrEmpty(_forestName)) {
            b.append(", forestName=" + _forestName);
        }

        if (Util.isNotNullOrEmpty(_domainDN)) {
            b.append(", domainDN=" + _domainDN);
        }
        
        // The closing bracket is appended even when no setting was printed, giving
        // "SearchDNConfig[]".
        b.append("]");
        return b.toString();
    }
    
    /**
     * Returns the static instance set during class initialization; each traced constructor and
     * accessor reaches the aspect through this call.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void initJoinPoints() {
        // The factory is bound to this class and its source name. Each descriptor below pairs a
        // join-point kind with the signature of a constructor or method of this class.
        Factory factory = new Factory("SearchDNConfig.java", SearchDNConfig.class);
        // Each index must match the member that uses it. Index 0 is the map constructor and 1 the
        // default one, followed by getter and setter pairs in declaration order. Reordering these
        // assignments without changing the uses would put the wrong signatures on trace records.
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.SearchDNConfig", "java.util.Map", "options", ""), 28);
        ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.SearchDNConfig", "", "", ""), 51);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getForestName", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 53);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setForestName", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "forestName", "", "void"), 56);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomainDN", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 59);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDomainDN", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "domainDN", "", "void"), 62);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getCrossGroupMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"), 65);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setCrossGroupMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set", "crossGroupMembershipSearchDNs", "", "void"), 69);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getFSPMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"), 72);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setFSPMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set", "fSPMembershipSearchDNs", "", "void"), 75);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getLocalMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"), 78);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setLocalMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set", "localMembershipSearchDNs", "", "void"), 81);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 84);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "searchDN", "", "void"), 87);
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPrimaryGroupSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 90);
        ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPrimaryGroupSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "primaryGroupSearchDN", "", "void"), 93);
        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIterateSearchFilter", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 96);
        ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setIterateSearchFilter", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "iterateSearchFilter", "", "void"), 99);
        ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getGroupMembershipSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 105);
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setGroupMembershipSearchDN", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "groupMembershipSearchDN", "", "void"), 108);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getGroupMemberFilterString", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 111);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setGroupMemberFilterString", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "groupMemberFilterString", "", "void"), 114);
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSearchScope", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.lang.String"), 117);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSearchScope", "branobex.connector.activedirectory.SearchDNConfig", "java.lang.String", "searchScope", "", "void"), 120);
        ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getGroupMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "", "", "", "java.util.Set"), 123);
        ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setGroupMembershipSearchDNs", "branobex.connector.activedirectory.SearchDNConfig", "java.util.Set", "groupMembershipSearchDNs", "", "void"), 127);
        // The static-initialization descriptor, used only by initLogger in the static block.
        ajc$tjp_26 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.activedirectory.SearchDNConfig"), 0);
    }
}
