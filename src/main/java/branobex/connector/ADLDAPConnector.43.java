package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log;
	
	public static String ATTR_DN;
	public static String ATTR_SAMACCOUNT_NAME;
	public static String ATTR_OBJECT_GUID;
	public static String ATTR_OBJECT_SID;
	public static String ATTR_MSDS_PRINCIPAL_NAME;
	public static String ATTR_LAST_KNOWN_PARENT;
	public static String ATTR_IIQ_RESTORABLE;

	protected class RecycleBinIterator extends LDAPConnector.ContainerIterator {

		Map<String, Object> _options = null;
		LdapContext _ctx;
		NamingEnumeration<SearchResult> _resultSet = null;
		ArrayList<String> _containerList = new ArrayList<String>();
		LdapContext _currentContext = null;
		String _currentrootDN = null;
		SearchControls _searchControl = null;
		Schema _schema = null;
		SearchResult _currentSearchResult = null;
		
		

		/**
		 * This object will be constructed from ADLDAP connector.
		 * 
		 */

		public RecycleBinIterator(Schema schema, LdapContext ctx, String baseDN, Map<String, Object> ops,
				ArrayList<String> containerList) throws ConnectorException, GeneralException, IOException, NamingException {
			super(schema, ctx, null, null, null);
			this._options = ops;
			_ctx = ctx;
			_schema = schema;
			_containerList = containerList;
			this._currentContext = ctx;
			_currentrootDN = baseDN;
			
		}

		@Override
		public void init() {

			_log.info(() -> get_requestID() + " Initializing RecycleBinIterator");
			// Subtree scope, no count or time limit, all attributes returned, and result objects
			// included.
			_searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, null, true, false);
		}

		public NamingEnumeration<SearchResult> getResult(String baseDN, LdapContext ctx) {

			NamingEnumeration<SearchResult> searchResult = null;

			try {
				String searchFilter = null;

			
				String objectType = getObjectType();
				if ("Group".equalsIgnoreCase(objectType)) {
					// Only deleted objects that are not yet recycled are returned.
					searchFilter = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				} else {
					// Computer objects also carry objectClass user, so they are excluded
					// explicitly.
					searchFilter = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				}

				// JNDI returns these attributes as byte arrays instead of strings.
				ctx.addToEnvironment("java.naming.ldap.attributes.binary",
						ATTR_OBJECT_GUID + " " + ATTR_OBJECT_SID);

				Name name = getCompositeName(baseDN, ctx);

				searchResult = search(ctx, name, searchFilter, _searchControl);
			} catch (Exception e) {
				_log.error(() -> get_requestID() + " Error occurred in RecycleBinIterator" + e.getMessage(), e);
			}
			// Returns null on any failure, and hasNext() then reports no more elements.
			return searchResult;

		}

		@Override
		public boolean hasNext() {
			getADApplicationConfig().updateLogContextWithSensitiveData();
			boolean found = false;
			try {
				// The search runs once per iterator, on the first hasNext().
				if (_resultSet == null) {
					_resultSet = getResult(_currentrootDN, _currentContext);
				}
				// Skip deleted objects whose last known parent is not in one of the configured containers
				if ((_resultSet != null) && (_resultSet.hasMoreElements())) {
					// Each call reads results until one matches and keeps it for next(), so call
					// hasNext() exactly once before each next(); a second call moves past the
					// pending object.
					while (_resultSet != null && _resultSet.hasMoreElements()) {
						_currentSearchResult = _resultSet.next();
						javax.naming.directory.Attributes attrs = _currentSearchResult.getAttributes();
						String lastknownParent = getSingleLDAPAttrValue(attrs,
								ATTR_LAST_KNOWN_PARENT);
						// A match is a case-insensitive substring test on lastKnownParent, so a
						// container "OU=A" also matches a parent "OU=AB,DC=x".
						for(int i = 0; i<_containerList.size();i++)
						{
							String ouName = _containerList.get(i);
						if (lastknownParent.toLowerCase().contains(ouName.toLowerCase())) {
							return found = true;
						}
						}

					}
				}
			}
			catch (Exception e) {
				_log.error(() -> get_requestID() + " Error occurred in RecycleBinIterator hasNext()" + e.getMessage(), e);
			}
			return found;

		}

		@Override
		public ResourceObject next() {

			ResourceObject obj = null;

			try {
				// Returns null when hasNext() left no pending result, or on any error.
				if (_currentSearchResult != null) {
					javax.naming.directory.Attributes attrs = _currentSearchResult.getAttributes();
					Map attributesMap = buildAttributes(null, _schema, attrs);
					String objectGuid = (String) attributesMap.get("objectguid");
					// A principal name is derived only when it is absent and both sAMAccountName
					// and DN are present.
					if (!attributesMap.containsKey(ATTR_MSDS_PRINCIPAL_NAME)) {
						String samAccountName = (String) attributesMap.get(ATTR_SAMACCOUNT_NAME);
						String dn = (String) attributesMap.get(ATTR_DN);
						if (samAccountName != null && dn != null) {
							String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
							attributesMap.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
						}
					}
					obj = defaultTransformObject(_schema, attributesMap, true);
					String distinguishedName = Util.otos(attributesMap.get("distinguishedName"));
					if (Util.isNotNullOrEmpty(distinguishedName)) {
						obj.setIdentity(distinguishedName);
					}
					// Objects without a GUID are not marked restorable.
					if (Util.isNotNullOrEmpty(objectGuid)) {
						obj.setUuid(objectGuid);
						obj.setAttribute(ATTR_IIQ_RESTORABLE, true);
					}
					// Cleared so that a repeated next() without hasNext() returns null instead of
					// the same object.
					_currentSearchResult = null;
					obj = processROForIDN(obj);
				}
			}
			catch (Exception e) {
				_log.error(() -> get_requestID() + " " + e.getMessage() + " ", e);
				obj = null;
			}
			return obj;
		}

		@Override
		public void close() {

			if (_resultSet != null) {
				try {

					_resultSet.close();
					_currentrootDN = null;
					_currentContext = null;
				} catch (NamingException e) {

					_log.error(() -> get_requestID() + " Error occurred while closing iterator of RecyclebinObject" + e.getMessage(), e);
				}
				_resultSet = null;
			}
		}
	}

}
