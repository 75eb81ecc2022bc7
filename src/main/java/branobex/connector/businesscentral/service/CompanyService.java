package branobex.connector.businesscentral.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.lang.reflect.Type;
import java.util.List;

import branobex.connector.BusinessCentralConnector;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.businesscentral.model.v1.BaseListModel;
import branobex.connector.businesscentral.model.v1.Company;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

/**
 * <p>
 * Encapsulation of all required operations related to companies. Company
 * details needed in application as to access resources specific to companies.
 * All companies specific calls defined here.
 * </p>
 *
 */
public class CompanyService
{

    /**
     * The orderby query already opens the query string, so extra parameters such as
     * SINGLE_COMPANY_QUERY_PARAM must start with "&". Sorting by creation time makes "$top=1"
     * return the earliest-created company each time.
     */
    private static final String RESOURCE_NAME = "/companies?$orderby=systemCreatedAt";
    private static final String SINGLE_COMPANY_QUERY_PARAM = "&$top=1";

    // Application attribute holding the configured company name
    private static final String CONFIGURED_COMPANY_IN_APP = "companyName";
    private static ConnectorLogger _log = ConnectorLogger.getLogger(
            CompanyService.class);
    BusinessCentralConnector _conInstance;
    String _resourceUrl;
    boolean _retryDisabled;

    /**
     * Constructor
     *
     * @param _conInstance connector instance used for configuration and tokens
     */
    public CompanyService(BusinessCentralConnector _conInstance)
    {
        this._conInstance = _conInstance;
        _resourceUrl = null;
        _retryDisabled = false;
        // The URL is built once here, so later changes to the custom URL, tenant or environment
        // need a new service. A custom API URL must be a base that RESOURCE_NAME can be appended
        // to directly.
        formResourceUrl(_conInstance);
    }

    public CompanyService(BusinessCentralConnector _conInstance, 
            boolean retryDisabled) 
    {
        // Delegating first builds the URL with retry enabled, and then the flag is overridden.
        this(_conInstance);
        this._retryDisabled = retryDisabled;
    }

    /**
     * Get all companies configured for application
     *
     * @return List of all companies, following every result page
     * @throws Exception When error occurs
     */
    public List<Company> getAllCompanies() throws Exception
    {
        List<Company> companyList = null;
        HttpResponse<BaseListModel<Company>> response = null;
        String nextPageLink = null;

        String companyResourceUrl = _resourceUrl;
        do {
            // Log msg for fetching
            final String finalcompanyResourceUrl = companyResourceUrl;
            _log.info(() -> "Get companies call, URL " + finalcompanyResourceUrl);

            response = executeCompanyRequest(companyResourceUrl);

            // Handle if failure
            if (!response.isSuccessful()) {
                // A failure on any page aborts the whole listing, and companies from earlier pages
                // are dropped.
                InvalidConfigurationException ex =
                        new InvalidConfigurationException(
                                "Failed to fetch companies. "
                                + Dynamics365Util.getErrorMessage(response));
                ex.setPossibleSuggestion(
                        "d365_suggestion_invalid_app_configuration");
                ex.setDetailedError(ex.getMessage());
                throw ex;
            }
            List<Company> companies = processCompanyResponse(response);
            if (companyList == null) {
                // The first page's list becomes the accumulator, and later pages are appended to
                // it.
                companyList = companies;
            }
            else {
                companyList.addAll(companies);
            }

            // Get the next page link to be used further as response can have a
            // next link if number of companies is more than page size
            if (response != null && response.getResponse() != null)
            {
                nextPageLink = ((BaseListModel<?>) response.getResponse())
                        .getNextLink();
                // The service's next link replaces the URL for the following request. When no next
                // link is returned, the loop ends.
                companyResourceUrl = nextPageLink;
            }

        } while (Util.isNotNullOrEmpty(nextPageLink));
        return companyList;
    }

    /**
     * Make the actual request for companies data using the resource url.
     * Retry logic is used unless retry has been disabled.
     *
     * @param companyResourceUrl the property resourceUrl with page size
     * appended
     * @return resposne as business objects {@link BaseListModel}
     * @throws Exception When error occurs
     */
    private HttpResponse<BaseListModel<Company>> executeCompanyRequest(
            String companyResourceUrl) throws Exception
    {
        HttpRequestExecutor executorObject = null;
        HttpResponse<BaseListModel<Company>> response = null;

        try {
            executorObject = createExecutor();

            HttpRequest httpReq =
                    new HttpRequest(BusinessCentralConnector.HttpMethod.GET.name(),
                            companyResourceUrl, null, null, true);
            httpReq.setRetryCodes(BusinessCentralConnector.Constants.RETRYABLE_CODES);
            httpReq.setMaxRetryCount(3);
            // Generics are erased at runtime, so this yields the raw BaseListModel class and the
            // values come back untyped. That is why processCompanyResponse converts them
            // afterwards.
            Class companyListClass =
                    new BaseListModel<Company>().getClass();
            // With retry disabled, a single attempt is made and the retry codes and count set
            // above are not used.
            response = _retryDisabled ? 
                    executorObject.executeRequest(httpReq, companyListClass) :
                    executorObject.executeRequestWithRetry(httpReq,
                            companyListClass);

        }
        finally {
            // The executor is made fresh for each request and closed whether the call returns or
            // throws.
            if (executorObject != null) {
                executorObject.close();
            }
        }
        return response;
    }

