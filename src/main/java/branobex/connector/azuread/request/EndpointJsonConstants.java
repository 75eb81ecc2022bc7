/*
 * Holds, as string constants, JSON fragments that describe each REST endpoint the connector can
 * call: one set for Azure AD Graph at api-version 1.6 and one set for Microsoft Graph. Each
 * fragment is a key-and-value pair. Its key equals a value in Operations, and its object uses the
 * field names held in RequestTemplate: a url with angle-bracket placeholders, a comma-separated
 * variables list, and optionally expandAPI or a requestMapping for building creation bodies. The
 * fragments have no enclosing braces and no separating commas, so they must be joined and wrapped
 * before they parse as JSON. Everything here is a compile-time constant, and nothing changes at
 * run time.
 */
package branobex.connector.azuread.request;

/**
 * Serves only as a namespace for four nested classes and declares no fields or methods of its own.
 */
public class EndpointJsonConstants {

	/**
	 * An inner (non-static) class, so creating one needs an enclosing instance, but its strings
	 * are static and are read through the class name. On older Java releases an inner class may
	 * hold only constant static fields, so every field here has to stay a literal or a
	 * concatenation of literals. Every URL here starts with /<Domain>, and every variables list
	 * names Domain.
	 */
	public class AzureADGraph1DOT6 {

		/**
		 * Calls only the Object constructor; no instance is needed to read the strings.
		 */
		public AzureADGraph1DOT6() {
			super();
		}

		public final static String base = "\"base\" : \"https://graph.windows.net\"\r\n";

		/**
		 * The URL is identical to that of servicePrincipalMembership and addServicePrincipal.
		 * Fragments carry no HTTP method, so entries sharing a URL differ only by key, and each
		 * can be edited without affecting the others.
		 */
		public final static String appRoleAssignments = "\"appRoleAssignments\" : {\r\n"
				+ "                                        \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                        \"url\": \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Lists the users of the tenant with <Domain> as the only placeholder; expandAPI names
		 * manager as the related object to expand with each user.
		 */
		public final static String accountAggregation = "\"accountAggregation\" : {\r\n"
				+ "                                        \"variables\" : \"Domain\",\r\n"
				+ "                                        \"url\": \"/<Domain>/users?api-version=1.6\",\r\n"
				+ "                                        \"expandAPI\" : \"manager\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Points at a single user object; deleteAccount, changePassword, updateAccount and
		 * getAccount use the same path, so nothing in this string sets enabling or disabling apart
		 * from them.
		 */
		public final static String enableDisable = "\"enableDisable\" : {\r\n"
				+ "                                        \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                        \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
				+ "                                         }\r\n";

		public final static String deleteAccount = "\"deleteAccount\" : {\r\n"
				+ "                                        \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Posts to the users collection; unlike the Microsoft Graph entry of the same key, it
		 * carries no requestMapping, keyMappings or defaults.
		 */
		public final static String createLocalUser = "\"createLocalUser\" : {\r\n"
				+ "                                        \"variables\" : \"Domain\",\r\n"
				+ "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Reads the tenant's subscribed SKUs, the license catalogue, which depends only on
		 * <Domain>.
		 */
		public final static String populateLicense = "\"populateLicense\" : {\r\n"
				+ "                                       \"variables\" : \"Domain\",\r\n"
				+ "                                       \"url\" : \"/<Domain>/subscribedSkus?api-version=1.6\"\r\n"
				+ "                                       }\r\n";

		public final static String servicePrincipalMembership = "\"servicePrincipalMembership\" : {\r\n"
				+ "                                               \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                                \"url\" : \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n"
				+ "                                            }\r\n";

		/**
		 * expandAPI here is the singular owner, while the Microsoft Graph entry of the same key
		 * uses owners; each value has to match the navigation name of its own API.
		 */
		public final static String servicePrincipalAggregation = "\"servicePrincipalAggregation\" : { \r\n"
				+ "                                            \"variables\" : \"Domain\", \r\n"
				+ "                                            \"url\" : \"/<Domain>/servicePrincipals?api-version=1.6\", \r\n"
				+ "                                            \"expandAPI\" : \"owner\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Targets the user's assignLicense action, which takes both added and removed licenses in
		 * one call; the Operations constant holding this key is ADD_REMOVE_LICENSE.
		 */
		public final static String assignLicense = "\"assignLicense\" : {\r\n"
				+ "                                       \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                       \"url\" : \"/<Domain>/users/<Identity>/assignLicense?api-version=1.6\"\r\n"
				+ "                                        }\r\n";

		/**
		 * $links/manager is the 1.6 link path for the manager reference, where the Microsoft Graph
		 * entry uses manager/$ref. The $ signs are literal URL characters, not placeholders.
		 */
		public final static String updateManager = "\"updateManager\" : {\r\n"
				+ "                                       \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                       \"url\" : \"/<Domain>/users/<Identity>/$links/manager?api-version=1.6\"\r\n"
				+ "                                        }\r\n";

