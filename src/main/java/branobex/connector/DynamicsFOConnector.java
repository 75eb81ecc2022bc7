package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.dfo.services.DFOAggregationService;
import branobex.connector.dfo.services.DFOGetObjectService;
import branobex.connector.dfo.services.DFOProvisioningService;
import branobex.connector.dfo.services.DFOValidationService;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Implementation class for Dynamics365 Finance & Operations connector.
 */
public class DynamicsFOConnector extends AbstractConnector {
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DynamicsFOConnector.class);

	/**
	 * getServiceImplementation builds only the first two constants. Aggregation and GetObject go
	 * through static service methods instead.
	 */
	enum DFOServiceRegistry {
		VALIDATION_SERVICE, PROVISIONING_SERVICE, AGGREGATION_SERVICE, GET_OBJECT_SERVICE
	}

	/**
	 * Base URL of the environment of the connector, fetched from the
	 * application configuration
	 */
	private String environmentBaseURL;

	private int pageSize;

	private OAuthConfigurationDetails oauthConfigDetails;

	/**
	 * Configured grant type using which oAuth2.0 authentication need to be
	 * performed by the connector.
	 */
	private String grantType;

	/**
	 * Instance of {@linkplain AccessTokenManager} that handles OAuth2.0 client
	 * authentication for the connector
	 */
	private AccessTokenManager tokenManager;

	/**
	 * Map containing additional configuration that can be optionally configured
	 * from the application that can be utilized for connector methods
	 */
	private Map<String, Object> additionalConfig;

	public DynamicsFOConnector(Application applicationObj) {
		super(applicationObj);
		this.environmentBaseURL = "";
		// This default page size applies when the application has no non-empty "pageSize"
		// attribute.
		this.pageSize = 500;
		this.oauthConfigDetails = null;
		this.grantType = "";
		this.tokenManager = null;
		this.additionalConfig = null;
	}

	/**
	 * Steps run in a fixed order. The base URL and grant type are read first because
	 * generateOAUTHConfigurationDetails reads both fields. The additional config must exist before
	 * the page size is read from it. Every public operation calls this method, so configuration is
	 * re-read and checked on each call.
	 */
	public void initConnectorConfig() throws ConnectorException {
		LOGGER.debug(() -> "Performing initialization operation for the application: " + getApplication().getName());

		/**
		 * StringBuilder instance for useful INFO logs
		 */
		StringBuilder infoLogBuilder = new StringBuilder();

		// fetch environment baseURL from application configuration
		this.environmentBaseURL = getEnvironmentURL();
		infoLogBuilder.append("For Application: ").append(getApplication().getName()).append(": ")
				.append("Base Environment URL is: " + this.environmentBaseURL);

		// fetch grantType for the application's oAuth2.0 authentication
		this.grantType = getGrantType();
		infoLogBuilder.append(", GrantType configured is: " + this.grantType);

		// fetch additional application configuration
		this.additionalConfig = generateAdditionalConfig();

		/**
		 * Fetch the page size to be utilized for the API calls
		 */
		if (this.additionalConfig.containsKey("pageSize")) {
			// Any parse failure becomes an InvalidConfigurationException, including a non-numeric
			// value or one beyond int range. The value was already trimmed when the map was built.
			try {
				this.pageSize = Integer.parseInt(Util.otos(this.additionalConfig.get("pageSize")));
			} catch (Exception e) {
				throw new InvalidConfigurationException(
						"Unable to parse page size to an Integer value." , "Page size supports only integer values." , null);
			}
		}
		infoLogBuilder.append(", Page size utilized will be: " + this.pageSize);
		// The bounds are inclusive: 1 and 1000 pass, while 0 or 1001 fail. The default of 500 also
		// goes through this check when no page size is configured.
		if (this.pageSize < 1 || this.pageSize > 1000) {
			LOGGER.warn(() -> "Received invalid page size: " + this.pageSize);
			throw new InvalidConfigurationException("Invalid page size received by the connector: " + this.pageSize,
					"Allowed range for page size is within 1 to 1000", null);
		}

		/**
		 * Create instance for {@link OAuthConfigurationDetails}
		 */
		this.oauthConfigDetails = generateOAUTHConfigurationDetails(additionalConfig);
		// getGrantType has already limited grantType to CLIENT_CREDENTIALS or
		// CERTIFICATE_CREDENTIALS. The final else-branch therefore covers only the certificate
		// grant, which needs all three of key, password and certificate.
		if (null == this.oauthConfigDetails)
			throw new ConnectorException(
					"FATAL :: Internal connector error occurred. Unable to instantiate OAuthConfigurationDetails for the application: "
							+ getApplication().getId());
		else if (this.grantType.equals("CLIENT_CREDENTIALS")) {
			if (Util.isNullOrEmpty(this.oauthConfigDetails.getClientSecret()))
				throw new InvalidConfigurationException(
						"Client Secret cannot be null for the application using grantType: " + "CLIENT_CREDENTIALS", null, null);
		} else if (Util.isNullOrEmpty(this.oauthConfigDetails.getPrivateKey())
				|| Util.isNullOrEmpty(this.oauthConfigDetails.getPrivateKeyPassword()) || Util.isNullOrEmpty(this.oauthConfigDetails.getCertificate()))
			throw new InvalidConfigurationException("FATAL :: Necessary information required for grantType: "
					+ "CERTIFICATE_CREDENTIALS"
					+ " was not received by the connector."
					+ " Make sure that: Client certificate, Private key and Private Key Password are properly set in the application", null, null);
		if (Util.isNullOrEmpty(this.oauthConfigDetails.getTokenURL()))
			throw new InvalidConfigurationException("Token URL was not set properly in the application.", null, null);
		else
			infoLogBuilder.append(", tokenURL for OAuth2.0 authentication is: " + this.oauthConfigDetails.getTokenURL());

		/**
		 * Instantiate {@linkplain AccessTokenManager} instance that will handle
		 * Client authentication of the connector
		 */
		this.tokenManager = new AccessTokenManager(this, this.additionalConfig, this.oauthConfigDetails,
				this.grantType);
		if (null == this.tokenManager)
			throw new ConnectorException("INTERNAL ERROR :: Unable to instantiate TokenManager instance");
		// The summary is logged only after every check has passed. A failed initialization logs
		// none of it.
		LOGGER.info(() -> infoLogBuilder.toString());
	}

	private String getGrantType() throws ConnectorException {
		String grantType = "";
		grantType = getStringAttribute("grantType");

		if (Util.isNullOrEmpty(grantType)) {
			throw new InvalidConfigurationException(
					"Grant Type must be configured in the application for successful oAuth2.0 authentication", null, null);
		} else {
			// Upper-casing and trimming make " client_credentials " match "CLIENT_CREDENTIALS".
			// Later exact equals checks depend on this normalized value.
			grantType = grantType.toUpperCase().trim();
			List<String> supportedGrantTypes = Arrays.asList("CLIENT_CREDENTIALS", "CERTIFICATE_CREDENTIALS");
			if (!supportedGrantTypes.contains(grantType)) {
				throw new InvalidConfigurationException("Grant Type: " + grantType + " is not supported by the connector for oAuth2.0 authentication. Use "
						+ "CLIENT_CREDENTIALS" + " OR" + "CERTIFICATE_CREDENTIALS", null, null);
			}
			return grantType;
		}
	}

	/**
	 * Method to validate and return the base environment URL configured in the
	 * application
	 * 
	 * @return String representing the base environment configured in the
	 *         application
	 * @throws ConnectorException
	 *             if base environment URL was provided null/ empty OR in invalid
	 *             format
	 */
	private String getEnvironmentURL() throws ConnectorException {
		String envURL = getStringAttribute("envUrl");

		/**
		 * Proceed only if the environmentBaseURL has not been set to null/ empty
		 */
		if (Util.isNullOrEmpty(envURL)) {
			throw new InvalidConfigurationException(
					"Base URL for the Dynamics365 Finance and Operation portal cannot be configured as null or empty in the application", null, null);
		} else {

			/*
			 * Remove any trailing slash in the environment URL
			 */
			if (envURL.endsWith("/"))
				envURL = envURL.substring(0, envURL.length() - 1);
			// A value of just "/" becomes empty after the slash is removed and is rejected here.
			if (Util.isNullOrEmpty(envURL)) {
				throw new InvalidConfigurationException("Invalid Base URL received",
						"Add valid URL for Dynamics365 Finance and Operations environment" , null);
			} else {
				return envURL.trim();
			}
		}
	}

	/**
	 * Generate a Map containing additional configuration attributes that have
	 * been configured in the application with non-empty values
	 */
	private Map<String, Object> generateAdditionalConfig() {
		// The map only ever holds "oAuthTokenUrl" and "pageSize", each only when non-empty and
		// always trimmed. It is never null, so callers can call containsKey directly.
		Map<String, Object> additionConfig = new HashMap<>();
		// Set optional OAuth2.0 Token URL, if configured in the application
		if (null != getStringAttribute("oAuthTokenUrl")
				&& Util.isNotNullOrEmpty(Util.otos(getStringAttribute("oAuthTokenUrl")))) {
			additionConfig.put("oAuthTokenUrl", Util.otos(getStringAttribute("oAuthTokenUrl").trim()));
			LOGGER.debug(() -> "Received oAuth2.0 Token URL: " + Util.otos(getStringAttribute("oAuthTokenUrl"))
					+ " from the application configuration for application: " + getApplication().getName());
		}

		// Set optional API Call Page Size, if configured in the application
		if (null != getStringAttribute("pageSize")
				&& Util.isNotNullOrEmpty(Util.otos(getStringAttribute("pageSize")))) {
			additionConfig.put("pageSize", Util.otos(getStringAttribute("pageSize").trim()));
			LOGGER.debug(() -> "Received Page Size: " + Util.otos(getStringAttribute("pageSize"))
					+ " from the application configuration for application: " + getApplication().getName());
		}
		return additionConfig;
	}

	/**
	 * Build the OAuth2.0 configuration from the application attributes
	 * 
	 * @param additionalConfig
	 *            Map containing optional configuration, such as the token URL
	 * @return populated {@link OAuthConfigurationDetails}
	 * @throws ConnectorException
	 *             if client ID is missing, or neither token URL nor tenant ID
	 *             is configured
	 */
	OAuthConfigurationDetails generateOAUTHConfigurationDetails(Map<String, Object> additionalConfig)
			throws ConnectorException {
		// This method reads this.environmentBaseURL for the scope and this.grantType for the
		// certificate branch. Both must be set first, or the scope becomes "/.default" and the
		// certificate fields are skipped. The client ID is checked before any other attribute.
		if (Util.isNullOrEmpty(getStringAttribute("clientID")))
			throw new InvalidConfigurationException("Client ID is required for performing oAuth2.0 authentication",
					"Configure valid client ID (application ID) of the registered AzureAD application", null);

		OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
		oAuthConfigurationDetails.setClientID(getStringAttribute("clientID").trim());
		if (Util.isNotNullOrEmpty(getStringAttribute("clientSecret")))
			oAuthConfigurationDetails.setClientSecret(getStringAttribute("clientSecret").trim());
		// This stores the raw grantType attribute, not the upper-cased, trimmed value held in
		// this.grantType.
		oAuthConfigurationDetails.setGrantType(getStringAttribute("grantType"));

		String tenantID = "";
		if (Util.isNotNullOrEmpty(getStringAttribute("tenantId"))) {
			tenantID = getStringAttribute("tenantId").trim();
			oAuthConfigurationDetails.setTenantId(tenantID);
		}

		/**
		 * Set the Token URL, if it has been configured in the application then use it.
		 * 
		 * If it was not detailed in the application, then create it from the tenantID
		 * discovered
		 */
		String tokenUrl = "";
		if (!Util.isEmpty(additionalConfig) && additionalConfig.containsKey("oAuthTokenUrl"))
			tokenUrl = Util.otos(additionalConfig.get("oAuthTokenUrl"));
		if (Util.isNullOrEmpty(tokenUrl))
			if (Util.isNotNullOrEmpty(tenantID))
				tokenUrl = "https://login.microsoftonline.com/" + tenantID + "/oauth2/v2.0/token";
			else
				throw new InvalidConfigurationException("Tenant ID is required for the OAuth2.0 authentication",
						"Configure valid AzureAD Tenant ID " , null);
		oAuthConfigurationDetails.setTokenURL(tokenUrl);

		/**
		 * Setting the scope for the API calls to be performed by the connector
		 */
		oAuthConfigurationDetails.setScope(this.environmentBaseURL + "/.default");

		/**
		 * If the grantType is certificate based, then set all certificate-based
		 * parameters
		 */
		if (grantType.equalsIgnoreCase("CERTIFICATE_CREDENTIALS")) {
			// The private key, its password and the certificate are populated only for
			// CERTIFICATE_CREDENTIALS, compared without regard to case. For the client-credentials
			// grant they stay unset.
			oAuthConfigurationDetails.setPrivateKey(this.getStringAttribute("private_key"));
			oAuthConfigurationDetails.setPrivateKeyPassword(this.getStringAttribute("privateKeyPassword"));
			oAuthConfigurationDetails.setCertificate(this.getStringAttribute("clientCertificate"));
		}
		return oAuthConfigurationDetails;
	}

	@Override
	public void testConfiguration() throws ConnectorException {
		LOGGER.info(() -> "Received request to perform Test Configuration for application: "
				+ getApplication().getName());
		try {

			// Initialize the connector
			initConnectorConfig();
			// Every failure, configuration errors from initConnectorConfig included, is rethrown
			// as a ConnectorException. A false result from validateService does not throw here; it
			// only skips the success log.
			DFOValidationService validationService = (DFOValidationService) getServiceImplementation(
					DFOServiceRegistry.VALIDATION_SERVICE, null);
			boolean isSuccess = validationService.validateService();
			if (isSuccess)
				LOGGER.info(() -> "TestConnection successfully completed for application: "
						+ getApplication().getName());

		} catch (Exception e) {
			LOGGER.error(() -> "Error occurred while performing TestConfiguration operation for the application: "
					+ getApplication().getName() + ", Error Msg: " + e.getMessage(), e);
			throw new ConnectorException(
					"Error occurred while performing TestConfiguration operation for the application: "
							+ getApplication().getName() + ", Error Msg: " + e.getMessage(), e);
		}
	}

	/**
	 * Return the resource object for the requested identity.
	 * 
	 * @param objectType
	 *            Object type for which object has to be built
	 * @param identity
	 *            String representing the requested identity
	 * @return ResourceObject built for the requested identity, or null if none
	 *         was returned
	 * @throws ConnectorException
	 *             incase identity or objectType or both found null/ empty
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws ConnectorException {
		// Arguments are checked before initialization, so a bad request fails without reading
		// configuration.
		if (Util.isNullOrEmpty(identity) || Util.isNullOrEmpty(objectType))
			throw new InvalidRequestException("Identity and ObjectType are required to perform GetObject operation");

		LOGGER.info(
				() -> "Received request to perform GetObject for identity: " + identity + ", objectType: " + objectType
						+ "  " + "applicationName: " + getApplication().getName());
		// Initialize connector
		this.initConnectorConfig();

		/**
		 * Instance of ResourceObject returned from a successful GetObject operation
		 */
		ResourceObject resourceObject = null;
		try {
			// A SchemaNotDefinedException from getSchema is raised inside the try block and so is
			// wrapped like any other failure. A null result is returned to the caller as is.
			resourceObject = DFOGetObjectService.getObject(this.environmentBaseURL, this.tokenManager, objectType, identity,
					this.getSchema(objectType), this.pageSize);
			if (null != resourceObject)
				LOGGER.info(() -> "GetObject successful for identity: " + identity + ", objectType: " + objectType
						+ ", applicationName: " + getApplication().getName());
			else
				LOGGER.info(() -> "GetObject returning NULL for identity: " + identity + ", objectType: " + objectType
						+ ", applicationName: " + getApplication().getName());
		} catch (Exception e) {
			String errorMsg = "Error occurred while performing GetObject operation for identity: " + identity
					+ ", objectType: " + objectType + " for the application: " + getApplication().getName()
					+ ", Error message: " + e.getMessage();
			LOGGER.error(() -> errorMsg, e);
			throw new ConnectorException(errorMsg, e);
		}
		return resourceObject;
	}

	/**
	 * Build the ResourceObjects from the information present in the Dynamics
	 * 365 Instance.
	 * 
	 * @param objectType
	 *            String representing the connector object type
	 * @param filter
	 *            Filter supplied for the aggregation, current implementation not
	 *            utilizing it
	 * @param options
	 *            Map containing optional parameters for aggregation
	 * @return {@link CloseableIterator} instance that can be used by
	 *         IdentityIterator for processing aggregation logic further
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {
		if (Util.isNullOrEmpty(objectType))
			throw new ConnectorException(
					"FATAL :: Received null/ empty object type, connector cannot proceed with creating Iterator instance");
		LOGGER.info(() -> "Received request to create Iterator for: " + objectType);

		// Fetch Schema corresponding to the object Type
		Schema schema = getSchema(objectType);
		// The schema is looked up before initialization, so an unknown object type fails without
		// reading configuration.
		if (null == schema)
			throw new ConnectorException("FATAL :: Cannot find schema defined for the object Type: " + objectType);

		// Initialize connector
		this.initConnectorConfig();

		CloseableIterator iterator = null;
		try {
			
			//Prepare options to perform non-cache-enabled aggregation
			boolean useNonCacheUserAgg = getBooleanAttribute("performNonCacheAggregation");
			// A null or empty options map is replaced by a new map. A non-empty caller map gets
			// the flag added in place.
			if (useNonCacheUserAgg) {
				if(Util.isEmpty(options)) {
					options = new HashMap<>();
				}
				options.put("performNonCacheAggregation", true);
			}
			iterator = DFOAggregationService.getIterator(this.environmentBaseURL, this.pageSize, this.tokenManager,
					objectType, schema, options);
			// A null iterator is turned into an exception so the caller always gets the same
			// wrapped ConnectorException.
			if (null == iterator)
				throw new Exception("FATAL :: Connector could not instantiate Iterator, null instance was returned");
		} catch (Exception e) {
			LOGGER.error(() -> "FATAL :: Error occurred while instantiating Iterator object for: " + objectType
					+ ", for application: " + this.getApplication().getName(), e);
			throw new ConnectorException("FATAL :: Error occurred while instantiating Iterator object for: "
					+ objectType + ", for application" + this.getApplication().getName() + ", Error Msg: "
					+ e.getMessage(), e);
		}
		return iterator;
	}
	
	/**
	 * Process a ProvisioningPlan, executing the requested provisioning actions
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		// A null plan, or one with no requests, is rejected before configuration is read.
		if (null == plan || Util.isEmpty(plan.getAllRequests()))
			throw new InvalidRequestException("Invalid request received for provisioning",
					"Provisioning plan cannot be null and it must contain requests for provisioning", null);

		LOGGER.info(() -> "Received request for provisioning for the application: " + getApplication().getName());

		// Initialize connector
		this.initConnectorConfig();

		try {
			/**
			 * Get relevant Provisioning Service Instance
			 */
			DFOProvisioningService provisioningService = (DFOProvisioningService) getServiceImplementation(
					DFOServiceRegistry.PROVISIONING_SERVICE, null);
			provisioningService.doProvision(plan.getAllRequests());
		}catch (Exception e) {
			LOGGER.error(() -> "FATAL :: Error occurred while provisioning for application: "
					+ getApplication().getName(), e);
			throw new ConnectorException("FATAL :: Error occurred while provisioning for application: "
					+ getApplication().getName() + ", Error message: " + e.getMessage(), e);
		}
		return null;
	}
	
	@Override
	public Schema getSchema(String objectType) throws SchemaNotDefinedException {
		return super.getSchema(objectType);
	}

	/**
	 * Function to instantiate and return instance of service as per the requested
	 * {@linkplain DFOServiceRegistry}
	 * 
	 * @param service
	 *            {@linkplain DFOServiceRegistry} representing the requested service
	 *            return instance
	 * @param options
	 *            Map object containing additional options to be provided to the
	 *            instance; can be left NULL
	 * @return Object
	 * @throws ConnectorException
	 *             if service is null or not supported
	 */
	Object getServiceImplementation(DFOServiceRegistry service, Map<String, Object> options)
			throws ConnectorException {
		// Only VALIDATION_SERVICE and PROVISIONING_SERVICE are built here; the other registry
		// entries reach default and throw. Each service receives the current field values, so
		// initConnectorConfig must run first. Otherwise the services get an empty base URL and a
		// null token manager.
		if (null == service)
			throw new ConnectorException("Service type needs to be provided for instantiation");
		
		Object serviceInstance = null;
		switch (service) {
		case VALIDATION_SERVICE:
			serviceInstance = new DFOValidationService(this.oauthConfigDetails, this.environmentBaseURL, this.pageSize,
					this.grantType, this.tokenManager);
			break;
		case PROVISIONING_SERVICE:
			serviceInstance = new DFOProvisioningService(this.oauthConfigDetails, this.environmentBaseURL, this.pageSize,
					this.grantType, this.tokenManager);
			break;
		default:
			throw new ConnectorException("Service: " + service.name() + " not supported by the connector");
		}
		return serviceInstance;
	}

}
