package branobex.connector.azuread.response;

import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import openconnector.Util;

import branobex.connector.azuread.AzureUtils;

/**
 * This is a utility class , which provides apis that can process the response received from {@link HttpResponseWrapper}
 * provided in the parameters.
 *
 */

public class ResponseProcessor {
       
    /**
     * Attribute that holds the key name of attribute to extract value from response.
     */
    private static String VALUE_TAG = "value";

    /**
     * Map storing mapping of account attributes
     */
    public static Map<String, String> accSimpleAttributeMapping = Arrays.stream(new String[][] { 
        { "id", "objectId" },
        { "mobilePhone", "mobile" },
        { "faxNumber", "facsimileTelephoneNumber" },
        { "onPremisesSyncEnabled", "dirSyncEnabled" },
        { "onPremisesLastSyncDateTime", "lastDirSyncTime" },
        { "deletedDateTime", "deletedTimestamp" },
        { "signinSessionsValidFromDateTime", "refreshTokensValidFromDateTime" },
        { "businessPhones", "telephoneNumber" },
        { "officeLocation", "physicalDeliveryOfficeName" },
        { "onPremisesImmutableId", "immutableId" },
        { "externalUserStateChangeDateTime", "userStateChangedOn" },
        { "externalUserState", "userState" }
    }).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));

    /**
     * Map storing mapping of service principal attributes
     */
    public static Map<String, String> spnSimpleAttributeMapping = Arrays.stream(new String[][] { 
        { "id", "objectId" },
    }).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));

    /**
    * Method to return the respective mapping map according to the type of object being requested.
    * @param objectType - Type of the object ex : account, servicePrincipal
    * @return Appropriate mapping map, or null for other object types
    */
    private static Map<String, String> getAttributeMapping(String objectType) {
        Map<String,String> mappings = null;
        // A null objectType throws NullPointerException here.
        switch (objectType) {
            case "account":
                mappings = accSimpleAttributeMapping;
                break;
            case "servicePrincipal":
                mappings = spnSimpleAttributeMapping;
                break;
        }
        // Null for any other type, which makes the replacement leave the map unchanged.
        return mappings;
    }

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ResponseProcessor.class);
    

    /**
     * Method to process the response over a {@link HttpResponseWrapper} object and
     * return a {@link Response} object after processing.
     * @param httpResponse {@link HttpResponseWrapper} received from http calls
     * @param perfromTrasnsform - Transform flag - true → transform , false → don't
     * transform
     * @param schemaAttributes - Identity schema attributes present in target
     * @param objectType - The type of object being requested, ex - account, servicePrincipal
     * @return {@link Response} object , depending on the input values
     */
    @SuppressWarnings("unchecked")
    public static Response processResponse(HttpResponseWrapper httpResponse,
                                           boolean perfromTrasnsform,
                                           List<String> schemaAttributes,
                                           String objectType) {

        Response response = null;
        if (httpResponse != null) {
            response = new Response();
            response.setResponseCode(httpResponse.getStatus());
            Map<String, Object> parsesResponse = AzureUtils.parseJsonString(httpResponse.getResponse());
            // An empty or null parse leaves the body unset but keeps the status code, so callers
            // get a Response with no body.
            if (!Util.isEmpty(parsesResponse)) {
                response.setResponse(
                        perfromTrasnsform ? performResponseTransform(parsesResponse, objectType, schemaAttributes)
                                : parsesResponse);
            } else {
                logger.warn(() -> "Response received was either null or in unexpected format , Response : "
                        + httpResponse.getResponse());
            }
        }
        // Null only when httpResponse is null.
        return response;
    }

    /**
     * Method to perform tranform over an entire supplied response.
     * @param receivedResponse the response map received
     * @param objectType - The type of object being requested, ex - account, servicePrincipal
     * @param schemaAttributes - Supported target attribute list
     * @return Map containing the transformed response
     */
    private static Map<String, Object> performResponseTransform(Map<String, Object> receivedResponse,
                                                                String objectType,
                                                                List<String> schemaAttributes) {
        if (receivedResponse != null) {
            // A collection response wraps its objects in a "value" list, and each one is
            // transformed in place. Any other map is treated as a single object. Each list element
            // is assumed to be a map.
            if (receivedResponse.get(VALUE_TAG) != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> mapInstances = (List<Map<String, Object>>) receivedResponse.get(VALUE_TAG);
                for (Map<String, Object> mapInstance : mapInstances) {
                    perfromAttributeReplacement(mapInstance, objectType, schemaAttributes);
                }
            } else {
                perfromAttributeReplacement(receivedResponse, objectType, schemaAttributes);
            }
        }
        // The same map instance is returned, now changed in place.
        return receivedResponse;
    }

    /**
     * Method to perform attribute transformation
     * @param responseMap - Response recieved from request
     * @param objectType - The type of object being requested, ex - account, servicePrincipal
     * @param schemaAttributes - List of supported identity schema attributes
     */
    @SuppressWarnings("unchecked")
    private static void perfromAttributeReplacement(Map<String, Object> responseMap,
                                             String objectType,
                                             List<String> schemaAttributes) {
        // Iterate over a copy of the keys, because the loop adds mapped keys to responseMap;
        // walking its live key set while putting could throw ConcurrentModificationException. Keys
        // added here are not visited again.
        Set<String> keys = new HashSet<String>(responseMap.keySet());
        Map<String,String> simpleAttributeMapping = getAttributeMapping(objectType);
        // A response with no keys, or an unmapped object type, is left as received.
        if(!Util.isEmpty(keys) && simpleAttributeMapping != null) {
            for (String key : keys) {
                // Unmapped keys give a null lookup, which matches only if schemaAttributes holds
                // null. A null value is never copied. The original key stays, and the mapped name
                // is added beside it.
                if (schemaAttributes.contains(simpleAttributeMapping.get(key)) && responseMap.get(key) != null) {
                    if ("businessPhones".equals(key)) {
                        List<String> businessPhones  = (List<String>) responseMap.get(key);
                        // Only the first phone is kept, e.g. ["a", "b"] becomes "a"; an empty list
                        // maps to null.
                        responseMap.put(simpleAttributeMapping.get(key), businessPhones.size() > 0 ? businessPhones.get(0) : null);
                    } else {
                        responseMap.put(simpleAttributeMapping.get(key), responseMap.get(key));
                    }
                } else if ("identities".equalsIgnoreCase(key) && responseMap.get("creationType") != null) {
                    List<Map<String,String>> identities = (List<Map<String,String>>) responseMap.get(key);
                    List<Map<String,String>> signInNames = new ArrayList<Map<String,String>>();
                    List<Map<String,String>> userIdentities = new ArrayList<Map<String,String>>();
                    for (Map<String,String> identity : identities) {
                        // userPrincipalName sign-ins are dropped from both output lists.
                        if ("userPrincipalName".equals(identity.get("signInType"))) {
                            continue;
                        }
                        if ("federated".equals(identity.get("signInType"))) {
                            // Missing issuer or issuerAssignedId become "" because
                            // Collectors.toMap throws NullPointerException on null values.
                            Map<String,String> userIdentity = Arrays.stream(new String[][] { 
                                { "issuer", identity.get("issuer")},
                                { "issuerUserId", identity.get("issuerAssignedId") } 
                            }).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> Optional.ofNullable(valueMapper[1]).orElse("")));
                            userIdentities.add(userIdentity);
                        } else {
                            Map<String,String> signInName = Arrays.stream(new String[][] { 
                                { "type", identity.get("signInType")},
                                { "value", identity.get("issuerAssignedId") } 
                            }).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> Optional.ofNullable(valueMapper[1]).orElse("")));
                            signInNames.add(signInName);
                        }
                    }
                    // Both lists are always written, even when empty, and replace any existing
                    // values under these keys.
                    responseMap.put("signInNames", signInNames);
                    responseMap.put("userIdentities", userIdentities);
                }
            }
        }
    }
}
