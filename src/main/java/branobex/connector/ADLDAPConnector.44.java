package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ForestStats;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class ADLDAPConnector extends LDAPConnector
{

	private static ConnectorLogger _log;
	public static String ATTR_SAMACCOUNT_NAME;
	public static String ATTR_MSDS_PRINCIPAL_NAME;
	
	//Identity of the last resource object returned by the iterator
   	String 		_lastSentRoIdentity;

	// Iterator that never returns any object
	public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator
	{
		public EmtpyCloseableIterator()
		{
		}

		@Override
		public boolean hasNext()
		{
			return false;
		}

		@Override
		public Object next()
		{
			// Returns null instead of throwing, since hasNext is always false.
			return null;
		}

		@Override
		public void close()
		{
		}
	}
		
	protected class ADLDAPIterator extends LDAPIterator
	{
		Hashtable<String,Object> 			_env;
		boolean 							_manageRecycleBin;
		Map<String, LdapContext> 			_domainContextMap;
		private Map<String, LdapContext> 	domainSettingContextMap;
		ArrayList<String> 					_containerList;
		boolean								_isDomainSettingDefined;
		String      		   			   	_strPrincipalName;
		boolean                     		_twoPhaseDeltaAgg;
		Schema								_schema;
		
		private Map<String, ForestStats> _forestStatsMap;
		private boolean isGroupNativeIdentityGUID;
		
		public Map<String, ForestStats> get_forestStatsMap()
		{
			return _forestStatsMap;
		}
		public void set_forestStatsMap(Map<String, ForestStats> _forestStatsMap)
		{
			this._forestStatsMap = _forestStatsMap;
		}
		
		
		public ADLDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> opts, boolean manageRecyclebin)
		{
			super(schema, ctx, filter, opts);

			_env 						= null;
			_manageRecycleBin 			= false;
			_domainContextMap  			= new HashMap<String, LdapContext>();
			domainSettingContextMap  	= new HashMap<String, LdapContext>();
			_containerList	   			= new ArrayList<String>();
			_isDomainSettingDefined		= false;
			_strPrincipalName			= "";
			_twoPhaseDeltaAgg = false;
			_schema = getSchema();
			isGroupNativeIdentityGUID = false;
			
    		_manageRecycleBin = manageRecyclebin ;
			
			_twoPhaseDeltaAgg = Util.getBoolean(opts, "twoPhaseDeltaAgg");

		}
		
		public boolean isGroupNativeIdentityGUID()
		{
			return this.isGroupNativeIdentityGUID;
		}
		
		public void setGroupNativeIdentityGUID(boolean isGroupNativeIdentityGUID)
		{
			this.isGroupNativeIdentityGUID = isGroupNativeIdentityGUID;
		}
		
		/**
		 * The extended DN control is added only when group native identity is a GUID, and a null
		 * context is ignored. On failure the cause is only logged, and the caller gets a generic
		 * ConnectorException.
		 */
		private void addExtendedDNRequestControl(LdapContext ctx) throws ConnectorException {
			if (null != ctx) {
				if (isGroupNativeIdentityGUID()) {
					List<Control> controlList = new ArrayList<Control>();
					Control extendedDNControl;
					try {
						extendedDNControl = ExtendedDN.getExtendedDNControl();
						controlList.add(extendedDNControl);
						ADUtil.addControlsToTheLDAPContext(ctx, controlList);
					} catch (Exception e) {
						_log.warn(() -> get_requestID() + " Failed to add extended DN control to the request " + e.getMessage());
						throw new ConnectorException("Fatal: Internal Execution Error! Failed to add extended DN control to the request");
					}

				}
			}
		}
		
		/**
		 * Removes the msDS-PrincipalName leaf and keeps its value, and LDAP-escapes the value of
		 * every other leaf. Every child must be a LeafFilter with a String value, because the
		 * casts allow nothing else.
		 */
		private void updateFilter()
		{
			if (_filter != null && _filter instanceof Filter.CompositeFilter)
			{
				Filter.CompositeFilter filter = (Filter.CompositeFilter)_filter ;
				List children = new ArrayList();
				_strPrincipalName = "";
				for (Filter f : filter.getChildren())
				{
					Filter.LeafFilter lf = (Filter.LeafFilter)f;
					if (lf.getProperty().toLowerCase().contains(ATTR_MSDS_PRINCIPAL_NAME.toLowerCase()) ) {
						_strPrincipalName = (String)lf.getValue();
					} else {
						String strAccountName = escapeLDAPSearchFilter((String)lf.getValue()); 
						_log.debug(() -> get_requestID() + " UpdateFilter - Account name after escaping special characters - " + strAccountName);
						lf.setValue(strAccountName);
						children.add(lf);
					}	
				}
				if ( Util.isNotNullOrEmpty(_strPrincipalName) && _strPrincipalName.contains("\\") && !_strPrincipalName.toLowerCase().contains("dc=")  )
				{
					// The regex splits on a single backslash, so "CORP\jdoe" gives ["CORP",
					// "jdoe"]. Only element 1 is used, so "A\B\C" searches for "B".
					String[] sAMAccountName = _strPrincipalName.split("\\\\");
					if ( sAMAccountName != null && sAMAccountName.length > 1 )
					{
						if ( Util.isNotNullOrEmpty(sAMAccountName[1]) )
						{
							String strUsersAMName = escapeLDAPSearchFilter(sAMAccountName[1]);
							_log.debug(()-> get_requestID() + " User's sAMAccountName : "  + strUsersAMName);
							
							Filter newSAMAccountFilter = new Filter.LeafFilter(Filter.LogicalOperation.EQ, ATTR_SAMACCOUNT_NAME, strUsersAMName);
							// The sAMAccountName filter replaces all other remaining children.
							children.clear();
							children.add(newSAMAccountFilter);
						}
					}
				}else {
					// Any other principal-name form is discarded, and its leaf stays out of the
					// filter.
					_strPrincipalName = "";
				}
				filter.setChildren(children);
			}
		}
    	
    	
    	@Override
    	public branobex.object.ResourceObject next()
    	{   		
    		branobex.object.ResourceObject ro = super.next();
    		
    		//Cache last Identity Sent
    		if ( null != ro)
    			_lastSentRoIdentity = ro.getIdentity();
    		return processROForIDN(ro);
    	}		
	}
}
