/*
 * Holds one LDAP SearchResult together with the LdapContext it came from, letting both travel as a
 * single return value. The constructor and setters store the references without checks, so either
 * field may be null.
 */
package branobex.connector.activedirectory;

import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * A Simple data class for returning a single search result and its context.
 *
 */
public final class AuthenticationSearchResult {

	private SearchResult searchResult;
	private LdapContext context;

	public AuthenticationSearchResult(SearchResult searchResult,
			LdapContext context) {
		this.searchResult = searchResult;
		this.context = context;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public LdapContext getContext() {
		return context;
	}

	public void setContext(LdapContext context) {
		this.context = context;
	}

}