		/**
		 * One of only two entries in this class without the api-version query, alongside
		 * addRoleReqBody; it resolves to the plain user path. Example: Domain tenant.example and
		 * Identity u2 give /tenant.example/users/u2.
		 */
		public final static String updateManagerRequestURL = "\"updateManagerRequestURL\" : {\r\n"
				+ "                                       \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                       \"url\" : \"/<Domain>/users/<Identity>\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Fetches one user and, through expandAPI, its manager. The closing brace is a separate
		 * literal on the same source line, which changes nothing in the resulting string.
		 */
		public final static String getAccount = "\"getAccount\" : {\r\n"
				+ "                               \"variables\" : \"Domain,Identity\",\r\n"
				+ "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\",\r\n"
				+ "                               \"expandAPI\" : \"manager\"\r\n" + "                               }\r\n";

		/**
		 * Matches a prefix, so it can return several users. With Filter userPrincipalName and
		 * Identity ab, the query reads startswith(userPrincipalName,'ab') and also matches abc.
		 * <Filter> is not in the variables list, which names only Domain and Identity.
		 */
		public final static String getUserWithFilter = "\"getUserWithFilter\" : {\r\n"
				+ "                                       \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                       \"url\" : \"/<Domain>/users?$filter=startswith(<Filter>,'<Identity>')&api-version=1.6\",\r\n"
				+ "                                        \"expandAPI\" : \"manager\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Adds a member to the directory role given by <RoleId>. The path names no member and the
		 * variables carry no Identity, so the member to add has to be supplied outside this URL.
		 */
		public final static String addRole = "\"addRole\" : {\r\n" + "                                \"variables\" : \"Domain,RoleId\",\r\n" +
				"                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members?api-version=1.6\"\r\n            }\r\n";

		public final static String changePassword = "\"changePassword\" : {\r\n"
				+ "                                        \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
				+ "                                    }\r\n";

		/**
		 * Has three placeholders: the role, then the member's object id after $links/members.
		 * Example: Domain d, RoleId r1 and Identity u1 give
		 * /d/directoryRoles/r1/$links/members/u1?api-version=1.6.
		 */
		public final static String removeRole = "\"removeRole\" : {\r\n" +
				"                                \"variables\" : \"Domain,Identity,RoleId\",\r\n" +
				"                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members/<Identity>?api-version=1.6\"\r\n            }\r\n";

		/**
		 * Lists the tenant's directory roles; only the tenant placeholder is needed.
		 */
		public final static String getRole = "\"getRole\" : {\r\n" + "                            \"variables\" : \"Domain\",\r\n" +
				"                            \"url\" : \"/<Domain>/directoryRoles?api-version=1.6\"\r\n            }\r\n";

		/**
		 * Like updateManagerRequestURL, resolves to a bare user path with no api-version query.
		 */
		public final static String addRoleReqBody = "\"addRoleReqBody\" : {\r\n"
				+ "                           \"variables\" : \"Domain,Identity\",\r\n"
				+ "                           \"url\":\"/<Domain>/users/<Identity>\"\r\n                }\r\n";

		public final static String addServicePrincipal = "\"addServicePrincipal\":{\r\n"
				+ "                       \"variables\":\"Domain,Identity\",\r\n"
				+ "                       \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n                }\r\n";

		/**
		 * <RoleAssignmentId> picks one entry of the user's appRoleAssignments collection by its
		 * id, so this path addresses that single assignment instead of the whole collection.
		 */
		public final static String removeServicePrincipal = "\"removeServicePrincipal\":{\r\n"
				+ "                        \"variables\":\"Domain,Identity,RoleAssignmentId\",\r\n"
				+ "                        \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>?api-version=1.6\"\r\n               }\r\n";

		/**
		 * Reads one service principal by id; the app roles it defines are part of that object.
		 */
		public final static String getAppRolesServicePrincipal = "\"getAppRolesServicePrincipal\":{\r\n"
				+ "                        \"variables\":\"Domain,ServicePrincipalId\",\r\n"
				+ "                        \"url\":\"/<Domain>/servicePrincipals/<ServicePrincipalId>?api-version=1.6\"\r\n              }\r\n";

		/**
		 * Has no trailing line break, unlike most neighbours. JSON ignores that whitespace, so
		 * joining still works once a comma separates the fragments.
		 */
		public final static String createMemberUser = "\"createMemberUser\" : {\r\n"
				+ "                                        \"variables\" : \"Domain\",\r\n"
				+ "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n"
				+ "                                        }";

		public final static String updateAccount = "\"updateAccount\" : {\r\n"
				+ "                               \"variables\" : \"Domain,Identity\",\r\n"
				+ "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
				+ "                               }\r\n";

