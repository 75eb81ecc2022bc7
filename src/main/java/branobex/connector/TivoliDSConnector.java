/*
 * Adapts the inherited LDAP connector defaults to a Tivoli-style directory. The constructor turns
 * off connection pooling. Authentication search attributes come from the configured
 * "authSearchAttributes" list when present; otherwise they are the account schema's display
 * attribute plus cn, uid and mail, without duplicates. The superclass's default schemas and
 * attributes are edited in place before being returned: accounts become organizationalPerson,
 * groups become groupOfNames with uniqueMember renamed to member, and groupMemberAttribute
 * defaults to member.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

public class TivoliDSConnector extends LDAPConnector {
    /**
     * trace logging object
     */
    private static Log _log = LogFactory.getLog(TivoliDSConnector.class);

    /** 
     * The name of the connector type.
     */
    public static final String CONNECTOR_TYPE = "IBM Tivoli Directory Server";
    
	public TivoliDSConnector(Application application) {
        super(application);
		
        // connection pooling is disabled for this connector
		disableConnectionPooling();
	}
	
    @Override
	public String getConnectorType(){
		return CONNECTOR_TYPE; 
	}

	@Override
	protected List<String> getAuthSearchAttrs()
			throws SchemaNotDefinedException {

		List<String> attrs = null;
    	
    	List<String> configuredAttrs = this.getListAttribute("authSearchAttributes");
    	attrs = new ArrayList<String>();
    	// A configured list, even an empty one, is copied as is and skips all defaults.
    	if(configuredAttrs != null)
    		attrs.addAll(configuredAttrs);
    	else {
    		// get the user schema
    		Schema userSchema = this.getSchema("account");
    		if ( userSchema != null ) {
    			// use the schema's display attribute
    			String nameAttr = userSchema.getDisplayAttribute();
    			// Example: a display attribute of "uid" gives [uid, cn, mail], since the later uid
    			// check finds it already present.
    			if (!attrs.contains(nameAttr))
    				attrs.add(nameAttr);
    		}

    		// add the default search attributes
    		if ( !attrs.contains("cn") )
    			attrs.add("cn");
    		if ( !attrs.contains("uid") )
    			attrs.add("uid");
    		if ( !attrs.contains("mail") )
    			attrs.add("mail");
    	}

		return attrs;
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schema = super.getDefaultSchemas();
		for (Schema s: schema) {
			if (isAccount(s)) {
				s.setNativeObjectType("organizationalPerson");
			} else if (isGroup(s)) {
				s.setNativeObjectType("groupOfNames");
				for (AttributeDefinition a: s.getAttributes()) {
					// A zero from compareTo means an exact, case-sensitive name match.
					if ("uniqueMember".compareTo(a.getInternalOrName())==0) {
						a.setName("member");
					}
				}
			}
		}
		return schema;
	}
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = super.getDefaultAttributes();
		if (config!=null) {
			for (AttributeDefinition a: config) {
				String attribute = a.getInternalOrName();
				if (attribute!=null&&"groupMemberAttribute".compareTo(attribute)==0) {
					a.setDefaultValue("member");
				}
			}
		}
		return config;
	}
}
