/*
 * Converts exceptions raised during directory and provisioning work into a ConnectorException that
 * carries a message key for a suggestion. handleException walks to the deepest cause, tests its
 * message against fixed substrings in a set order, and picks both an exception type and a key.
 * handleExceptionForProvision tests the top-level message for move and connection failures
 * according to the object type. Both pass their choice to buildAndThrowException, which reuses the
 * input when it already has the exact chosen type and wraps it otherwise. An exception that
 * already has a suggestion goes through both entry points untouched.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.TimeoutException;
import branobex.tools.Message;

/**
 * ActiveDirectory & AdLDAP are designed to throw lot of checked exceptions.
 * Idea is to catch it and convert to a ConnectorException to get rid of code complexity and readability
 * Additional task is to provide suggestion for why a particular exception has occurred.
 * This is based on some keywords captured from the actual exception.
 */
public class ExceptionHandler {
    private static ConnectorLogger log = ConnectorLogger.getLogger(ExceptionHandler.class);

    /**
     * The fragments below are matched with String.contains, so each is case-sensitive and may
     * appear anywhere in the tested message.
     */
    private static final String AUTHENTICATION_FAILED = "52e";
    private static final String CONNECTION_REFUSED = "Connection refused";
    private static final String CONNECTION_TIMEDOUT = "Connection timed out: connect";
    private static final String UNKNOWNHOSTEXCEPTION = "UnknownHostException";
    private static final String SSLEXCEPTION = "SSLHandshakeException";
    private static final String BADPADDINGEXCEPTION = "BadPaddingException";
    private static final String GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED = "Given final block not properly padded";
    private static final String PORT_OUT_OF_RANGE = "port out of range";
    private static final String INVALID_SEARCHDN = "Invalid searchDN";
    private static final String NULL_INPUT_BUFFER = "Null input buffer";
    private static final String NO_DOMAIN_FOR_SEARCHDN = "No domain is defined for searchDN";
    private static final String IQSERVICE_PORT_BLANK = "connect: Address is invalid on local machine, or port is not valid on remote machine";
    private static final String FASTEST_DC_FAILED = "Failed to get fastest DC";
    private static final String IQSERVICE_ERROR = "Errors returned from IQService.";
    private static final String FAILED_TO_CONNECT = "Failed to connect";
    private static final String INVALID_EXCH_HOST = "No such host is known";
    private static final String CLIENT_AUTHENTICATION_FAILED= "Client authentication failed with error";
    private static final String INVALID_EXCH_CREDENTIALS= "The user name or password is incorrect";
    private static final String INVALID_CERTIFICATE = "unknown certificate authority";
    
    public ExceptionHandler() {
        super();
    }

