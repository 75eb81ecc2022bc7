/*
 * Reads and changes user records through the systemusers OData resource, whose URL is the base URL
 * plus the formatted RESOURCE_ENDPOINT. validateConfiguration fetches one user as a connection
 * test, and iterate hands a paging iterator an endpoint that inlines role and team ids. getObject
 * fetches one user, and populateResourceObject follows nextLink pages to gather that user's full
 * role and team lists. modify sends securityRoles and teams changes to provisionEntitlement, and
 * changeAccountStatus PATCHes isdisabled before calling modify; create and delete always throw.
 * The schema must be set with setSchema before populateResourceObject reads it, and close() runs
 * in a finally block after validateConfiguration, getObject, modify and changeAccountStatus.
 */
package branobex.connector.crm.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.crm.CRMPagingIterator;
import branobex.connector.crm.model.AggregationResponse;
import branobex.connector.dynamics365.DynamicsConstants;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * This class contains the functionality which will be executed in case the application supports the Account features.
 */
public class AccountService extends AbstractCRMService {

    /**
     * Logger instance.
     */
    private static ConnectorLogger LOGGER = ConnectorLogger.getLogger(AccountService.class);

    /**
     * Resource path appended to the base URL.
     */
    static final String RESOURCE_ENDPOINT = "/api/data/%s/systemusers";

    /**
     * Constructs Account service, which performs all account operations.
     *
     * @param envBaseUrl       environment base url
     * @param tokenManager     access token manager
     * @param connAttributes   connector attributes
     */
    public AccountService(String envBaseUrl, AccessTokenManager tokenManager, Attributes<String, Object> connAttributes) {
        super(envBaseUrl, tokenManager, connAttributes);
    }

