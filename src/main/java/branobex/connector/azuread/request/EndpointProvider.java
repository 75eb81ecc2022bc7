/*
 * Resolves a named directory operation against one of two API sections in an embedded JSON
 * catalog, and returns the pieces a caller needs to build an HTTP request for it. The catalog
 * lives in the static endpointJSON string, and the key constants name the fields read from each
 * operation entry. getRequestDetails parses that string on every call, selects the section named
 * by api, and reads the operation entry named by operation. It then fills a RequestDetails with
 * the section's base URL, the endpoint path with only the <apiVersion> placeholder substituted,
 * the comma-separated variable names, any request-mapping object and any expand value.
 * Placeholders other than <apiVersion>, such as <Identity> or <Domain>, are left in the endpoint
 * for the caller to replace.
 */
package branobex.connector.azuread.request;

import connector.common.JsonUtil;

import java.util.Map;

/**
 * Helper class to provide endpoint data for HTTP requests
 *
 */
public class EndpointProvider
{

    /**
     * Key of the section-level base address. It is read from the API section itself, next to the
     * operation entries, and not from an operation entry. Both sections in the catalog define
     * exactly one such key.
     */
    private static String BASE_URL = "base";


    /**
     * Key of the endpoint path inside an operation entry. Every operation entry in the catalog has
     * one, so it is the one field getRequestDetails reads without a null check. The path may
     * contain angle-bracket placeholders.
     */
    private static String ENDPOINT_URL = "url";


    /**
     * Key of the optional request-mapping object inside an operation entry. Only createMemberUser
     * and createLocalUser under msGraph carry one. There it holds a type, keyMappings that rename
     * incoming attribute names to request field names, and optionally defaultValues and
     * mandatoryAttributes. It also holds complexAttributes, whose attrObj values are JSON text
     * templates with their own placeholders.
     */
    private static String REQUEST_MAPPING = "requestMapping";


    /**
     * Key of the optional comma-separated list naming the placeholders the caller is expected to
     * fill. An example is "Domain,Identity,RoleId" for removeRole under azureADGraph. The list is
     * passed on as one unsplit string.
     */
    private static String REQUEST_VARIABLES = "variables";


    /**
     * Key of the optional value passed through as expandAPI. In the catalog it is "manager",
     * "owner" or "owners", depending on the operation. This class only copies it and never appends
     * it to the endpoint.
     */
    private static String EXPAND_API = "expandAPI";

