package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureManagedIdentityService;
import branobex.connector.azuread.services.AzureSPNService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

    private ConfigurationDetails configDetails;
    private static ConnectorLogger logger;
    HttpRequestExecutor requestExecutor;

    /**
     * Iterates over the service principals of the application, fetching them page by page.
     */
    protected class AzureSPNIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

        private AzureSPNService azureSPNService;
        private Iterator<branobex.object.ResourceObject> SPNObjectsIterator;
        private HttpRequestExecutor requestExecutor;
        private AzureTokenService azureTokenService;
        private branobex.object.ResourceObject servicePrincipalROObject;
        private Map<String, Object> mapContainingSPNList;
        private String nextLink;

        /**
         * The default constructor.
         *
         * @param schema             The schema of the object type this is an iterator of
         * @param shouldInitIterator Whether the iterator should be initialized.
         */
        public AzureSPNIterator(Schema schema, boolean shouldInitIterator) {
            super(schema, shouldInitIterator);
            this.azureSPNService = null;
            this.SPNObjectsIterator = null;
            this.requestExecutor = null;
            this.azureTokenService = null;
            this.servicePrincipalROObject = null;
            this.mapContainingSPNList = null;
            // An empty nextLink means there is no further page to fetch.
            this.nextLink = "";
        }

        @Override
        protected void init() throws Exception {
            AzureADConnector.logger.info(() -> "Initializing the AzureSPNIterator. Fetching the first page of servicePrincipals ...");
            // Tokens are requested for the Microsoft Graph resource, and the executor and service
            // share this one token service.
            azureTokenService = new AzureTokenService(AzureADConnector.this, AzureConstants.RessourceAPI.MS_GRAPH_API);
            requestExecutor = new HttpRequestExecutor(azureTokenService);
            azureSPNService = AzureSPNService.getAzureSPNService(AzureADConnector.this,
                    AzureADConnector.this.configDetails, azureTokenService, requestExecutor, true);
            // Only the first page is built from this endpoint. Later pages use the returned
            // nextLink URL as it is.
            String endpoint = azureSPNService.formEndPointForFetchingSPN();
            mapContainingSPNList = azureSPNService.fetchMapOfServicePrincipalObject(endpoint, requestExecutor);
            // The service returns objects and the paging link in one map, under
            // "servicePrincipalList" and "nextLink".
            List<branobex.object.ResourceObject> listOfResourceObject =
                    (List<branobex.object.ResourceObject>) mapContainingSPNList.get("servicePrincipalList");
            if (!branobex.tools.Util.isEmpty(listOfResourceObject)) {
                SPNObjectsIterator = listOfResourceObject.iterator();
                // nextLink is only read when the first page has objects. Otherwise it stays empty,
                // and the first hasNext() returns false and closes.
                nextLink = branobex.tools.Util.otos(mapContainingSPNList.get("nextLink"));
                AzureADConnector.logger.info(() -> "Initialising completed successfully for the AzureSPNIterator...");
            } else {
                AzureADConnector.logger.warn(() -> "No ServicePrincipal were found for the application : "
                        + AzureADConnector.this.getApplication().getName()
                        + ", returning empty iterator for ServicePrincipal type accounts");
            }
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = false;
            if (null != SPNObjectsIterator && SPNObjectsIterator.hasNext()) {
                hasNext = true;
                // hasNext() does the advancing: it pulls the element and caches it, so each call
                // moves one element forward. Calling it twice without next() skips an element.
                servicePrincipalROObject = SPNObjectsIterator.next();
            } else {
                // Current page is consumed, fetch the next page if there is one
                if (!branobex.tools.Util.isEmpty(nextLink)) {
                    try {
                        AzureADConnector.logger.info(() -> "Current page for ServicePrincipal type user account  is consumed, triggering the logic to fetch the next set of data for servicePrincipal for application : "
                                + AzureADConnector.this.getApplication().getName());
                        mapContainingSPNList = azureSPNService.fetchMapOfServicePrincipalObject(nextLink, requestExecutor);
                        List<branobex.object.ResourceObject> listOfResourceObject =
                                (List<branobex.object.ResourceObject>) mapContainingSPNList.get("servicePrincipalList");
                        // nextLink is replaced before the page is checked. A page with no objects
                        // ends the iteration even if it carries a further link.
                        nextLink = branobex.tools.Util.otos(mapContainingSPNList.get("nextLink"));
                        if (!branobex.tools.Util.isEmpty(listOfResourceObject)) {
                            SPNObjectsIterator = listOfResourceObject.iterator();
                            servicePrincipalROObject = SPNObjectsIterator.next();
                            hasNext = true;
                        }
                    } catch (Exception exception) {
                        // hasNext() cannot throw checked exceptions, so fetch failures surface
                        // unchecked and stop the iteration.
                        throw new RuntimeException(exception);
                    }
                }
                // Runs once the last page is used up, so the HTTP executor is released without the
                // caller having to close.
                if (!hasNext) {
                    close();
                }
            }
            return hasNext;
        }

        @Override
        public Object next() {
            // Returns only what the last hasNext() cached. Without a preceding hasNext() it
            // returns null or repeats the previous element.
            return this.servicePrincipalROObject;
        }

        @Override
        public void close() {
            if (SPNObjectsIterator != null) {
                SPNObjectsIterator = null;
            }
            if (null != requestExecutor) {
                requestExecutor.close();
            }
            AzureADConnector.logger.info(() -> "Closing the AzureSPNIterator for Azure Application :: "
                    + AzureADConnector.this.getApplication().getName());
        }
    }

    /**
     * Iterator over managed identity resource objects. After construction the subscription queue,
     * services and executor are all null.
     */
    protected class AzureManagedIdentityIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

        private branobex.object.ResourceObject managedIdentityRO;
        private String currentSubscriptionId;
        private Iterator<branobex.object.ResourceObject> managedIdentityObjectsIterator;
        private String DEFAULT_API_VERSION_FOR_SUBSCRIPTION = "2020-01-01";
        private String DEFAULT_BASE_URL = "https://management.azure.com";
        private Queue<String> subscriptionIdQueue;
        private AzureManagedIdentityService azureManagedIdentityService;
        private HttpRequestExecutor requestExecutor;
        private AzureTokenService azureTokenService;

        /**
         * The default constructor.
         *
         * @param objectType         The object type this is an iterator of
         * @param shouldInitIterator Whether the iterator should be initialized.
         */
        public AzureManagedIdentityIterator(Schema objectType, boolean shouldInitIterator) {
            super(objectType, shouldInitIterator);
            this.managedIdentityRO = null;
            this.currentSubscriptionId = "";
            this.managedIdentityObjectsIterator = null;
            this.DEFAULT_API_VERSION_FOR_SUBSCRIPTION = "2020-01-01";
            this.DEFAULT_BASE_URL = "https://management.azure.com";
            this.subscriptionIdQueue = null;
            this.azureManagedIdentityService = null;
            this.requestExecutor = null;
            this.azureTokenService = null;
        }
    }
}
