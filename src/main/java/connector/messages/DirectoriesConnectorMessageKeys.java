/*
 * Defines the string keys that the connectors use to look up error and suggestion messages, as one
 * flat set of compile-time constants with no behaviour. The keys are grouped by the prefix of
 * their names: general application validation, LDAP (including passthrough, RACF and TSS),
 * SharePoint, JWT, task-result warnings, D365, Azure AD and AD/LDAP. Many error keys have a
 * matching suggestion key with a similar suffix, such as LDAP_ERROR_MESSAGE_SOCKETEXCEPTION and
 * LDAP_ERROR_SUGGESTION_SOCKETEXCEPTION, so callers can pick both for the same failure.
 */
package connector.messages;

/**
 * Every field here is implicitly public, static and final, so each declaration's modifiers only
 * restate that. All groups share one namespace, so a second constant with an existing name, even
 * in another group, fails to compile. Each value is a compile-time constant that is copied into
 * the classes using it, so changing a value takes effect there only after those classes are
 * recompiled. Values are not always the lowercased constant name: ERROR_CLIENT_SECRET_EMPTY is
 * "error_client_Secret_empty" and ERROR_GET_RETURN_NULL is "error_Get_Return_null". Copy a key
 * exactly rather than deriving it from the name, since string comparison is case-sensitive.
 */
public interface DirectoriesConnectorMessageKeys {


    /**
     * Message Keys for Validations of Applications
     */
    public static final String

    ERROR_URL_MALFORMED = "error_url_malformed",
    SUGGESTION_CLIENT_ID_EMPTY = "suggestion_client_id_empty",
    SUGGESTION_CLIENT_ID_NOT_CORRECT = "suggestion_client_id_not_correct",
    SUGGESTION_RETRY = "suggestion_retry",
    ERROR_CLIENT_ID_EMPTY = "error_client_id_empty",
    ERROR_CLIENT_SECRET_EMPTY = "error_client_Secret_empty",
    ERROR_DOMAIN_EMPTY = "error_domain_empty",
    SUGGESTION_DOMAIN_EMPTY = "suggestion_domain_empty",
    SUGGESTION_INSUFFICIENT_PERMISSION = "suggestion_insufficient_permission",
    ERROR_INVALID_CLIENT_ID = "error_invalid_client_id",
    ERROR_INVALID_CLIENT_SECRET = "error_invalid_client_secret",
    ERROR_INVALID_DOMAIN = "error_invalid_domain",
    ERROR_REQUIRED_ATTRIBUTE_IS_MISSING = "error_required_attribute_is_missing",

    ERROR_SPO_INVALID_GRANT_TYPE = "error_spo_invalid_grant_type",
    ERROR_TENANT_ID_IS_NULL = "error_tenant_id_is_null",
    ERROR_RESOURCE_TENANT_ID_IS_NULL = "error_resource_tenant_id_is_null",
    ERROR_INVALID_URL_FORMED = "error_invalid_url_formed",
    SUGGESTION_NETWORK_CONNECTION = "suggestion_network_connection",

