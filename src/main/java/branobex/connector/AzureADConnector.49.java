package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureManagedIdentityService;
import branobex.connector.azuread.services.AzureServiceFunctions;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ResourceObject;

public class AzureADConnector extends AbstractIQserviceConnector {

	private ConfigurationDetails configDetails;
	
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

	HttpRequestExecutor requestExecutor;
	

	/**
	 * Streams ManagedIdentities across all subscriptions one subscription batch at a time; hasNext
	 * moves to the next element and caches it, and next only returns that cached element.
	 */
	protected class AzureManagedIdentityIterator extends AzureADBaseIterator<ResourceObject> {

		private ResourceObject managedIdentityRO;

		private String currentSubscriptionId;

		private Iterator<ResourceObject> managedIdentityObjectsIterator;

		private String DEFAULT_API_VERSION_FOR_SUBSCRIPTION;

		private Queue<String> subscriptionIdQueue;

		private AzureManagedIdentityService azureManagedIdentityService;

		private HttpRequestExecutor requestExecutor;

		private AzureTokenService azureTokenService;

		@Override
		protected void init() throws Exception {
			logger.info(() -> "Initializing the AzureManagedIdentityIterator. "
					+ "Fetching the associated subscription IDs and processing the first available Subscription ID to fetch the ManagedIdentities...");

			// Fetch the Azure tokens
			azureTokenService = new AzureTokenService(AzureADConnector.this,
					AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
			requestExecutor = new HttpRequestExecutor(azureTokenService);

			String resourceBaseUrl = configDetails
					.getResourceBase(AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API.toString());

			// Fetching the list of subscription IDs
			List<String> subscriptionIdsList = AzureServiceFunctions
					.getListOfSubscriptionIds(requestExecutor, DEFAULT_API_VERSION_FOR_SUBSCRIPTION, resourceBaseUrl);

			// With no subscriptions the queue and iterator stay null, so the first hasNext finds
			// nothing, returns false and closes.
			if (!branobex.tools.Util.isEmpty(subscriptionIdsList)) {

				logger.info(() -> "Successfully fetched the associated subscription IDs"
						+ " for application : " + AzureADConnector.this.getApplication().getName());
				// A LinkedList copy lets poll consume subscriptions without changing the list that
				// was returned.
				subscriptionIdQueue = new LinkedList<>(subscriptionIdsList);

				// Initialize the service that fetches the ManagedIdentities
				azureManagedIdentityService = AzureManagedIdentityService
						.getAzureManagedIdentityService(AzureADConnector.this, configDetails);

				// fetch the managed identities and return the firt managed identity for
				// aggregation
				List<ResourceObject> ManagedIdentityList = fetchManagedIdentitiesForNextSubscription();
				// Only the first batch is loaded here; later subscriptions are fetched lazily from
				// hasNext.
				if (!branobex.tools.Util.isEmpty(ManagedIdentityList)) {
					managedIdentityObjectsIterator = ManagedIdentityList.iterator();
				} else {

					logger.warn(() -> "No ManagedIdentities were found for the application : "
							+ AzureADConnector.this.getApplication().getName() + ", returning empty iterator for ManagedIdentities");

				}
			}			

		}

		@Override
		public boolean hasNext() {

			boolean retVal = false;

			if (null != managedIdentityObjectsIterator && managedIdentityObjectsIterator.hasNext()) {
				retVal = true;
				// Each call advances the iterator, so hasNext must be called exactly once before
				// each next; a second call without next skips an element.
				managedIdentityRO = managedIdentityObjectsIterator.next();
			} else {

				logger.info(() -> "Current page for ManagedIdentities is consumed, triggering the logic to fetch the next set of "
						+ "data for ManagedIdentities" + " for application : " + AzureADConnector.this.getApplication().getName());

				// Invoke the logic to fetch next set of data and in case no data is found
				// retVal = false
				List<ResourceObject> managedIdentityROList = fetchManagedIdentitiesForNextSubscription();

				if (!branobex.tools.Util.isEmpty(managedIdentityROList)) {
					managedIdentityObjectsIterator = managedIdentityROList.iterator();
					// The list was checked as non-empty, so this next cannot throw.
					managedIdentityRO = managedIdentityObjectsIterator.next();
					retVal = true;
				}

			}

			// Closing on exhaustion releases the request executor without the caller having to
			// close.
			if (!retVal) {
				close();
			}

			return retVal;

		}

		/**
		 * Fetches the ManagedIdentities for the next subscription referenced in the
		 * subscriptionIdQueue. Subscriptions for which no ManagedIdentities are found,
		 * or whose fetch fails, are skipped and the next subscription in the queue is
		 * picked up, until data is found or the queue is empty.
		 * 
		 * @return the ManagedIdentities fetched, or null if the queue was empty
		 */
		private List<ResourceObject> fetchManagedIdentitiesForNextSubscription() {

			// Stays null when the queue is empty on entry, which hasNext treats as end of data.
			List<ResourceObject> retList = null;

			// Check if there are any subscription ID's available to process
			if (!branobex.tools.Util.isEmpty(subscriptionIdQueue)) {

				do {

					// A new builder per pass, so each subscription gets its own log line and the
					// lambdas capture a variable that is never reassigned.
					StringBuilder logBuilder = new StringBuilder();
					if (branobex.tools.Util.isNotNullOrEmpty(currentSubscriptionId)) {
						logBuilder.append("Completed processing the managed identities for subscription id :: ")
								.append(currentSubscriptionId);
					}

					// set the subscription ID that will be processed.
					currentSubscriptionId = subscriptionIdQueue.poll();

					logBuilder.append(" Starting the process for subscription ID : ").append(currentSubscriptionId)
							.append(" for application ").append(AzureADConnector.this.getApplication().getName());

					// an empty subscription ID is skipped
					if (branobex.tools.Util.isNotNullOrEmpty(currentSubscriptionId)) {

						// Fetch the list of ManagedIdentities by invoking the AzureService. If for some
						// reason an exception is thrown then the subscription ID is not processed and
						// the while loop logic picks the next available subscription ID and tries to
						// fetch the ManagedIdentities.
						try {
							// The loop only repeats while retList is empty, so when this call
							// throws, retList is still null or empty and the next subscription is
							// tried.
							retList = azureManagedIdentityService.fetchNextManagedIdentityBatch(currentSubscriptionId,
									requestExecutor);

							logBuilder.append(", call to fetch ManagedIdentities for subscription ID ")
									.append(currentSubscriptionId).append(" is successful");

							if (branobex.tools.Util.isEmpty(retList)) {
								logBuilder.append(" No managed identities found for subscription ID ::")
										.append(currentSubscriptionId);
							} else {
								logBuilder.append(", Total count of ManagedIdentities fetched :: ").append(retList.size());
							}

						} catch (Exception e) {
							logBuilder.append(", Error occurred while fetching the managed identities");
							logBuilder.append(", Error occurred :: ").append(e.getMessage());
							// The same message is also logged at info below, so a failure shows up
							// at both levels.
							logger.error(() -> logBuilder.toString());
						}

						logger.info(() -> logBuilder.toString());
					}

				} while (branobex.tools.Util.isEmpty(retList) && !branobex.tools.Util.isEmpty(subscriptionIdQueue));
			} else {

				logger.warn(() -> "The subscriptionID queue for application :: " + AzureADConnector.this.getApplication().getName()
						+ " is empty. No further ManagedIdentities will be aggregated...");

			}

			return retList;
		}

		@Override
		public ResourceObject next() {

			return managedIdentityRO;

		}

		@Override
		public void close() {

			// clean up the resources
			if (managedIdentityObjectsIterator != null) {
				// Once the iterator is nulled, any later hasNext goes straight to fetching the
				// next subscription.
				managedIdentityObjectsIterator = null;
			}

			if (null != requestExecutor) {
				requestExecutor.close();
			}

			logger.info(() -> "Closing the ManagedIdentity iterator for Azure Application :: "
					+ AzureADConnector.this.getApplication().getName());

			// Subscriptions still in the queue mean close ran before the loop drained them.
			if (!branobex.tools.Util.isEmpty(subscriptionIdQueue)) {

				logger.warn(() -> "All subscription IDS were not processed during the aggregation. "
						+ "Aggregation halted before processing all the subscription IDs while fetching the MaangedIdentities");
			}

		}

	}

}
