package branobex.connector.sharepointonline;

import java.net.URL;
import java.util.Map;

import branobex.connector.ApacheHttpWrapperAdapter;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.O365SharepointOnlineConnector;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.TimeoutException;
import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

/**
 * Sends the SharePoint REST requests of the connector and sorts their failures into the host's
 * connector exceptions.
 */
public class SPOConnectionManager {

    private static final ConnectorLogger _log = ConnectorLogger.getLogger(SPOConnectionManager.class);

    /** JSON light, the shape the connector reads ("value", "odata.id") and writes ("odata.type"). */
    private static final String JSON = "application/json;odata=minimalmetadata";

    /**
     * Sends a GET. Returns the HTTP status, or RETRY_RESPONSE_CODE (999) when the answer or the
     * failure is one the caller should retry; the body and headers stay readable on the adapter.
     * The access token may be null (an unauthenticated request, answered with a challenge).
     */
    public static int processGETRequest(URL url, ApacheHttpWrapperAdapter adapter, String accessToken)
            throws ConnectorException {
        setHeaders(url, adapter, accessToken);
        try {
            int responseCode = adapter.executeGet();
            _log.debug(() -> "GET " + url + " returned " + responseCode);
            return O365SharepointOnlineConnector.isRetryableErrorCode(responseCode)
                    ? SharePointOnlineConstants.RETRY_RESPONSE_CODE : responseCode;
        } catch (Exception e) {
            if (O365SharepointOnlineConnector.isRetryableErrorMessage(e.getMessage())) {
                return SharePointOnlineConstants.RETRY_RESPONSE_CODE;
            }
            throw exceptionBucketing(e);
        }
    }

    /**
     * Sends a POST (requestMethod) with the JSON body when hasBody, as a MERGE of the addressed
     * entity when isMerge. Returns the HTTP status of a successful answer; an error answer throws
     * with the service's message.
     */
    public static int processPOSTRequest(URL url, String requestMethod, StringBuffer params,
            ApacheHttpWrapperAdapter adapter, String accessToken, boolean hasBody, boolean isMerge)
            throws ConnectorException {
        setHeaders(url, adapter, accessToken);
        if (hasBody) {
            adapter.setRequestHeader("Content-Type", JSON);
            adapter.setRequestBody(params.toString());
        }
        if (isMerge) {
            adapter.setRequestHeader("X-HTTP-Method", "MERGE");
            adapter.setRequestHeader("IF-MATCH", "*");
        }
        int responseCode;
        try {
            responseCode = adapter.execute(requestMethod);
        } catch (Exception e) {
            throw exceptionBucketing(e);
        }
        _log.debug(() -> requestMethod + " " + url + " returned " + responseCode);
        if (responseCode >= 400) {
            throw exceptionBucketing(new ConnectorException(
                    responseCode + " " + errorMessage(adapter.getResponseMessage())));
        }
        return responseCode;
    }

    private static void setHeaders(URL url, ApacheHttpWrapperAdapter adapter, String accessToken) {
        adapter.setEndpointURL(url.toString());
        adapter.setRequestHeader("Accept", JSON);
        if (Util.isNotNullOrEmpty(accessToken)) {
            adapter.setRequestHeader("Authorization", "Bearer " + accessToken);
        }
    }

    /** The message of a SharePoint error body {"odata.error": {"message": {"value": ...}}}, else the body. */
    @SuppressWarnings("rawtypes")
    private static String errorMessage(String body) {
        try {
            Map error = (Map) ((Map) JsonUtil.parseJson(body)).get("odata.error");
            return (String) ((Map) error.get("message")).get("value");
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * Sorts a failure by its message: unreachable service, time-out, rejected credentials or
     * token, missing permission, object not found. Connector exceptions of a specific kind pass
     * through unchanged; anything else becomes a ConnectorException keeping the cause.
     */
    public static ConnectorException exceptionBucketing(Exception exception) {
        if (exception instanceof ConnectorException && exception.getClass() != ConnectorException.class) {
            return (ConnectorException) exception;
        }
        String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        if (containsAny(message, SharePointOnlineConstants.CONNECTION_REFUSED_ERROR,
                SharePointOnlineConstants.CONNECTION_TIMED_OUT, SharePointOnlineConstants.NO_ROUTE_TO_HOST,
                SharePointOnlineConstants.NETWORK_NOT_REACHABLE,
                SharePointOnlineConstants.INVALID_ARGUMENT_FOR_CONNECTION,
                SharePointOnlineConstants.HOST_NULL_ERROR)) {
            return new ConnectionFailedException(message, exception);
        }
        if (containsAny(message, SharePointOnlineConstants.TIMEOUT_ERROR)) {
            return new TimeoutException(exception);
        }
        if (containsAny(message, SharePointOnlineConstants.ERROR_ACCESSTOKEN_EXPIRE,
                SharePointOnlineConstants.UNAUTHORISED_CLIENT_TEXT,
                SharePointOnlineConstants.INVALID_CLIENT_SECRET_TEXT,
                SharePointOnlineConstants.INVALID_CLIENT_ID_REFRESHTOKEN,
                SharePointOnlineConstants.INVALID_REFRESH_TOKEN)) {
            return new AuthenticationFailedException(message, exception);
        }
        if (containsAny(message, SharePointOnlineConstants.ERROR_MESSAGE_PERMISSIONS_TOKEN,
                SharePointOnlineConstants.ERROR_MESSAGE_SECURITY_TOKEN_FAILED,
                SharePointOnlineConstants.ERROR_MESSAGE_ACCESS_DENIED)) {
            return new InsufficientPermissionException(message);
        }
        if (containsAny(message, SharePointOnlineConstants.USER_NOT_FOUND, SharePointOnlineConstants.GROUP_NOT_FOUND)) {
            return new ObjectNotFoundException(message, exception);
        }
        return exception instanceof ConnectorException ? (ConnectorException) exception
                : new ConnectorException(message, exception);
    }

    private static boolean containsAny(String message, String... markers) {
        for (String marker : markers) {
            if (message.contains(marker)) {
                return true;
            }
        }
        return false;
    }
}
