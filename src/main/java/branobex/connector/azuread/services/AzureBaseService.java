package branobex.connector.azuread.services;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * The base of the REST services that read and write one object type of the cloud directory or of
 * the resource-management API. A service is created by AzureServiceFactory with a request executor,
 * is given its schema (init or setSchema), and is then read page by page: AzureIterator calls
 * iterate until isActivityCompleted is true. The settings here (base URL, API version, filter,
 * retryable errors) are set by the subclass constructor and then by the factory from the
 * application's attributes.
 */
public abstract class AzureBaseService {

	/** How often a request is retried on one of the retry codes. */
	protected static final int MAX_RETRY_COUNT = 3;

	protected static final int HTTP_NOT_FOUND = 404;

	/** Sends the REST calls of this service, with the bearer token of its token provider. */
	protected HttpRequestExecutor requestExecutor;

	/** The answers a request is retried on when the service names no codes of its own. */
	protected List<Integer> defaultRetryCodes = AzureConstants.defaultRetryCodes;

	private String type;
	private String apiVersion;
	private String endpointBaseURL;
	/** Name of the application attribute that overrides the API version. */
	private String apiVersionAttribute;
	/** Name of the application attribute that holds the filter of the listed objects. */
	private String filterAttribute;
	private String filter;
	private List<String> retryableErrors;
	/** Schema attribute name to the dotted path of the value in the REST answer. */
	private Map<String, String> complexAttrMapping;
	private Schema schema;
	private String nativeIdentityAttr;
	private String displayAttribute;
	/** Link to the next page of the current listing, null when none is pending. */
	private String nextPageLink;
	/** Set once the last page has been read. */
	private boolean activityCompleted;
	/** True until the first page of a listing is asked for. */
	private boolean firstCall = true;

	protected AzureBaseService(HttpRequestExecutor requestExecutor) {
		this.requestExecutor = requestExecutor;
	}

	/** Reads the next page of objects; an empty or null iterator when nothing is left. */
	public abstract Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws Exception;

	public abstract Iterator<ResourceObject> iterateNextPage() throws ConnectorException;

	public abstract ResourceObject getObject(String identity, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException;

	/** Creates, changes or deletes an object of the service's own type. */
	public abstract ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest)
			throws ConnectorException, GeneralException;

	/**
	 * Applies the requests of an account (the object with native id nativeId) that concern this
	 * service's type, such as its memberships. Services whose type an account cannot hold refuse it.
	 */
	public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest, String nativeId)
			throws ConnectorException, GeneralException {
		throw new ConnectorException("Provisioning of account requests is not supported for " + type);
	}

	/** Takes the schema of the service's type and the identity and display attributes it names. */
	public void init(Schema schema) {
		setSchema(schema);
		if (schema != null) {
			setNativeIdentityAttr(schema.getIdentityAttribute());
			setDisplayAttribute(schema.getDisplayAttribute());
		}
	}

	/** Releases the connections of the request executor. */
	public void close() {
		if (requestExecutor != null) {
			requestExecutor.close();
		}
	}

	/** Limits the listed object types to these; by default a service lists all of its types. */
	public void setObjectsToBeCollected(List<String> objects) {
	}

	/** The subscriptions the service works on; none unless the service reads subscriptions. */
	public List<String> getSubscriptionIDList() throws Exception {
		return Collections.emptyList();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getEndpointBaseURL() {
		return endpointBaseURL;
	}

	public void setEndpointBaseURL(String endpointBaseURL) {
		this.endpointBaseURL = endpointBaseURL;
	}

	public String getApiVersionAttribute() {
		return apiVersionAttribute;
	}

	public void setApiVersionAttribute(String apiVersionAttribute) {
		this.apiVersionAttribute = apiVersionAttribute;
	}

	public String getFilterAttribute() {
		return filterAttribute;
	}

	public void setFilterAttribute(String filterAttribute) {
		this.filterAttribute = filterAttribute;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public List<String> getRetryableErrors() {
		return retryableErrors;
	}

	public void setRetryableErrors(List<String> retryableErrors) {
		this.retryableErrors = retryableErrors;
	}

	public Map<String, String> getComplexAttrMapping() {
		return complexAttrMapping;
	}

	public void setComplexAttrMapping(Map<String, String> complexAttrMapping) {
		this.complexAttrMapping = complexAttrMapping;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public String getNativeIdentityAttr() {
		return nativeIdentityAttr;
	}

	public void setNativeIdentityAttr(String nativeIdentityAttr) {
		this.nativeIdentityAttr = nativeIdentityAttr;
	}

	public String getDisplayAttribute() {
		return displayAttribute;
	}

	public void setDisplayAttribute(String displayAttribute) {
		this.displayAttribute = displayAttribute;
	}

	public String getNextPageLink() {
		return nextPageLink;
	}

	public void setNextPageLink(String nextPageLink) {
		this.nextPageLink = nextPageLink;
	}

	public boolean isActivityCompleted() {
		return activityCompleted;
	}

	public void setActivityCompleted(boolean activityCompleted) {
		this.activityCompleted = activityCompleted;
	}

	public boolean isFirstCall() {
		return firstCall;
	}

	public void setFirstCall(boolean firstCall) {
		this.firstCall = firstCall;
	}
}
