/*
 * Reads and provisions Dynamics 365 team records through the Web API teams endpoint. iterate and
 * getObject request teams with their role association expanded, and each record goes through
 * populateResourceObject, which follows that association's next links and flattens the role ids
 * into a securityRoles list. create and modify turn plan attribute requests into an OData body:
 * option labels become ordinals, names are looked up and become bind references, and role ids
 * become /roles(id) references. They then POST or PATCH it, while delete issues a DELETE.
 * populateResourceObject reads the schema stored by setSchema, and each remote operation calls
 * close() in a finally block.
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
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * This class contains the implementation of the Team object service of Dynamics 365 CRM.
 */
public class TeamService extends AbstractCRMService {

    private static ConnectorLogger LOGGER = ConnectorLogger.getLogger(TeamService.class);

    /**
     * The %s slot takes getApiVersion(); callers append "(id)" to address a single team, or a
     * query string to list teams.
     */
    static final String RESOURCE_ENDPOINT = "/api/data/%s/teams";

    public TeamService(String envBaseUrl, AccessTokenManager tokenManager, Attributes<String, Object> connAttributes) {
        super(envBaseUrl, tokenManager, connAttributes);
    }

    /**
     * This method is an implementation of iterate interface method which iterates Teams objects
     * @param schema CRM Object schema
     * @param pageSize Page size of objects response
     * @return Iterator of Team objects
     * @throws ConnectorException
     */
    @Override
    public CRMPagingIterator iterate(Schema schema, int pageSize) throws ConnectorException {
        // The schema is stored first because populateResourceObject, called by the iterator for
        // each record, reads getSchema() to decide whether to collect securityRoles.
        setSchema(schema);
        CRMPagingIterator crmPagingIterator = new CRMPagingIterator(schema, this, getExecutor(), pageSize);
        // Expanding teamroles_association with only roleid returns each team's first page of roles
        // inline, so populateResourceObject needs extra requests only when a next link is present.
        crmPagingIterator.init(getEnvBaseUrl()
                + String.format(RESOURCE_ENDPOINT, getApiVersion())
                + "?$expand=teamroles_association($select=roleid)");
        return crmPagingIterator;
    }

    /**
     * This method is an implementation of getObject interface method which returns team details
     * @param schema CRM Object schema
     * @param identity object identifier
     * @return Details of a Team
     * @throws ConnectorException
     */
    @Override
    public ResourceObject getObject(Schema schema, String identity) throws ConnectorException {

        // Stored before the request so that populateResourceObject sees this schema when deciding
        // whether to build securityRoles.
        setSchema(schema);

        LOGGER.info(() -> "Fetching Team with id " + identity);

        String endPoint = getEnvBaseUrl()
                + String.format(RESOURCE_ENDPOINT, getApiVersion())
                + "(" + identity + ")"
                + "?$expand=teamroles_association($select=roleid)";

        Map<String, String> headerOptions = new HashMap<>();
        // Asks the server to add formatted display values as annotations next to the raw attribute
        // values.
        headerOptions.put("Prefer", "odata.include-annotations=OData.Community.Display.V1.FormattedValue");
        HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(DynamicsConstants.HttpMethod.GET.name(), endPoint, null, headerOptions, true);
        LOGGER.debug(() -> "Fetching data from the endpoint : " + endPoint);

        try {
            HttpResponse httpResponse;
            try {
                httpResponse = getExecutor().executeRequest(httpRequest, Map.class);
            } catch (Exception e) {
                // Only transport or execution failures land here; an HTTP error status is handled
                // separately below.
                LOGGER.error(() -> "Get Team failed for " + identity + " : " + e.getMessage(), e);
                throw new ConnectorException("Get Team failed for " + identity + " : " + e.getMessage(), e);
            }

            if (!httpResponse.isSuccessful()) {
                // A 404 becomes ObjectNotFoundException, without an error log, so callers can tell
                // a missing team apart from other failures.
                if (404 == httpResponse.getResponseCode()) {
                    throw new ObjectNotFoundException("Team with id [" + identity + "] does not exist.");
                }
                LOGGER.error(() -> "Get Team failed for " + identity + " : " + Dynamics365Util.getErrorMessage(httpResponse));
                throw new ConnectorException("Get Team failed for " + identity + " : " + Dynamics365Util.getErrorMessage(httpResponse));
            }
            return populateResourceObject((Map<String, Object>) httpResponse.getResponse());
        } finally {
            // Runs after a successful read, a not-found, and every failure path alike.
            close();
        }
    }

