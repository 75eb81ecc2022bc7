package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ExchangeConfig;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * This will connect to Active Directory using LDAP sessions to perform the
 * applicable operations on the server.
 *
 */
public class ADLDAPConnector extends LDAPConnector {

	/**
	 * Define the logger for the class
	 */
	private static ConnectorLogger _log;

	/**
	 * Define some critical attribute names for the objects on the identitystore
	 */
	public static String ATTR_DEPARTMENT;
	public static String ATTR_SAMACCOUNT_NAME;
	public static String ATTR_OBJECT_GUID;
	public static String ATTR_PRIMARY_GROUP_ID;
	public static String ATTR_PRIMARY_GROUP_DN;
	public static String ATTR_ACCOUNT_FLAGS;
	public static String ATTR_OBJECT_SID;

	/**
	 * Drops group, contact and gmsa search DN entries with an empty searchDN, then exchange
	 * entries with an empty exchangeForest. The application is changed in place and also returned.
	 */
	private static Application filterApplicationForEmptyConfigurations(Application application) {
		List<String> applicationConfigsToFilter = Arrays.asList("group", "contact", "gmsa");
		/* filters empty group, contact and gmsa search DN configurations */
		String appName = application.getName();
		applicationConfigsToFilter.stream().forEach(config -> {
			try {
				// Builds keys such as "group.searchDNs". Each key is handled in its own try block,
				// so a failure on one key does not stop the others.
				String attribute = config + "." + "searchDNs";
				_log.debug(() -> "Filtering empty " + attribute + " (if any) from the application: " + appName);
				List configs = (List) application.getAttributeValue(attribute);
				if (null != configs && !Util.isEmpty(configs)) {
					List searchDNConfigs = new ArrayList();
					boolean foundEmptyConfig = false;
					SearchDNConfig searchDNConfig = null;
					for (Object conf : configs) {
						searchDNConfig = new SearchDNConfig((Map) conf);
						if (null != searchDNConfig && Util.isNotNullOrEmpty(searchDNConfig.getSearchDN())) {
							searchDNConfigs.add(conf);
						} else {
							_log.info(() -> "Found empty " + config + " configuration from the application: " + appName);
							foundEmptyConfig = true;
						}
					}
					// The attribute is rewritten only when something was removed. For example, 3
					// entries with one blank searchDN leaves a 2-entry list. A list with no blanks
					// is left as the original object.
					if (foundEmptyConfig) {
						if (!Util.isEmpty(searchDNConfigs)) {
							application.setAttribute(attribute, searchDNConfigs);
							_log.info(() -> "Updated " +config + " configuration after filtering empty configs for application: " + appName);
						} else {
							_log.info(() -> "Received only empty configuration for " +
								config + " in the application: " + appName + ", setting: " + attribute + " to null");
							// When every entry is blank, the attribute becomes null rather than an
							// empty list.
							application.setAttribute(attribute, null);
						}
					}
				}
			} catch (Exception exception) {
				// The exception is only logged. The attribute keeps whatever value it had when the
				// failure occurred.
				_log.warn(() -> "Exception occurred while filtering empty values for " + config + "  groups for application: " + appName);
			}
		});
		try {
			_log.debug(() -> "Filtering empty exchange settings (if any) from application: " + appName);
			String exchangeSettingsAttribute = "exchangeSettings";
			List exchangeSettings = (List) application.getAttributeValue(exchangeSettingsAttribute);
			if (null != exchangeSettings && !Util.isEmpty(exchangeSettings)) {
				List filteredSearchDNConfigs = new ArrayList();
				boolean foundEmptyConfig = false;
				ExchangeConfig exchangeConfig = null;
				for (Object conf : exchangeSettings) {
					exchangeConfig = new ExchangeConfig((Map) conf, null);
					if (null != exchangeConfig && Util.isNotNullOrEmpty(exchangeConfig.getExchangeForest())) {
						filteredSearchDNConfigs.add(conf);
					} else {
						_log.info(() -> "Found empty exchange setting configuration from the application: " + appName);
						foundEmptyConfig = true;
					}
				}
				if (foundEmptyConfig) {
					if (!Util.isEmpty(filteredSearchDNConfigs)) {
						application.setAttribute(exchangeSettingsAttribute, filteredSearchDNConfigs);
						_log.info(() -> "Updated exchange setting configuration after filtering empty configs for application: " + appName);
					} else {
						_log.info(() -> "Received only empty configuration for " +
							"exchange setting in the application: " + appName + ", setting: " + exchangeSettingsAttribute + " to null");
						application.setAttribute(exchangeSettingsAttribute, null);
					}
				}
			}
		} catch (Exception exception) {
			_log.warn(() -> "Exception occurred while filtering empty values for exchange settings for application: " + appName);
		}
		return application;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see branobex.connector.LDAPConnector#getConnectorType()
	 */
	@Override
	public String getConnectorType() {
		return "Active Directory - Direct";
	}

	/**
	 * Return the attributes used to search for the account on authentication.
	 * These come from the "authSearchAttributes" setting, or the defaults when
	 * it is not set.
	 *
	 * @throws SchemaNotDefinedException
	 */
	@Override
	protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {

		// A configured list, even an empty one, is copied and used instead of the defaults. An
		// empty setting therefore yields no search attributes. The copy keeps callers from
		// altering the stored setting.
		List<String> configured = getListAttribute("authSearchAttributes");

		List<String> attrs = new ArrayList<String>();

		if (configured != null) {
			attrs.addAll(configured);
		} else {
			attrs = getDefaultAuthAttrs();
		}

		return attrs;
	}

	/**
	 * Return the default list attributes for authenticate
	 *
	 * @return attrs
	 */
	@Override
	public List<String> getDefaultAuthAttrs() {
		// The parent may return null. sAMAccountName is added at most once, to whatever list the
		// parent returned.
		List<String> attrs = super.getDefaultAuthAttrs();

		if (attrs == null) {
			attrs = new ArrayList<String>();
		}

		if (!attrs.contains(ATTR_SAMACCOUNT_NAME)) {
			attrs.add(ATTR_SAMACCOUNT_NAME);
		}

		return attrs;
	}

	@Override
	protected String buildDefaultFilterString(String nativeType) {
		return buildDefaultFilterString(nativeType, null);
	}

	protected String buildDefaultFilterString(String nativeType, String filterFor) {
		// Non-user types search by objectClass only. User types start from the sAMAccountType
		// filter, and filterFor may replace it.
		String searchString = "(&(objectClass=" + nativeType + "))";
		if (isUserType(nativeType)) {
			/* user or person */
			/* SAMAccountType when you search for all users */
			searchString = "(sAMAccountType=805306368)";
			if (Util.isNotNullOrEmpty(filterFor)) {
				// Matching is case-insensitive. An unrecognised filterFor keeps the default user
				// filter.
				switch (filterFor.toLowerCase()) {
					case "both": searchString = "(objectCategory=Person)"; break;
					case "contact": searchString = "(&(objectCategory=Person)(objectClass=Contact))"; break;
					// Both managed service account spellings produce the same filter, which
					// matches either class.
					case "msds-groupmanagedserviceaccount":
					case "msds-managedserviceaccount":
						searchString = "(|(objectClass=msDS-ManagedServiceAccount)(objectClass=msDS-GroupManagedServiceAccount))";
						break;
				}
			}
		}
		// This copy is needed because searchString is reassigned, and the lambda can only capture
		// a variable that is never reassigned.
		String loggingSearchString = searchString;
		_log.debug(()-> get_requestID() + " SearchString: "+ loggingSearchString);
		return searchString;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see branobex.connector.LDAPConnector#getDefaultSchemas()
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = super.getDefaultSchemas();

		// Group membership
		AttributeDefinition memberOf = new AttributeDefinition("memberOf", "string", "Group Membership");
		memberOf.setMultiValued(true);
		// The memberOf and objectSid definitions are the same instances in both the account and
		// group schemas.
		AttributeDefinition objectSid = new AttributeDefinition(ATTR_OBJECT_SID, "string",
				"Windows Security Identifier");

		for (Schema schema : schemaList) {
			String type = schema.getObjectType();

			// Object type matching is exact and case-sensitive. Schemas of other types are
			// returned unchanged.
			if ("account".compareTo(type) == 0) {
				schema.setNativeObjectType("User");

				/* objectGUID as identity attribute */
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);
				/* sAMAccountName as display attribute */
				schema.setDisplayAttribute(ATTR_SAMACCOUNT_NAME);

				/* Remove the filtered attributes from the definitions */
				List<AttributeDefinition> defs = schema.getAttributes();
				// Filtered attributes are removed before the Active Directory attributes are
				// added. This order keeps the filter list from stripping the added definitions.
				List<AttributeDefinition> newdefs = removeDefs(defs, getUserAttrFilterList());
				schema.setAttributes(newdefs);

				// add the Active Directory specific attributes
				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_SAMACCOUNT_NAME, "string",
						ATTR_SAMACCOUNT_NAME));
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_PRIMARY_GROUP_ID, "string",
						"RID of users primary group"));
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_PRIMARY_GROUP_DN, "string",
						"DN of users primary group"));
				AttributeDefinition accountFlags = new AttributeDefinition(ATTR_ACCOUNT_FLAGS, "string",
						"List of the flags enabled on an account");
				accountFlags.setMulti(true);
				schema.addAttributeDefinition(accountFlags);
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_DEPARTMENT, "string",
						"User's department"));
			} else if ("group".compareTo(type) == 0) {
				schema.setNativeObjectType("Group");
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);

				/* Remove the filtered attributes from the definitions */
				List<AttributeDefinition> defs = schema.getAttributes();
				// Same order as for accounts: filter first, then add memberOf, objectSid and
				// member.
				List<AttributeDefinition> newdefs = removeDefs(defs, getGroupAttrFilterList());
				schema.setAttributes(newdefs);

				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				AttributeDefinition member = new AttributeDefinition("member", "string",
						"Group Members");
				member.setMultiValued(true);
				schema.addAttributeDefinition(member);
			}

		}

		return schemaList;
	}

}