    /**
     * Create an http executor object.
     *
     * @return Http executor with access token
     */
    HttpRequestExecutor createExecutor() {
        return new HttpRequestExecutor(_conInstance.getAccessTokeManager());
    }

    /**
     * Process the given response into company objects
     *
     * @param response Response data from http request
     * @return List of companies
     */
    private List<Company> processCompanyResponse(
            HttpResponse<BaseListModel<Company>> response)
    {
        List<Company> companyList = null;
        if (response != null && response.isSuccessful() &&
                response.getResponse() != null) {
            BaseListModel<?> resultObj = response.getResponse();
            if (response.getResponse() != null)
            {
                companyList = (List<Company>) resultObj.getValueList();
                // Round-trip through JSON to turn the generic values into
                // Company objects
                Gson g = new Gson();
                // The anonymous subclass keeps List<Company> as the target type at runtime, so
                // Gson builds Company objects instead of maps.
                Type companyType = new TypeToken<List<Company>>()
                {
                }.getType();
                String str = g.toJson(companyList);
                companyList = g.fromJson(str, companyType);
            }
        }
        return companyList;
    }

    /**
     * Get the first available company only.
     *
     * @return Company object
     * @throws Exception When error occurs
     */
    public Company getSingleCompany() throws Exception
    {
        List<Company> companyList = null;
        // Appending "&$top=1" works only because RESOURCE_NAME already carries a "?" query; the
        // result ends in "?$orderby=systemCreatedAt&$top=1".
        String companyResourceUrl =
                _resourceUrl.concat(SINGLE_COMPANY_QUERY_PARAM);
        // Log msg for fetching
        _log.info(() -> "Get Company call, URL " + companyResourceUrl);
        HttpResponse<BaseListModel<Company>> response =
                executeCompanyRequest(companyResourceUrl);

        if (response.isSuccessful()) {
            companyList = processCompanyResponse(response);
        }
        // This covers both a failed response and a successful one with no companies, so an empty
        // environment raises the same configuration error.
        if (Util.isEmpty(companyList)) {
            InvalidConfigurationException ex =
                    new InvalidConfigurationException(
                            "Failed to fetch any company. "
                            + Dynamics365Util.getErrorMessage(response));
            ex.setPossibleSuggestion(
                    "d365_suggestion_invalid_app_configuration");
            ex.setDetailedError(ex.getMessage());
            throw ex;
        }
        return companyList.get(0);
    }

    /**
     * Get the configured company for application if any from stored
     * application intance. If no stored instance is found or if forced
     * parameter is true, this method will run the forced flow that is calling
     * the API, and update the application attribute if a different company gets
     * listed comapred to what is configured already.
     *
     * @param forced Whether to force a search in API
     * @return Name of the configured company
     * @throws Exception When error occurs
     */
    public String getSingleCompanyFromAppOrAPI(boolean forced)
            throws Exception
    {
        String savedCompanyName =
                _conInstance.getStringAttribute(CONFIGURED_COMPANY_IN_APP);

        // Default scenario where application instance has proper value
        if (!forced && Util.isNotNullOrEmpty(savedCompanyName))
        {
            return savedCompanyName;
        }

        // Forced scenario, where we have to check with the API whether same
        // value is returned by API or some other company
        String companyName = getSingleCompany().getName();
        // Connector state is saved only when the API gives a non-empty name that differs from the
        // stored one, so repeated forced calls do not rewrite unchanged state. The API name is
        // returned either way.
        if (Util.isNotNullOrEmpty(companyName)
                && !companyName.equals(savedCompanyName))
        {
            _log.info(() -> "Updating company name in application : "
                    + companyName);
            _conInstance.setConnectorState(CONFIGURED_COMPANY_IN_APP,
                    companyName);
            _conInstance.saveConnectorState();
        }
        return companyName;
    }

    /**
     * Form the request url for companies
     *
     * @param _conInstance connector instance providing url settings
     */
    private void formResourceUrl(BusinessCentralConnector _conInstance)
    {
        // Building the base url
        this._resourceUrl = (Util.isNotNullOrEmpty(_conInstance.getCustomApiURL()))
                ?
                _conInstance.getCustomApiURL() + RESOURCE_NAME
                : "https://api.businesscentral.dynamics.com/v2.0/" +
                _conInstance.getTenantId() + "/" + _conInstance.getEnvName() +
                "/api/microsoft/automation/v2.0" + RESOURCE_NAME;
    }

} //- CompanyService