    ERROR_O365_SPO_SITE_COLLECTION_IS_EMPTY = "error_o365_spo_Site_collection_is_empty",
    ERROR_O365_SPO_BAD_REQUEST = "error_o365_spo_bad_request",
    ERROR_O365_SPO_DELTA_AGGREGATION_NOT_SUPPORTED = "error_o365_spo_delta_aggregation_not_supported",
    ERROR_PARTITION_AGGREGATION_NOT_SUPPORTED = "error_partition_aggregation_not_supported",
    ERROR_GET_RETURN_NULL = "error_Get_Return_null",
    ERROR_OPERATION_SET_NOT_SUPPORTED = "error_Operation_Set_not_supported",
    ERROR_USER_NAME_EMPTY = "error_User_Name_empty",
    ERROR_NATIVE_IDENTITY_EMPTY = "error_Native_Identity_empty",
    SUGGESTION_NATIVE_IDENTITY_EMPTY = "suggestion_Native_Identity_empty",
    SUGGESTION_SHAREPOINT_DOMAIN = "suggestion_sharepoint_domain",
    SUGGESTION_SHAREPOINT_DOMAIN_INVALID = "suggestion_Sharepoint_domain_invalid",
    SUGGESTION_BAD_REQUEST = "suggestion_bad_Request",
    ERROR_AZURE_GROUP_LOGIN_NAME_MISSING = "error_Azure_group_login_name_missing",
    SUGGESTION_FOR_INVALID_REFRESHTOKEN = "suggestion_for_invalid_refreshtoken",
    SUGGESTION_CLIENT_SECRET_IS_NOT_CORRECT= "suggestion_client_secret_is_not_correct",
    SUGGESTION_CLIENT_SECRET_ID_EMPTY="suggestion_client_secret_id_empty",
    SUGGESTION_CLIENT_ID_SECRET_NOT_MATCH = "suggestion_client_id_secret_not_match",

    SHAREPOINT_ERROR_WHILE_CONNECTING_SHAREPOINT_SERVER = "sharepoint_error_while_connecting_sharepoint_server",
    SHAREPOINT_SUGGESTION_WHILE_CONNECTING_SHAREPOINT_SERVER = "sharepoint_suggestion_while_connecting_sharepoint_server",
    CON_AD_PROV_ERROR_MISSING_IQSERVICE_INFO = "con_AD_prov_error_missing_IQService_info"
    ;


    /**
     * Message Keys For LDAP Connector
     */
    public static final String

    LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_LASTCHANGENUMBER = "ldap_error_message_could_not_retrieve_lastchangenumber",

    LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_FAILED = "ldap_error_message_delta_aggregation_failed",

    LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_SAVEDUSNCHANGED_NUMBER = "ldap_error_message_could_not_retrieve_savedusnchanged_number",

    LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_NOT_SUPPORTED = "ldap_error_message_delta_aggregation_not_supported",
    LDAP_ERROR_MESSAGE_COULD_NOT_FOUND_SAVED_CHANGE_NUMBER = "ldap_error_message_could_not_found_saved_change_number",
    LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_HIGHESTCOMMITTEDUSN = "ldap_error_message_could_not_retrieve_highestcommittedusn",
    LDAP_ERROR_MESSAGE_AGGREGATION_FAILED = "ldap_error_message_aggregation_failed",
    LDAP_ERROR_MESSAGE_ERROR_OCCERED_IN_USNITERATOR_INIT = "ldap_error_message_error_occered_in_usniterator_init",
    LDAP_ERROR_MESSAGE_COULD_NOT_FIND_DETA_AGGREGATION_KEY_IN_APP = "ldap_error_message_could_not_find_deta_aggregation_key_in_app",

    LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SEARCH_FILTER = "ldap_error_suggestion_provide_valid_search_filter",
    LDAP_ERROR_MESSAGE_AUTHENTICATIONEXCEPTION = "ldap_error_message_authenticationexception",
    LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION = "ldap_error_suggestion_authenticationexception",
    LDAP_ERROR_MESSAGE_INVALIDNAMEEXCEPTION = "ldap_error_message_invalidnameexception",
    LDAP_ERROR_SUGGESTION_AGGREGATION_USER_PRIVILEGE_AND_PROVIDE_VALID_SEARCH_DN = "ldap_error_suggestion_aggregation_user_privilege_and_provide_valid_search_dn",
    LDAP_ERROR_SUGGESTION_INVALIDNAMEEXCEPTION = "ldap_error_suggestion_invalidnameexception",
    LDAP_ERROR_MESSAGE_NAMINGEXCEPTION = "ldap_error_message_namingexception",
    LDAP_ERROR_SUGGESTION_NAMINGEXCEPTION_MALFORMEDURLEXCEPTION = "ldap_error_suggestion_namingexception_malformedurlexception",