		/**
		 * Queries directoryObjects with a deltaLink value in the query string. This string adds no
		 * encoding around <deltaLink>, so the value has to arrive already in a URL-safe form.
		 */
		public final static String accountDelta = "\"accountDelta\" : {\r\n"
				+ "                                   \"variables\" : \"Domain,deltaLink\",\r\n"
				+ "                                   \"url\" : \"/<Domain>/directoryObjects?deltaLink=<deltaLink>&api-version=1.6\"\r\n"
				+ "                                  }";

		/**
		 * The group counterpart of accountDelta; it queries the groups collection directly with
		 * the same deltaLink variable.
		 */
		public final static String groupDelta = "\"groupDelta\" : {\r\n"
				+ "                                    \"variables\" : \"Domain,deltaLink\",\r\n"
				+ "                                    \"url\" : \"/<Domain>/groups?deltaLink=<deltaLink>&api-version=1.6\"\r\n"
				+ "                                }";
	}

	/**
	 * An inner class holding the Microsoft Graph entries. Every URL starts with /<apiVersion>, a
	 * placeholder that no variables list here names, so its value has to come from something other
	 * than those lists. populateLicense, getRole, both create entries and the three fetch entries
	 * have no variables key at all.
	 */
	public class MSGraphv1DOT0 {

		/**
		 * Calls only the Object constructor, as in the other nested classes.
		 */
		public MSGraphv1DOT0() {
			super();
		}

		public final static String base = "\"base\" : \"https://graph.microsoft.com\"\r\n";

		/**
		 * The tenant is not in the path; the chosen attribute list fills $select instead. Example:
		 * schemaAttributes id,displayName,mail gives
		 * /<apiVersion>/users?$select=id,displayName,mail. An empty list would leave $select= with
		 * no value.
		 */
		public final static String accountAggregation = "\"accountAggregation\" : {\r\n"
				+ "                                       \"variables\" : \"schemaAttributes\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/users?$select=<schemaAttributes>\",\r\n"
				+ "                                        \"expandAPI\" : \"manager\"\r\n"
				+ "                                        }\r\n";

		/**
		 * $select limits the returned properties, so an attribute missing from schemaAttributes is
		 * absent from the result, while expandAPI still asks for the manager.
		 */
		public final static String getAccount = "\"getAccount\" : {\r\n"
				+ "                                       \"variables\" : \"Identity,schemaAttributes\",\r\n"
				+ "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=<schemaAttributes>\",\r\n"
				+ "                                        \"expandAPI\" : \"manager\"\r\n"
				+ "                                        }\r\n";

		/**
		 * $select=accountEnabled limits any returned body to the one flag this operation is about.
		 */
		public final static String enableDisable = "\"enableDisable\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=accountEnabled\"\r\n"
				+ "                                        }\r\n";

		public final static String deleteAccount = "\"deleteAccount\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n"
				+ "                                        }\r\n";

		/**
		 * No variables key; only <apiVersion> appears in the path.
		 */
		public final static String populateLicense = "\"populateLicense\" : {\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/subscribedSkus\"\r\n"
				+ "                                       }\r\n";

		public final static String servicePrincipalMembership = "\"servicePrincipalMembership\" : {\r\n"
				+ "                                               \"variables\" : \"Identity\",\r\n"
				+ "                                                \"url\" : \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n"
				+ "                                            }\r\n";

		/**
		 * memberOf returns every directory object the user belongs to, not only groups, and
		 * $top=200 caps one page at 200 entries. onlyGroupMembership narrows the same path to
		 * groups.
		 */
		public final static String groupMembership = "\"groupMembership\" : {\r\n"
				+ "                                               \"variables\" : \"Identity\",\r\n"
				+ "                                                \"url\" : \"/<apiVersion>/users/<Identity>/memberOf?$top=200\"\r\n"
				+ "                                            }\r\n";

		/**
		 * <PageSize> becomes the $top value, so it sets how many service principals one page
		 * holds; expandAPI asks for owners.
		 */
		public final static String servicePrincipalAggregation = "\"servicePrincipalAggregation\" : { \r\n"
				+ "                                           \"variables\" : \"PageSize\", \r\n"
				+ "                                            \"url\" : \"/<apiVersion>/servicePrincipals?$top=<PageSize>\" ,\r\n"
				+ "                                            \"expandAPI\" : \"owners\"\r\n" + "                                        }\r\n";

		/**
		 * A leading space comes before the key; JSON ignores it. Both placeholders go into the
		 * query: with schemaAttributes id,displayName and PageSize 100 the URL is
		 * /<apiVersion>/groups?$select=id,displayName&$top=100.
		 */
		public final static String groupAggregation = " \"groupAggregation\" : { \r\n"
				+ "                                            \"variables\" : \"PageSize,schemaAttributes\", \r\n"
				+ "                                            \"url\" : \"/<apiVersion>/groups?$select=<schemaAttributes>&$top=<PageSize>\",\r\n"
				+ "                                            \"expandAPI\" : \"owners\"\r\n" + "                                        }";

