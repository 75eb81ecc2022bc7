/*
 * For each service-principal map in a list, looks up the application it belongs to over HTTP and
 * writes that application's object id and selected credential and owner attributes back into the
 * same map. call() passes each map in turn to collectSPNAppRelatedInfo. That method fills a GET
 * endpoint template, sends the request with retry, takes the first entry of the response's "value"
 * list and hands it to populateSPNAppDetails. The input list is changed in place and returned as
 * the task result. A failure on any map is logged and rethrown, so the maps after it are not
 * processed.
 */
package branobex.connector.azuread;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.services.AzureSPNService;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Schema;

public class SPNAttributeCollector implements Callable<List<Map<String, Object>>> {

	private AzureADConnector azureADConnector;
	/**
	 * Owned by the caller; its maps are enriched in place, and call() returns this same list
	 * instance.
	 */
	private List<Map<String, Object>> SPNMapList;
	private ConfigurationDetails configurationDetails;
	private HttpRequestExecutor httpRequestExecutor;
	private Schema schema;
	/**
	 * Template holding the "<ApplicationId>" placeholder; it is never overwritten, so every map
	 * starts from the unfilled template.
	 */
	private String endpoint;
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(SPNAttributeCollector.class);
	private String tenantId;

	private static final String APP_OBJECT_ID = "id";

	public SPNAttributeCollector(AzureADConnector azureADConnector, List<Map<String, Object>> SPNMapList, String tenantId,
			String endpoint, ConfigurationDetails configurationDetails, HttpRequestExecutor httpRequestExecutor,
			Schema schema) {
		this.azureADConnector = azureADConnector;
		this.SPNMapList = SPNMapList;
		this.tenantId = tenantId;
		this.endpoint = endpoint;
		this.configurationDetails = configurationDetails;
		this.httpRequestExecutor = httpRequestExecutor;
		this.schema = schema;
	}

	@Override
	public List<Map<String, Object>> call() throws Exception {

		// Processing is sequential in list order; an exception from one map leaves earlier maps
		// enriched and later ones untouched.
		for (Map SPN : SPNMapList) {

			collectSPNAppRelatedInfo(SPN);

		}
		return SPNMapList;
	}

