/*
 * Pairs a base DN with a search filter and compares, hashes and prints instances by both values
 * together. This lets equal pairs act as one key in hash-based collections.
 */
package branobex.connector.activedirectory;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Class representing an LDAP search.
 *
 */
public class MembershipSearch {
	private String _baseDN;
	private String _filter;

	public MembershipSearch(String baseDN, String filter) {
		_baseDN = baseDN;
		_filter = filter;
	}

	public String getBaseDN() {
		return _baseDN;
	}

	public String getFilter() {
		return _filter;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument also fails instanceof, so equals(null) returns false.
		if (!(obj instanceof MembershipSearch)) {
			return false;
		}
		MembershipSearch other = (MembershipSearch) obj;
		return new EqualsBuilder()
				.append(this._baseDN, other._baseDN)
				.append(this._filter, other._filter)
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(this._baseDN)
				.append(this._filter)
				.toHashCode();
	}
	
	@Override
	public String toString() {
		// Base "dc=a" and filter "(x)" give "dc=a|(x)". A null field prints as "null".
		return _baseDN + "|" + _filter;
	}
}
