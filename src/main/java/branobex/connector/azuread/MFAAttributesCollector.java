/*
 * Gathers a user's multi-factor authentication methods from a paged REST endpoint and turns them
 * into account attributes, packaged as a Callable so it can run on an executor. call acts only
 * when the request details hold an "mfaAttributesType" entry: fetchAllAuthMethodsOfUser follows
 * "@odata.nextLink" page by page, and processMFAAttributes turns the combined list into
 * attributes. Phone and email methods become single values, while the other method types become
 * lists of JSON strings, each only if its name is in schemaAttributes. The caller's accountMap is
 * changed in place and returned.
 */
package branobex.connector.azuread;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import branobex.connector.azuread.request.RequestDetails;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;

/**
 *  This class fetches all the details of MFA methods of the user
 */
public class MFAAttributesCollector implements Callable<Map<String, Object>> {

    private List<String> schemaAttributes;

    private HttpRequestExecutor executor;

    private Map<String, RequestDetails> requestDetailsMap;

    private ConfigurationDetails configDetails;

    private Map<String, Object> accountMap;

    private Map<String, String> OTHER_AUTH_ATTRIBUTES_MAPPING =
            Arrays.stream(new String[][]{ {"mfa_microsoftAuthenticatorAuthenticationMethod",
                            "#microsoft.graph.microsoftAuthenticatorAuthenticationMethod"},
                    {"mfa_fido2AuthenticationMethod", "#microsoft.graph.fido2AuthenticationMethod"},
                    {"mfa_softwareOathAuthenticationMethod", "#microsoft.graph.softwareOathAuthenticationMethod"},
                    {"mfa_temporaryAccessPassAuthenticationMethod", "#microsoft.graph.temporaryAccessPassAuthenticationMethod"},
                    {"mfa_windowsHelloForBusinessAuthenticationMethod", "#microsoft.graph.windowsHelloForBusinessAuthenticationMethod"}})
                    .collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));
    private static ConnectorLogger logger = ConnectorLogger.getLogger(MFAAttributesCollector.class);

    public MFAAttributesCollector(List<String> schemaAttributes, HttpRequestExecutor executor, Map<String, RequestDetails> requestDetails,
                                  ConfigurationDetails config, Map<String, Object> accountMap) {
        this.schemaAttributes = schemaAttributes;
        this.executor = executor;
        this.requestDetailsMap = requestDetails;
        this.configDetails = config;
        this.accountMap = accountMap;
    }

    @Override
    public Map<String, Object> call() throws Exception {
        // The endpoint lookup in collectMFAAttributesOfUser sits outside its try block, so without
        // this check a missing entry would throw from call instead of being logged.
        if(requestDetailsMap.containsKey("mfaAttributesType")) {
            // putAll overwrites any existing account keys with the same attribute names; if
            // fetching fails the collected map is empty and the account comes back unchanged.
            accountMap.putAll(collectMFAAttributesOfUser());
        }
        return accountMap;
    }

    /*
     *  This method will collect the MFA attributes details of the users
     *  after executing the get call using endpoint fetched from the request details
     *  and process them according to the data type
     *  and finally return the Map containing all the attributes details fetched
     */
    public Map<String, Object> collectMFAAttributesOfUser() {

        Map<String, Object> attributeDetails;

        String endpoint = requestDetailsMap.get("mfaAttributesType").getEndpoint();

        // Any exception while fetching or processing is logged and turned into an empty map, so
        // one user's failure does not abort the surrounding account read.
        try {
            List<Map<String, Object>> objectList = fetchAllAuthMethodsOfUser(endpoint);
            attributeDetails =  processMFAAttributes(objectList);

        } catch (Exception e) {
            logger.warn(() -> "Exception occurred in fetching mfa attributes details for user ", e);
            attributeDetails = new HashMap<>();
        }

        return attributeDetails;
    }

    /**
     * Method to execute the get request for fetching all the authentication methods
     * @param endpoint Endpoint URL from the request details map
     * @return the list of authentication method objects of the user
     * @throws Exception throws when the request execution fails
     */
    public List<Map<String,Object>> fetchAllAuthMethodsOfUser(String endpoint) throws Exception {

        List<Map<String, Object>> objectList = new ArrayList<>();
        // A null nextLink makes the first request use the base endpoint; later requests use the
        // link returned by the previous page.
        String nextLink = null;

        do {

            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextLink!=null ? nextLink : endpoint);
            // Request properties from the configuration are applied again to every page request,
            // not only the first.
            httpRequest = AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
            HttpResponse response = executor.executeRequestWithRetry(httpRequest, Map.class);

            // Both failure branches break out of the loop, so the pages already gathered are still
            // returned and processed, without any exception being raised.
            if(response == null) {
                String requestURL = httpRequest.getUrl();
                logger.error(() -> "Null response received for the request : " + requestURL);
                break;
            }
            else if (!response.isSuccessful()) {
                String errorMsg = AzureADFunctions.getErrorMessage(response);
                logger.error(() -> errorMsg);
                break;
            }
            else {

                // The response body is converted to a map so its "value" list and paging link can
                // be read.
                Map responseMap = Util.otom(response.getResponse());

                if(responseMap != null) {
                    // Reads the next page's link here; an empty or absent link ends the do-while
                    // loop after this page.
                    nextLink = Util.otos(responseMap.get("@odata.nextLink"));
                    // While the list is still empty, the page's "value" list is assigned directly;
                    // later pages are appended. With two pages of 3 and 2 methods, the result
                    // holds 5.
                    if (!Util.isEmpty(objectList))
                        objectList.addAll((List) responseMap.get("value"));
                    else
                        objectList = (List) responseMap.get("value");
                }
                else {
                    // A body that cannot be read as a map stops paging.
                    nextLink = null;
                }

            }

        } while(Util.isNotNullOrEmpty(nextLink));

        return objectList;

    }
    /*
     *  This method will process all the authentication method objects and
     *  store the attribute details in a map and returns it
     */
    protected Map<String, Object> processMFAAttributes(List<Map<String, Object>> objectList) {

        Map<String, Object> attributeDetails = new HashMap<>();

        processPhoneEmailAuthMethods(attributeDetails, objectList);
        processOtherAuthMethods(attributeDetails, objectList);

        return attributeDetails;
    }

    /*
     * This method will populate the attributes details map with
     * the mfa attributes of type : phone and email
     */
    private void processPhoneEmailAuthMethods(Map<String, Object> attributeDetails, List<Map<String,Object>> objectList) {

        for (Map<String, Object> objectMap : Util.safeIterable(objectList)) {
            if(objectMap.containsKey("@odata.type") && Util.isNotNullOrEmpty(Util.otos(objectMap.get("@odata.type")))) {
                String oDataType = Util.otos(objectMap.get("@odata.type"));

                // Phone methods need a non-empty phoneType, matched without regard to case, so
                // "Mobile" fills mfa_phoneNumber_mobile if the schema asks for it. If two entries
                // share a type, the later one in the list overwrites the earlier value.
                if ("#microsoft.graph.phoneAuthenticationMethod".equals(oDataType) && Util.isNotNullOrEmpty(Util.otos(objectMap.get("phoneType")))) {
                    String phoneType = Util.otos(objectMap.get("phoneType"));

                    if ("mobile".equalsIgnoreCase(phoneType) && schemaAttributes.contains("mfa_phoneNumber_mobile"))
                        attributeDetails.put("mfa_phoneNumber_mobile", objectMap.get("phoneNumber"));

                    else if ("alternateMobile".equalsIgnoreCase(phoneType) && schemaAttributes.contains("mfa_phoneNumber_alternateMobile"))
                        attributeDetails.put("mfa_phoneNumber_alternateMobile", objectMap.get("phoneNumber"));

                    else if ("office".equalsIgnoreCase(phoneType) && schemaAttributes.contains("mfa_phoneNumber_office"))
                        attributeDetails.put("mfa_phoneNumber_office", objectMap.get("phoneNumber"));

                } else if ("#microsoft.graph.emailAuthenticationMethod".equals(oDataType) && schemaAttributes.contains("mfa_emailAddress") && Util.isNotNullOrEmpty(Util.otos(objectMap.get("emailAddress")))) {
                    // Stored only when the schema requests mfa_emailAddress and the address is
                    // non-empty; a later email method replaces an earlier one.
                    attributeDetails.put("mfa_emailAddress", objectMap.get("emailAddress"));
                }

            }
            else {
                // Entries without a usable type are skipped, and the entry's id is logged so it
                // can be traced.
                logger.warn(() -> "Odata type not found for user with id as " + Util.otos(objectMap.get("id")));
            }
        }
    }

    /*
     * This method will process all the authentication methods other than the phone and email type
     */
    private void processOtherAuthMethods(Map<String, Object> attributeDetails, List<Map<String,Object>> objectList) {

        // Each requested attribute filters the full list again by exact type match, so iteration
        // order over the mapping does not change the result.
        for(String  attribute : OTHER_AUTH_ATTRIBUTES_MAPPING.keySet()) {

            if(schemaAttributes.contains(attribute)) {
                String oDataType = OTHER_AUTH_ATTRIBUTES_MAPPING.get(attribute);
                Gson gson = new Gson();
                // Every matching method map is serialized whole to a JSON string; for example, two
                // FIDO2 entries give mfa_fido2AuthenticationMethod a list of two JSON strings.
                List<String> roOtherAttrDetails = objectList.stream().filter(map ->
                                (map.containsKey("@odata.type") && Util.isNotNullOrEmpty(Util.otos(map.get("@odata.type"))))
                                        && (oDataType.equals(Util.otos(map.get("@odata.type")))))
                        .map(x -> gson.toJson(x))
                        .collect(Collectors.toList());

                // An attribute with no matching methods is left out of the map rather than stored
                // as an empty list.
                if(!Util.isEmpty(roOtherAttrDetails)) {
                    attributeDetails.put(attribute, roOtherAttrDetails);
                }
            }

        }

     }
}