    /**
     * Validates the configuration by fetching a single user.
     */
    public void validateConfiguration() throws Exception {
        // The URL has the form base + "/api/data/<version>/systemusers?$top=1", so the test asks
        // for at most one user instead of a full page.
        final HttpRequest httpRequest = new HttpRequest(DynamicsConstants.HttpMethod.GET.name(),
                getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "?$top=1",
                null,null, true);
        // executeRequestWithRetry repeats the GET for status codes in RETRYABLE_CODES, with the
        // retry count capped at 3.
        httpRequest.setRetryCodes(DynamicsConstants.RETRYABLE_CODES);
        httpRequest.setMaxRetryCount(3);

        try {
            HttpResponse httpResponse = getExecutor().executeRequestWithRetry(httpRequest, AggregationResponse.class);
            // A successful status is not enough to pass: a 2xx reply whose object list is empty is
            // also treated as a failed test.
            if (!httpResponse.isSuccessful() || Util.isEmpty(((AggregationResponse) httpResponse.getResponse()).getObjectsList())) {
                StringBuilder errorMsg = new StringBuilder();
                // Picks the message: a successful reply here means only that no user came back,
                // while an HTTP error carries the service's own error text.
                if (httpResponse.isSuccessful())
                {
                    LOGGER.error(()-> "Test connection failed : no user received in response.");
                    errorMsg.append("Test connection failed : Unable to fetch resources.");
                }
                else
                {
                    LOGGER.error(()-> "Test connection failed : " + Dynamics365Util.getErrorMessage(httpResponse));
                    errorMsg.append("Test connection failed : ").append(Dynamics365Util.getErrorMessage(httpResponse));
                }
                throw new ConnectorException(errorMsg.toString(), null, null);
            }
            LOGGER.info(()-> "Test connection successful, validated token and received a user.");
        } finally {
            // Runs whether the test passes or throws, so the executor is closed on both paths.
            close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CRMPagingIterator iterate(Schema schema, int pageSize) throws ConnectorException {
        // Stores the schema so that populateResourceObject can read the entitlement attribute
        // names and the display attribute while pages are turned into objects.
        setSchema(schema);

        // The iterator receives this service, the shared executor and the page size; init then
        // starts it on the endpoint built below.
        CRMPagingIterator usersIterator = new CRMPagingIterator(schema, this, getExecutor(), pageSize);
        String endPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion());

        // fetch resources with the teammembership_association and systemuserroles_association
        endPoint += "?$expand=systemuserroles_association($select=roleid),teammembership_association($select=teamid)";
        // Through $expand, each user's roleid and teamid values come inline with the user, so
        // memberships need no extra request unless the service pages them with a nextLink.
        usersIterator.init(endPoint);
        return usersIterator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceObject getObject(Schema schema, String id) throws ConnectorException {
        // Set before the request because populateResourceObject, called at the end, depends on
        // getSchema().
        setSchema(schema);

        //generate endpoint url, append resource id to get the resource
        LOGGER.info(()-> "Fetching Team with id " + id);
        // fetch resources with the teammembership_association and systemuserroles_association
        String endPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "(" + id + ")"
                + "?$expand=systemuserroles_association($select=roleid),teammembership_association($select=teamid)";
        // The Prefer header asks the service to return formatted-value annotations next to the raw
        // attribute values.
        Map<String, String> headers = new HashMap<>();
        headers.put("Prefer","odata.include-annotations=OData.Community.Display.V1.FormattedValue");

        final HttpRequest httpRequest = new HttpRequest(DynamicsConstants.HttpMethod.GET.name(), endPoint, null, headers, true);
        LOGGER.debug(()-> "Fetching data from the endpoint : " + endPoint);
        try {
            HttpResponse httpResponse;
            try {
                // Unlike validateConfiguration, this is a single attempt with no retry codes; any
                // exception it throws is logged and wrapped in a ConnectorException.
                httpResponse = getExecutor().executeRequest(httpRequest, Map.class);
            } catch (Exception e) {
                LOGGER.error(()-> "Get account failed for " + id + " : " + e.getMessage(), e);
                throw new ConnectorException("Get account failed for " + id + " : " + e.getMessage(), e);
            }
            if (!httpResponse.isSuccessful()) {
                // A 404 becomes ObjectNotFoundException so callers can tell a missing user from
                // other failures; every other non-success status becomes a ConnectorException with
                // the service's error text.
                if (404 == httpResponse.getResponseCode())
                    throw new ObjectNotFoundException("account with id ["+id+"] does not exist.");
                LOGGER.error(()-> "Get account failed for " + id + " : " + Dynamics365Util.getErrorMessage(httpResponse));
                throw new ConnectorException("Get account failed for " + id + " : " + Dynamics365Util.getErrorMessage(httpResponse));
            }

            // The body was parsed as a Map, so it is cast to the attribute map that
            // populateResourceObject expects.
            return populateResourceObject((Map<String, Object>) httpResponse.getResponse());
        } finally {
            close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceObject populateResourceObject(Map<String, Object> obj) {
        // The base class builds the object from the raw attributes; this override then adds
        // entitlement lists, the display name and the disabled flag.
        ResourceObject ro = super.populateResourceObject(obj);

        // Security roles are gathered only when the schema lists securityRoles as an entitlement;
        // otherwise the expanded role data is ignored.
        if (Util.nullSafeContains(getSchema().getEntitlementAttributeNames(), "securityRoles")) {
            LOGGER.debug(()-> "Fetching Security roles assigned to account " + ro.getIdentity());

            List<Map<String, Object>> roles = (List<Map<String, Object>>) Util.getValueFromMap(obj, "systemuserroles_association");
            // A nextLink is kept only if it is non-empty and contains "skiptoken"; any other value
            // becomes null, so the paging loop below does not run.
            String nextLink = Util.isNotNullOrEmpty(Util.getString(obj, "systemuserroles_association@odata.nextLink")) &&
                    Util.getString(obj, "systemuserroles_association@odata.nextLink").contains("skiptoken") ?
                    Util.getString(obj, "systemuserroles_association@odata.nextLink") : null;
            // Counted across the whole loop and never reset, so failures on different pages add
            // up.
            int failedAttempts = 0;

            // Trace: if every fetch fails, failures 1 to 3 each restart from the first association
            // page, and the fourth (failedAttempts reaching 4) throws IllegalStateException.
            while (Util.isNotNullOrEmpty(nextLink)) {
                final HttpRequest httpRequest = new HttpRequest(DynamicsConstants.HttpMethod.GET.name(), nextLink, null, null,
                        true);

                HttpResponse httpResponse = null;
                try {
                    httpResponse = getExecutor().executeRequest(httpRequest, AggregationResponse.class);
                } catch (Exception e) {
                    // The exception is swallowed after logging, which leaves httpResponse null so
                    // the else branch counts it as a failed attempt.
                    LOGGER.warn(()-> "Failed to get next page of memberships for " + ro.getIdentity() + " : " + e.getMessage(), e);
                }
                if (null != httpResponse && httpResponse.isSuccessful()) {
                    roles.addAll(((AggregationResponse) httpResponse.getResponse()).getObjectsList());
                    // An empty or null next-page link ends the loop; otherwise the next iteration
                    // fetches that page.
                    nextLink = ((AggregationResponse) httpResponse.getResponse()).getNextPageLink();
                } else {
                    if (++failedAttempts > 3)
                        throw new IllegalStateException("Failed to get security roles for " + ro.getIdentity());
                    // The retry does not reuse the failed link: it restarts from the first page of
                    // the user's role association, selecting only roleid.
                    String endPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "(" + ro.getIdentity() + ")/systemuserroles_association?$select=roleid";
                    nextLink = endPoint;
                    LOGGER.info(()-> "Retrying to get memberships for " + ro.getIdentity());
                }
            }

            // A restart fetches pages that were already added to roles, so the set removes
            // repeated ids, e.g. roleids [a, b, a] give two entries, in no fixed order.
            Set<String> memberShips = new HashSet<>();

            for (Map<String, Object> role : Util.safeIterable(roles))
                memberShips.add(Util.getString(role, "roleid"));

            // Stored as a list of distinct role ids under the securityRoles attribute.
            ro.put("securityRoles", new ArrayList<>(memberShips));
        }

        // Team memberships follow the same paging, retry and de-duplication rules as security
        // roles, but use teammembership_association and teamid.
        if (Util.nullSafeContains(getSchema().getEntitlementAttributeNames(), "teams")) {
            LOGGER.debug(()-> "Fetching teams assigned to account " + ro.getIdentity());
            List<Map<String, Object>> teams = (List<Map<String, Object>>) Util.getValueFromMap(obj, "teammembership_association");
            String nextLink = Util.isNotNullOrEmpty(Util.getString(obj, "teammembership_association@odata.nextLink")) &&
                    Util.getString(obj, "teammembership_association@odata.nextLink").contains("skiptoken") ?
                    Util.getString(obj, "teammembership_association@odata.nextLink") : null;
            int failedAttempts = 0;

            while (Util.isNotNullOrEmpty(nextLink)) {
                final HttpRequest httpRequest = new HttpRequest(DynamicsConstants.HttpMethod.GET.name(), nextLink, null, null,
                        true);

                HttpResponse httpResponse = null;
                try {
                    httpResponse = getExecutor().executeRequest(httpRequest, AggregationResponse.class);
                } catch (Exception e) {
                    LOGGER.warn(()-> "Failed to get next page of memberships for " + ro.getIdentity() + " : " + e.getMessage(), e);
                }
                if (null != httpResponse && httpResponse.isSuccessful()) {
                    teams.addAll(((AggregationResponse) httpResponse.getResponse()).getObjectsList());
                    nextLink = ((AggregationResponse) httpResponse.getResponse()).getNextPageLink();
                } else {
                    // After more than 3 failed team page fetches the whole object build fails with
                    // IllegalStateException.
                    if (++failedAttempts > 3)
                        throw new IllegalStateException("Failed to get teams for " + ro.getIdentity());
                    // The retry restarts from the first page of the user's team association,
                    // selecting only teamid.
                    String endPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "(" + ro.getIdentity() + ")/teammembership_association?$select=teamid";
                    nextLink = endPoint;
                    LOGGER.info(()-> "Retrying to get memberships for " + ro.getIdentity());
                }
            }

            // Repeated team ids from restarted pages collapse here before being stored under
            // teams.
            Set<String> memberShips = new HashSet<>();
            for (Map<String, Object> team : Util.safeIterable(teams))
                memberShips.add(Util.getString(team, "teamid"));

            ro.put("teams", new ArrayList<>(memberShips));
        }

        // The display name is read from the object under the key returned by getInternalOrName for
        // the schema's display attribute; if that attribute has no definition, no display name is
        // set.
        AttributeDefinition displayAttrDef = getSchema().getAttributeDefinition(getSchema().getDisplayAttribute());
        if (null != displayAttrDef)
            ro.setDisplayName(Util.otos(ro.get(displayAttrDef.getInternalOrName())));

        // The service's isdisabled value is copied to the IIQDisabled attribute.
        ro.setAttribute("IIQDisabled", Util.getBoolean(obj,"isdisabled"));

        return ro;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modify(ProvisioningPlan.AbstractRequest request) throws ConnectorException {
        try {
            // Each attribute request gets its own result, so one failing attribute does not stop
            // the others.
            for (ProvisioningPlan.AttributeRequest attributeRequest : Util.safeIterable(request.getAttributeRequests())) {
                ProvisioningResult result = new ProvisioningResult();

                switch (attributeRequest.getName()) {
                    case "securityRoles":
                        // The %s stays unformatted in this template; provisionEntitlement receives
                        // it together with the values and the operation.
                        String securityRoleEndPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion())
                                + "(" + request.getNativeIdentity() + ")/systemuserroles_association%s/$ref";
                        // Util.otol turns the request value, single or multiple, into a list
                        // before it is passed on.
                        result = provisionEntitlement(securityRoleEndPoint, Util.otol(attributeRequest.getValue()), attributeRequest.getOp(),
                                "securityRole");
                        break;
                    case "teams":
                        String teamEndPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion())
                                + "(" + request.getNativeIdentity() + ")/teammembership_association%s/$ref";
                        result = provisionEntitlement(teamEndPoint, Util.otol(attributeRequest.getValue()), attributeRequest.getOp(),
                                "team");
                        break;
                    default:
                        // Any attribute other than securityRoles or teams is marked failed without
                        // a request being sent.
                        result.addError("Modification of user properties is possible only through Azure Active Directory.");
                        result.setStatus("failed");
                        break;
                }
                attributeRequest.setResult(result);
            }

            // The request as a whole is always marked committed, even when some attribute results
            // are failed; those results hold the details.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("committed");
            request.setResult(result);
        } finally {
            close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeAccountStatus(ProvisioningPlan.AbstractRequest request, boolean status) throws ConnectorException {
        try {
            // Addresses a single user by its native identity, e.g. base +
            // "/api/data/<version>/systemusers(<id>)".
            String endPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "(" + request.getNativeIdentity() + ")";
            Map<String, Object> body = new HashMap<>();
            // Writes the flag as given, so status true sets isdisabled to true, which the log
            // below reports as disabled.
            body.put("isdisabled", status);

            final HttpRequest httpRequest = new HttpRequest(DynamicsConstants.HttpMethod.PATCH.name(), endPoint, body, null,
                    false);
            httpRequest.setRetryCodes(DynamicsConstants.RETRYABLE_CODES);
            httpRequest.setMaxRetryCount(3);
            // The PATCH is retried for RETRYABLE_CODES, at most 3 times, like the connection test.
            HttpResponse httpResponse = getExecutor().executeRequestWithRetry(httpRequest, Map.class);
            if (!httpResponse.isSuccessful()) {
                LOGGER.error(()-> "Account status change failed for " + request.getNativeIdentity() + " : " + Dynamics365Util.getErrorMessage(httpResponse));
                throw new ConnectorException("Account status change failed : " + Dynamics365Util.getErrorMessage(httpResponse));
            }
            LOGGER.info(()-> "Account status changed to : " + (status ? "disabled" : "enabled"));
            // Once the status change succeeds, any attribute requests in the same request are
            // applied, and modify sets the request result to committed.
            modify(request);
        } catch (Exception e) {
            // Every exception, including the ConnectorException thrown above, is turned into a
            // failed result on the request instead of being thrown to the caller.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("failed");
            result.addError(e.getMessage());
            request.setResult(result);
        } finally {
            close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void create(ProvisioningPlan.AbstractRequest request) throws ConnectorException {
        // Always throws, so no user can be created through this service.
        throw new ConnectorException("User creation is possible only through Azure Active Directory.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(ProvisioningPlan.AbstractRequest request) throws ConnectorException {
        // Always throws, so no user can be deleted through this service.
        throw new ConnectorException("User deletion is possible only through Azure Active Directory.");
    }
}