    LDAP_ERROR_SUGGESTION_ILLEGALARGUMENTEXCEPTION_PORT = "ldap_error_suggestion_illegalargumentexception_port",
    LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SEARCH_DN = "ldap_error_suggestion_provide_valid_search_dn",

    LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_LOCKED_USER_197 = "ldap_error_message_operationnotsupportedexcp_account_expired_locked_user_197",
    LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_220 =  "ldap_error_message_operationnotsupportedexcp_account_expired_220",
    LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_BAD_PASSWORD_222 = "ldap_error_message_operationnotsupportedexcp_account_expired_bad_password_222",

    LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_LOCKED_USER = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user",
    LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_220 =  "ldap_error_suggestion_operationnotsupportedexcp_account_expired_220",
    LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_BAD_PASSWORD_222 = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_bad_password_222",

    LDAP_ERROR_MESSAGE_ILLEGALARGUMENTEXCEPTION_PORT = "ldap_error_message_illegalargumentexception_port",
    LDAP_ERROR_MESSAGE_UKNOWNHOSTEXCEPTION = "ldap_error_message_uknownhostexception",
    LDAP_ERROR_MESSAGE_CONNECTEXCEPTION_TIMEOUT = "ldap_error_message_connectexception_timeout",
    LDAP_ERROR_MESSAGE_CONNECTEXCEPTION_CONNECTION_REFUSED = "ldap_error_message_connectexception_connection_refused",
    LDAP_ERROR_MESSAGE_SOCKETEXCEPTION = "ldap_error_message_socketexception",
    LDAP_ERROR_MESSAGE_NOROUTETOHOSTEXCEPTION = "ldap_error_message_noroutetohostexception",
    LDAP_ERROR_MESSAGE_IOEXCEPTION = "ldap_error_message_ioexception",
    LDAP_ERROR_MESSAGE_FAILED_TO_READ_FROM = "ldap_error_message_failed_to_read_from",
    LDAP_ERROR_MESSAGE_INVALID_PORT = "ldap_error_message_invalid_port",
    LDAP_ERROR_SUGGESTION_UKNOWNHOSTEXCEPTION = "ldap_error_suggestion_uknownhostexception",
    LDAP_ERROR_SUGGESTION_CONNECTEXCEPTION_TIMEOUT = "ldap_error_suggestion_connectexception_timeout",
    LDAP_ERROR_SUGGESTION_CONNECTEXCEPTION_CONNECTION_REFUSED = "ldap_error_suggestion_connectexception_connection_refused",
    LDAP_ERROR_SUGGESTION_SOCKETEXCEPTION = "ldap_error_suggestion_socketexception",
    LDAP_ERROR_SUGGESTION_NOROUTETOHOSTEXCEPTION = "ldap_error_suggestion_noroutetohostexception",
    LDAP_ERROR_SUGGESTION_IOEXCEPTION = "ldap_error_suggestion_ioexception",
    LDAP_ERROR_SUGGESTION_INVALID_PORT = "ldap_error_suggestion_invalid_port",
    LDAP_ERROR_SUGGESTION_RUN_FULL_ACCT_GROUP_AGGREGATION_ONCE = "ldap_error_suggestion_run_full_acct_group_aggregation_once",
    LDAP_ERROR_MESSAGE_FAILED_TO_CONNECT_TO_SERVER = "ldap_error_message_failed_to_connect_to_server",

    LDAP_PROVIDE_RIGHT_CREDENTIALS = "ldap_provide_right_credentials",
    LDAP_PROVIDE_RIGHT_CREDENTIALS_AND_PASSWORD = "ldap_provide_right_credentials_and_password",

    LDAP_ERROR_MESSAGE_ATTR_NOT_DEFINED = "ldap_error_message_attr_not_defined",
    LDAP_ERROR_SUGGESTION_ATTR_NOT_DEFINED = "ldap_error_suggestion_attr_not_defined",

