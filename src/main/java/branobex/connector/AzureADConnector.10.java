package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AzureIterator;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class AzureADConnector extends AbstractIQserviceConnector {
    private boolean _partitionedAggregation;
    private boolean _isFirstPartition;
    private String _filter;
    boolean _stop;
    boolean _deltaAggregation;
    boolean isGroupAggregation;
    boolean isManagedIdentityAggregation;
    boolean isSPNAggregation;
    boolean isUserAgg;
    private String _objectType;
    private AccessTokenManager tokenManager;
    private Set<String> DELTA_SUPPORTED_OBJECTS;
    private static ConnectorLogger logger;

    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        logger.debug(() -> "Inside iterateObjects");
        this.initialize();
        // Types in this set use the service-based AzureIterator and return here, so the partition,
        // delta, license and risky-user steps below never run for them.
        if (AzureServiceFactory.SUPPORTED_OBJECTS.contains(objectType)) {
            if (!isAggregationOfRequestedObjectConfigured(objectType)) {
                logger.warn(() -> "Aggregation of object type '" + objectType + "' is not enabled");
                return new EmtpyCloseableIterator<>();
            }
            logger.info(() -> "Initiating aggregation request for Azure Object '" + objectType + "'");
            AzureBaseService service = null;
            try {
                service = AzureServiceFactory.getService(objectType, this);
                service.setSchema(this.getSchema(objectType));
            } catch (Exception e) {
                logger.error(() -> "Service creation for '" + objectType + "' failed :", e);
                // Only the message reaches the ConnectorException, so the cause and stack trace
                // survive only in this log entry.
                throw new ConnectorException(e.getMessage());
            }
            return new AzureIterator(this.getSchema(objectType), service, filter != null ? filter.toString() : null, options);
        } 
        this.setOperation("iterate");
        Schema schema = this.getSchema(objectType);
        this.populateAttributeList(schema);
        this._objectType = objectType;
        this._stop = false;
        this._deltaAggregation = branobex.tools.Util.getBoolean(options, "deltaAggregation");

        // The refresh token is written back to the application only for a full, non-partitioned
        // aggregation.
        if(!this._deltaAggregation && !this._partitionedAggregation) {
            this.tokenManager.setUpdateRefreshTokenInApp(true);
        }
        if (this._deltaAggregation) {
            logger.info(() -> "Initiating Delta Aggregation");
            if (!this.DELTA_SUPPORTED_OBJECTS.contains(objectType)) {
                logger.warn(() -> "Delta Aggregation is not applicable for  '" + objectType + "' object type ");
                return new EmtpyCloseableIterator<>();
            }
            // A delta iterator is used only when a delta link is stored for this object type.
            if (this.getStringAttribute(getDeltaLinkAttribute(objectType)) != null) {
                return new DeltaSyncIterator(schema);
            }
            // Without a stored delta link, fall back to a full aggregation
            this._deltaAggregation = false;
            logger.info(() -> "No delta cookie found.Initiating full " + objectType + " aggregation");
        }

        // Any non-empty type other than "account" sets the group flag.
        analyseAggregationType(this._objectType);

        if (objectType.equals("account")) {
            logger.debug(() -> "Populate filter variable for object type account ");
            // The partition string seeds the filter for accounts before the built filter is
            // combined with it below.
            if (!branobex.tools.Util.isEmpty(options) && options.get("partitionString") != null) {
                this._filter = (String) options.get("partitionString");
                logger.debug(() -> "Filter = " + this._filter);
            }
        }

        String filterString = getFilterStrings();

        // Without partitioning, an empty built filter leaves the current filter unchanged. With a
        // partition string, the two are joined, e.g. "p" and "q" give "p and q". Otherwise the
        // built filter is used as is, even when null.
        if (!this._partitionedAggregation) {
            if (objectType.equals("group")) 
                filterString = prepareGroupFilter(filterString);

            if (branobex.tools.Util.isNotNullOrEmpty(filterString)) 
                this._filter = filterString;
            
        } else if (this._filter != null) {
            if (filterString != null) {
                this._filter += " and " + filterString;
            }
        } else {
            this._filter = filterString;
        }
        // A passed filter replaces the built one, with '==' written as 'eq' and double quotes as single quotes
        if (filter != null && branobex.tools.Util.isNotNullOrEmpty(filter.toString())) { 
            // For example, a == "b" becomes a eq 'b'.
            this._filter = filter.toString().replace("\"", "'").replace("==", "eq");
        } 

        if (objectType.equals("account")) {
            try {
                // Populate license details only without a filter, and only once for a partitioned aggregation
				if (filter==null && ((_partitionedAggregation && _isFirstPartition) || (!_partitionedAggregation))) {
					populateLicenseDetail();
					// Cleared so that later partitions skip the license lookup. Nothing in this
					// method sets it back to true.
					if(_isFirstPartition)
					_isFirstPartition=false;
			}
            } catch (Exception e) {
                // A license failure is only logged and aggregation goes on, unlike the risky-user
                // step below.
                logger.error(() -> "Exception occurred while getting license details. ", e);
            }
        }

        // Risky-user details are loaded only for a full account aggregation, and a failure stops
        // the iteration.
        if (!this._deltaAggregation && objectType.equals("account") && isRiskyUserAttributesAddedInAccountSchema()) {
            try {
                this.populateRiskyUsersDetails(null, null);
            } catch (Exception e) {
                String message = this.getExceptionMessage(e);
                logger.error(() -> "Exception occurred in Iterate Objects - populateRiskyUsersDetails - " + message, e);
                throw new ConnectorException("Exception occurred in Iterate Objects - populateRiskyUsersDetails.  Error message - " + message);
            }
        }

        String message;
        try {
            return this.buildIteratorInstance(schema, options);
        } catch (Exception e) {
            // Only the message is kept in the thrown exception. The cause is logged here.
            message = this.getExceptionMessage(e);
            logger.error(() -> "Exception occurred in Iterate Objects" + message, e);
            throw new ConnectorException("Exception occurred in Iterate Objects.  Error message - " + message);
        }
    }
    private void analyseAggregationType(String objectType) throws ConnectorException {
        logger.info(() -> "Analysing the objects to be aggregated for AzureAD application :: " + this.getApplication().getName());
        if (branobex.tools.Util.isNotNullOrEmpty(objectType)) {
            if ("account".equalsIgnoreCase(objectType)) {
                logger.info(() -> "Aggregation has been instantiated for : account for application: " + this.getApplication().getName());
                Schema accountSchema = getSchema("account");
                this.isManagedIdentityAggregation = checkAggregationType(accountSchema, "managedidentity_");
                this.isSPNAggregation = checkAggregationType(accountSchema, "spn_");
                this.isUserAgg = isAccountAggNeeded(accountSchema);
            } else {
                logger.info(() -> "Aggregation has been instantiated for : group for application: " + this.getApplication().getName());
                this.isGroupAggregation = true;
            }
        }
    }

    // True when the account schema has an attribute with the given prefix and the matching management option is enabled
    private boolean checkAggregationType(Schema accountSchema, String prefix) {
        // Null definitions and empty names are skipped. Names are lowercased before matching, so
        // the prefix must be given in lower case.
        boolean isPrefixTypeAgg = accountSchema.getAttributes().stream()
        .filter(Objects::nonNull)
        .anyMatch(attributeDefinition -> {
            String attrName = attributeDefinition.getName();
            return branobex.tools.Util.isNotNullOrEmpty(attrName) && attrName.toLowerCase().startsWith(prefix);
        });

        boolean configAttributeStatus = false;
        // Only these two prefixes read a setting, so any other prefix gives false.
        if(prefix.equalsIgnoreCase("managedidentity_")) 
            configAttributeStatus = branobex.tools.Util.otob(this.getBooleanAttribute("enableManagedIdentityManagement"));
        
        if(prefix.equalsIgnoreCase("spn_")) 
            configAttributeStatus = branobex.tools.Util.otob(this.getBooleanAttribute("manageAzureServicePrincipalAsAccount"));
        return isPrefixTypeAgg && configAttributeStatus;
    }

}