		/**
		 * Posts to the user's assignLicense action; ADD_REMOVE_LICENSE is the Operations constant
		 * holding this key.
		 */
		public final static String assignLicense = "\"assignLicense\" : {\r\n"
				+ "                                       \"variables\" : \"Domain,Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/users/<Identity>/assignLicense\"\r\n"
				+ "                                        }\r\n";
		/**
		 * manager/$ref addresses the manager reference itself rather than the manager object;
		 * writing that reference takes the target object's URL in the request body.
		 */
		public final static String updateManager = "\"updateManager\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/users/<Identity>/manager/$ref\"\r\n"
				+ "                                        }\r\n";
		/**
		 * Resolves to a plain user path, with no $ref or query, of the kind a reference write such
		 * as updateManager carries.
		 */
		public final static String updateManagerRequestURL = "\"updateManagerRequestURL\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Matches exactly rather than by prefix, unlike the 1.6 entry. With Filter mail and
		 * Identity a@b, the query becomes $filter=mail+eq+'a@b', where the plus signs stand for
		 * spaces; the variables list names only Identity.
		 */
		public final static String getUserWithFilter = "\"getUserWithFilter\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/users?$filter=<Filter>+eq+'<Identity>'\",\r\n"
				+ "                                        \"expandAPI\" : \"manager\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Reads one group with the selected attributes and, through expandAPI, its owners.
		 */
		public final static String getGroupObject = "\"getGroupObject\" : {\r\n"
				+ "                                    \"variables\" : \"Identity,schemaAttributes\",\r\n"
				+ "                                     \"url\" : \"/<apiVersion>/groups/<Identity>?$select=<schemaAttributes>\",\r\n"
				+ "                                      \"expandAPI\" : \"owners\"\r\n" + "                                     }\r\n";

		public final static String changePassword = "\"changePassword\":{\r\n"
				+ "                                          \"variables\":\"Identity\",\r\n"
				+ "                                          \"url\":\"/<apiVersion>/users/<Identity>\"\r\n"
				+ "                               }\r\n";

		/**
		 * Posts to the role's members/$ref collection. The member is not in the path, since in
		 * this form the new reference is sent as the body.
		 */
		public final static String addRole = "\"addRole\" : {\r\n" + "                            \"variables\" : \"RoleId\",\r\n" +
				"                            \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/$ref\"\r\n            }\r\n";

		/**
		 * Removes one membership; the member's id sits between members and $ref. Example: RoleId
		 * r1 and Identity u1 give /<apiVersion>/directoryRoles/r1/members/u1/$ref.
		 */
		public final static String removeRole = "\"removeRole\" : {\r\n" +
				"                                \"variables\" : \"Identity,RoleId\",\r\n" +
				"                                \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/<Identity>/$ref\"\r\n            }\r\n";

		public final static String getRole = "\"getRole\" : {\r\n" + "                            \"url\" : \"/<apiVersion>/directoryRoles\"\r\n            }\r\n";

		public final static String addRoleReqBody = "\"addRoleReqBody\":{\r\n"
				+ "                           \"variables\":\"Identity\",\r\n"
				+ "                           \"url\":\"/<apiVersion>/users/<Identity>\"\r\n            }\r\n";

		public final static String addServicePrincipal = "\"addServicePrincipal\":{\r\n"
				+ "                           \"variables\":\"Identity\",\r\n"
				+ "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n             }\r\n";

		/**
		 * <RoleAssignmentId> selects one entry of the user's appRoleAssignments collection for
		 * removal.
		 */
		public final static String removeServicePrincipal = "\"removeServicePrincipal\":{\r\n"
				+ "                           \"variables\":\"Identity,RoleAssignmentId\",\r\n"
				+ "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>\"\r\n              }\r\n";

		public final static String getAppRolesServicePrincipal = "\"getAppRolesServicePrincipal\":{\r\n"
				+ "                           \"variables\":\"ServicePrincipalId\",\r\n"
				+ "                           \"url\":\"/<apiVersion>/servicePrincipals/<ServicePrincipalId>\"\r\n              }\r\n";

		public final static String appRoleAssignments = "\"appRoleAssignments\" : {\r\n"
				+ "                                        \"variables\" : \"Identity\",\r\n"
				+ "                                        \"url\": \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n"
				+ "                                        }\r\n";