    /**
     * JSON catalog with two top-level objects, azureADGraph and msGraph, each holding a "base"
     * string plus one object per operation name. The \r\n sequences and runs of spaces are
     * whitespace between tokens and do not affect parsing. The azureADGraph paths start with a
     * <Domain> placeholder and carry a fixed api-version query parameter, so they contain no
     * <apiVersion> placeholder. The msGraph paths start with /<apiVersion>/ instead. attrObj
     * values are escaped so that, after parsing, each is a plain string containing JSON text, not
     * a nested map. The same operation name usually appears in both sections, so the caller's api
     * argument chooses the variant.
     */
    static String endpointJSON = "{\r\n" + "\r\n"
        + "    \"azureADGraph\" :  {\r\n"
        + "\"base\" : \"https://graph.windows.net\"\r\n"
        + ",\"appRoleAssignments\" : {\r\n"
        + "                                        \"variables\" : \"Domain,Identity\",\r\n"
        + "                                        \"url\": \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n"
        + "                                        }\r\n"
        + ",\"accountAggregation\" : {\r\n"
        + "                                        \"variables\" : \"Domain\",\r\n"
        + "                                        \"url\": \"/<Domain>/users?api-version=1.6\",\r\n"
        + "                                        \"expandAPI\" : \"manager\"\r\n"
        + "                                        }\r\n"
        + ",\"enableDisable\" : {\r\n"
        + "                                        \"variables\" : \"Domain,Identity\",\r\n"
        + "                                        \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
        + "                                         }\r\n"
        + ",\"deleteAccount\" : {\r\n"
        + "                                        \"variables\" : \"Domain,Identity\",\r\n"
        + "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
        + "                                        }\r\n"
        + ",\"populateLicense\" : {\r\n"
        + "                                       \"variables\" : \"Domain\",\r\n"
        + "                                       \"url\" : \"/<Domain>/subscribedSkus?api-version=1.6\"\r\n"
        + "                                       }\r\n"
        + ",\"servicePrincipalMembership\" : {\r\n"
        + "                                               \"variables\" : \"Domain,Identity\",\r\n"
        + "                                                \"url\" : \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n"
        + "                                            }\r\n"
        + ",\"servicePrincipalAggregation\" : { \r\n"
        + "                                            \"variables\" : \"Domain\", \r\n"
        + "                                            \"url\" : \"/<Domain>/servicePrincipals?api-version=1.6\", \r\n"
        + "                                            \"expandAPI\" : \"owner\"\r\n"
        + "                                        }\r\n"
        + ",\"createMemberUser\" : {\r\n"
        + "                                        \"variables\" : \"Domain\",\r\n"
        + "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n"
        + "                                        },\"assignLicense\" : {\r\n"
        + "                                       \"variables\" : \"Domain,Identity\",\r\n"
        + "                                       \"url\" : \"/<Domain>/users/<Identity>/assignLicense?api-version=1.6\"\r\n"
        + "                                        }\r\n"
        + ",\"updateManager\" : {\r\n"
        + "                                       \"variables\" : \"Domain,Identity\",\r\n"
        + "                                       \"url\" : \"/<Domain>/users/<Identity>/$links/manager?api-version=1.6\"\r\n"
        + "                                        }\r\n"
        + ",\"updateManagerRequestURL\" : {\r\n"
        + "                                       \"variables\" : \"Domain,Identity\",\r\n"
        + "                                       \"url\" : \"/<Domain>/users/<Identity>\"\r\n"
        + "                                        }\r\n"
        + ",\"getAccount\" : {\r\n"
        + "                               \"variables\" : \"Domain,Identity\",\r\n"
        + "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\",\r\n"
        + "                               \"expandAPI\" : \"manager\"\r\n"
        + "                               }\r\n"
        + ",\"getUserWithFilter\" : {\r\n"
        + "                                       \"variables\" : \"Domain,Identity\",\r\n"
        + "                                       \"url\" : \"/<Domain>/users?$filter=startswith(<Filter>,'<Identity>')&api-version=1.6\",\r\n"
        + "                                        \"expandAPI\" : \"manager\"\r\n"
        + "                                        }\r\n"
        + ",\"changePassword\" : {\r\n"
        + "                                        \"variables\" : \"Domain,Identity\",\r\n"
        + "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
        + "                                    }\r\n"
        + ",\"addRole\" : {\r\n"
        + "                                \"variables\" : \"Domain,RoleId\",\r\n"
        + "                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members?api-version=1.6\"\r\n"
        + "            }\r\n"
        + ",\"removeRole\" : {\r\n"
        + "                                \"variables\" : \"Domain,Identity,RoleId\",\r\n"
        + "                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members/<Identity>?api-version=1.6\"\r\n"
        + "            }\r\n"
        + ",\"getRole\" : {\r\n"
        + "                            \"variables\" : \"Domain\",\r\n"
        + "                            \"url\" : \"/<Domain>/directoryRoles?api-version=1.6\"\r\n"
        + "            }\r\n"
        + ",\"addRoleReqBody\" : {\r\n"
        + "                           \"variables\" : \"Domain,Identity\",\r\n"
        + "                           \"url\":\"/<Domain>/users/<Identity>\"\r\n"
        + "                }\r\n"
        + ",\"addServicePrincipal\":{\r\n"
        + "                       \"variables\":\"Domain,Identity\",\r\n"
        + "                       \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n"
        + "                }\r\n"
        + ",\"removeServicePrincipal\":{\r\n"
        + "                        \"variables\":\"Domain,Identity,RoleAssignmentId\",\r\n"
        + "                        \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>?api-version=1.6\"\r\n"
        + "               }\r\n"
        + ",\"getAppRolesServicePrincipal\":{\r\n"
        + "                        \"variables\":\"Domain,ServicePrincipalId\",\r\n"
        + "                        \"url\":\"/<Domain>/servicePrincipals/<ServicePrincipalId>?api-version=1.6\"\r\n"
        + "              }\r\n"
        + ",\"createLocalUser\" : {\r\n"
        + "                                        \"variables\" : \"Domain\",\r\n"
        + "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n"
        + "                                        }\r\n"
        + ",\"updateAccount\" : {\r\n"
        + "                               \"variables\" : \"Domain,Identity\",\r\n"
        + "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n"
        + "                               }\r\n"
        + ",\"accountDelta\" : {\r\n"
        + "                                   \"variables\" : \"Domain,deltaLink\",\r\n"
        + "                                   \"url\" : \"/<Domain>/directoryObjects?deltaLink=<deltaLink>&api-version=1.6\"\r\n"
        + "                                  }"
        + ",\"groupDelta\" : {\r\n"
        + "                                    \"variables\" : \"Domain,deltaLink\",\r\n"
        + "                                    \"url\" : \"/<Domain>/groups?deltaLink=<deltaLink>&api-version=1.6\"\r\n"
        + "                                }"
        + "    } "
        + ",\r\n"
        + "    \r\n"
        + "    \"msGraph\" :  {\r\n"
        + "\"base\" : \"https://graph.microsoft.com\"\r\n"
        + ",\"appRoleAssignments\" : {\r\n"
        + "                                        \"variables\" : \"Identity\",\r\n"
        + "                                        \"url\": \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n"
        + "                                        }\r\n"
        + ",\"accountAggregation\" : {\r\n"
        + "                                       \"variables\" : \"schemaAttributes\",\r\n"
        + "                                       \"url\" : \"/<apiVersion>/users?$select=<schemaAttributes>\",\r\n"
        + "                                        \"expandAPI\" : \"manager\"\r\n"
        + "                                        }\r\n"
        + ",\"getAccount\" : {\r\n"
        + "                                       \"variables\" : \"Identity,schemaAttributes\",\r\n"
        + "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=<schemaAttributes>\",\r\n"
        + "                                        \"expandAPI\" : \"manager\"\r\n"
        + "                                        }\r\n"
        + ",\"enableDisable\" : {\r\n"
        + "                                       \"variables\" : \"Identity\",\r\n"
        + "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=accountEnabled\"\r\n"
        + "                                        }\r\n"
        + ",\"deleteAccount\" : {\r\n"
        + "                                       \"variables\" : \"Identity\",\r\n"
        + "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n"
        + "                                        }\r\n"
        + ",\"populateLicense\" : {\r\n"
        + "                                       \"url\" : \"/<apiVersion>/subscribedSkus\"\r\n"
        + "                                       }\r\n"
        + ",\"servicePrincipalMembership\" : {\r\n"
        + "                                               \"variables\" : \"Identity\",\r\n"
        + "                                                \"url\" : \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n"
        + "                                            }\r\n"
        + ",\"groupMembership\" : {\r\n"
        + "                                               \"variables\" : \"Identity\",\r\n"
        + "                                                \"url\" : \"/<apiVersion>/users/<Identity>/memberOf?$top=200\"\r\n"
        + "                                            }\r\n"
        + ",\"servicePrincipalAggregation\" : { \r\n"
        + "                                           \"variables\" : \"PageSize\", \r\n"
        + "                                            \"url\" : \"/<apiVersion>/servicePrincipals?$top=<PageSize>\" ,\r\n"
        + "                                            \"expandAPI\" : \"owners\"\r\n"
        + "                                        }\r\n"
        + ",\"createMemberUser\" : {\r\n"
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
        + "                                                            }\r\n"
        + "                                                        ] \r\n"
        + "                                                    }\r\n"
        + "                                    },"
        +"\"assignLicense\" : {\r\n"
        + "                                       \"variables\" : \"Domain,Identity\",\r\n"
        + "                                       \"url\" : \"/<apiVersion>/users/<Identity>/assignLicense\"\r\n"
        + "                                        }\r\n"
        + ",\"updateManager\" : {\r\n"
        + "                                       \"variables\" : \"Identity\",\r\n"
        + "                                       \"url\" : \"/<apiVersion>/users/<Identity>/manager/$ref\"\r\n"
        + "                                        }\r\n"
        + ",\"updateManagerRequestURL\" : {\r\n"
        + "                                       \"variables\" : \"Identity\",\r\n"
        + "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n"
        + "                                        }\r\n"
        + ",\"getAccount\" : {\r\n"
        + "                                       \"variables\" : \"Identity,schemaAttributes\",\r\n"
        + "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=<schemaAttributes>\",\r\n"
        + "                                        \"expandAPI\" : \"manager\"\r\n"
        + "                                        }\r\n"
        + ",\"getUserWithFilter\" : {\r\n"
        + "                                       \"variables\" : \"Identity\",\r\n"
        + "                                       \"url\" : \"/<apiVersion>/users?$filter=<Filter>+eq+'<Identity>'\",\r\n"
        + "                                        \"expandAPI\" : \"manager\"\r\n"
        + "                                        }\r\n"
        + ",\"getGroupObject\" : {\r\n"
        + "                                    \"variables\" : \"Identity,schemaAttributes\",\r\n"
        + "                                     \"url\" : \"/<apiVersion>/groups/<Identity>?$select=<schemaAttributes>\",\r\n"
        + "                                      \"expandAPI\" : \"owners\"\r\n"
        + "                                     }\r\n"
        + ", \"groupAggregation\" : { \r\n"
        + "                                            \"variables\" : \"PageSize,schemaAttributes\", \r\n"
        + "                                            \"url\" : \"/<apiVersion>/groups?$select=<schemaAttributes>&$top=<PageSize>\",\r\n"
        + "                                            \"expandAPI\" : \"owners\"\r\n"
        + "                                        }"
        + ","
        + "\"changePassword\":{\r\n"
        + "                                          \"variables\":\"Identity\",\r\n"
        + "                                          \"url\":\"/<apiVersion>/users/<Identity>\"\r\n"
        + "                               }\r\n"
        + ",\"addRole\" : {\r\n"
        + "                            \"variables\" : \"RoleId\",\r\n"
        + "                            \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/$ref\"\r\n"
        + "            }\r\n"
        + ",\"removeRole\" : {\r\n"
        + "                                \"variables\" : \"Identity,RoleId\",\r\n"
        + "                                \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/<Identity>/$ref\"\r\n"
        + "            }\r\n"
        + ",\"getRole\" : {\r\n"
        + "                            \"url\" : \"/<apiVersion>/directoryRoles\"\r\n"
        + "            }\r\n"
        + ",\"addRoleReqBody\":{\r\n"
        + "                           \"variables\":\"Identity\",\r\n"
        + "                           \"url\":\"/<apiVersion>/users/<Identity>\"\r\n"
        + "            }\r\n"
        + ",\"addServicePrincipal\":{\r\n"
        + "                           \"variables\":\"Identity\",\r\n"
        + "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n"
        + "             }\r\n"
        + ",\"removeServicePrincipal\":{\r\n"
        + "                           \"variables\":\"Identity,RoleAssignmentId\",\r\n"
        + "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>\"\r\n"
        + "              }\r\n"
        + ",\"getAppRolesServicePrincipal\":{\r\n"
        + "                           \"variables\":\"ServicePrincipalId\",\r\n"
        + "                           \"url\":\"/<apiVersion>/servicePrincipals/<ServicePrincipalId>\"\r\n"
        + "              }\r\n"
        + ",\"createLocalUser\" : {\r\n"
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
        + "                                                            }\r\n"
        + "                                                        ] \r\n"
        + "                                                    }\r\n"
        + "                                    },"
        +"\"updateAccount\" : {\r\n"
        + "                                       \"variables\" : \"Identity\",\r\n"
        + "                                       \"url\": \"/<apiVersion>/users/<Identity>\"\r\n"
        + "                                        }\r\n"
        + ",\"fetchAccountDeltaLink\" : {\r\n"
        + "                                             \"url\" : \"/<apiVersion>/users/delta?$deltaToken=latest\"\r\n"
        +"                                           },"
        + "\"accountDelta\" : {\r\n"
        + "                                   \"variables\" : \"accountDeltaToken\",\r\n"
        + "                                   \"url\" : \"/<apiVersion>/users/delta?$deltaToken=<accountDeltaToken>\"\r\n"
        + "                                   },"
        + "\"fetchGroupMembershipDeltaLink\" : {\r\n"
        +"                                                  \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=latest\"\r\n"
        +"                                                   },"
        +"\"groupMembershipDelta\" : {\r\n"
        +"                                            \"variables\" : \"groupMembershipDeltaToken\",\r\n"
        +"                                            \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=<groupMembershipDeltaToken>\"\r\n"
        +"                                         },"
        +"\"fetchGroupDeltaLink\" : {\r\n"
        +"                                         \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=latest\"\r\n"
        +"                                        },"
        +"\"groupDelta\" : {\r\n"
        +"                                    \"variables\" : \"groupDeltaToken\",\r\n"
        +"                                    \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=<groupDeltaToken>\"\r\n"
        +"                                },"
        + "\"deleteGroup\" : {\r\n"
        +"                                       \"variables\" : \"Identity\",\r\n"
        +"                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n"
        +"                                        }\r\n"
        +",\"updateGroup\" : {\r\n"
        +"                                       \"variables\" : \"Identity\",\r\n"
        +"                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n"
        +"                                        }\r\n"
        +",\"getGroupOwners\" : {\r\n"
        +"                                    \"variables\" : \"Identity\",\r\n"
        +"                                     \"url\" : \"/<apiVersion>/groups/<Identity>/owners\"\r\n"
        +"                                     }\r\n"
        + ",\"activateTeams\" : {\r\n"
        +"                                    \"variables\" : \"Identity\",\r\n"
        +"                                     \"url\" : \"/<apiVersion>/groups/<Identity>/team\"\r\n"
        +"                                     }\r\n"
        +",\"roleMembership\" : {\r\n"
        +"                                    \"variables\" : \"Identity\",\r\n"
        +"                                     \"url\" : \"/<apiVersion>/roleManagement/directory/roleAssignments?$filter=(principalId+eq+'<Identity>')&$expand=roleDefinition\"\r\n"
        +"                                     }\r\n"
        +",\"onlyGroupMembership\" : {\r\n"
        +"                                          \"variables\" : \"Identity\",\r\n"
        +"                                           \"url\" : \"/<apiVersion>/users/<Identity>/memberOf/microsoft.graph.group?$top=200\"\r\n"
        +"                                           }\r\n"
        +",\"accessPackageMembership\" : {\r\n"
        +"                                              \"variables\" : \"Identity\",\r\n"
        +"                                               \"url\" : \"/<apiVersion>/identityGovernance/entitlementManagement/assignments?$expand=accessPackage,target,assignmentPolicy&$filter=state%20eq%20%27delivered%27%20and%20target/objectid%20eq%20%27<Identity>%27\"\r\n"
        +"                                           }\r\n"
        +",\"managedIdentityGroupMemberships\" : {\r\n"
        +"                                          \"variables\" : \"Identity\",\r\n"
        +"                                           \"url\" : \"/<apiVersion>/servicePrincipals/<Identity>/memberOf/microsoft.graph.group?$top=200\"\r\n"
        +"                                           }\r\n"
        +",\"fetchMFAAttributes\" : {\r\n"
        +"                                          \"variables\" : \"Identity\",\r\n"
        +"                                           \"url\" : \"/<apiVersion>/users/<Identity>/authentication/methods\"\r\n"
        +"                                           }\r\n"
        +",\"servicePrincipalGroupMemberships\" : {\r\n"
        +"                                          \"variables\" : \"Identity\",\r\n"
        +"                                           \"url\" : \"/<apiVersion>/servicePrincipals/<Identity>/memberOf/microsoft.graph.group?$top=200&$count=true\"\r\n"
        +"                                           }\r\n"
        +",\"servicePrincipalGroupAndRoleMemberships\" : {\r\n"
        +"                                          \"variables\" : \"Identity\",\r\n"
        +"                                           \"url\" : \"/<apiVersion>/servicePrincipals/<Identity>/memberOf?$top=200\"\r\n"
        +"                                           }\r\n"
        +",\"addRoleToSPNReqBody\":{\r\n"
        +"                           \"variables\":\"Identity\",\r\n"
        +"                           \"url\":\"/<apiVersion>/directoryObjects/<Identity>\"\r\n"
        +"            }\r\n"
        + "        }\r\n" + "    }";