    LDAP_ERROR_SUGGESTION_AGGREGATION_USER_HAS_SUFFICIENT_PRIVILEGE = "ldap_error_suggestion_aggregation_user_has_sufficient_privilege",
    LDAP_ERROR_MESSAGE_PROVISION_ENTITLEMENT_NAMENOTFOUNDEXCEPTION = "ldap_error_message_provision_entitlement_namenotfoundexception",
    LDAP_ERROR_SUGGESTION_PROVISION_DN_NAMENOTFOUNDEXCEPTION = "ldap_error_suggestion_provision_dn_namenotfoundexception",

    /**RELATED TO PASSTHROUGH */
    PASSTHROUGH_ACCOUNT_DISABLED = "passthrough_account_disabled",
    /** ERROR MESSAGES OF LDAP PROVISIONING */

    LDAP_ERROR_SUGGESTION_PROVIDE_VALUE_IN_CORRECT_FORMAT = "ldap_error_suggestion_provide_value_in_correct_format",
    LDAP_ERROR_SUGGESTION_PROVISION_INVALIDNAMEEXCEPTION = "ldap_error_suggestion_provision_invalidnameexception",
    LDAP_ERROR_SUGGESTION_PROVISION_OPERATIONNOTSUPPORTEDEXCEPTION = "ldap_error_suggestion_provision_operationnotsupportedexception",
    LDAP_ERROR_SUGGESTION_PROVISION_NAMEALREADYBOUNDEXCEPTION = "ldap_error_suggestion_provision_namealreadyboundexception",

    LDAP_ERROR_SUGGESTION_ACCOUNT_PASSWORD_EXPIRED = "ldap_error_suggestion_account_password_expired",
    LDAP_ERROR_SUGGESTION_ACCOUNT_EXPIRED_OR_DISABLE = "ldap_error_suggestion_account_expired_or_disable",
    LDAP_ERROR_SUGGESTION_ACCOUNT_LOCKED_USER = "ldap_error_suggestion_account_locked_user",
    LDAP_ERROR_SUGGESTION_ACCOUNT_GROUP_NAMENOTFOUNDEXCEPTION = "ldap_error_suggestion_account_group_namenotfoundexception",

    RACF_TSS_LDAP_ERROR_SUGGESTION_PROVIDE_VALID_ACCOUNT_FILTER = "racf_tss_ldap_error_suggestion_provide_valid_account_filter",
    RACF_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_R000102 = "racf_ldap_error_suggestion_authenticationexception_r000102",
    RACF_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_R004062 = "racf_ldap_error_suggestion_authenticationexception_r004062",
    TSS_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_001 = "tss_ldap_error_suggestion_authenticationexception_001",
    TSS_LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SUFFIX = "tss_ldap_error_suggestion_provide_valid_suffix"
    ;

    /**
     * Message Keys for SharePoint, JWT and D365 validations
     */
    public static final String

    SHAREPOINT_ERROR_ILLEGALARGUMENT_EXCEPTION_PORT = "sharepoint_error_illegalargument_exception_port",
    SHAREPOINT_ERROR_CONNECTION_TIMED_OUT = "sharepoint_error_connection_timed_out",
    SHAREPOINT_ERROR_INVALID_USERNAME_OR_PASSWORD = "sharepoint_error_invalid_username_or_password",
    SHAREPOINT_ERROR_CONNECTION_REFUSED_BY_HOST = "sharepoint_error_connection_refused_by_host",
    SHAREPOINT_ERROR_NO_ROUTE_TO_HOST = "sharepoint_error_no_route_to_host",
    SHAREPOINT_ERROR_IQSERVICE_PORT_BLANK = "sharepoint_error_iqservice_port_blank",
    SHAREPOINT_ERROR_IQSERVICE_HOST_BLANK = "sharepoint_error_iqservice_host_blank",
    SHAREPOINT_ERROR_SHAREPOINT_SERVER_HOST_BLANK = "sharepoint_error_sharepoint_server_host_blank",
    SHAREPOINT_ERROR_UNKNOWN_IQSERVICE_HOST = "sharepoint_error_unknown_iqservice_host",
    SHAREPOINT_ERROR_IQSERVICE_IS_OF_OLD_VERSION = "sharepoint_error_iqservice_is_of_old_version",
    SHAREPOINT_ERROR_USERNAME_BLANK = "sharepoint_error_username_blank",
    SHAREPOINT_ERROR_PASSWORD_BLANK = "sharepoint_error_password_blank",
    SHAREPOINT_ERROR_WHILE_EXECUTING_ADD_PSSNAPIN_COMMAND = "sharepoint_error_while_executing_add_pssnapin_command",
    SHAREPOINT_ERROR_WHILE_CREATING_NEW_POWERSHELL_SESSION = "sharepoint_error_while_creating_new_powershell_session",

