/*
 * Reads Dynamics 365 security roles into ResourceObjects for aggregation and single-object
 * lookups. iterate hands paging over the roles collection to CRMPagingIterator, and getObject
 * fetches one role by id. Both store the schema first, because populateResourceObject reads its
 * display attribute through getSchema(). Each role's displayName is built from its name and its
 * business unit value.
 */
package branobex.connector.crm.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.crm.CRMPagingIterator;
import branobex.connector.dynamics365.DynamicsConstants;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * This class is used to read Security roles as part of the aggregation.
 *
 */
public class SecurityRoleService extends AbstractCRMService {

  private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(SecurityRoleService.class);
  /**
   * The %s is filled with getApiVersion(); getObject appends "(id)" to address a single role.
   */
  static final String RESOURCE_ENDPOINT = "/api/data/%s/roles";

  public SecurityRoleService(String envBaseUrl, AccessTokenManager tokenManager,
    Attributes<String, Object> connAttributes) {
    super(envBaseUrl, tokenManager, connAttributes);
  }

  /**
   * Iterate over all Security Roles
   */
  @Override
  public CRMPagingIterator iterate(Schema schema, int pageSize) throws ConnectorException {

    // Must run before paging starts, since mapped rows read the display attribute from this
    // schema.
    setSchema(schema);
    CRMPagingIterator it = new CRMPagingIterator(schema, this, getExecutor(), pageSize);
    it.init(getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()));
    return it;
  }

  /**
   * @param schema
   * @param id
   * @return {@link ResourceObject}
   * @throws ConnectorException
   */
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ResourceObject getObject(Schema schema, final String id) throws ConnectorException {
    // Set before the request so populateResourceObject can resolve the schema's display attribute.
    setSchema(schema);
    LOGGER.info(()-> "Fetching Security role with id " + id);

    // Follows OData key syntax, with the id placed between parentheses exactly as passed in.
    String endPoint =
      getEnvBaseUrl() + String.format(RESOURCE_ENDPOINT, getApiVersion()) + "(" + id + ")";
    Map<String, String> headers = new HashMap<>();
    // Asks the service to return formatted display values as annotations next to the raw values.
    headers.put("Prefer", "odata.include-annotations=OData.Community.Display.V1.FormattedValue");

    HttpRequest httpRequest =
      new HttpRequest<>(DynamicsConstants.HttpMethod.GET.name(), 
        endPoint, null, headers, true);

    LOGGER.debug(()-> "Fetching data from the endpoint : " + endPoint);
    HttpResponse httpResponse;
    try {
      // Any failure is rethrown as a ConnectorException carrying the id; close() in finally runs
      // on both paths, before the response is examined.
      httpResponse = getExecutor().executeRequest(httpRequest, Map.class);
    } catch (Exception e) {
      LOGGER.error(()-> "Get Security role failed for " + id + " : " + e.getMessage(), e);
      throw new ConnectorException(
        "Get Security role failed for " + id + " : " + e.getMessage(), e);
    } finally {
      close();
    }

    // A success is mapped, a 404 becomes ObjectNotFoundException, and any other status is a
    // ConnectorException with the service's error text.
    if (httpResponse.isSuccessful()) {
      return populateResourceObject((Map) httpResponse.getResponse());
    } else {
      if (404 == httpResponse.getResponseCode()) {
        throw new ObjectNotFoundException("Security role with id [" + id + "] does not exist.");
      }
    
      LOGGER.error(()-> "Get Security role failed for " + id + " : " + Dynamics365Util.getErrorMessage(httpResponse));
      throw new ConnectorException(
        "Get Security role failed for " + id + " : " + Dynamics365Util.getErrorMessage(httpResponse));
    }
  }

  /**
   * Populates resource object for given raw map representing object from Dynamics
   *
   * @param obj raw map representing system object from Dynamics365 API
   */
  @Override
  public ResourceObject populateResourceObject(Map<String, Object> obj) {

    ResourceObject ro = super.populateResourceObject(obj);
    // For example, name "Sales" and business unit value "BU1" give "Sales (of) BU1"; a missing
    // value is concatenated as "null".
    ro.put("displayName", ro.get("name") + " (of) " + ro.get("_businessunitid_value"));
    ro.setDisplayName(Util.otos(ro.get(getSchema().getDisplayAttribute())));
    return ro;
  }

}
