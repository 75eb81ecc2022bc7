/*
 * Exposes entitlement-management access packages from Microsoft Graph as connector objects, one
 * per access-package and assignment-policy pair, and assigns or removes them for users.
 * Aggregation runs through iterate, which builds the first-page URL once, fetches a page, drops
 * hidden packages unless configured otherwise, and turns each policy into a ResourceObject whose
 * identity is the package id and policy id joined by a colon. The next-page link is held in
 * instance state between iterate calls, and getObject borrows the same fetch-and-filter path while
 * saving and restoring that link. Provisioning splits the colon identity back apart and posts
 * adminAdd or adminRemove assignment requests, where removal first looks up the delivered
 * assignment id with a filtered GET. init must run before objects are built, since it supplies the
 * identity and display attribute names read from each attribute map.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.AzureAccessPackage;
import branobex.connector.azuread.model.v1.AzureAccessPackages;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Provides mapping for all required operations on AzureAccessPackage object that exposed as "accessPackages"
 *
 */

public class AzureADAccessPackageService extends AzureBaseService{

    /**
     * Graph API version segment placed between the base URL and each resource path by getEndpoint
     * and the removal and lookup builders.
     */
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";
    /**
     * Keys selecting a URL shape in getEndpoint; only the list, single-lookup and
     * assignment-request keys have a case there, so passing any other key throws.
     */
    private static final String GET_ALL_AP = "getAllAccessPackages";
    private static final String GET_AP = "getAccessPackage";
      private static final String ASSIGN_AP = "assignAccessPackage";
     private static final String ASSIGNEMENT_REMOVE_OF_AP = "assignmentRemovalOfAccessPackage";
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AzureADAccessPackageService.class);
    private static final String ATTR_ID = "id";
    private static final String ATTR_DISPLAYNAME = "displayName";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_POLICY_DESCRIPTION = "policyDescription";
    private static final String ATTR_HIDDEN = "isHidden";
    private static final String ATTR_CATALOG = "catalog";
    private static final String ATTR_ACCESS_PACKAGES = "accessPackages";
    /**
     * Connector attribute naming the page size; its value is appended as the $top query option on
     * the first aggregation request only.
     */
    private static final String PAGE_SIZE="pageSize";
    private static final String ATTR_EXPIRATION = "expiration";
    private static final String AGGREGATE_HIDDEN_ACCESS_PACKAGES = "aggregateHiddenAccessPackages";
    /**
     * Identity format for an access package and one of its policies, e.g. package 'ap1' and policy
     * 'pol1' give 'ap1:pol1'; getObject and both provisioning builders split on the same colon.
     */
    private static final String PLACEHOLDER_ID = "%s:%s";
    /**
     * Display name format, e.g. package 'Sales' with policy 'Default' gives 'Sales [using]
     * Default'.
     */
    private static final String PLACEHOLDER_DISPLAYNAME = "%s [using] %s";
    /**
     * Expiration texts filled in by handleAfterDurationParsing from the day and hour parts of an
     * ISO-8601 duration.
     */
    private static final String PLACEHOLDER_FOR_DAYS = "Assignments expire after %s days";
    private static final String PLACEHOLDER_FOR_HOURS = "Assignments expire after %s hours";
    private static final String PLACEHOLDER_FOR_DAYS_AND_HOURS = "Assignments expire after %s days and %s hours";
    private static final String DELIMITER_FOR_ID = ":";

    /**
     * Used when no msGraphResourceBase is configured or no connector instance is given; it already
     * ends with a slash, matching the normalization applied to configured values.
     */
    String DEFAULT_BASE_URL = "https://graph.microsoft.com/";

    /**
     * Guards init so the schema and attribute names are set only by the first call.
     */
    private boolean isInited = false;
    private AzureADConnector connectorInstance = null;
    /**
     * Next-page link from the last fetch; iterate keeps paging while it is non-empty, and
     * getObject sets it aside during its own lookup.
     */
    private String _nextLink = null;
    /**
     * Raw configured page size; null or empty means no $top option is sent.
     */
    private String pageSize=null;
    /**
     * When false, packages reporting isHidden are removed from every fetched list, both in
     * aggregation and in getObject.
     */
    private boolean showHiddenAccessPackages=false;

    /**
     * Builds the service with Graph defaults and reads per-application settings from the
     * connector; with a null connector only the default base URL is set, pageSize stays null and
     * hidden packages are filtered out.
     */
    public AzureADAccessPackageService( HttpRequestExecutor requestExecutor, AzureADConnector connectorInstance) {
        super(requestExecutor);
        this.setApiVersion(DEFAULT_MSGRAPH_VERSION);
        this.setType("accessPackage");
        this.connectorInstance = connectorInstance;

        if (connectorInstance != null) {
            // Check baseURL attribute to work with different environments of MS Graph.
            String baseURL = connectorInstance.getStringAttribute("msGraphResourceBase");
            if (Util.isNotNullOrEmpty(baseURL)) {
                // A trailing slash is needed because the API version is appended directly, e.g. a
                // base ending in 'graph' would otherwise produce 'graphv1.0'.
                baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
                this.setEndpointBaseURL(baseURL);
            } else {
                this.setEndpointBaseURL(DEFAULT_BASE_URL);
            }
            // Kept as text and appended verbatim; an unset attribute leaves it null so no $top is
            // added.
            pageSize = connectorInstance.getStringAttribute(PAGE_SIZE);
            // Read only here at construction, so the setting applies for the life of this service
            // instance.
            showHiddenAccessPackages = connectorInstance.getBooleanAttribute(AGGREGATE_HIDDEN_ACCESS_PACKAGES);
        } else {
            this.setEndpointBaseURL(DEFAULT_BASE_URL);
        }
    }

    @Override
    public void init(Schema schema) {
        // Only the first schema is applied; later calls with a different schema are ignored
        // because isInited stays true.
        if (!isInited) {
            this.setSchema(schema);
            // These names pick the identity and display values out of each map built by
            // formAccessPackageMap, so the schema attributes must match keys such as id and
            // displayName for objects to get them.
            super.setNativeIdentityAttr(getSchema().getIdentityAttribute());
            super.setDisplayAttribute(getSchema().getDisplayAttribute());
            isInited = true;
        }
    }

    /**
     * Returns the objects from one fetched page per call; once a fetch leaves no next-page link
     * the activity is marked complete and the executor closed, and later calls skip fetching and
     * return an empty iterator.
     */
    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws ConnectorException, Exception {
        // Stays empty when the activity is already complete or a page yields nothing, so the
        // returned iterator may be empty.
        List<ResourceObject> azureADAccessPackagesRO = new ArrayList<>();
        try {
            if (!isActivityCompleted()) {
                logger.debug(() -> "Calling list access packages api to fetch access packages in iterate operation in " + connectorInstance.getApplication().getName() + " application.");
                // The first call gets the full list URL with expansions; later calls get only the
                // base URL, and the stored next-page link goes alongside it into the fetch.
                String endpoint = bulidEndpointURLForAggregation();
                List<AzureAccessPackage> azureADAccessPackages = getAndFilterAccessPackageResponse(endpoint);

                if(!Util.isEmpty(azureADAccessPackages) && !isActivityCompleted()) {
                    azureADAccessPackagesRO = buildAzureAccessPackageObjects(azureADAccessPackages);
                }
                //If access packages are not present in response from endpoint but the response is not last page of iteration
                if (Util.isEmpty(azureADAccessPackagesRO) && Util.isNotNullOrEmpty(_nextLink)) {
                    // Recursing fetches the next page straight away, so a page whose packages were
                    // all hidden or had no policies does not end iteration with an empty result;
                    // each recursion advances _nextLink, so it stops at the last page.
                    return (this.iterate(filter, options));
                }
                else if (Util.isNullOrEmpty(_nextLink)) {
                    logger.info(() -> "Iteration over last page is complete, aggregation process is complete.");
                    // Reached when the fetched page was the last; marking completion makes later
                    // calls return empty, and the executor is closed because no more requests
                    // follow.
                    setActivityCompleted(true);
                    requestExecutor.close();
                }
            }
        }
        catch (Exception e) {
            // Closed here as well as after the last page, since an exception ends aggregation just
            // as finishing does.
            requestExecutor.close();
            logger.error(() -> "Error occurred while aggregating AzureAD group of objectType " + getType(), e);
            throw new ConnectorException(e);
        }
        return azureADAccessPackagesRO.iterator();
    }

    /**
     * Fetches one response, records its next-page link in _nextLink as a side effect, and removes
     * hidden packages unless aggregateHiddenAccessPackages is set; for example 10 fetched packages
     * with 3 hidden leave 7. An empty list is returned without filtering.
     */
    private  List<AzureAccessPackage> getAndFilterAccessPackageResponse(String endpoint) throws Exception
    {
        AzureAccessPackages azureAccessPackages =  AzureADFunctions.getAzureAccessPackages(requestExecutor, endpoint, _nextLink);
        List<AzureAccessPackage> azureADAccessPackages = azureAccessPackages.getAccessPackages();
        // Overwritten on every fetch, including the one getObject makes, which is why getObject
        // saves and restores it.
        _nextLink = azureAccessPackages.getNextPageLink();

        if (!showHiddenAccessPackages && !Util.isEmpty(azureADAccessPackages))
        {
            int beforeFilterCount = azureADAccessPackages.size();
            logger.info(() -> beforeFilterCount + " access packages were there before filtering out hidden access packages");
            azureADAccessPackages = azureADAccessPackages.stream().filter(accessPackage -> !accessPackage.isHidden()).collect(Collectors.toList());
            int afterFilterCount = azureADAccessPackages.size();
            logger.info(() -> afterFilterCount + " access packages left after filtering out hidden access packages");
        }
        return azureADAccessPackages;
    }
    /**
     * Only the first call builds the list URL; setFirstCall(false) makes every later call return
     * the bare base URL, so paging relies on _nextLink.
     */
    private String bulidEndpointURLForAggregation() {
        String endpoint = getEndpointBaseURL();
        if (isFirstCall()) {
            setFirstCall(false);
            endpoint = getEndpoint(GET_ALL_AP, null);
            if (Util.isNotNullOrEmpty(pageSize)) {
                // Uses '&' because the list URL already opens its query string with $expand; a
                // pageSize of 50 yields '...catalog&$top=50'.
                endpoint += "&$top=" + pageSize;
            }
        }
        return endpoint;
    }

    /**
     * Produces one ResourceObject per assignment policy, so a package with two policies yields two
     * objects and a package with none yields nothing and is only logged.
     */
    private List<ResourceObject> buildAzureAccessPackageObjects(List<AzureAccessPackage> azureADAccessPackages)
    {
        List<ResourceObject> azureADAccessPackageObjects = new ArrayList<>();
        for (AzureAccessPackage accessPackage: Util.safeIterable(azureADAccessPackages))
        {
            if (!Util.isEmpty(accessPackage.getAssignmentPolicies())) {
                for(Map<String, Object> assignmentPolicy : Util.safeIterable(accessPackage.getAssignmentPolicies()))
                {
                    Map<String, Object> roMap = formAccessPackageMap(assignmentPolicy, accessPackage);
                    // Identity and display come from the map through the schema attribute names
                    // set in init, e.g. an identity attribute of id gives 'ap1:pol1'.
                    azureADAccessPackageObjects.add(new ResourceObject(Util.otos(roMap.get(this.getNativeIdentityAttr())), Util.otos(roMap.get(this.getDisplayAttribute())), this.getType(), roMap));
                }
            }else{
                logger.warn(() -> "Access package with id as " + accessPackage.getId() + " and displayName as " +
                        accessPackage.getDisplayName() + " has no assignment policy.");
            }
        }
        return azureADAccessPackageObjects;
    }

    /**
     * Builds the attribute map for one package and policy pair; package-level values such as
     * description, isHidden and catalog name are repeated in every policy's map.
     */
    private Map<String, Object> formAccessPackageMap(Map<String, Object> assignmentPolicy, AzureAccessPackage accessPackageMap)
    {
        Map<String, Object> roMap = new HashMap<>();
        roMap.put(ATTR_DESCRIPTION, accessPackageMap.getDescription());
        roMap.put(ATTR_HIDDEN, accessPackageMap.isHidden());
        // catalog is the expanded catalog object, of which only its displayName is kept; a missing
        // catalog leaves the attribute out.
        if(!Util.isEmpty(accessPackageMap.getCatalog())) {
            roMap.put(ATTR_CATALOG, accessPackageMap.getCatalog().get(ATTR_DISPLAYNAME));
        }
        // A policy description is added only when it renders as a non-empty string.
        if(!Util.isEmpty(Util.otos(assignmentPolicy.get(ATTR_DESCRIPTION)))) {
            roMap.put(ATTR_POLICY_DESCRIPTION, assignmentPolicy.get(ATTR_DESCRIPTION));
        }
        roMap.put(ATTR_ID, String.format(PLACEHOLDER_ID, accessPackageMap.getId(), assignmentPolicy.get(ATTR_ID)));
        roMap.put(ATTR_DISPLAYNAME, String.format(PLACEHOLDER_DISPLAYNAME,
                accessPackageMap.getDisplayName(), assignmentPolicy.get(ATTR_DISPLAYNAME)));
        // Expiration is added only when the policy carries a non-empty expiration map; otherwise
        // the attribute is absent rather than 'Never'.
        if (!Util.isEmpty(Util.otom(assignmentPolicy.get(ATTR_EXPIRATION)))) {
            addPolicyExpirationDetailsToMap(roMap, Util.otom(assignmentPolicy.get(ATTR_EXPIRATION)));
        }
        return roMap;
    }

    /**
     * Function to add details regarding policy expiration present in expiration object
     * @param roMap
     * @param expiration
     */
    private void addPolicyExpirationDetailsToMap(Map<String, Object> roMap, Map<String, Object> expiration)
    {
        // A missing or empty type leaves the map untouched; noExpiration gives 'Never',
        // afterDateTime copies endDateTime as text, and afterDuration turns the duration into
        // words.
        if (expiration.containsKey("type")) {
            String type = Util.otos(expiration.get("type"));
            if (Util.isNotNullOrEmpty(type)) {
                switch(type)
                {
                    case "noExpiration":
                        roMap.put(ATTR_EXPIRATION, "Never");
                        break;
                    case "afterDuration":
                        handleAfterDurationParsing(expiration, roMap);
                        break;
                    case "afterDateTime":
                        if (expiration.containsKey("endDateTime"))
                        {
                            // The end date is stored as returned, without reformatting; an absent
                            // endDateTime leaves expiration unset.
                            roMap.put(ATTR_EXPIRATION, Util.otos(expiration.get("endDateTime")));
                        }
                        break;
                    default:
                        // Unrecognized types are logged and leave expiration unset.
                        logger.info(() -> "Unknown expiration type" + type);
                        break;
                }
            }
        }
    }

    /**
     * Converts the ISO-8601 duration of the expiration object into a readable expiration text
     * @param expiration
     * @param roMap
     */
    private void handleAfterDurationParsing(Map<String, Object> expiration, Map<String, Object> roMap)
    {
        if (expiration.containsKey("duration")) {
            String duration = Util.otos(expiration.get("duration"));
            if (Util.isNotNullOrEmpty(duration)) {
                // Shapes are checked from most to least specific: 'P3DT4H' gives 'Assignments
                // expire after 3 days and 4 hours'. This branch must come first, else the
                // days-only branch would also match 'P3DT4H' and drop the hours.
                if (duration.contains("P") && duration.contains("DT") && duration.contains("H")) {
                    String days = StringUtils.substringBetween(duration, "P", "DT");
                    String hours = StringUtils.substringBetween(duration, "DT", "H");
                    roMap.put(ATTR_EXPIRATION, String.format(PLACEHOLDER_FOR_DAYS_AND_HOURS, days, hours));
                }
                else if (duration.contains("PT") && duration.contains("H")){
                    // Hours-only durations such as 'PT12H' give 'Assignments expire after 12
                    // hours'.
                    String hours = StringUtils.substringBetween(duration, "PT", "H");
                    roMap.put(ATTR_EXPIRATION, String.format(PLACEHOLDER_FOR_HOURS, hours));
                }
                else if (duration.contains("P") && duration.contains("D")){
                    // Days-only durations such as 'P30D' give 'Assignments expire after 30 days';
                    // a duration matching none of the shapes, such as 'PT30M', leaves expiration
                    // unset.
                    String days = StringUtils.substringBetween(duration, "P", "D");
                    roMap.put(ATTR_EXPIRATION, String.format(PLACEHOLDER_FOR_DAYS, days));
                }
            }
        }
    }

    /**
     * Joins base URL, API version and a resource path chosen by type. The list path expands
     * assignmentPolicies and catalog so one request returns both; the single lookup adds an id
     * filter to that same path; the assignment path targets assignmentRequests. Any other type
     * throws UnsupportedOperationException.
     */
    private String getEndpoint(String type, String objectId) {

        StringBuilder requestURL = new StringBuilder();
        requestURL.append(getEndpointBaseURL()).append(getApiVersion());
        switch (type) {
            case GET_ALL_AP:
                requestURL.append("/identityGovernance/entitlementManagement/accessPackages?$expand=assignmentPolicies,catalog");
                break;
            case GET_AP:
                // The filter is written already URL-encoded, so id 'ap1' yields
                // $filter=id%20eq%20%27ap1%27; objectId is inserted as given.
                requestURL.append("/identityGovernance/entitlementManagement/accessPackages?$expand=assignmentPolicies,catalog&$filter=id%20eq%20%27<Identity>%27".replace("<Identity>", objectId));
                break;
            case ASSIGN_AP:
                requestURL.append("/identityGovernance/entitlementManagement/assignmentRequests");
                break;
            default:
                throw new UnsupportedOperationException("Operation with type as " + type + " is not supported");
        }
        return requestURL.toString();
    }

    /**
     * Paging in this service is driven by repeated iterate calls through _nextLink, not by this
     * method.
     */
    @Override
    public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
        return null;
    }

    /**
     * Returns a Azure Access Package resource object
     * @param identity Native Identity Constructed by concatenating the access package ID and the Assignment policy ID with a colon" access package ID: assignment policy ID "
     * @param options
     * @return
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

        // A null identity throws NullPointerException on this line, which the catch below wraps in
        // a ConnectorException.
        try {
            if (identity.contains(":"))
            {
                // Splits 'ap1:pol1' into package 'ap1' and policy 'pol1'; an identity like 'ap1:'
                // splits into one element, so reading the policy index throws and ends up wrapped
                // as a ConnectorException.
                String[] objectIds = identity.split(":");
                String accessPackageId = objectIds[0];
                String policyId = objectIds[1];
                    // Catches identities with an empty side such as ':pol1', which split leaves
                    // with an empty first element.
                    if (Util.isEmpty(accessPackageId) || Util.isEmpty(policyId))
                    {
                        logger.error(() -> "Either Access Package ID or Assignment policy ID is null");
                        throw new ConnectorException("Get object failed, either Access Package ID or Assignment policy ID is null or empty");
                    }

                    String endpoint = getEndpoint(GET_AP, accessPackageId);
                    // This shares the hidden-package filter with aggregation. With hidden packages
                    // excluded, looking up a hidden package ends in ObjectNotFoundException.
                    // The aggregation's next-page link is set aside so this lookup uses its own
                    // endpoint, and it is put back afterwards.
                    String aggregationNextLink = _nextLink;
                    _nextLink = null;
                    List<AzureAccessPackage> azureAccessPackages;
                    try {
                        azureAccessPackages = getAndFilterAccessPackageResponse(endpoint);
                    } finally {
                        // Runs on failure too, so an exception from the lookup still leaves
                        // aggregation paging where it was.
                        _nextLink = aggregationNextLink;
                    }

                    if (Util.isEmpty(azureAccessPackages)) {
                        logger.warn(() -> "No access package found with id as " + identity);
                        throw new ObjectNotFoundException("No access package found with id as  " + identity + ". ");
                    } else if (azureAccessPackages.size() > 1) {
                        logger.error(() -> "More than one access packages found with native id as  " + identity);
                        throw new ConnectorException("More than one access packages found with native id as  " + identity);
                    } else {
                        AzureAccessPackage azureAccessPackage = azureAccessPackages.get(0);

                        // A package without policies cannot match a policy id, so null is returned
                        // rather than an exception.
                        if (Util.isEmpty(azureAccessPackage.getAssignmentPolicies())) {
                            return null;
                        }

                        for (Map<String, Object> assignmentPolicy : Util.safeIterable(azureAccessPackage.getAssignmentPolicies())) {
                            // Policy ids are compared ignoring case; when no policy matches, the
                            // loop ends and null is returned below.
                            if (policyId.equalsIgnoreCase(Util.otos(assignmentPolicy.get(ATTR_ID)))) {
                                Map<String, Object> roMap = formAccessPackageMap(assignmentPolicy, azureAccessPackage);
                                return new ResourceObject(Util.otos(roMap.get(this.getNativeIdentityAttr())), Util.otos(roMap.get(this.getDisplayAttribute())), this.getType(), roMap);
                            }
                        }
                        return null;
                    }
            }else{
                    // Identities without a colon cannot name a policy and are rejected.
                    throw new ConnectorException("Invalid native ID for object type: " + this.getType());
                }
        }
        catch (Exception ex) {
            // Not-found and connector exceptions are rethrown unchanged after logging; any other
            // exception becomes a ConnectorException built from its message.
            if(ex instanceof ObjectNotFoundException) {
                logger.error(()-> "Get operation failed for access package object with native id :: " + identity + " with exception ", ex);
                throw (ObjectNotFoundException)ex;
            }
            else if(ex instanceof ConnectorException) {
                logger.error(() -> "Get operation failed for access package object with native id :: " + identity);
                throw (ConnectorException)ex;
            }
            else
            {
                throw new ConnectorException(ex.getMessage());
            }
        }
    }

    /**
     * Method to perform account provisioning operation without nativeId in params
     * @param abstractRequest
     * @return
     * @throws ConnectorException
     * @throws GeneralException
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest) throws ConnectorException, GeneralException {
        // With a null native id, Create fails its nativeId check and Modify on an account request
        // fails inside the handler's validation, so both end in InvalidRequestException.
        return provision(abstractRequest, null);
    }

    /**
     * Method to perform account provisioning operation with nativeId as parameter
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest, String nativeId) throws ConnectorException, GeneralException {
        // Only account requests with Create or Modify reach the handler; results are recorded on
        // each attribute request, and the method returns whatever result the plan request already
        // holds.
        if (abstractRequest == null) {
            throw new InvalidRequestException("Null request in provisioning plan.");
        }else {
           switch (abstractRequest.getOp()) {
               case Create: {
                   // Create needs a native id here, while Modify leaves that check to the
                   // handler's validation, which also rejects a missing id.
                   if (abstractRequest instanceof ProvisioningPlan.AccountRequest && Util.isNotNullOrEmpty(nativeId)) {
                      handleEntitlementProvisioningToAccount(abstractRequest, nativeId);
                   }
                   else {
                       logger.error(() -> "Operation : " + abstractRequest.getOp() + " ,can not be performed for Access Package group objects. " +
                             "Only Assignment and Removal to user is supported for Access Packages.");
                       throw new InvalidRequestException("Operation not supported for entitlement provisioning. Operation : " + abstractRequest.getOp() +
                               ", can not be performed for Access Package group objects. Only Assignment and Removal to user is supported For Access Packages.");
                       }
                   }
                   break;
               case Modify: {
                    if (abstractRequest instanceof ProvisioningPlan.AccountRequest) {
                        handleEntitlementProvisioningToAccount(abstractRequest, nativeId);
                    } else {
                        logger.error(() -> "Operation : " + abstractRequest.getOp() + " ,can not be performed for Access Package group objects. " +
                                "Only Assignment and Removal to user is supported for Access Packages.");
                        throw new InvalidRequestException("Operation not supported for entitlement provisioning. Operation : " + abstractRequest.getOp() +
                                ", can not be performed for Access Package group objects. Only Assignment and Removal to user is supported For Access Packages.");
                    }
                    break;
               }
               // Any operation other than Create and Modify is refused.
               default: {
                    logger.error(() -> "Operation not supported for entitlement provisioning. Operation : " + abstractRequest.getOp() + " ,can not be performed for Azure Access Packages");
                    throw new InvalidRequestException("Operation not supported for entitlement provisioning. Operation : " + abstractRequest.getOp() + " ,can not be performed for Azure Access Packages");
               }
           }
        }
        return abstractRequest.getResult();
    }

    /**
     * Assigns or removes the requested access packages for the given user and records the result on each request
     * @param abstractRequest
     * @param nativeId
     * @throws ConnectorException
     */
    protected void handleEntitlementProvisioningToAccount(ProvisioningPlan.AbstractRequest abstractRequest, final String nativeId) throws ConnectorException {

        // Requires a request, a native id and at least one attribute request; failing any of these
        // throws InvalidRequestException with a message naming the cause.
        if(null != abstractRequest && !Util.isNullOrEmpty(nativeId) && (!Util.isEmpty(abstractRequest.getAttributeRequests()))) {
             // get access package assignment requests
            List<ProvisioningPlan.AttributeRequest> accessPackageList = fetchAccessPackageAssignmentAttributeRequests(abstractRequest);
            // Each access-package attribute request gets its own ProvisioningResult, so a failure
            // in one does not stop the others; within one request the first failing id skips the
            // ids after it.
            for (ProvisioningPlan.AttributeRequest entitlementRequest : Util.safeIterable(accessPackageList)) {
                ProvisioningResult result = new ProvisioningResult();
                try {
                    // The value may hold several 'package:policy' ids, each sent as its own HTTP
                    // request.
                    List<String> accessPackageIdList = Util.otol(entitlementRequest.getValue());
                    ProvisioningPlan.Operation operation = entitlementRequest.getOp();
                    if (operation == null) {
                        // A request without an operation is rejected, and the catch below records
                        // it as failed.
                        logger.warn(() -> "Invalid Request: operation not supported for requests starting with : " + accessPackageIdList.get(0));
                        throw new InvalidRequestException("Invalid Request: operation not supported for request : " + accessPackageIdList.get(0));
                    }

                    for (String accessPackageDefinitionId : Util.safeIterable(accessPackageIdList)) {
                        // Starts as the bare base URL; Add replaces it with the
                        // assignment-requests URL, while the removal builder only validates it and
                        // constructs its own URL.
                        StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
                        HttpRequest<?> httpRequest = null;
                        switch (operation) {
                            case Add:
                                endpoint = new StringBuilder(getEndpoint(ASSIGN_AP, null));
                                httpRequest = createHTTPRequestForAddEntitlement(nativeId, accessPackageDefinitionId, endpoint.toString());
                                break;
                            case Remove:
                                httpRequest = createHTTPRequestForRemoveEntitlement(nativeId, accessPackageDefinitionId, endpoint.toString());
                                break;
                            default:
                                logger.error(() -> "Operation not supported for entitlement provisioning. Operation : " + operation + ", not performed while provisioning Azure Access Packages for user : " + nativeId);
                                throw new Exception("Operation not supported for entitlement provisioning. Operation : " + operation + ", not performed while provisioning Azure Access Packages for user : " + nativeId);
                        }

                        if(httpRequest != null)
                         {
                            // Each success marks the shared result as committed; a later failure
                            // for the same attribute request overwrites it as failed.
                            HttpResponse<HashMap> response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

                            // A null response or a non-success status aborts the remaining ids of
                            // this attribute request through the catch below.
                            if (null != response && response.isSuccessful()) {
                                result.setStatus("committed");
                                entitlementRequest.setResult(result);
                            } else {
                                throw new Exception("Error occurred while accessPackage assignment :: " + AzureADFunctions.getErrorMessage(response));
                            }
                        }
                    }

                } catch (Exception e) {
                    // Failures are recorded on the attribute request instead of propagating, so
                    // this method does not throw for per-package errors.
                    logger.error(() -> "Failure occurred during access package assignment :: " + e.getMessage(), e);
                    result.setStatus("failed");
                    result.addError("Failure occurred during access package assignment :: " + e.getMessage());
                    entitlementRequest.setResult(result);
                }
            }
         }else{
                logger.error(() -> "Invalid request received for account modification");
                // Example: nativeId 'u1' with no attribute requests gives the message ending ' ::
                // for user :: u1 :: received empty attribute requests'.
                StringBuilder errorBuilder = new StringBuilder();
                if (Util.isNullOrEmpty(nativeId)){
                    errorBuilder.append(" :: nativeId not received");
                } else{
                    errorBuilder.append(" :: for user :: ").append(nativeId);
                }

                if (null == abstractRequest) {
                    errorBuilder.append(" :: received null request");
                }
                else if (Util.isEmpty(abstractRequest.getAttributeRequests())){
                    errorBuilder.append(" :: received empty attribute requests");
                }

                throw new InvalidRequestException("Invalid request received for provisioning :: " + errorBuilder);
            }


    }

    /**
     * Function to create HTTP request for assignment of an access package to a user
     * @param principalId
     * @param accessPackageDefinitionId
     * @param endpoint
     */
    protected HttpRequest<?> createHTTPRequestForAddEntitlement(String principalId, String accessPackageDefinitionId, String endpoint)
    throws Exception {
        // The identity 'ap1:pol1' splits into package 'ap1' and policy 'pol1', mirroring the colon
        // join used during aggregation.
        validateRequestForAccessPackageAddAndRemoval(principalId, accessPackageDefinitionId, endpoint);
        String[] accessPackageDefinitionIdArray = accessPackageDefinitionId.split(DELIMITER_FOR_ID);
        String accessPackageId = accessPackageDefinitionIdArray[0];
        String policyId = accessPackageDefinitionIdArray[1];

        final String REQUEST_TYPE = "requestType";
        final String ASSIGNMENT = "assignment";
        final String TARGET_ID = "targetId";
        final String ASSIGNMENT_POLICY_ID = "assignmentPolicyId";
        final String ACCESS_PACKAGE_ID = "accessPackageId";

        // The body holds requestType adminAdd and an assignment map carrying the user's native id
        // as targetId together with the policy and package ids.
        Map<String, Object> accessPackageToAssignUserBody = new HashMap<>();
        Map<String, Object> accessPackage = new HashMap<>();

        accessPackage.put(TARGET_ID, principalId);
        accessPackage.put(ASSIGNMENT_POLICY_ID, policyId);
        accessPackage.put(ACCESS_PACKAGE_ID, accessPackageId);
        accessPackageToAssignUserBody.put(REQUEST_TYPE, "adminAdd");
        accessPackageToAssignUserBody.put(ASSIGNMENT, accessPackage);
        HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpoint, accessPackageToAssignUserBody);
        return httpRequest;
    }

    /**
     * Returns the attribute requests of the given request that target access packages
     * @param abstractRequest
     */
    protected List<ProvisioningPlan.AttributeRequest> fetchAccessPackageAssignmentAttributeRequests(ProvisioningPlan.AbstractRequest abstractRequest)
    {
        // Null yields an empty list; a non-null request must have a non-null attribute request
        // list, which the handler checks before calling.
        if(null == abstractRequest)
        {
            return Collections.emptyList();
        }
        List<ProvisioningPlan.AttributeRequest> accessPackageList = new ArrayList<>();
        for (ProvisioningPlan.AttributeRequest request: abstractRequest.getAttributeRequests()){
            // Matches the attribute name accessPackages ignoring case; other attributes in the
            // same request are left untouched.
            if (ATTR_ACCESS_PACKAGES.equalsIgnoreCase(request.getName())) {
                accessPackageList.add(request);
            }
        }
        return accessPackageList;
    }

    /**
     * Function to create HTTP request for removal of entitlements
     * @param nativeId
     * @param accessPackageDefinitionId
     * @param url
     * @return
     */
    protected HttpRequest<?> createHTTPRequestForRemoveEntitlement(String nativeId, String accessPackageDefinitionId, String url) throws Exception {
        // Removal needs the existing assignment's id, so the ids are split and a GET lookup runs
        // before the removal request is built; the passed url only goes through validation.
        validateRequestForAccessPackageAddAndRemoval(nativeId, accessPackageDefinitionId, url);
        String[] accessPackageDefinitionIdArray = accessPackageDefinitionId.split(DELIMITER_FOR_ID);
        String accessPackageId = accessPackageDefinitionIdArray[0];
        String policyId = accessPackageDefinitionIdArray[1];
        String accessPackageAssignmentID = fetchAccessPackageAssignmentID(nativeId, accessPackageId, policyId);

        // An empty id from the lookup stops the removal; lookup failures themselves throw from
        // fetchAccessPackageAssignmentID.
        if (Util.isNullOrEmpty(accessPackageAssignmentID)) {
            throw new Exception("Could not find AccessPackage Assignment Id for user : " + nativeId + ", and AccessPackage Assignment Id " + accessPackageAssignmentID);
        } else {
            String loggingAccessPackageAssignmentId = accessPackageAssignmentID;
            logger.info(() -> "Performing entitlement removal for user : " + nativeId + ", with accessPackage assignment id : " + loggingAccessPackageAssignmentId);
        }

        final String REQUEST_TYPE = "requestType";
        final String ASSIGNMENT = "assignment";
        final String ID = "id";

        Map<String, Object> accessPackageToUserRemovalBody = new HashMap<>();
        Map<String, Object> accessPackage = new HashMap<>();

        accessPackage.put(ID, accessPackageAssignmentID);
        // Removal posts to the same assignmentRequests path as assignment, but with requestType
        // adminRemove and only the assignment id.
        accessPackageToUserRemovalBody.put(REQUEST_TYPE, "adminRemove");
        accessPackageToUserRemovalBody.put(ASSIGNMENT, accessPackage);

        StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
        endpoint.append(getApiVersion()).append("/identityGovernance/entitlementManagement/assignmentRequests");

        HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpoint.toString(), accessPackageToUserRemovalBody);
        return httpRequest;
    }

    /**
     * Function used to fetch accessPackageAssignment id for particular user for a given accessPackageDefinition id
     * @param nativeId
     * @param accessPackageId
     * @param policyId
     * @return
     * @throws Exception
     */
    protected String fetchAccessPackageAssignmentID(String nativeId, String accessPackageId, String policyId) throws Exception {
        // Queries assignments filtered by delivered state, package, policy and user, and returns
        // the id of the single match.
        HttpResponse<HashMap> response = null;
        String error = "";
        final String ID = "id";
        final String VALUE = "value";
        final String accessPackageIdForAssignmentId = accessPackageId;
        final String policyIdForAssignmentId = policyId;
        StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
        // Reads from the assignments collection, not assignmentRequests, since it needs an
        // existing assignment.
        endpoint.append(getApiVersion()).append("/identityGovernance/entitlementManagement/assignments");

        HttpRequest<?> httpRequest = createHTTPRequestForGettingAssignmentId(nativeId, accessPackageId, policyId, endpoint.toString());
        response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        if (null != response && response.isSuccessful() && !Util.isEmpty(response.getResponse()) && response.getResponse().containsKey(VALUE))
        {
             List<Map<String, Object>> responseValue = (List<Map<String, Object>>) response.getResponse().get(VALUE);
             // Together these require exactly one entry; zero or several matches throw, so removal
             // always targets a single assignment.
             if (!Util.isEmpty(responseValue) && responseValue.size() <= 1) {
                 Map<String, Object> assignmentEntry = responseValue.get(0);
                 return Util.otos(assignmentEntry.get(ID));
             } else {
                 throw new Exception("Invalid response received while fetching the accessPackageAssignment id for user: " + nativeId + " and accessPackageDefinitionId : " + accessPackageId + ":" + policyIdForAssignmentId + ", the search either returned empty or more that 1 values were returned by the filter.");
             }
        }else {
            // A failed call uses the error text from AzureADFunctions.getErrorMessage, while a
            // null response gets a fixed message.
            if (null != response && !response.isSuccessful()) {
                error = AzureADFunctions.getErrorMessage(response);
            } else {
                // Reached for a null response, or a successful one with no value list.
                error = "Received empty response from source. Failed to get requested value.";
            }
            throw new Exception("Failed to find accessPackageAssignmentId for user : " + nativeId + " and accessPackage : " + accessPackageIdForAssignmentId +":"+ policyIdForAssignmentId +" Error occurred is :: " + error);
        }
    }

    /**
     * function used to create HTTP Request object
     * @param nativeId
     * @param accessPackageId
     * @param policyId
     * @param endpoint
     * @return
     */
    protected HttpRequest<?> createHTTPRequestForGettingAssignmentId(String nativeId, String accessPackageId, String policyId, String endpoint) throws Exception
    {
        // All four inputs must be non-empty, as each is placed in the filter or forms the base of
        // the URL.
        if(Util.isNullOrEmpty(nativeId) || Util.isNullOrEmpty(accessPackageId) || Util.isNullOrEmpty(policyId) || Util.isNullOrEmpty(endpoint))
        {
            throw new InvalidRequestException("Invalid Request in Provisioning Plan. Possibility is wrong format : for access package definition.");
        }

        final String accessPackageIdForAssignmentId = accessPackageId;
        final String policyIdForAssignmentId = policyId;

        StringBuilder endpointBuilder = new StringBuilder(endpoint);
        endpointBuilder.append("?").append("$filter=");
        StringBuilder requestURL = new StringBuilder();
        // single quotes are doubled so the values stay inside their OData string literals
        requestURL.append("state eq 'delivered' and accessPackage/id eq '<AccessPackageId>' and assignmentPolicy/id eq '<PolicyId>' and target/objectid eq '<TargetId>'"
        .replace("<AccessPackageId>", accessPackageIdForAssignmentId.replace("'", "''")).replace("<PolicyId>", policyIdForAssignmentId.replace("'", "''"))
                .replace("<TargetId>", nativeId.replace("'", "''")));

        // The whole filter is form-encoded, so spaces become '+', quotes %27 and slashes %2F; the
        // text state eq 'delivered' becomes state+eq+%27delivered%27.
        endpointBuilder.append(URLEncoder.encode(requestURL.toString(), StandardCharsets.UTF_8.toString()));
        // A GET without a body; fetchAccessPackageAssignmentID runs it through
        // executeRequestWithRetry.
        HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpointBuilder.toString());
        return httpRequest;
    }

    /**
     * Function used to validate Request for Access Package Add And Removal
     * @param nativeId
     * @param accessPackageDefinitionId
     * @param url
     * @throws InvalidRequestException
     */
    protected void validateRequestForAccessPackageAddAndRemoval(final String nativeId, final String accessPackageDefinitionId, final String url)
            throws InvalidRequestException {
        // Rejects empty values and any definition id lacking the colon that separates package and
        // policy ids, before either builder splits it.
        if (Util.isNullOrEmpty(nativeId) || Util.isNullOrEmpty(accessPackageDefinitionId) || Util.isNullOrEmpty(url) || !accessPackageDefinitionId.contains(":")) {
            throw new InvalidRequestException("Invalid Request in Provisioning Plan. Possibility is wrong format : for access package definition.");
        }
    }
}