		/**
		 * Besides createMemberUser, the only entry in the file with a requestMapping, which
		 * describes how to build a creation body rather than a URL. keyMappings renames incoming
		 * attributes, so localAccountDisplayName becomes displayName. The three
		 * mandatoryAttributes are all placeholders in complexAttributes;
		 * b2cForceChangePasswordNextLogin is not among them. Each complexAttributes item has a
		 * name, its own variables and an attrObj template. Example: emailAddress, tenant.example
		 * and a@b give
		 * {"identities":[{"signInType":"emailAddress","issuer":"tenant.example","issuerAssignedId":"a@b"}]}.
		 */
		public final static String createLocalUser = "\"createLocalUser\" : {\r\n"
				+ "                                        \"url\": \"/<apiVersion>/users\",\r\n"
				+ "                                        \"requestMapping\" : {\r\n"
				+ "                                                    \"type\" : \"AllowAny\",\r\n"
				+ "                                                    \"keyMappings\" : {\r\n"
				+ "                                                        \"enableLocalAccount\" : \"accountEnabled\",\r\n"
				+ "                                                        \"localAccountDisplayName\" : \"displayName\"\r\n"
				+ "                                                    },\r\n"
				+ "                                                    \"mandatoryAttributes\": [\"signInNameType\",\"signInNameValue\" , \"b2cPassword\" ],"
				+ "                                                    \"complexAttributes\" : [\r\n"
				+ "                                                            {\r\n"
				+ "                                                                \"variables\" : \"signInNameType,signInNameValue,Domain\",\r\n"
				+ "                                                                \"name\" : \"identities\",\r\n"
				+ "                                                                \"attrObj\" : \"{\\\"identities\\\":[{\\\"signInType\\\":\\\"<signInNameType>\\\",\\\"issuer\\\":\\\"<Domain>\\\",\\\"issuerAssignedId\\\":\\\"<signInNameValue>\\\"}]}\"\r\n                \r\n"
				+ "                                                            },\r\n                \r\n"
				+ "                                                            {\r\n"
				+ "                                                                \"variables\" : \"b2cPassword,b2cForceChangePasswordNextLogin\",\r\n"
				+ "                                                                \"name\" : \"passwordProfile\",\r\n"
				+ "                                                                \"attrObj\" : \"{\\\"passwordProfile\\\":{\\\"password\\\":\\\"<b2cPassword>\\\",\\\"forceChangePasswordNextSignIn\\\":\\\"<b2cForceChangePasswordNextLogin>\\\"}}\"\r\n"
				+ "                                                            }\r\n" + "                                                        ] \r\n"
				+ "                                                    }\r\n"
				+ "                                    }";

		/**
		 * Has the same requestMapping shape as createLocalUser, plus defaultValues holding
		 * accountEnabled and forceChangePasswordNextSignIn as JSON booleans. In attrObj, each \\\"
		 * in the Java source becomes \" in the string and a plain quote once the fragment is
		 * parsed, so attrObj yields JSON text that needs a second parse. Example: telephoneNumber
		 * 555 0100 gives {"businessPhones":["555 0100"]}, and mobile is renamed to mobilePhone.
		 */
		public final static String createMemberUser = "\"createMemberUser\" : {\r\n"
				+ "                                        \"url\": \"/<apiVersion>/users\",\r\n"
				+ "                                        \"requestMapping\" : {\r\n"
				+ "                                                    \"type\" : \"AllowAny\",\r\n"
				+ "                                                    \"keyMappings\" : {\r\n"
				+ "                                                        \"immutableId\" : \"onPremisesImmutableId\",\r\n"
				+ "                                                        \"physicalDeliveryOfficeName\" : \"officeLocation\",\r\n"
				+ "                                                        \"mobile\" : \"mobilePhone\",\r\n"
				+ "                                                        \"facsimileTelephoneNumber\" : \"faxNumber\",\r\n"
				+ "                                                        \"forceChangePasswordNextLogin\" : \"forceChangePasswordNextSignIn\"\r\n"
				+ "                                                    },\r\n"
				+ "                                                    \"defaultValues\" : {\r\n"
				+ "                                                        \"accountEnabled\" : true,\r\n"
				+ "                                                        \"forceChangePasswordNextSignIn\" : true\r\n"
				+ "                                                    },\r\n"
				+ "                                                    \"complexAttributes\" : [\r\n"
				+ "                                                            {\r\n"
				+ "                                                                \"variables\" : \"password,forceChangePasswordNextSignIn,forceChangePasswordNextSignInWithMfa\",\r\n"
				+ "                                                                \"name\" : \"passwordProfile\",\r\n"
				+ "                                                                \"attrObj\" : \"{\\\"passwordProfile\\\":{\\\"password\\\":\\\"<password>\\\",\\\"forceChangePasswordNextSignInWithMfa\\\":\\\"<forceChangePasswordNextSignInWithMfa>\\\",\\\"forceChangePasswordNextSignIn\\\":\\\"<forceChangePasswordNextSignIn>\\\"}}\"\r\n"
				+ "                                                            },\r\n"
				+ "                                                            {\r\n"
				+ "                                                                \"variables\" : \"telephoneNumber\",\r\n"
				+ "                                                                \"name\" : \"businessPhones\",\r\n"
				+ "                                                                \"attrObj\" : \"{\\\"businessPhones\\\":[\\\"<telephoneNumber>\\\"]}\"\r\n"
				+ "                                                            }\r\n" + "                                                        ] \r\n"
				+ "                                                    }\r\n"
				+ "                                    }";

		/**
		 * Shares its path with deleteAccount and changePassword; only the key tells these entries
		 * apart.
		 */
		public final static String updateAccount = "\"updateAccount\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\": \"/<apiVersion>/users/<Identity>\"\r\n"
				+ "                                        }\r\n";