    /**
     * This method is an implementation of populateResourceObject method which populates the Team details into Resource Object
     * @param  obj Team details
     * @return ResourceObject of a Team object
     */
    @Override
    public ResourceObject populateResourceObject(Map<String, Object> obj) {
        // The base class fills the common attributes; this override only adds the securityRoles
        // entitlement.
        ResourceObject ro = super.populateResourceObject(obj);
        
        // Role collection, including any extra paging requests, happens only when the schema
        // declares securityRoles as an entitlement attribute.
        if(Util.nullSafeContains(getSchema().getEntitlementAttributeNames(), "securityRoles" ))
        {
            LOGGER.debug(() -> "Feting Security assigned to team " + ro.getIdentity());
            // The inline role list from the expanded response; rows from later pages are appended
            // to this same list.
            List<Map<String, Object>> memberShips = (List<Map<String, Object>>) Util.getValueFromMap(obj, "teamroles_association");
            // A next link is followed only if it contains "skiptoken"; a link without it leaves
            // nextPage null, so the loop is skipped and only the inline roles are used.
            String nextPage = (Util.isNotNullOrEmpty(Util.getString(obj, "teamroles_association@odata.nextLink"))
                                    && Util.getString(obj, "teamroles_association@odata.nextLink").contains("skiptoken")) ?
                                    Util.getString(obj, "teamroles_association@odata.nextLink") : null;
            boolean restarted = false;
            // The loop ends when a page has no next link, or when a request fails again after the
            // one restart.
            while(Util.isNotNullOrEmpty(nextPage)){
                HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(DynamicsConstants.HttpMethod.GET.name(), nextPage, null, null, true);
                HttpResponse httpResponse = null;
                try {
                    // Exceptions are logged and treated like a failed page, so a paging error
                    // never aborts populating the team.
                    httpResponse = getExecutor().executeRequest(httpRequest, AggregationResponse.class);
                } catch (Exception e) {
                    LOGGER.warn(() -> "Failed to get next page of memberships for " + ro.getIdentity() + " : " + e.getMessage(), e);
                }
                if (null != httpResponse && httpResponse.isSuccessful()) {
                    memberShips.addAll(((AggregationResponse)httpResponse.getResponse()).getObjectsList());
                    // An empty or missing next link from the page ends the loop.
                    nextPage = ((AggregationResponse)httpResponse.getResponse()).getNextPageLink();
                } else if (!restarted) {
                    // After the first failed page request, paging starts again once from the team's
                    // full role association. Rows already collected come back again; the Set below
                    // collapses them.
                    restarted = true;
                    // The restart reads the association navigation property directly, selecting
                    // only roleid, instead of the expanded team record.
                    nextPage = getEnvBaseUrl()
                                + String.format(RESOURCE_ENDPOINT, getApiVersion())
                                + "(" + ro.getIdentity() + ")"
                                + "/teamroles_association?$select=roleid";
                    LOGGER.info(() -> "Retrying to get memberships for " + ro.getIdentity());
                } else {
                    LOGGER.warn(() -> "Failed to get memberships for " + ro.getIdentity() + " after retry; role list may be incomplete");
                    // After the second failure paging stops, and the roles gathered so far are
                    // still reported.
                    nextPage = null;
                }
            }
            // The set removes the duplicate role ids that a restart brings back; the resulting
            // list order follows the HashSet, not the server order.
            Set<Object> securityRoles = new HashSet<>();
            for(Map<String,Object> memberShip : Util.safeIterable(memberShips)) {
                securityRoles.add(Util.getString(memberShip,"roleid"));
            }
            ro.put("securityRoles", new ArrayList<>(securityRoles));
        }
        return ro;
    }