    SHAREPOINT_SUGGESTION_ILLEGALARGUMENT_EXCEPTION_PORT="sharepoint_suggestion_illegalargument_exception_port",
    SHAREPOINT_SUGGESTION_CONNECTION_TIMED_OUT = "sharepoint_suggestion_connection_timed_out",
    SHAREPOINT_SUGGESTION_INVALID_USERNAME_OR_PASSWORD = "sharepoint_suggestion_invalid_username_or_password",
    SHAREPOINT_SUGGESTION_CONNECTION_REFUSED_BY_HOST = "sharepoint_suggestion_connection_refused_by_host",
    SHAREPOINT_SUGGESTION_NO_ROUTE_TO_HOST = "sharepoint_suggestion_no_route_to_host",
    SHAREPOINT_SUGGESTION_IQSERVICE_PORT_BLANK = "sharepoint_suggestion_iqservice_port_blank",
    SHAREPOINT_SUGGESTION_IQSERVICE_HOST_BLANK = "sharepoint_suggestion_iqservice_host_blank",
    SHAREPOINT_SUGGESTION_SHAREPOINT_SERVER_HOST_BLANK = "sharepoint_suggestion_sharepoint_server_host_blank",
    SHAREPOINT_SUGGESTION_UNKNOWN_IQSERVICE_HOST = "sharepoint_suggestion_unknown_iqservice_host",
    SHAREPOINT_SUGGESTION_IQSERVICE_IS_OF_OLD_VERSION = "sharepoint_suggestion_iqservice_is_of_old_version",
    SHAREPOINT_SUGGESTION_USERNAME_BLANK = "sharepoint_suggestion_username_blank",
    SHAREPOINT_SUGGESTION_PASSWORD_BLANK = "sharepoint_suggestion_password_blank",
    SHAREPOINT_SUGGESTION_WHILE_EXECUTING_ADD_PASSNAPIN_COMMAND="sharepoint_suggestion_while_executing_add_passnapin_command",
    SHAREPOINT_SUGGESTION_WHILE_CREATING_NEW_POWERSHELL_SESSION = "sharepoint_suggestion_while_creating_new_powershell_session",


    JWT_ERR_CLIENT_ID_EMPTY = "jwt_err_client_id_empty",
    JWT_ERR_SUBJECT_EMPTY = "jwt_err_subject_empty",
    JWT_ERR_AUDIENCE_EMPTY = "jwt_err_audience_empty",
    JWT_ERR_CLIENT_SECRET_EMPTY = "jwt_err_client_secret_empty",
    JWT_ERR_ISSUER_EMPTY = "jwt_err_issuer_empty",
    JWT_ERR_PRIVATE_KEY_OR_PASSWORD_EMPTY = "jwt_err_private_key_or_password_empty",
    JWT_ERR_PRIVATE_KEY_PARSING = "jwt_err_private_key_parsing",
    JWT_ERR_TOKEN_URL_EMPTY = "jwt_err_token_url_empty",