    /**
     * Routine to convert ADLDAP exception to SnP exception and also to get the suggestion text if any.
     * @param ex
     * @return ConnectorException
     */
    public static ConnectorException handleException(Exception ex) {
        // Returning it as is keeps its existing suggestion from being replaced when the same
        // exception is handled a second time.
        if ( ex instanceof ConnectorException && null != ((ConnectorException) ex).getPossibleSuggestion() ) {
            return (ConnectorException) ex;
        }
        // The keyword text is looked for in the innermost message, not the wrapper's; for a chain
        // A caused by B caused by C, only C's message is tested.
        Throwable rootException = getRootException(ex);
        
        String msg_key=null;
        // Set default type to ConnectorException
        Class clazz = ConnectorException.class;
        if ( null != rootException ) {
            if ( null != rootException.getMessage() ) {
                // Now check various types of exceptions that might have occurred
                if ( rootException.getMessage().contains(CONNECTION_REFUSED) ) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_connection_refused";
                } else if ( rootException.getMessage().contains(CONNECTION_TIMEDOUT) ) {
                    clazz = TimeoutException.class;
                    msg_key = "adldap_suggestion_connection_timed_out";
                } else if ( rootException.getMessage().contains(UNKNOWNHOSTEXCEPTION) ) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_unknownhost";
                } else if ( rootException.getMessage().contains(AUTHENTICATION_FAILED) ) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_52e_forest";
                    // A 52e message that also contains a "dc=" component gets the domain-level key
                    // instead of the forest one.
                    if ( rootException.getMessage().contains("dc=") ) {
                        msg_key = "adldap_suggestion_52e_domain";
                    }
                } else if ( rootException.getMessage().contains(SSLEXCEPTION) ) {
                   clazz = InvalidConfigurationException.class;
                   msg_key = "adldap_suggestion_failed_to_connect_ssl";
                } else if ( rootException.getMessage().contains(GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED) ) {
                   clazz = InvalidConfigurationException.class;
                   // The version-mismatch key chosen depends on Util.isIdentityNow().
                   if (Util.isIdentityNow())
                	   msg_key = "adldap_suggestion_version_mismatch_idn";
                   else
                       msg_key = "adldap_suggestion_version_mismatch";
                } else if ( rootException.getMessage().contains(BADPADDINGEXCEPTION) ) {
                   clazz = InvalidConfigurationException.class;
                   msg_key = "adldap_suggestion_key_outof_sync";
                } else if ( rootException.getMessage().contains(PORT_OUT_OF_RANGE)) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_port_outof_range";
                 }  else if ( rootException.getMessage().contains(INVALID_SEARCHDN)) {
                     clazz = InvalidConfigurationException.class;
                     msg_key = "adldap_suggestion_invalid_searchdn";
                  }  else if ( rootException.getMessage().contains(NULL_INPUT_BUFFER)) {
                      clazz = InvalidConfigurationException.class;
                      msg_key = "adldap_suggestion_null_input_buffer";
                   } else if ( rootException.getMessage().contains(NO_DOMAIN_FOR_SEARCHDN)) {
                      clazz = InvalidConfigurationException.class;
                      msg_key = "adldap_suggestion_no_domain_for_searchdn";
                   }  else if ( rootException.getMessage().contains(IQSERVICE_PORT_BLANK)) {
                       clazz = InvalidConfigurationException.class;
                       msg_key = "adldap_suggestion_invalid_address_or_port";
                    } else if ( rootException.getMessage().contains(FASTEST_DC_FAILED)) {
                        clazz = InvalidConfigurationException.class;
                        msg_key = "adldap_suggestion_fastest_dc_failed";
                     }  else if ( rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(FAILED_TO_CONNECT)) {
                        clazz = InvalidConfigurationException.class;
                        msg_key = "adldap_suggestion_iqservice_failed_to_connect";   
                 } else if ( rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(INVALID_EXCH_CREDENTIALS) && !rootException.getMessage().contains(CLIENT_AUTHENTICATION_FAILED)) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_exchange_invalid_credentials";   
                } else if ( rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(INVALID_EXCH_HOST)) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_exchange_invalid_host";   
                } else if ( rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(INVALID_CERTIFICATE)) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_missing_certificate";   
                } else if ( rootException.getMessage().contains(FAILED_TO_CONNECT) ) {
                    clazz = InvalidConfigurationException.class;
                    msg_key = "adldap_suggestion_failed_to_connect"; 
                }
            }
            // The detailed error is the outer exception's message, not the root's, even though the
            // root message chose the type and the key.
            return buildAndThrowException(ex, clazz, ex.getMessage(), msg_key);
        } else {
            // if rootException is null no message can be added
            return buildAndThrowException(ex, ConnectorException.class, ex.getMessage(), null);
        }
    }

    /**
     * Returns the exception rather than throwing it. Callers get either ex itself, a new instance
     * of clazz wrapping ex, or the fallback built in the catch block.
     */
    private static ConnectorException buildAndThrowException(Exception ex, Class<?> clazz, String error, String suggestion) {
        ConnectorException bucketExp;
        try {
            // The class is compared exactly, so ex is reused only when it already has the chosen
            // type; its suggestion is replaced, and its detailed error too when the error differs
            // from its message. A subclass or another type gets a new
            // instance through the no-arg constructor, with ex as its cause.
            if (clazz.equals(ex.getClass())) {
                bucketExp = (ConnectorException) ex;
                if (!Util.isNullOrEmpty(error) && !error.equals(ex.getMessage())) {
                    bucketExp.setDetailedError(error);
                }
            } else {
                bucketExp = (ConnectorException) clazz.newInstance();
                bucketExp.initCause(ex);
                bucketExp.setDetailedError(error);
            }
            bucketExp.setPossibleSuggestion(suggestion);
        }catch(Exception e) {
            // This is reached when clazz cannot be built through a no-arg constructor or is not a
            // ConnectorException. The fallback wraps ex and carries no suggestion.
            log.info(()-> "Failed to create bucket - " + e.toString());
            //Exceptional case: We need to handle it cannot return NULL, So creating already known exception.
            bucketExp = new ConnectorException(ex);
        }

        return bucketExp;
    }

    /**
     * Follows getCause until it returns null, so an exception with no cause is returned itself;
     * the input must be non-null.
     */
    private static Throwable getRootException(Throwable exception) {
        while ( exception.getCause() != null ) {
            exception = exception.getCause();
        }
        return exception;
    }

    /**
     * Converts a provisioning exception to a ConnectorException, adding a suggestion
     * for failed move operations depending on the object type.
     */
    public static ConnectorException handleExceptionForProvision(Exception ex, String objectType) {
    	
    	if ( ex instanceof ConnectorException && null != ((ConnectorException) ex).getPossibleSuggestion() ) {
    		return (ConnectorException) ex;
    	}
    	String msg_key=null;
    	String failedToConnectServerErrorString="Failed to connect to the server for";
    	Class clazz = null;
        // A null exception, or a null or empty message, becomes "", so the contains checks below
        // never see null.
        String errorMsg = null != ex && Util.isNotNullOrEmpty(ex.getMessage()) ? ex.getMessage() : "";
        // A blank objectType is treated as an account, so only an explicit "group" reaches the
        // group move branch.
        if(Util.isNullOrEmpty(objectType)) objectType = "account";
    	if("account".equalsIgnoreCase(objectType) && errorMsg.contains("Move operation failed")) {
    		clazz= InvalidConfigurationException.class;
    		msg_key="adldap_suggestion_move_user";
    	} else if (errorMsg.trim().toLowerCase().contains(failedToConnectServerErrorString.trim().toLowerCase())) {
    		clazz= ConnectorException.class;
    		StringBuilder errorBuilder=new StringBuilder(errorMsg).append(" ");
    		Message message= new Message("adldap_suggestion_moved_object");
    		errorBuilder.append(message.getMessage());
    		errorMsg=errorBuilder.toString();
    	}else if("group".equalsIgnoreCase(objectType) && errorMsg.contains("Move operation failed")) {
    		clazz= InvalidConfigurationException.class;
    		msg_key="adldap_suggestion_move_group";
    	}else {
    		clazz = ConnectorException.class;
    	}
        // In the failed-to-connect branch errorMsg no longer equals ex's message, so if ex is
        // reused as a plain ConnectorException it receives the extended text as its detailed
        // error.
        return buildAndThrowException(ex, clazz, errorMsg, msg_key);
    }
}