	@SuppressWarnings("unchecked")
	public void collectSPNAppRelatedInfo(final Map<String, Object> SPNMap) throws Exception {
		final String displayName = Util.otos(SPNMap.get("displayName"));
		final String id = Util.otos(SPNMap.get("spn_id"));
		try {
			// Checked once per map, so an empty list returns without error even when tenantId is
			// missing, while a non-empty list fails on its first map.
			if (Util.isNullOrEmpty(tenantId)) {

				LOGGER.error(
						() -> "Native Id generation failed, "
								+ "Can not aggregate spn type accounts"
								+ " as tenant id received is null/empty,"
								+ " halting the aggregation for ServicePrincipal type accounts");
				throw new ConnectorException(
						"Native Id generation failed, "
								+ "Can not aggregate spn type accounts"
								+ " as tenant id received is null/empty,"
								+ " halting the aggregation for ServicePrincipal type accounts");
				

			}

			else {
				// Maps with no "spn_appOwnerOrganizationId" key, or whose value differs from
				// tenantId, are skipped silently: no request is sent and no keys are added.
				if (!Util.isEmpty(SPNMap) && SPNMap.containsKey("spn_appOwnerOrganizationId")) {
					// Uses String.equals against the raw map value, so a non-String value never
					// matches and that map is skipped.
					if (tenantId
							.equals(SPNMap.get("spn_appOwnerOrganizationId"))) {

						LOGGER.debug(() -> "fetching ServicePrincipalApp related information for spn with displayName : "
								+ displayName + "and Id : " + id);

						String spnAppId = Util.otos(SPNMap.get("spn_appId"));

						if (Util.isNullOrEmpty(spnAppId)) {
							LOGGER.error(
									() -> "Native Id generation failed, can not collect spn type account details as spn_appId is null or empty");
							throw new ConnectorException(
									"Native Id generation failed, can not collect spn type account details as spn_appId is null or empty");

						}

						else {
							// This local variable shadows the field. For example, template
							// "x/<ApplicationId>" with spnAppId "abc" gives "x/abc", while the
							// field keeps the placeholder for the next map.
							String endpoint = this.endpoint.replace("<ApplicationId>", spnAppId);

							LOGGER.debug(() -> "endpoint created for spn type account with displayName :" + displayName
									+ " and id : " + id);

							HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
									endpoint);
							// The populated request is assigned back, so the properties taken from
							// configurationDetails are on the request that gets executed.
							httpRequest = AzureADFunctions.populateRequestProperties(httpRequest,
									configurationDetails);
							HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, Map.class);

							// This check runs after executeRequestWithRetry has returned, so a
							// null here fails the whole aggregation instead of being retried.
							if (response == null) {
								String requestURL = httpRequest.getUrl();
								LOGGER.error(() -> "Null response received for the request : " + requestURL
										+ " hence failing aggregation");
								throw new ConnectorException(
										"Native Id generation failed, null response received for the request, can not collect spn type account details with endpoint "
												+ requestURL + "  and hence failing aggregation");

							}

							if (!response.isSuccessful()) {
								String errorMsg = AzureADFunctions.getErrorMessage(response);
								LOGGER.error(() -> errorMsg);
								throw new ConnectorException(
										"Native Id generation failed, response received : " + errorMsg);

							}

							else {

								// The body is read as a map whose "value" entry is a list of
								// applications. Only the first element is used; a null body, a
								// missing list or an empty list all leave app empty.
								Map<String, Object> responseMap = (Map<String, Object>) response.getResponse();
								List<Map<String, Object>> listOfApp = new ArrayList<Map<String, Object>>();
								Map<String, Object> app = new HashMap<>();
								if (responseMap != null) {
									listOfApp = (List<Map<String, Object>>) responseMap.get("value");
									if (listOfApp != null && !listOfApp.isEmpty()) {
										app = listOfApp.get(0);
									}
								}
								if(Util.isEmpty(app))
								{
									throw new ConnectorException(
											"Native Id generation failed, null response map received for the request "
													+ httpRequest.getUrl());
								}
								
								// The application's "id" is required. It is stored as
								// "mainAppObjectId" before the optional attributes are copied, and
								// an empty value aborts the run.
								String appObjectId = Util.otos(app.get(APP_OBJECT_ID));

								if (Util.isNotNullOrEmpty(appObjectId)) {
									SPNMap.put("mainAppObjectId", appObjectId);
								}

								else {
									throw new ConnectorException(
											"azureADObjectId for the spn type account with displayName : "
													+ displayName + " and id : " + id
													+ " could not be found. Native Id generation failed, halting account agg for spn type accounts");
								}
								
								
								populateSPNAppDetails(SPNMap,app,appObjectId);
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			// This also catches the ConnectorExceptions thrown above, so those are logged a second
			// time with the stack trace before the original exception is rethrown unchanged.
			LOGGER.error(() -> "Failed in collectSPNAppRelatedInfo() : " + exception.getMessage(), exception);
			throw exception;
		}
	}

	/**
	 * Each of the three attributes is copied only when the schema declares it. Keys already in
	 * SPNMap are overwritten, and the stored values are whatever the AzureUtils and
	 * AzureSPNService helpers return for the application's lists.
	 */
	@SuppressWarnings("unchecked")
	private void populateSPNAppDetails(Map<String, Object> SPNMap, Map<String, Object> app, String appObjectId) {

		//Fetching App related details
		if (!Util.isNullOrEmpty(appObjectId)) {

			if (AzureUtils.isAttributePresentInSchema(schema, "spn_app_keyCredentials")) {
				List<Map<String, Object>> keyCredentials = (List<Map<String, Object>>) app
						.get("keyCredentials");
				keyCredentials = AzureUtils.fetchGivenKeyValuesFromMapList(keyCredentials,
						AzureSPNService.SPN_KEY_CREDENTIALS_FIELD_LIST);
				SPNMap.put("spn_app_keyCredentials", keyCredentials);
			}

			if (AzureUtils.isAttributePresentInSchema(schema, "spn_app_passwordCredentials")) {
				List<Map<String, Object>> passwordCredentials = (List<Map<String, Object>>) app
						.get("passwordCredentials");
				passwordCredentials = AzureUtils.fetchGivenKeyValuesFromMapList(passwordCredentials,
						AzureSPNService.SPN_PASSWORD_CREDENTIALS_FIELD_LIST);

				SPNMap.put("spn_app_passwordCredentials", passwordCredentials);
			}

			if (AzureUtils.isAttributePresentInSchema(schema, "spn_app_owners")) {
				// Owners are first passed through the owner field list, then converted by
				// formattingOwnersMapInStringFormat, so "spn_app_owners" holds a list of strings
				// rather than maps.
				List<Map<String, Object>> owners = (List<Map<String, Object>>) app.get("owners");
				owners = AzureUtils.fetchGivenKeyValuesFromMapList(owners, AzureSPNService.SPN_APP_OWNERS_LIST);

				List<String> ownerList = AzureSPNService.formattingOwnersMapInStringFormat(owners,
						AzureSPNService.SPN_APP_OWNERS_LIST);
				SPNMap.put("spn_app_owners", ownerList);
			}

		}

	}

}
