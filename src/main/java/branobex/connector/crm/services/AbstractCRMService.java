package branobex.connector.crm.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.crm.CRMPagingIterator;
import branobex.connector.crm.model.AggregationResponse;
import branobex.connector.dynamics365.DynamicsConstants;
import branobex.connector.dynamics365.DynamicsConstants.HttpMethod;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Base service class for CRM REST operations.
 * 
 */
public abstract class AbstractCRMService {

	/** Logger */
	private static ConnectorLogger LOGGER = ConnectorLogger.getLogger(AbstractCRMService.class);

	/**
	 * Default API version used when none is configured
	 */
	private static final String API_VERSION = "v9.0";
	
	/** Environment URL */
	private String envBaseUrl;

	/** Http Request Executor */
	private HttpRequestExecutor executor;

	/** Connector Attributes */
	private Attributes<String, Object> connAttributes;

	/** Schema */
	private Schema schema;

	/**
	 * Constructor
	 * 
	 * @param envBaseUrl   Environment URL
	 * @param tokenManager AccessTokenManager
	 * @param connAttributes Connector Attributes
	 */
	public AbstractCRMService(String envBaseUrl, AccessTokenManager tokenManager, Attributes<String, Object> connAttributes) {
		super();
		setEnvBaseUrl(envBaseUrl);
		// executor for accessing REST APIs
		this.executor = new HttpRequestExecutor(tokenManager);
		setConnAttributes(connAttributes);
	}

	/**
	 * @return the envBaseUrl
	 */
	public String getEnvBaseUrl() {
		return envBaseUrl;
	}

	/**
	 * @param envBaseUrl the envBaseUrl to set
	 */
	public void setEnvBaseUrl(String envBaseUrl) {
		this.envBaseUrl = envBaseUrl;
	}

	/**
	 * @return the executor
	 */
	public HttpRequestExecutor getExecutor() {
		return executor;
	}

	
	
	/**
	 * @return the connAttributes
	 */
	public Attributes<String, Object> getConnAttributes() {
		return connAttributes;
	}

	/**
	 * @param connAttributes the connAttributes to set
	 */
	public void setConnAttributes(Attributes<String, Object> connAttributes) {
		this.connAttributes = connAttributes;
	}

	/**
	 * @return the schema
	 */
	public Schema getSchema() {
		return this.schema;
	}

	/**
	 * @param schema the schema to set
	 * @throws ConnectorException
	 */
	public void setSchema(Schema schema) throws ConnectorException {
		// Null is rejected so that later schema reads in populateResourceObject cannot hit a null
		// field.
		if(null == schema ) {
			throw new ConnectorException("Schema not defined!!");
		}
		this.schema = schema;
	}
	
	/**
	 * Get the API version from the connector attributes. Default to "v9.0" if not specified
	 *
	 * @return The API version
	 */
	protected String getApiVersion() {		
		// A missing or empty "apiVersion" falls back to v9.0, and so do null connector attributes.
		return ((this.getConnAttributes() != null) && Util.isNotNullOrEmpty(this.getConnAttributes().getString("apiVersion"))) 
				? this.getConnAttributes().getString("apiVersion") : AbstractCRMService.API_VERSION;
	}

	/**
	 * Iterates over the entities of the given schema page by page.
	 * 
	 * @param schema
	 * @param pageSize
	 * @return CRMPagingIterator {@link CRMPagingIterator}
	 * @throws ConnectorException
	 */
	public abstract CRMPagingIterator iterate(Schema schema, int pageSize) throws ConnectorException;

	/**
	 * Gets an entity by using Unique Identifier and populates {@link ResourceObject}.
	 * 
	 * @param schema
	 * @param nativeIdentityVal Entity Id
	 * @return ResourceObject {@link ResourceObject}
	 * @throws ConnectorException
	 */
	public abstract ResourceObject getObject(Schema schema, String nativeIdentityVal) throws ConnectorException;
	
	/**
	 * Creates an entity
	 * 
	 * @param request
	 * @throws ConnectorException
	 */
	public void create(AbstractRequest request) throws ConnectorException {
		// Subclasses override the operations they support. Any operation left as it is always
		// throws.
		throw new ConnectorException("Create operation is not supported !!");
	}

	/**
	 * Modifies an entity. Attribute Name and Value is provided by Provisioning Plan
	 * 
	 * @param request
	 * @throws ConnectorException
	 */
	public void modify(AbstractRequest request) throws ConnectorException {
		throw new ConnectorException("Modify operation is not supported !!");
	}

