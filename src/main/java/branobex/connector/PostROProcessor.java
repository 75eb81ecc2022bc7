package branobex.connector;

import connector.common.logging.ConnectorLogger;

import branobex.object.ResourceObject;

/**
 * 
 * This class is to get the post resource object setup to customize the 
 * process of translating the attributes from the connector ouput to match  
 * the expectations of the product
 *
 */
public class PostROProcessor { 

	static String AZURE_AD_CONNECTOR_TYPE = "azureADConnector";
	static String ACTIVE_DIRECTORY_TYPE = "activeDirectory"; 

    /*
    * Create static ConnectorLogger
    */
    static ConnectorLogger logger = ConnectorLogger.getLogger(PostROProcessor.class);
    
	
	public PostROProcessor() { 
		
	}
	
	 
	
	/**
	 * Applies the default customization for the given connector type
	 * to the resource object.
	 * @param connectorType 
	 * @param resourceObject 
	 */
	public static void processRO(String connectorType, ResourceObject resourceObject ) {
		// A null connectorType throws NullPointerException here, because a switch on a String
		// dereferences it. Unknown types only log a warning and leave the object unchanged.
		switch(connectorType) {  
			case "azureADConnector":
				runDefaultAzureADCustomization(resourceObject);
				break;
			case "activeDirectory":
				runDefaultADCustomization(resourceObject);
				break;
			default: 
				logger.warn(() -> "No ootb customization has been configured");
		}
	}
	
	
	/**
	 * Default Customization for Azure Active Directory Connector
	 * @param resourceObject  
	 */
	private static void runDefaultAzureADCustomization(ResourceObject resourceObject) {
		
		if(resourceObject != null) {
            //if account customization
            if("account".equals(resourceObject.getObjectType())) {
                try {     
                	logger.info(() -> "Applying ootb customization to Azure Active Directory account.");
                	String userID = resourceObject.getStringAttribute("userPrincipalName");
                	if(userID != null && userID.indexOf("@") != -1 && !userID.endsWith("@")) {
                		String domain = userID.substring(userID.indexOf("@") + 1);
                		resourceObject.setAttribute("domain", domain); 
                		resourceObject.setAttribute("ImmutableId", resourceObject.getStringAttribute("immutableId"));
                		resourceObject.setAttribute("UserID", resourceObject.getStringAttribute("userPrincipalName"));
                	} else {
                    	logger.warn(() -> "Detected a malformed userPrincipalName: " + userID);
                	}
                	
                } catch(Exception e) {
                	// Any failure is logged and swallowed, so attributes set before it stay on the
                	// object.
                	logger.warn(() -> "Azure AD Default Customization failed for  "+ resourceObject.getNameOrId() +" due to "+ e.getMessage(), e);
                }

            }
        }
	}
	
	
	/**
	 * Default Customization for Active Directory Connector
	 * @param resourceObject  
	 */
	private static void runDefaultADCustomization(ResourceObject resourceObject) {
		
		if(resourceObject != null) {
            //if account customization
            if("account".equals(resourceObject.getObjectType())) {
                
            	logger.info(() -> "Applying ootb customization to Active Directory account.");
            	
            	try { 
                	String pwdLastSetValue = resourceObject.getStringAttribute("pwdLastSet");
                	if(null != pwdLastSetValue && pwdLastSetValue.trim().length() > 0) {
                		// A non-numeric pwdLastSet throws here and jumps to the catch, so the
                		// domain below is not derived either.
                		long pwdLastSetTick = Long.parseLong(pwdLastSetValue);
                		
                		// These are 100-nanosecond units since 1/1/1601. 
            			long normalizedTime = (pwdLastSetTick/10000L - 11644473600000L);
            			// Dividing by 10000 gives milliseconds, and subtracting the 1601-to-1970
            			// offset gives epoch milliseconds: 116444736000000000 ticks becomes
            			// 11644473600000 ms, then 0.
            			if(pwdLastSetTick != 0) {
            				resourceObject.setAttribute("passwordLastSet", normalizedTime);
            			}
                	}
                	// Derive the domain from the userPrincipalName
                	String upn = resourceObject.getStringAttribute("userPrincipalName");
                	if(upn != null && upn.indexOf("@") != -1 && !upn.endsWith("@")) {
                		String domain = upn.substring(upn.indexOf("@") + 1);
                		resourceObject.setAttribute("domain", domain); 
                	}
                } catch(Exception e) {
                	logger.warn(() -> "AD Default Customization failed for  "+ resourceObject.getNameOrId() +" due to "+ e.getMessage(), e);
                }

            }
        }
	}
	     
	
}