		/**
		 * $deltaToken=latest asks the users delta endpoint for a token that reflects the current
		 * state without returning existing users. accountDelta needs such a token, so this call
		 * has to come before the first accountDelta call.
		 */
		public final static String fetchAccountDeltaLink = "\"fetchAccountDeltaLink\" : {\r\n"
				+ "                                             \"url\" : \"/<apiVersion>/users/delta?$deltaToken=latest\"\r\n"
				+ "                                           }";

		/**
		 * <accountDeltaToken> has to hold a token from an earlier delta response, from
		 * fetchAccountDeltaLink at the start; this string supplies no token of its own.
		 */
		public final static String accountDelta = "\"accountDelta\" : {\r\n"
				+ "                                   \"variables\" : \"accountDeltaToken\",\r\n"
				+ "                                   \"url\" : \"/<apiVersion>/users/delta?$deltaToken=<accountDeltaToken>\"\r\n"
				+ "                                   }";

		/**
		 * $select=members limits the group delta to membership changes, and latest again yields
		 * only a starting token for groupMembershipDelta.
		 */
		public final static String fetchGroupMembershipDeltaLink = "\"fetchGroupMembershipDeltaLink\" : {\r\n"
				+ "                                                  \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=latest\"\r\n"
				+ "                                                   }";

		/**
		 * <groupMembershipDeltaToken> has to come from fetchGroupMembershipDeltaLink or a later
		 * response of this same query.
		 */
		public final static String groupMembershipDelta = "\"groupMembershipDelta\" : {\r\n"
				+ "                                            \"variables\" : \"groupMembershipDeltaToken\",\r\n"
				+ "                                            \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=<groupMembershipDeltaToken>\"\r\n"
				+ "                                         }";

		/**
		 * Fetches the starting token for groupDelta; unlike the membership variant, it has no
		 * $select.
		 */
		public final static String fetchGroupDeltaLink = "\"fetchGroupDeltaLink\" : {\r\n"
				+ "                                         \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=latest\"\r\n"
				+ "                                        }";

		/**
		 * Takes a token obtained from fetchGroupDeltaLink or an earlier groupDelta response.
		 */
		public final static String groupDelta = "\"groupDelta\" : {\r\n"
				+ "                                    \"variables\" : \"groupDeltaToken\",\r\n"
				+ "                                    \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=<groupDeltaToken>\"\r\n"
				+ "                                }";

		/**
		 * Shares its path with updateGroup; the key alone distinguishes them.
		 */
		public final static String deleteGroup = "\"deleteGroup\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n"
				+ "                                        }\r\n";

		public final static String updateGroup = "\"updateGroup\" : {\r\n"
				+ "                                       \"variables\" : \"Identity\",\r\n"
				+ "                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n"
				+ "                                        }\r\n";

		public final static String getGroupOwners = "\"getGroupOwners\" : {\r\n"
				+ "                                    \"variables\" : \"Identity\",\r\n"
				+ "                                     \"url\" : \"/<apiVersion>/groups/<Identity>/owners\"\r\n"
				+ "                                     }\r\n";

		/**
		 * /team under a group's path addresses the team attached to that group.
		 */
		public final static String activateTeams = "\"activateTeams\" : {\r\n"
				+ "                                    \"variables\" : \"Identity\",\r\n"
				+ "                                     \"url\" : \"/<apiVersion>/groups/<Identity>/team\"\r\n"
				+ "                                     }\r\n";

		/**
		 * Filters role assignments by principal. Identity u1 gives $filter=(principalId+eq+'u1'),
		 * and $expand=roleDefinition returns each role's definition with its assignment, so no
		 * second lookup per role is needed.
		 */
		public final static String roleMembership = "\"roleMembership\" : {\r\n"
				+ "                                    \"variables\" : \"Identity\",\r\n"
				+ "                                     \"url\" : \"/<apiVersion>/roleManagement/directory/roleAssignments?$filter=(principalId+eq+'<Identity>')&$expand=roleDefinition\"\r\n"
				+ "                                     }\r\n";

		/**
		 * /microsoft.graph.group is a type cast that keeps only group objects from memberOf.
		 * groupMembership has no cast and also returns other object types such as directory roles.
		 */
		public final static String onlyGroupMembership = "\"onlyGroupMembership\" : {\r\n"
				+ "                                          \"variables\" : \"Identity\",\r\n"
				+ "                                           \"url\" : \"/<apiVersion>/users/<Identity>/memberOf/microsoft.graph.group?$top=200\"\r\n"
				+ "                                           }\r\n";