    /**
     * This method is an implementation of create Team record interface method
     * @param plan
     * @throws ConnectorException
     */
    @Override
    public void create(ProvisioningPlan.AbstractRequest plan) throws ConnectorException {

        // The result is always attached to the plan at the end; failures are recorded in it
        // instead of being thrown.
        ProvisioningResult provisioningResult = new ProvisioningResult();

        // Together with return=representation, the expand makes the created team come back with
        // its role ids, ready for populateResourceObject.
        String endPoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion())
                            + "?$expand=teamroles_association($select=roleid)";

        try {
            Map<String, Object> properties = new HashMap<>();

            // Each attribute request adds one body property; the switch may rename the key and
            // convert the value first.
            for (ProvisioningPlan.AttributeRequest attributeRequest : Util.safeIterable(plan.getAttributeRequests())) {

                Object value = attributeRequest.getValue();
                String key = attributeRequest.getName();

                // Names without a case pass through under their own name with the raw plan value.
                switch (attributeRequest.getName()) {
                    case "teamtype":
                        // The display label is matched against each enum's toString and replaced
                        // by its ordinal, for example "Access" gives 1 and "AAD Security Group"
                        // gives 2; an unmatched label is sent unchanged as a string.
                        TeamType[] teamType = TeamType.values();
                        for (TeamType t : teamType) {
                            if (t.toString().equals(value)) {
                                value = t.ordinal();
                                break;
                            }
                        }
                        break;
                    case "membershiptype":
                        // Same mapping for the membership type, for example "Owners" gives 2 and
                        // "Members and guests" gives 0.
                        MembershipType[] membershipType = MembershipType.values();
                        for (MembershipType m : membershipType) {
                            if (m.toString().equals(value)) {
                                value = m.ordinal();
                                break;
                            }
                        }
                        break;
                    case "_businessunitid_value":
                        // The business unit is found by exact name, with single quotes doubled,
                        // and bound by id through an @odata.bind reference.
                        Map<String, Object> businessUnit = searchEntityByFilter("/api/data/%s/businessunits",
                                "name eq '" + escapeFilterValue(Util.otos(attributeRequest.getValue())) + "'");
                        key = "businessunitid@odata.bind";
                        value = "/businessunits(" + Util.get(businessUnit, "businessunitid") + ")";
                        break;
                    case "_administratorid_value":
                        // The administrator is found by exact full name and bound as a system user
                        // reference.
                        Map<String, Object> administrator = searchEntityByFilter("/api/data/%s/systemusers",
                                "fullname eq '" + escapeFilterValue(Util.otos(attributeRequest.getValue())) + "'");
                        key = "administratorid@odata.bind";
                        value = "/systemusers(" + Util.get(administrator, "systemuserid") + ")";
                        break;
                    case "securityRoles":
                        // Each role id becomes a "/roles(id)" reference, so the roles are
                        // associated in the same POST that creates the team.
                        List<String> teamRoles = new ArrayList<>();
                        for (String item : Util.safeIterable(Util.otol(attributeRequest.getValue()))) {
                            teamRoles.add("/roles(" + item + ")");
                        }
                        key = "teamroles_association@odata.bind";
                        value = teamRoles;
                        break;
                }

                // If two requests share a key, the later one overwrites the earlier in the body.
                properties.put(key, value);
            }

            Map<String, String> headerOptions = new HashMap<>();
            // return=representation makes the server return the created record, so it can be
            // populated without a second GET.
            headerOptions.put("Prefer", "return=representation"
                    + "," + "odata.include-annotations=OData.Community.Display.V1.FormattedValue");

            HttpRequest<Map<String, Object>> httpRequest =
                    new HttpRequest<>(DynamicsConstants.HttpMethod.POST.name(), endPoint, properties, headerOptions, false);

            HttpResponse httpResponse = getExecutor().executeRequest(httpRequest, Map.class);

            if (httpResponse.isSuccessful()) {
                Map<String, Object> responseMap = (Map<String, Object>) httpResponse.getResponse();
                // Populating the created team may issue further paging requests for its roles.
                provisioningResult.setObject(populateResourceObject(responseMap));
                provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

            } else {
                LOGGER.error(() -> "Create Team failed : " + Dynamics365Util.getErrorMessage(httpResponse));
                provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provisioningResult.addError(Dynamics365Util.getErrorMessage(httpResponse));
            }
        } catch (Exception e) {
            LOGGER.error(() -> "Create Team failed : " + e.getMessage(), e);
            provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
            provisioningResult.addError(e);
        } finally {
            close();
        }
        plan.setResult(provisioningResult);
    }

    /**
     * This method is an implementation of modify Team record interface method
     * @param plan
     * @throws ConnectorException
     */
    @Override
    public void modify(ProvisioningPlan.AbstractRequest plan) throws ConnectorException {

        ProvisioningResult provisioningResult = new ProvisioningResult();

        try {
            Map<String, Object> properties = new HashMap<>();

            for (ProvisioningPlan.AttributeRequest attributeRequest : Util.safeIterable(plan.getAttributeRequests())) {
                // A per-attribute result is attached to its request only for securityRoles and for
                // rejected attributes; accepted plain changes report through the plan-level
                // result.
                ProvisioningResult result = new ProvisioningResult();

                switch (attributeRequest.getName()) {
                    case "name":
                    case "description":
                        // Plain text attributes go into the PATCH body unchanged.
                        properties.put(attributeRequest.getName(), attributeRequest.getValue());
                        break;

                    case "teamtype":
                        // Only a change to Access is accepted, compared case-insensitively, and 1
                        // is Access's ordinal; any other value fails this attribute alone while
                        // the remaining requests are still processed.
                        String sourceTeamTypeInAccess = TeamType.Access.toString();
                        if (sourceTeamTypeInAccess.equalsIgnoreCase(Util.otos(attributeRequest.getValue()))) {
                            properties.put(attributeRequest.getName(), 1);
                        } else {
                            result.addError("Only Owner to Acess team conversion is allowed.");
                            result.setStatus(ProvisioningResult.STATUS_FAILED);
                            attributeRequest.setResult(result);
                        }
                        break;
                    case "securityRoles":
                        // Roles change through separate association reference requests, not the
                        // PATCH body; the remaining %s in this template is filled by
                        // provisionEntitlement.
                        String securityRolesApi = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion())
                                + "(" + plan.getNativeIdentity() + ")" + "/teamroles_association" + "%s/$ref";
                        result = provisionEntitlement(securityRolesApi, Util.otol(attributeRequest.getValue()), attributeRequest.getOp(),
                                "securityRole");

                        attributeRequest.setResult(result);

                        break;
                    case "_businessunitid_value":
                        // Same name lookup as in create, written straight into the PATCH body as a
                        // bind reference.
                        Map<String, Object> businessUnit = searchEntityByFilter("/api/data/%s/businessunits",
                                "name eq '" + escapeFilterValue(Util.otos(attributeRequest.getValue())) + "'");
                        properties.put("businessunitid@odata.bind",
                                "/businessunits(" + Util.get(businessUnit, "businessunitid") + ")");
                        break;
                    case "_administratorid_value":
                        Map<String, Object> administrator = searchEntityByFilter("/api/data/%s/systemusers",
                                "fullname eq '" + escapeFilterValue(Util.otos(attributeRequest.getValue())) + "'");
                        properties.put("administratorid@odata.bind",
                                "/systemusers(" + Util.get(administrator, "systemuserid") + ")");
                        break;
                    // Unsupported attributes fail individually and add nothing to the body.
                    default:
                        result.addError("Provisioning operation is not supported for attribute " + attributeRequest.getName());
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        attributeRequest.setResult(result);
                }
            }

            // When no body property was collected, for example only role changes or rejected
            // attributes, no PATCH is sent and the plan is committed even if some attribute
            // results failed.
            if (Util.isEmpty(properties)) {
                provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
            } else {
            	
                String endpoint = getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion())
                        + "(" + plan.getNativeIdentity() + ")";

                // The PATCH carries only the collected properties, so attributes not in the plan
                // stay unchanged.
                HttpRequest<Map<String, Object>> httpRequest =
                        new HttpRequest<>(DynamicsConstants.HttpMethod.PATCH.name(), endpoint, properties, null, false);

                HttpResponse httpResponse = getExecutor().executeRequest(httpRequest, Map.class);

                if (httpResponse.isSuccessful()) {
                    provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                } else {
                    LOGGER.error(() -> "Modify Team failed : " + Dynamics365Util.getErrorMessage(httpResponse));
                    provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
                    provisioningResult.addError(Dynamics365Util.getErrorMessage(httpResponse));
                }
            }
        } catch (Exception e) {
            LOGGER.error(() -> "Modify Team failed : " + e.getMessage(), e);
            provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
            provisioningResult.addError(e);
        } finally {
            close();
        }
        plan.setResult(provisioningResult);
    }

    /**
     * This method is an implementation of delete Team record interface method
     * @param plan
     * @throws ConnectorException
     */
    @Override
    public void delete(ProvisioningPlan.AbstractRequest plan) throws ConnectorException {

        ProvisioningResult provisioningResult = new ProvisioningResult();

        String teamId = plan.getNativeIdentity();
        String deleteTeamApi = getEnvBaseUrl()
                + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "(" + teamId + ")";

        HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(DynamicsConstants.HttpMethod.DELETE.name(), deleteTeamApi, null, null, true );
        try {
            HttpResponse httpResponse = getExecutor().executeRequest(httpRequest, Map.class);
            // A 404 counts as committed because the team is already gone, so repeating a delete
            // does not fail.
            if (httpResponse.isSuccessful() || 404 == httpResponse.getResponseCode()) {
                provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
            } else {
                LOGGER.error(() -> "Delete Team failed for " + plan.getNativeIdentity() + " : " + Dynamics365Util.getErrorMessage(httpResponse));
                provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provisioningResult.addError(Dynamics365Util.getErrorMessage(httpResponse));
            }
        } catch (Exception e) {
            LOGGER.error(() -> "Delete Team failed for " + plan.getNativeIdentity() + " : " + e.getMessage(), e);
            provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
            provisioningResult.addError(e);
        } finally {
            close();
        }
        plan.setResult(provisioningResult);
    }

    /**
     * Escapes single quotes for use inside a quoted OData filter literal.
     */
    private static String escapeFilterValue(String value) {
        // Doubling the single quote is the OData escape for a quoted literal, for example O'Brien
        // becomes O''Brien; a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Enum to hold the values for team attribute teamtype
     *
     */
    private enum TeamType {

        /**
         * Declaration order matters: create sends the ordinal as the teamtype value (Owner 0,
         * Access 1, AAD Security Group 2, AAD Office Group 3), and modify writes 1 for Access.
         */
        Owner("Owner"), Access("Access"), AADSecurityGroup("AAD Security Group"), AADOfficeGroup("AAD Office Group");
        /**
         * The display label that toString returns; create and modify compare plan values against
         * it.
         */
        private String value;

        private TeamType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Enum to hold the values for AAD Office group membership type
     *
     */
    private enum MembershipType {

        /**
         * As with TeamType, create sends the ordinal (0 to 3 in declaration order) as the
         * membershiptype value, so the order must not change.
         */
        MembersAndGuests("Members and guests"),
        Members("Members"),
        Owners("Owners"),
        Guests("Guests");

        private String value;

        private MembershipType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

}