    TASK_RESULT_WARN_AD_DELTA_PARTITION_NOT_SUPPORTED_SINGLE_DOMAIN = "task_result_warn_ad_delta_partition_not_supported_single_domain",
    TASK_RESULT_WARN_AD_DELTA_PARTITION_NOT_SUPPORTED_WITHOUT_CACHE = "task_result_warn_ad_delta_partition_not_supported_without_cache",

    TASK_RESULT_DELTA_NOT_SUPPORTED_FOR_PARTITION_WARN = "task_result_delta_not_supported_for_partition_warn",

    ERROR_REQUIRED_ATTRIBUTE_MISSING = "error_required_attribute_missing",
    ERROR_PLAN_WITHOUT_REQUEST = "error_plan_without_request",
    SUGGESTION_PLAN_WITHOUT_REQUEST = "suggestion_plan_without_request",

    D365_SUGGESTION_MISSING_URL = "d365_suggestion_missing_url",
    D365_SUGGESTION_INVALID_URL = "d365_suggestion_invalid_url",
    D365_SUGGESTION_INVALID_CLIENT_ID  = "d365_suggestion_invalid_client_id",
    D365_SUGGESTION_INVALID_CERTIFICATE = "d365_suggestion_invalid_certificate",

    D365_SUGGESTION_INVALID_TENANT = "d365_suggestion_invalid_tenant",
    D365_SUGGESTION_INVALID_REFRESH_TOKEN = "d365_suggestion_invalid_refresh_token",
    D365_SUGGESTION_INVALID_GRANT_TYPE = "d365_suggestion_invalid_grant_type",
    D365_SUGGESTION_EXPIRED_CERTIFICATE = "d365_suggestion_expired_certificate",
    D365_SUGGESTION_CERTIFICATE_MALFORMED = "d365_suggestion_certificate_malformed",
    D365_SUGGESTION_INVALID_PRIVATE_KEY_PASSWORD = "d365_suggestion_invalid_private_key_password",
    D365_SUGGESTION_INVALID_PRIVATE_KEY_MALFORMED = "d365_suggestion_invalid_private_key_malformed",
    D365_SUGGESTION_INVALID_PRIVATE_KEY_OR_PASSWORD = "d365_suggestion_invalid_private_key_or_password",
    D365_SUGGESTION_INVALID_CLIENT_SECRET = "d365_suggestion_invalid_client_secret",
    D365_SUGGESTION_INVALID_APP_CONFIGURATION = "d365_suggestion_invalid_app_configuration"
    ;

    /**
     * Three keys for D365 BC, declared in one statement so each can be reached as
     * DirectoriesConnectorMessageKeys.D365_BC_INSUFFICIENT_RIGHTS and so on. Their values follow
     * the constant names in lower case. They sit apart from the D365 suggestion keys above, which
     * are named D365_SUGGESTION_, and are not prefixed as either errors or suggestions. Adding a
     * key means extending this comma-separated list before the closing semicolon, or starting a
     * new declaration.
     */
    public static final String
            D365_BC_INSUFFICIENT_RIGHTS = "d365_bc_insufficient_rights",
            D365_BC_REQUESTED_ENT_ALREADY_EXISTS = "d365_bc_requested_ent_already_exists",
            D365_BC_REQUESTED_ENT_NOT_FOUND = "d365_bc_requested_ent_not_found";

    /**
     * Azure AD validation error keys, one for each of three cases: a missing configuration
     * attribute, a missing authorization-server configuration attribute, and an incorrect grant
     * type. Each value is the lowercased constant name, for example
     * AZUREAD_VALIDATION_ERR_INCORRECT_GRANT_TYPE is
     * "azuread_validation_err_incorrect_grant_type". The general SUGGESTION_ and D365_SUGGESTION_
     * keys elsewhere in this interface are separate constants, so any suggestion shown for these
     * errors has to be chosen from one of those.
     */
    public static final String

