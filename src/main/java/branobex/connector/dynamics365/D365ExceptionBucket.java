/*
 * Turns failures from the Dynamics 365 connector into ConnectorException values that carry a
 * suggestion key, and turns HTTP status codes into readable messages. exceptionBucketing looks for
 * known error fragments in an InvalidConfigurationException's message and records the matching
 * suggestion on that same exception. Other ConnectorExceptions pass through unchanged, and any
 * other exception is wrapped. Both methods are static and keep no state between calls.
 */
package branobex.connector.dynamics365;

import connector.common.logging.ConnectorLogger;

import javax.net.ssl.HttpsURLConnection;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

public class D365ExceptionBucket {

	private static final ConnectorLogger _log = ConnectorLogger.getLogger(D365ExceptionBucket.class);
	/**
	 * Each constant is matched with contains, so it only needs to appear somewhere inside the
	 * exception message, not equal it.
	 */
	public static final String INVALID_CLIENT_ID = "unauthorized_client";
	public static final String INVALID_CLIENT_REF_TOKEN = "invalid_grant: AADSTS70000: Provided grant is invalid or malformed";
	public static final String INVALID_CLIENT_SECRET = "Invalid client secret is provided";
	public static final String INVALID_TENANT_ID = "Check to make sure you have the correct tenant ID";
	public static final String INVALID_GRANT_TYPE = "azuread_validation_err_incorrect_grant_type";
	public static final String INVALID_CERTIFICATE = "The key was not found., Thumbprint of key used by client";
	public static final String INVALID_CERTIFICATE_MALFORMED = "Invalid JWT token. No certificate thumbprint nor keyId specified in token header";
	public static final String EXPIRED_CERTIFICATE = "The key used is expired";
	public static final String INVALID_PRIVATE_KEY_OR_PASSWORD = "exception using cipher - please check password and data";
	public static final String INVALID_PRIVATE_KEY_MALFORMED = "unable to decode base64 string: invalid characters encountered in base64 data";
	public static final String INVALID_PRIVATE_KEY_PASSWORD = "password and data.problem creating RSA private key";
	public static final String INVALID_REFRESH_TOKEN = "Invalid request. Request is malformed or invalid";
	
	// Maps known authentication error messages to a suggestion key; anything else is wrapped as a ConnectorException
	public static ConnectorException exceptionBucketing(Exception exception)
	{
		    ConnectorException genConEx;
		    _log.debug(()->" Inside exceptionBucketing");
		    // InvalidConfigurationException is assigned to a ConnectorException variable, so it is
		    // a subtype. It must be tested before the ConnectorException branch, or it would pass
		    // through without a suggestion.
		    if(exception instanceof InvalidConfigurationException) {
		    	
		        InvalidConfigurationException invalidConfigEx = (InvalidConfigurationException)exception;

		        // The first matching branch wins, so the order of this chain decides the result
		        // when a message holds more than one fragment. For example, a message containing
		        // "unauthorized_client" gets d365_suggestion_invalid_client_id even if a later
		        // fragment also appears. A null message skips every branch and reaches the final
		        // else.
		        if(invalidConfigEx.getMessage() != null &&  (invalidConfigEx.getMessage().contains(INVALID_CLIENT_ID) || invalidConfigEx.getMessage().contains(INVALID_CLIENT_REF_TOKEN) ) ){
		            // The incoming exception itself is changed and returned, so the caller's
		            // reference sees the new detailed error and suggestion.
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_client_id");
		            genConEx = invalidConfigEx;
		        }  else if (invalidConfigEx.getMessage() != null &&invalidConfigEx.getMessage().contains(INVALID_CLIENT_SECRET))	        {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_client_secret");
		            genConEx = invalidConfigEx;


		        }  else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_TENANT_ID)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_tenant");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_GRANT_TYPE)){
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_grant_type");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_CERTIFICATE)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_certificate");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_CERTIFICATE_MALFORMED)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
		            invalidConfigEx.setPossibleSuggestion("d365_suggestion_certificate_malformed");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(EXPIRED_CERTIFICATE)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_expired_certificate");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_PRIVATE_KEY_OR_PASSWORD)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_private_key_or_password");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() !=null && invalidConfigEx.getMessage().contains(INVALID_PRIVATE_KEY_MALFORMED)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
		            invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_private_key_malformed");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_PRIVATE_KEY_PASSWORD)) {
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_private_key_password");
		            genConEx = invalidConfigEx;

		        } else if (invalidConfigEx.getMessage() != null && invalidConfigEx.getMessage().contains(INVALID_REFRESH_TOKEN)){
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
					invalidConfigEx.setPossibleSuggestion("d365_suggestion_invalid_refresh_token");
		            genConEx = invalidConfigEx;
		        }
		        else {
		            // Unrecognised configuration errors are logged with their stack trace. They
		            // keep only the detailed error and get no suggestion key; with a null message
		            // the detailed error is set to null.
		            _log.error(()->"InvalidConfigurationException  : " , exception);
		            invalidConfigEx.setDetailedError(invalidConfigEx.getMessage());
		            genConEx = invalidConfigEx;
		        }
		    }
		    else
		    if(exception instanceof ConnectorException)
		    {
		        // Non-configuration ConnectorExceptions are returned as they are, with no logging
		        // and no changes.
		        genConEx = (ConnectorException)exception;
		    }
		    else
		    {
		        // Any other exception becomes the cause of a new ConnectorException that reuses
		        // its message, which may be null.
		        genConEx = new ConnectorException(exception.getMessage(), exception);
		    }
		    return genConEx;
	}
	
	   /**
	    * Only 404 has its own text; every other code, including success codes, falls to the
	    * default message.
	    */
	   public static String getHTTPErrorCodeMessage(int httpErrorCode)
	    {
	        String errorMsg = "";
	        switch(httpErrorCode)
	        {
	        case HttpsURLConnection.HTTP_NOT_FOUND:
	            errorMsg = "Requested resource not found on the Managed System";
	            break;

	        default:
	            // The raw code is appended, so 500 yields "...returned HTTP error code: 500".
	            errorMsg = "Communication with Managed System failed. Resource End point returned HTTP error code: "+httpErrorCode;
	            break;
	        }
	        return errorMsg;
	    }

}