		/**
		 * The filter is percent-encoded, with %20 for a space and %27 for an apostrophe, so it
		 * reads state eq 'delivered' and target/objectid eq '<Identity>'. The value placed in
		 * <Identity> lands between encoded apostrophes and has to be URL-safe itself. $expand
		 * pulls the package, target and policy into each assignment.
		 */
		public final static String accessPackageMembership = "\"accessPackageMembership\" : {\r\n"
				+ "                                              \"variables\" : \"Identity\",\r\n"
				+ "                                               \"url\" : \"/<apiVersion>/identityGovernance/entitlementManagement/assignments?$expand=accessPackage,target,assignmentPolicy&$filter=state%20eq%20%27delivered%27%20and%20target/objectid%20eq%20%27<Identity>%27\"\r\n"
				+ "                                           }\r\n";

		/**
		 * The key inside the string is the plural managedIdentityGroupMemberships, matching
		 * MANAGED_IDENTITY_GROUP_MEMBERSHIPS, though the field name is singular. The key, not the
		 * field name, is what matches the Operations value.
		 */
		public final static String managedIdentityGroupMembership = "\"managedIdentityGroupMemberships\" : {\r\n"
				+ "                                          \"variables\" : \"Identity\",\r\n"
				+ "                                           \"url\" : \"/<apiVersion>/servicePrincipals/<Identity>/memberOf/microsoft.graph.group?$top=200\"\r\n"
				+ "                                           }\r\n";

		/**
		 * Lists the authentication methods registered for one user.
		 */
		public final static String fetchMFAAttributes = "\"fetchMFAAttributes\" : {\r\n"
				+ "                                          \"variables\" : \"Identity\",\r\n"
				+ "                                           \"url\" : \"/<apiVersion>/users/<Identity>/authentication/methods\"\r\n"
				+ "                                           }\r\n";

		/**
		 * directoryObjects accepts any object id, so this path can name a service principal as
		 * well as a user, unlike addRoleReqBody, whose path sits under users.
		 */
		public final static String addRoleToSPNReqBody = "\"addRoleToSPNReqBody\":{\r\n"
				+ "                           \"variables\":\"Identity\",\r\n"
				+ "                           \"url\":\"/<apiVersion>/directoryObjects/<Identity>\"\r\n            }\r\n";

		/**
		 * As with managedIdentityGroupMembership, the key is plural and the field name singular.
		 * $count=true asks for a total count together with the page of groups.
		 */
		public final static String servicePrincipalGroupMembership = "\"servicePrincipalGroupMemberships\" : {\r\n"
				+ "                                          \"variables\" : \"Identity\",\r\n"
				+ "                                           \"url\" : \"/<apiVersion>/servicePrincipals/<Identity>/memberOf/microsoft.graph.group?$top=200&$count=true\"\r\n"
				+ "                                           }\r\n";

		/**
		 * Drops the group cast, so memberOf returns directory roles together with groups, up to
		 * 200 per page.
		 */
		public final static String servicePrincipalGroupAndRoleMembership = "\"servicePrincipalGroupAndRoleMemberships\" : {\r\n"
				+ "                                          \"variables\" : \"Identity\",\r\n"
				+ "                                           \"url\" : \"/<apiVersion>/servicePrincipals/<Identity>/memberOf?$top=200\"\r\n"
				+ "                                           }\r\n";

	}

	/**
	 * Holds string values equal to the fragment keys above, usable as lookup keys for one entry.
	 * Some keys exist in only one API class: groupMembership, groupAggregation and the fetch
	 * entries appear only in MSGraphv1DOT0, while accountDelta and groupDelta appear in both.
	 */
	public class Operations {

		public Operations() {
			super();
		}

		/**
		 * Every value is a compile-time constant, so the compiler copies it into each class that
		 * reads it. After a value changes, all such classes must be recompiled, or they keep the
		 * old key.
		 */
		public final static String GROUP_MEMBERSHIP = "groupMembership";

		public final static String POPULATE_LICENSE = "populateLicense";

		public final static String SERVICE_PRINCIPAL_MEMBERSHIP = "servicePrincipalMembership";

		public final static String DELETE_ACCOUNT = "deleteAccount";

		public final static String ENABLE_DISABLE = "enableDisable";

		public final static String SERVICE_PRINCIPAL_AGGREGATION = "servicePrincipalAggregation";

		public final static String ACCOUNT_AGGREGATION = "accountAggregation";

		public final static String GROUP_AGGREGATION = "groupAggregation";

		/**
		 * The value is assignLicense, the key used in both API classes, even though the constant
		 * name differs.
		 */
		public final static String ADD_REMOVE_LICENSE = "assignLicense";

		public final static String UPDATE_MANAGER = "updateManager";
		/**
		 * Names the entry whose URL is a bare user path, not the manager link endpoint that
		 * UPDATE_MANAGER names.
		 */
		public final static String UPDATE_MANAGER_REQUEST_URL = "updateManagerRequestURL";

		public final static String GET_USER_WITH_FILTER = "getUserWithFilter";

		public final static String GET_ACCOUNT = "getAccount";

		public final static String GET_GROUP_OBJECT = "getGroupObject";

		public final static String CHANGE_PASSWORD = "changePassword";

