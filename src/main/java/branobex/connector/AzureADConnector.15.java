package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

    private Map _jsonObject;
    private List<Map<String, Object>> objectListSignInActivity;

    private String _filter;
    private String _objectType;

    private ArrayList<String> _schemaAttributes;
    private ConfigurationDetails configDetails;

    /**
     * list of exchange online attributes
     */
    List<String> exoAttrList;

    boolean isSharedMailboxAttrPresent;

    private static ConnectorLogger logger;
    private ExchangeOnlineRequestHandler exoRequestHandler;

    /**
     * Checking if mfa_* attributes exists in schema if present return true other than false will be returned.
     *
     * @return
     */
    private boolean isFetchMFAAttributesRequired(Schema schema) {
        // Null or empty names are skipped, and the "mfa_" prefix match is case-sensitive.
        return schema.getAttributeNames().stream()
                .anyMatch(attributeName -> branobex.tools.Util.isNotNullOrEmpty(attributeName) && attributeName.startsWith("mfa_"));
    }

    /**
     * Returns the skip token contained in the given page URL, or an empty string if there is none.
     *
     * @param urlBuffer
     * @return
     */
    protected String fetchCurrentPageSkipToken(StringBuffer urlBuffer) {
        String skipToken = "";
        // The token is taken as everything after "$skiptoken=" to the end of the URL, so it must
        // be the last parameter. For example, "...&$skiptoken=abc" gives "abc". If nothing follows
        // the marker or there is no marker, the result is empty.
        int index = urlBuffer.indexOf("$skiptoken=");
        if (index != -1) {
            index += "$skiptoken=".length();
            skipToken = urlBuffer.substring(index);
        }
        return skipToken;
    }

    /**
     * Method to fetch the sign in activity details.
     *
     * @param objectList
     */
    protected void fetchSignInActivity(List<Map<String, Object>> objectList, String currentPageSkipToken) {
        try {
            logger.debug(() -> "Fetching signInActivity by giving additional beta call in account aggregation in case when API version is v1.0" +
                    " in " + getApplication().getName() + " application");
            String baseUrl = getBaseUrlBasedOnConfiguredEndpoints();
            StringBuffer signInActivityUrlBuffer = prepareSignInActivityUrl(baseUrl, "beta", currentPageSkipToken);

            // The response is read back from _jsonObject, so it is cleared first to keep earlier
            // data from mixing into this result.
            if (_jsonObject != null) {
                _jsonObject.clear();
            }
            processReadRequest(signInActivityUrlBuffer.toString());
            // If _jsonObject is still null after the request, this throws and is caught below.
            Map objectMap = new HashMap(_jsonObject);
            // This page list is what the fallback batches later append to.
            objectListSignInActivity = (List<Map<String, Object>>) objectMap.get("value");

            // Users of the current page whose sign in activity is missing are fetched with separate beta calls.
            List<String> fallbackIds = fetchMissingUsersIdsFromCurrentPage(objectList);

            if (!branobex.tools.Util.isEmpty(fallbackIds)) {
                logger.info(() -> "Giving additional beta call to fetch signInActivity for " + fallbackIds.size() + " missing users.");
                List<String> nextBatch = null;
                // IDs go out in batches of 15, with the index advancing by 15 each time. For
                // example, 32 IDs give three calls: 15, 15 and 2. The loop ends when the helper
                // returns an empty batch.
                int batchSize = 15, fallbackIdIndex = 0;
                while (!branobex.tools.Util.isEmpty(nextBatch = AzureUtils.getNextBatchFromList(fallbackIds, batchSize, fallbackIdIndex))) {
                    fetchSignInActivityForUsers(nextBatch, baseUrl);
                    fallbackIdIndex += batchSize;
                }
            }

        } catch (Exception e) {
            logger.warn(() -> "Failed to fetch sign in activity data for " + getApplication().getName() + " application", e);
        }
    }

    /**
     * Method to build URL to fetch sign in activity details.
     *
     * @param baseUrl
     * @param apiVersion
     * @param skipToken
     * @return
     */
    protected StringBuffer prepareSignInActivityUrl(String baseUrl, String apiVersion, String skipToken) {
        StringBuffer signInActivityUrlBuffer = new StringBuffer("");
        signInActivityUrlBuffer.append(baseUrl).append("/").append(apiVersion).append("/users?$select=")
                .append("id").append(",").append("signInActivity");
        try {
            if (branobex.tools.Util.isNotNullOrEmpty(_filter)) {
                logger.debug(() -> "Filter - " + _filter + " is appended to fetch SignInActivity");
                String tempfilter;
                // The filter is either used as given or rewritten for the object type, then
                // URL-encoded.
                if(skipFilterAttributeReplacement()) {
                    tempfilter = URLEncoder.encode(_filter, StandardCharsets.UTF_8.name());
                } else {
                    tempfilter = URLEncoder.encode(AzureUtils.perfromAttributeReplacementForFilter(_filter, _objectType),
                    StandardCharsets.UTF_8.name());
                }  
                signInActivityUrlBuffer = new StringBuffer(appendAdvancedFilter(signInActivityUrlBuffer.toString(), tempfilter));
            }
        } catch (UnsupportedEncodingException e) {
            logger.warn(() -> "Filter encoding failed with error " + e.getMessage());
        }
        // The "&" is safe because the URL already has "?$select=".
        if (branobex.tools.Util.isNotNullOrEmpty(skipToken)) {
            signInActivityUrlBuffer.append("&").append("$skiptoken=").append(skipToken);
        }
        return signInActivityUrlBuffer;
    }

    /**
     * Method to fetch missing users sign in activity details by giving extra beta call for given users.
     *
     * @param userIdBatch
     * @param baseUrl
     * @throws Exception
     */
    protected void fetchSignInActivityForUsers(List<String> userIdBatch, String baseUrl) throws Exception {
        StringBuffer signInActivityUrlBuffer = new StringBuffer("");
        signInActivityUrlBuffer.append(baseUrl).append("/").append("beta").append("/users?$select=")
                .append("id").append(",").append("signInActivity")
                .append("&$filter=id%20in%20(");
        StringBuffer idsBuffer = new StringBuffer("");
        for (String id : userIdBatch) {
            if (idsBuffer.length() > 0) {
                idsBuffer.append(",");
            }
            idsBuffer.append(String.format("'%s'", id));
        }
        signInActivityUrlBuffer.append(idsBuffer).append(")");

        if (_jsonObject != null) {
            _jsonObject.clear();
        }
        processReadRequest(signInActivityUrlBuffer.toString());
        Map objectMap = new HashMap(_jsonObject);
        List<Map<String, Object>> usersSignInActivity = (List<Map<String, Object>>) objectMap.get("value");
        // Batch results are kept only when the page list exists; otherwise they are dropped.
        if (!branobex.tools.Util.isEmpty(usersSignInActivity) && this.objectListSignInActivity != null) {
            objectListSignInActivity.addAll(usersSignInActivity);
        }
    }

    /**
     * Method to get the base URL from specified url.
     *
     * @return
     */
    protected String getBaseUrlBasedOnConfiguredEndpoints() {
        String baseUrl = "https://graph.microsoft.com";
        // The key is the API name plus "ResourceBase", for example "msGraphResourceBase". The
        // default Graph host is used when it is unset or empty.
        if (branobex.tools.Util.isNotNullOrEmpty(getStringAttribute(configDetails.getAPI() + "ResourceBase"))) {
            baseUrl = getStringAttribute(configDetails.getAPI() + "ResourceBase");
        }
        return baseUrl;
    }

    /**
     * Method to get the userIds for whom signInAcitivity details are not fetched
     *
     * @param objectList
     * @return
     */
    protected List<String> fetchMissingUsersIdsFromCurrentPage(List<Map<String, Object>> objectList) {
        List<String> fallbackIds = new ArrayList<>();
        // If the beta page returned no entries, no IDs are reported missing, so the per-user
        // fallback calls are skipped.
        if (!branobex.tools.Util.isEmpty(objectList) && !branobex.tools.Util.isEmpty(objectListSignInActivity)) {
            for (Map object : objectList) {
                boolean isIdFound = false;
                for (Map objectWithSignInActivity : objectListSignInActivity) {
                    // Every object in the page must carry an "id"; a null id here throws. Each
                    // object is compared against every sign-in entry.
                    if (object.get("id").equals(objectWithSignInActivity.get("id"))) {
                        isIdFound = true;
                        break;
                    }
                }
                if (!isIdFound) {
                    fallbackIds.add((String) object.get("id"));
                }
            }
        }
        return fallbackIds;
    }

    /**
     * This method will check if signInActivity details are required to be fetched or not.
     * If schema does not have lastSignInDateTime or lastNonInteractiveSignInDateTime then signInActivity data is not fetched.
     * If "msGraph" is not the API presented in configuration details then sign in activity details can not be fetched.
     * If api version is beta then no additional call is required to fetch sign in activity details.
     *
     * @return
     */
    protected boolean isFetchSignInActivityRequired() {
        // The checks run in order: schema attributes, then API, then version. Only the first
        // failing reason is logged.
        boolean required = true;
        if (!_schemaAttributes.contains("lastSignInDateTime") && !_schemaAttributes.contains("lastNonInteractiveSignInDateTime")) {
            logger.debug(() -> "SignInActivity details not required as schema doesn't contain lastSignInDateTime or lastNonInteractiveSignInDateTime " +
                    "attribute in " + getApplication().getName() + " application");
            required = false;
        } else if (!"msGraph".equals(configDetails.getAPI())) {
            logger.debug(() -> "SignInActivity details can not be fetched because application is not using MSGraph api in " + getApplication().getName() + " application");
            required = false;
        } else if ("beta".equals(configDetails.getApiVersion())) {
            logger.debug(() -> "Additional beta call is not required to fetch signInActivity because api version is already beta" +
                    " in " + getApplication().getName() + " application");
            required = false;
        }
        return required;
    }

    /**
     * Method to create the object of ExchangeOnlineRequesHandler and setting required parameter.
     *
     * @param reloadConfig
     * @return
     * @throws Exception
     */
    private ExchangeOnlineRequestHandler getExchangeOnlineRequestHandler(boolean reloadConfig) throws Exception {
        // The handler is created once and reused across calls.
        if (this.exoRequestHandler == null) {
            this.exoRequestHandler = new ExchangeOnlineRequestHandler(getSchema(_objectType), _objectType,
                    getService(), EncodePasswords(), this.exoAttrList, this.isSharedMailboxAttrPresent,
                    this.configDetails.getExchangeEnvironmentName());
        }
        // On reload, every setting is pushed again so the reused handler matches the current
        // application and schema.
        if (reloadConfig && this.exoRequestHandler != null) {
            this.exoRequestHandler.setApp(EncodePasswords());
            this.exoRequestHandler.setObjectType(_objectType);
            this.exoRequestHandler.setService(getService());
            this.exoRequestHandler.setSchema(getSchema(_objectType));
            this.exoRequestHandler.setExoAttributes(this.exoAttrList);
            this.exoRequestHandler.setSharedMailboxAttrPresent(this.isSharedMailboxAttrPresent);
            this.exoRequestHandler.setExchangeEnvName(this.configDetails.getExchangeEnvironmentName());
        }

        // This flag is read again on every call, not only when the handler is created.
        this.exoRequestHandler.setDisposePSSessions(getBooleanAttribute("disposePSSessions"));
        return this.exoRequestHandler;
    }

}