	/**
	 * Provisions an enable and disable of an entity.
	 * 
	 * @param request
	 * @param status
	 * @throws ConnectorException
	 */
	public void changeAccountStatus(AbstractRequest request, boolean status) throws ConnectorException {
		throw new ConnectorException("Enable/Disable operation is not supported !!");
	}

	/**
	 * Deletes an entity for given identity
	 * 
	 * @param request
	 * @throws ConnectorException
	 */
	public void delete(AbstractRequest request) throws ConnectorException {
		throw new ConnectorException("Delete operation is not supported !!");
	}

	/**
	 * Creates {@link ResourceObject}
	 * 
	 * @param obj Attributes of a Resource Object
	 * @return ResourceObject {@link ResourceObject}
	 */
	public ResourceObject populateResourceObject(Map<String, Object> obj) {

		ResourceObject ro = new ResourceObject();
		List<String> formattedValueProperties = Util.csvToList(this.getConnAttributes().getString("formattedValueProperties"));
		
		// populate attributes based on the schema
		for (AttributeDefinition attrDef : schema.getAttributes()) {
			String key = attrDef.getInternalOrName();
			if (Util.nullSafeContains(formattedValueProperties, key)) {
				key = key + "@OData.Community.Display.V1.FormattedValue";
			}
			if ("boolean".equals(attrDef.getType())) {
				ro.put(attrDef.getInternalOrName(), Util.otob(obj.get(key)));
			} else if (obj.get(key) instanceof Double && isWholeIntValue((Double) obj.get(key))) {
				ro.put(attrDef.getInternalOrName(), Util.otoi(obj.get(key)));
			} else {
				ro.put(attrDef.getInternalOrName(), obj.get(key));
			}
		}
		ro.setDisplayName(Util.otos(ro.get(schema.getDisplayAttribute())));
		// The identity attribute must have a definition in the schema, or this lookup fails with a
		// NullPointerException. The identity is taken from that definition's internal name, the
		// same key the loop used.
		ro.setIdentity(Util.otos(ro.get(schema.getAttributeDefinition(schema.getIdentityAttribute()).getInternalOrName())));
		ro.setObjectType(schema.getObjectType());

		return ro;
	}

	/**
	 * Checks whether a number has no fractional part and fits in an int.
	 *
	 * @param value the number to check
	 * @return true if the value can be held as an int without loss
	 */
	private static boolean isWholeIntValue(Double value) {
		double d = value.doubleValue();
		return d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE;
	}