		public final static String ADD_ROLE = "addRole";

		public final static String GET_ROLE = "getRole";

		public final static String REMOVE_ROLE = "removeRole";

		public final static String ADD_ROLE_REQ_BODY = "addRoleReqBody";

		public final static String ADD_SERVICEPRINCIPAL = "addServicePrincipal";

		public final static String REMOVE_SERVICEPRINCIPAL = "removeServicePrincipal";

		public final static String GET_APPROLES_SERVICEPRINCIPAL = "getAppRolesServicePrincipal";

		public final static String APP_ROLE_ASSIGNMENTS = "appRoleAssignments";

		public final static String CREATE_MEMBER_USER = "createMemberUser";

		public final static String CREATE_LOCAL_USER = "createLocalUser";

		public final static String UPDATE_ACCOUNT = "updateAccount";

		public final static String FETCH_ACCOUNT_DELTA_LINK = "fetchAccountDeltaLink";

		public final static String ACCOUNT_DELTA = "accountDelta";

		public final static String FETCH_GROUP_MEMBERSHIP_DELTA_LINK = "fetchGroupMembershipDeltaLink";

		public final static String GROUP_MEMBERSHIP_DELTA = "groupMembershipDelta";

		public final static String FETCH_GROUP_DELTA_LINK = "fetchGroupDeltaLink";

		public final static String GROUP_DELTA = "groupDelta";

		public final static String DELETE_GROUP = "deleteGroup";

		public final static String UPDATE_GROUP = "updateGroup";

		public final static String GET_GROUP_OWNERS = "getGroupOwners";

		public final static String ACTIVATE_TEAMS = "activateTeams";

		public final static String ROLE_MEMBERSHIP = "roleMembership";

		public final static String ONLY_GROUP_MEMBERSHIP = "onlyGroupMembership";

		public final static String ACCESS_PACKAGE_MEMBERSHIP = "accessPackageMembership";

		/**
		 * The plural value matches the key inside MSGraphv1DOT0.managedIdentityGroupMembership,
		 * not that field's singular name.
		 */
		public final static String MANAGED_IDENTITY_GROUP_MEMBERSHIPS = "managedIdentityGroupMemberships";

		public final static String MANAGED_IDENTITY_ASSOCIATED_RESOURCES = "managedIdentityAssociatedResources";

		/**
		 * Matches the key inside MSGraphv1DOT0.servicePrincipalGroupMembership, which is plural
		 * while the field name is not.
		 */
		public final static String SERVICE_PRINCIPAL_GROUP_MEMBERSHIPS = "servicePrincipalGroupMemberships";

		public final static String SERVICE_PRINCIPAL_GROUP_AND_ROLE_MEMBERSHIPS = "servicePrincipalGroupAndRoleMemberships";

		public final static String FETCH_MFA_ATTRIBUTES = "fetchMFAAttributes";

		/**
		 * Names the MSGraphv1DOT0 entry whose path goes through directoryObjects rather than
		 * users.
		 */
		public final static String ADD_ROLE_TO_SPN_REQ_BODY = "addRoleToSPNReqBody";
	}

	/**
	 * Names the JSON fields used inside the fragments, from base and url down to the nested
	 * requestMapping items. Each value must stay identical to the field names spelled in the
	 * strings above.
	 */
	public class RequestTemplate {

		/**
		 * Calls only the Object constructor; the field names are read statically.
		 */
		public RequestTemplate() {
			super();
		}

		/**
		 * Base URL Corresponding to the api version to be used.
		 */
		public static final String BASE_URL = "base";

		/**
		 * Operation URL that is constructed using the <code>BASE_URL</code>.
		 */
		public static final String ENDPOINT_URL = "url";

		/**
		 * Mapping that is used for creating a new entity.
		 */
		public static final String REQUEST_MAPPING = "requestMapping";

		/**
		 * Variables used in constructing the URL.
		 */
		public static final String REQUEST_VARIABLES = "variables";

		/**
		 * Related object to be expanded along with the requested entity.
		 */
		public static final String EXPAND_API = "expandAPI";

		/**
		 * Type of the request mapping.
		 */
		public static final String TYPE = "type";

		/**
		 * Key mappings for the request mapping.
		 */
		public static final String KEY_MAPPINGS = "keyMappings";

		/**
		 * Default values for any generic attribute.
		 */
		public static final String DEFAULT_VALUES = "defaultValues";

		/**
		 * Complex structures in JSON body which needs a construction during request
		 * invocation.
		 */
		public static final String COMPLEX_ATTRIBUTES = "complexAttributes";

		/**
		 * Name of the complex template.
		 */
		public static final String NAME = "name";

		/**
		 * Template object into which the values of <code>REQUEST_VARIABLES</code> are inserted.
		 */
		public static final String ATTR_OBJECT = "attrObj";

		/**
		 * Attributes that are mandatory within the request.
		 */
		public static final String MANDATORY_ATTRS = "mandatoryAttributes";

	}
}