    AZUREAD_VALIDATION_ERR_MISSING_CONFIG_ATTR = "azuread_validation_err_missing_config_attr",
    AZUREAD_VALIDATION_ERR_MISSING_AUTH_SERVER_CONFIG_ATTR = "azuread_validation_err_missing_auth_server_config_attr",
    AZUREAD_VALIDATION_ERR_INCORRECT_GRANT_TYPE = "azuread_validation_err_incorrect_grant_type";

    /**
     * AD/LDAP keys, all of which are suggestion keys named ADLDAP_SUGGESTION_, each value being
     * the lowercased name. Two of them, _52E_FOREST and _52E_DOMAIN, share the same code in their
     * names and differ only in their final word. This gives two distinct keys, so a caller has to
     * choose between them, and one value cannot serve both. The same applies to _VERSION_MISMATCH
     * and _VERSION_MISMATCH_IDN, which are separate keys. Note the space before the comma after
     * ADLDAP_SUGGESTION_CONNECTION_TIMED_OUT: it is only layout, and the list still ends at the
     * semicolon after ADLDAP_SUGGESTION_NULL_INPUT_BUFFER.
     */
    public static final String
            ADLDAP_SUGGESTION_UNKNOWNHOST = "adldap_suggestion_unknownhost",
            ADLDAP_SUGGESTION_FAILED_TO_CONNECT_SSL = "adldap_suggestion_failed_to_connect_ssl",
            ADLDAP_SUGGESTION_FAILED_TO_CONNECT = "adldap_suggestion_failed_to_connect",
            ADLDAP_SUGGESTION_VERSION_MISMATCH = "adldap_suggestion_version_mismatch",
            ADLDAP_SUGGESTION_NO_DOMAIN_FOR_SEARCHDN = "adldap_suggestion_no_domain_for_searchdn",
            ADLDAP_SUGGESTION_EXCHANGE_INVALID_HOST = "adldap_suggestion_exchange_invalid_host",
            ADLDAP_SUGGESTION_EXCHANGE_INVALID_CREDENTIALS = "adldap_suggestion_exchange_invalid_credentials",
            ADLDAP_SUGGESTION_IQSERVICE_FAILED_TO_CONNECT = "adldap_suggestion_iqservice_failed_to_connect",
            ADLDAP_SUGGESTION_FASTEST_DC_FAILED = "adldap_suggestion_fastest_dc_failed",
            ADLDAP_SUGGESTION_MISSING_CERTIFICATE ="adldap_suggestion_missing_certificate",
            ADLDAP_SUGGESTION_VERSION_MISMATCH_IDN = "adldap_suggestion_version_mismatch_idn",
            ADLDAP_SUGGESTION_MOVE_GROUP = "adldap_suggestion_move_group",
            ADLDAP_SUGGESTION_MOVE_USER = "adldap_suggestion_move_user",
            ADLDAP_SUGGESTION_MOVED_OBJECT = "adldap_suggestion_moved_object",
            ADLDAP_SUGGESTION_INVALID_SEARCHDN = "adldap_suggestion_invalid_searchdn",
            ADLDAP_SUGGESTION_52E_FOREST = "adldap_suggestion_52e_forest",
            ADLDAP_SUGGESTION_52E_DOMAIN = "adldap_suggestion_52e_domain",
            ADLDAP_SUGGESTION_PORT_OUTOF_RANGE = "adldap_suggestion_port_outof_range",
            ADLDAP_SUGGESTION_INVALID_ADDRESS_OR_PORT = "adldap_suggestion_invalid_address_or_port",
            ADLDAP_SUGGESTION_KEY_OUTOF_SYNC = "adldap_suggestion_key_outof_sync",
            ADLDAP_SUGGESTION_CONNECTION_REFUSED = "adldap_suggestion_connection_refused",
            ADLDAP_SUGGESTION_CONNECTION_TIMED_OUT = "adldap_suggestion_connection_timed_out" ,
            ADLDAP_SUGGESTION_NULL_INPUT_BUFFER ="adldap_suggestion_null_input_buffer";
}