	/**
	 * Provisions entitlements (Security Roles and Teams)
	 *
	 * @param identityEndpoint The provisioning endpoint
	 * @param entitlements The list of entitlements
	 * @param op The provisioning operation
	 * @param entitlementType The entitlement type
	 * @return The provisioning result
	 */
	protected ProvisioningResult provisionEntitlement(final String identityEndpoint, final List<String> entitlements, final Operation op, final String entitlementType) {

		// The result starts as committed, and any single failed entitlement turns the whole result
		// to failed. It never switches back.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		// Each entitlement is sent as its own request. A failure is recorded and the loop moves on
		// to the next entitlement.
		for (String groupIdentity : Util.safeIterable(entitlements)) {
			try {
				HttpRequest<Map<String, Object>> httpRequest = null;
				Map<String, Object> body = null;
				String endPoint = identityEndpoint;
				HttpMethod method = HttpMethod.POST;

				// Add Entitlement
				switch (op) {
				case Add:
					method = HttpMethod.POST;
					// identityEndpoint must carry one %s placeholder. Add fills it with an empty
					// string, and Remove fills it with "(id)" to address one association.
					endPoint = String.format(endPoint, "");
					body = new HashMap<>();
					// For any other entitlement type the body stays an empty map and is still
					// POSTed.
					switch (entitlementType) {
					case "securityRole":
						body.put("@odata.id", this.getEnvBaseUrl()
								+ String.format("/api/data/%s/roles", this.getApiVersion()) + "(" + groupIdentity + ")");
						break;
					case "team":
						body.put("@odata.id", this.getEnvBaseUrl()
								+ String.format("/api/data/%s/teams", this.getApiVersion()) + "(" + groupIdentity + ")");
						break;
					default:
						break;
					}
					break;
				// Remove Entitlement
				case Remove:
					method = HttpMethod.DELETE;
					endPoint = String.format(endPoint, "(" + groupIdentity + ")");
					break;

				default:
					// This is thrown inside the try, so it is caught below and recorded as an
					// error on the result rather than propagated.
					throw new InvalidRequestException("Unsupported Operation '" + op + "' on Attribute Request. Supported operations are ADD and REMOVE.");
				}

				// This is an effectively final copy, so the logging lambda can capture it.
				String loggingURL = endPoint;
				LOGGER.info(() -> "API endpoint for group " + op + " is " + loggingURL);

				httpRequest = new HttpRequest<>(method.name(), endPoint, body, null, false);

				// Retryable Code Array with list of http codes that we considered to retry in
				// case of failures
				httpRequest.setRetryCodes(DynamicsConstants.RETRYABLE_CODES);
				// Maximum number of retry after which the methods should not retry
				httpRequest.setMaxRetryCount(3);

				HttpResponse httpResponse = this.getExecutor().executeRequestWithRetry(httpRequest, Map.class);
				if (httpResponse.isSuccessful()) {
					LOGGER.info(() -> "Call to " + op + " Entitlement succeeded : " + groupIdentity);
				} else {
					throw new ConnectorException("Call to " + op + " Entitlement failed : " + groupIdentity + Dynamics365Util.getErrorMessage(httpResponse));
				}
			} catch (Exception ex) {
				LOGGER.warn(() -> "Entitlement assignment/removal failed for " + groupIdentity
						+ ". Skipping any further group request part of the same attribute request, if any. " + ex.getMessage(), ex);
				result.addError("Entitlement provisionig failed. Error : " + ex.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		}
		return result;
	}

	/**
	 * Fetch entity by passing the filter in the query
	 *
	 * @param resourceUrl API endpoint to fetch entity
	 * @param filter      Matching criterion
	 * @return Actual Response fetched by calling the API
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> searchEntityByFilter(final String resourceUrl, final String filter) throws ConnectorException {

		LOGGER.info(() -> "Fetching Entity with filter " + resourceUrl);

		HttpResponse httpResponse;
		try {
			// resourceUrl must contain one %s for the API version. The filter is URL-encoded as
			// UTF-8. For example, "/api/data/%s/systemusers" becomes
			// "<base>/api/data/v9.0/systemusers?$filter=..." when no version is configured.
			String endPoint = this.getEnvBaseUrl() + String.format(resourceUrl, this.getApiVersion()) + "?$filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8.toString());

			Map<String, String> headers = new HashMap<>();
			// This header asks for the formatted-value annotations that populateResourceObject
			// reads for formattedValueProperties.
			headers.put("Prefer",
					"odata.include-annotations=OData.Community.Display.V1.FormattedValue");
			
			HttpRequest<Map<String, Object>> httpRequest = new HttpRequest<>(HttpMethod.GET.name(), endPoint, null, headers, true);
			LOGGER.debug(() -> "Fetching data from the endpoint : " + endPoint);
			// This call has no retry settings, unlike the entitlement requests.
			httpResponse = this.getExecutor().executeRequest(httpRequest, AggregationResponse.class);
		} catch (Exception e) {
			LOGGER.error(() -> "Search Entity failed with filter " + filter + " : " + e.getMessage(), e);
			throw new ConnectorException("Search Entity failed with filter " + filter + " : " + e.getMessage(), e);
		}
		// Exactly one match is required. Zero matches throws ObjectNotFoundException and more than
		// one throws ConnectorException.
		if (httpResponse.isSuccessful()) {
			AggregationResponse aggrRes = (AggregationResponse) httpResponse.getResponse();
			if (Util.isEmpty(aggrRes.getObjectsList())) {
				throw new ObjectNotFoundException("Entity with filter [" + filter + "] does not exist.");
			} else if (Util.size(aggrRes.getObjectsList()) > 1) {
				throw new ConnectorException("Multiple matches found for filter : " + filter);
			}
			return aggrRes.getObjectsList().get(0);
		}
		// A non-successful response is logged and turned into a ConnectorException that carries
		// the service's error message.
		LOGGER.error(() -> "Search Entity failed for " + filter + " : " + Dynamics365Util.getErrorMessage(httpResponse));
		throw new ConnectorException(Dynamics365Util.getErrorMessage(httpResponse));

	}

	/**
	 * Release all the resources used by the service.
	 */
	public void close() {
		// The executor is shut down here, so the service should not be used after close.
		if (null != executor) {
			executor.close();
		}
	}
}