    /**
     * This method fetches the RequestDetails object for the given api and api endpoint
     *
     * @param api     to get the endpoint for
     * @param apiVersion API version to fetch the endpoint for
     * @param operation name to which the endpoint maps to
     * @return this gives all the details of the RequestDetails object containing
     * endpoint, requestMapping object, list of variables, expandAPI
     */
    public static RequestDetails getRequestDetails(String api, String apiVersion, String operation) {
        // Starts empty. Every field below is set explicitly, with null used for the optional ones,
        // so callers can test each getter for null rather than relying on defaults.
        RequestDetails reqDetails = new RequestDetails();

        // The whole catalog string is parsed again on each call, and no parsed copy is kept
        // between calls. The cast assumes the top level is a JSON object, which the catalog text
        // satisfies.
        Map<String, Object> map = (Map<String, Object>) JsonUtil.parseJson(endpointJSON);

        // Selects the API section. api must exactly match "azureADGraph" or "msGraph". For any
        // other value, including null, apiData is null and the next dereference throws
        // NullPointerException, so an unknown api fails before anything is returned.
        Map<String, Object> apiData = (Map<String, Object>) (map.get(api));
        // Stored exactly as given, even for azureADGraph, whose paths never use it. No check is
        // made that the value is non-null or non-empty at this point.
        reqDetails.setApiVersion(apiVersion);
        // The base address comes from the section, so every operation in a section shares it. The
        // caller is expected to join it with the endpoint path, which always begins with a slash
        // in the catalog.
        reqDetails.setBaseUrl((String) apiData.get(BASE_URL));
        // Looks up the operation entry and reads its path. If operation is not a key of the chosen
        // section, the lookup yields null and the chained get throws NullPointerException. For
        // instance, groupMembership exists only under msGraph, so asking azureADGraph for it fails
        // here. Operation names are matched case-sensitively as plain map keys.
        String str= (String) ((Map<String, Object>) (apiData.get(operation))).get(ENDPOINT_URL);
        // Only the <apiVersion> placeholder is replaced here, and String.replace substitutes every
        // occurrence. For example, with api "msGraph", apiVersion "abc" and operation
        // "removeRole", "/<apiVersion>/directoryRoles/<RoleId>/members/<Identity>/$ref" becomes
        // "/abc/directoryRoles/<RoleId>/members/<Identity>/$ref". For azureADGraph paths the call
        // changes nothing, because they contain no such placeholder. A null apiVersion would make
        // replace throw NullPointerException when the path does contain the placeholder.
        str=str.replace("<apiVersion>",apiVersion);
        // The stored endpoint still holds the remaining angle-bracket placeholders. Its variables
        // string, set next, tells the caller which names it is expected to supply for them.
        reqDetails.setEndpoint(str);
        // The entry is looked up twice. The conditional only turns an absent key into an explicit
        // null, because a present value is cast to String unchanged. Entries without variables
        // include msGraph populateLicense, getRole, createMemberUser, createLocalUser and the
        // three fetch...DeltaLink operations. For these, getVariables returns null rather than an
        // empty string, so callers must handle null before splitting on commas.
        reqDetails.setVariables(((Map<String, Object>) (apiData.get(operation))).get(REQUEST_VARIABLES) != null ? (String) ((Map<String, Object>) (apiData
                .get(operation))).get(REQUEST_VARIABLES) : null);
        // Passes through the nested mapping map unmodified, and it is cast without checking its
        // inner structure. Under azureADGraph no entry has this key, so the result is always null
        // there. Under msGraph it is non-null only for createMemberUser and createLocalUser. The
        // caller receives the map the parser produced for this call.
        reqDetails.setRequestMapping(((Map<String, Object>) (apiData.get(operation))).get(REQUEST_MAPPING) != null
                ? (Map<String, Object>) ((Map<String, Object>) (apiData.get(operation))).get(REQUEST_MAPPING) : null);
        // Same absent-to-null pattern as the variables line. As an example, msGraph
        // groupAggregation yields "owners", azureADGraph servicePrincipalAggregation yields
        // "owner", and deleteAccount in either section yields null.
        reqDetails.setExpandAPI(((Map<String, Object>) (apiData.get(operation))).get(EXPAND_API) != null ? (String) ((Map<String, Object>) (apiData
                .get(operation))).get(EXPAND_API) : null);

        // Returns the details for one api and operation pair. Nothing here substitutes the
        // remaining placeholders, performs a request, or validates the caller's values. All of
        // that is left to the code that consumes the returned RequestDetails.
        return reqDetails;
    }

}
