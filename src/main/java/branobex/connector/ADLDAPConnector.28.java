package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.DomainConfig;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;
    
    public static String ATTR_PRIMARY_GROUP_ID;
    public static String ATTR_ACCOUNT_FLAGS;
    
    public static String ATTR_MEMBER_OF;
    
    String _lastSentRoIdentity;

    private Control[] _ldapRequestControls;

    /**
     * Memory map as read from the application config entry
     * memberOfMapping
     */
    Map<String,Object> _memberOfMapping;
    
    /**
     * Two requests match only when both are non-null and share a name. Both values null or ""
     * count as equal. memberOf also matches when the response value equals the memberOfMapping
     * entry for the request value. Any password or secret attribute always counts as matching.
     * Everything else is unequal.
     */
    protected boolean isEqualAttrReq(ProvisioningPlan.AttributeRequest attrReqResp, ProvisioningPlan.AttributeRequest attrReq) {
        boolean bRet = true;
        if (attrReqResp != null && attrReq != null && attrReqResp.getName() != null && attrReqResp.getName().equals(attrReq.getName())) {
            if ((attrReq.getValue() == null || attrReq.getValue() == "") && (attrReqResp.getValue() == null ||
                    attrReqResp.getValue() == "")) {
                
                // both values empty, treated as equal
            } else if (attrReqResp.getValue() != null && attrReqResp.getValue().equals(attrReq.getValue())) {
                
                // we're good
                bRet = true;
                
            } else if (!Util.isEmpty(_memberOfMapping) && "memberOf".equalsIgnoreCase(attrReqResp.getName()) &&
                       attrReqResp.getValue()!=null && 
                       attrReqResp.getValue().equals(_memberOfMapping.get(Util.otos(attrReq.getValue())))) {
                // memberOf values are compared through the configured memberOfMapping
                bRet = true;
            } else if (!"password".equalsIgnoreCase(attrReq.getName()) && !attrReq.isSecret()) {
                // not a password
                bRet = false;
            } else {
                // password is always different
                bRet = true;
            }
        } else {
            bRet = false;
        }
        
        if (bRet) {
            _log.diag(() -> get_requestID()+" Attributes "+attrReqResp.getName()+" & "+attrReq.getName()+" are same.");
        }
        
        return bRet;
    }
    
    /**
     * Copies only the status and the first error from the response result onto attrReq. When the
     * status is failed but there are no errors, defaultError is used instead. A failed status is
     * then passed to shouldRetry.
     */
    protected void setAttrReqResult(ProvisioningPlan.AttributeRequest attrReqResp, ProvisioningPlan.AttributeRequest attrReq, RpcResponse response, boolean throwException, String defaultError)
            throws GeneralException, ConnectorException {
        
            ProvisioningResult setAttrResult = new ProvisioningResult();
            if (attrReqResp.getResult() != null) { 
            
                if (attrReqResp.getResult().getStatus() != null)
                    setAttrResult.setStatus(attrReqResp.getResult().getStatus());
                
              if (!Util.isEmpty(attrReqResp.getResult().getErrors()))
                    setAttrResult.addError(attrReqResp.getResult().getErrors().get(0));
                else
                if (ProvisioningResult.STATUS_FAILED.equals(setAttrResult.getStatus()) && !Util.isNullOrEmpty(defaultError))
                    setAttrResult.addError(defaultError);
                
                if (ProvisioningResult.STATUS_FAILED.equals(setAttrResult.getStatus()))
                    shouldRetry(null, setAttrResult.getErrors().toString(), setAttrResult);
                
            } else // default missing results handling
            if (throwException) {
               processResponse(response);
               _log.error(() -> get_requestID()+" Error(s) provisioning result is not set for attribute - "+attrReqResp.getName());
               throw new GeneralException("Error(s) provisioning result is not set for attribute - "+attrReqResp.getName());
            }

            _log.diag(() -> get_requestID()+" Setting status "+setAttrResult.getStatus()+" for attribute "+attrReq.getName());
            attrReq.setResult(setAttrResult);
    }
    
    /**
     * Additional Active Directory authentication errors that indicate password expiration.
     *
     *     Active Directory reports these with LDAP error code 49 and a data value:
     *    532 - password expired
     *    773 - user must reset password
     */
    @Override
    protected boolean isPasswordExpirationException(AuthenticationException e) {

        boolean pe = super.isPasswordExpirationException(e);
        if (!pe) {
            String str = e.toString();
            // Data 773 counts only together with the "error code 49" text. Data 532 counts
            // anywhere in the message.
            if ( (str.contains("LDAP: error code 49 -") && str.contains("data 773")) || str.contains("data 532") ) {
                pe = true;
            }
        }
        return pe;
    }
    
    /**
     * Service Account should be in "msDS-PrincipalName" or "userPrincipalName" format
     * @return warning message listing the domains whose service account is in DN format, or null
     */
    private String isServiceAccountInDNFormat(List<DomainConfig> domainSettingsList) {

        String warnMessage = null;
        StringBuilder listOfWarnMsg = null;

        for(DomainConfig domainObj : Util.safeIterable(domainSettingsList)) {
            String serviceAccountName = domainObj.getUser();
            // A DN is recognised case-insensitively by both a leading "cn=" and some "dc=". Names
            // missing either part pass without a warning.
            if (Util.isNotNullOrEmpty(serviceAccountName) && (serviceAccountName.toLowerCase().startsWith("cn=") && serviceAccountName.toLowerCase().contains("dc="))) {
                if(listOfWarnMsg==null) {
                    listOfWarnMsg = new StringBuilder();
                }
                listOfWarnMsg.append(domainObj.getDomainDN()).append(", ");
            }
        }

        if(listOfWarnMsg!=null) {
            // Each domain adds ", ", so trim drops the final space and the substring drops the
            // final comma. For example, "DC=a,DC=b, " becomes "DC=a,DC=b".
            warnMessage = listOfWarnMsg.toString().trim();
            //Removing last comma ','
            warnMessage = "Service Account is configured in invalid format for Domain [ "+warnMessage.substring(0,(warnMessage.length()-1))+" ]. Ensure, Service Account is configured in msDS-PrincipalName or userPrincipalName format";
        }

        // Null when no domain has a DN-style service account.
        return warnMessage;
    }

    @SuppressWarnings("unchecked")
    public static void resolveAccountStates(branobex.object.ResourceObject obj, String controlFlags, String computedControlFlags) {
        Map<Integer,String> uacMap = ADLDAPConnector.getUserAccessControlMap();

        long uacValue = Util.atol(controlFlags);
        Iterator<Integer> keys = uacMap.keySet().iterator();
        List<String> enabledFlags = new ArrayList<String>();
        while (keys.hasNext()) {
            Integer key = (Integer) keys.next();
            String attributeName = (String) uacMap.get(key);
            // A flag is listed only when all bits of its key are set. With controlFlags "514" (512
            // + 2), a key of 2 matches but a key of 16 does not.
            if ((uacValue & key) == key.intValue()) {
                enabledFlags.add(attributeName);
            }
        }
        
        // IIQDisabled and IIQLocked are only ever set to true, never to false.
        if (enabledFlags.size() > 0) {
            obj.put(ADLDAPConnector.ATTR_ACCOUNT_FLAGS, enabledFlags);
            // check for enabled flag and store
            if (enabledFlags.contains("User Account is Disabled"))
            {
                obj.put("IIQDisabled", new Boolean(true));
            }
            // check for locked flag and store
            if (enabledFlags.contains("Account is Locked Out"))
            {
                obj.put("IIQLocked", new Boolean(true));
            }
        }
        
        // check the computed flags (0x10 is the lockout bit)
        if (computedControlFlags != null)
        {
            long computed = Util.atol( computedControlFlags );
            if ( (computed & 0x10L) == 0x10L )
            {
                obj.put("IIQLocked", new Boolean(true));
            }
        }
    }
    
    private boolean primaryGroupLookup(Schema schema) {
        AttributeDefinition memberOf = schema.getAttributeDefinition(ATTR_MEMBER_OF);
        AttributeDefinition primaryGroup = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_ID);

        // True only when the schema defines both memberOf and the primary group id.
        boolean foundValue = (memberOf != null) && (primaryGroup != null);

        return (foundValue);
    }

    /**
	  * Overridden method. It will call parent method and update the features list with 
	  * UNSTRUCTURED_TARGETS, UNLOCK and ENABLE
	  * @return List - Returns list of features
	  */
	@Override
	public List<Application.Feature> getSupportedFeatures() {
    	// Adds to the list returned by the parent instead of building a new one.
    	List<Application.Feature> features = super.getSupportedFeatures();
    	features.add(Application.Feature.UNSTRUCTURED_TARGETS);
    	features.add(Application.Feature.UNLOCK);
    	features.add(Application.Feature.ENABLE);
    	return features;
    }
	
	   /**
     * This will set the defined request controls and preserve
     * the existing ones specific to the LDAP search operation
     * eg: PagedResultsControl & SortControl
     */
    @Override
	protected void preSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
		if ( (null != context) && (context instanceof LdapContext))
		{
			LdapContext ldapCtx = (LdapContext)context;
			List<Control> controlList = new ArrayList<Control>();
			
			// Request controls on the context change only when ldapExtendedControls yields at
			// least one entry.
			if (!Util.isEmpty(getListAttribute("ldapExtendedControls")))
			{
				List<String> extendedLDAPControls = ADUtil.getCuratedList(getListAttribute("ldapExtendedControls"));
				if ( !Util.isEmpty(extendedLDAPControls) )
				{
					_log.debug(() ->{
						return get_requestID()+" User has defined " + extendedLDAPControls.size()+ " extended controls. Controls are " + extendedLDAPControls.toString();
					});
					Iterator<String> extendedLDAPControlItr = extendedLDAPControls.iterator(); 
					while (extendedLDAPControlItr.hasNext())
					{
						controlList.add(new GenericLDAPControl(extendedLDAPControlItr.next()));
					}
				}
			}
			
			if (!Util.isEmpty(controlList))
			{
				// The existing controls are kept in a field so that postSearch can put them back.
				// They go after the configured ones, so paging and sort controls still reach the
				// server.
				_ldapRequestControls = ldapCtx.getRequestControls();
				if ( (null != _ldapRequestControls) && (_ldapRequestControls.length>0))
				{
					for (Control control : _ldapRequestControls)
					{
						controlList.add(control);
					}
				}
				Control[] controls = controlList.toArray(new Control[controlList.size()]);
				ldapCtx.setRequestControls(controls);
			}
		}
	}

	/**
	 * Sets back the original request controls
	 * on the context after the LDAP search operation
	 * @throws NamingException
	 */
    @Override
	protected void postSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
		if ( (null != context) && (context instanceof LdapContext))
		{
			LdapContext ldapCtx = (LdapContext)context;
			// Restores whatever preSearch last stored in the shared field.
			ldapCtx.setRequestControls(_ldapRequestControls);
		}
	}
    
    /**
     * Creates a new context like the given one; SASL contexts are recreated with their own settings.
     * @param dirContext
     * @return the new context
     * @throws Exception
     */
	@Override
	protected DirContext getNewInstance(DirContext dirContext) throws Exception {
		DirContext newInstance = null;
		
		if ( dirContext instanceof ConnectionManager.SaslContext ) {
			ConnectionManager.SaslContext oldContext = (ConnectionManager.SaslContext) dirContext;
			
			// All settings are carried over from the old SASL context except the Kerberos SASL
			// options, which are read again from this connector.
			newInstance = ConnectionManager.createSaslContext(oldContext.getUser(), oldContext.getPassword(),
					oldContext.getAdConfig(), oldContext.getRpcService(),
					oldContext.getDomainControllerAddress(), oldContext.isGcCall(),
					oldContext.getEnvironmentSettings(), getKerberosSASLConnectionOptions(), oldContext.getBindType());
			
		} else {
			newInstance = super.getNewInstance(dirContext);
		}
		
		return newInstance;
	}
	
	@Override
	protected boolean checkForMorePagesOrVirtualPages(LDAPConnector.ContainerIterator currentObject)
			throws GeneralException, ConnectorException, NamingException, IOException, Exception {
		// Logs the last identity sent before the next page is fetched.
		if (!Util.isEmpty(_lastSentRoIdentity)) {
			_log.info(() -> get_requestID()+" Last sent RO identity was " + _lastSentRoIdentity );
        }
		return super.checkForMorePagesOrVirtualPages(currentObject);
	}

}
