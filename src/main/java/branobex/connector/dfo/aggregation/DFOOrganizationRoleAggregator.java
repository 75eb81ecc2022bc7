package branobex.connector.dfo.aggregation;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dfo.DFOOrganizationRoleUtil;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.dataaccess.DFOLegalEntityDAO;
import branobex.connector.dfo.dataaccess.DFOSecurityRoleDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * This is a aggregator class in charge of building the Organization Role object read flows. The aggregation flow
 * will build an Organization Role object by creating a mapping between every cached SecurityRole and every 
 * LegalEntity available in the target manged system.
 */
public class DFOOrganizationRoleAggregator extends DFOAbstractAggregator {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOOrganizationRoleAggregator.class);
    
    /**
     * Only LegalEntityId and Name are requested. LegalEntityId is used for the required-attribute
     * check and as the logged identifier.
     */
    private static final String LEGAL_ENTITY_SELECT_FILTER = "$select=LegalEntityId,Name";

    /**
     * Instance of the {@link DFOLegalEntityDAO}
     */
    private DFOLegalEntityDAO legalEntityDAO = null;

    /**
     * Instance of the {@link DFOSecurityRoleDAO}
     */
    private DFOSecurityRoleDAO securityRoleDAO = null;

    /**
     * Cache of security roles configured on the managed system
     */
    private List<Map<String, Object>> securityRoleCache = null;
    private boolean isInited = false;

    /**
     * This boolean is used internally by the getNextpage() call to determine if
     * there are further pages to process for LegalEntities
     */
    private boolean hasNextPage = false;

    /**
     * Link to the next page of LegalEntities, kept across the calls to
     * getNextPage()
     */
    private String nextPageLink = "";

    /**
     * This boolean is used internally by the getNextpage() call to determine if the
     * aggregation has started
     */
    private boolean aggregationStarted = false;

    /**
     * Instance variable for the schema of the Organization Role object
     */
    private Schema schema = null;
    
    /**
     * This boolean is used internally by the getNextpage() call to determine if
     * a ResourceObject has been submitted for LegalEntity ALL. We always only
     * want to submit this once thus a boolean is used internally by the aggregator
     * to globally maintain this state across all the calls
     */
    private boolean submittedALLLegalEntityPage = false ;

    /**
     * Package-private. Instances are normally created through DFOOrgRoleAggregatorBuilder, which
     * also runs init().
     */
    DFOOrganizationRoleAggregator(DFOLegalEntityDAO legalEntityDAO, DFOSecurityRoleDAO securityRoleDAO, Schema schema) {
        this.legalEntityDAO = legalEntityDAO;
        this.securityRoleDAO = securityRoleDAO;
        this.schema = schema;
    }

    /**
     * Returns a new builder for this aggregator
     */
    public static DFOOrgRoleAggregatorBuilder getInstance() {
        return new DFOOrgRoleAggregatorBuilder();
    }

    /**
     * Initializes this aggregator instance
     * 
     * @throws ConnectorException
     */
    public void init() throws ConnectorException {
        // The builder already calls init(). getNextPage() calls it again only when the instance
        // was made without the builder.
        this.securityRoleCache = buildSecurityRoleCache();
        isInited = true;
    }

    /**
     * Internal method that builds an cache of all available SecurityRole objects in
     * the manged system. The connector will use this cache to build an
     * OrganizationRole object for every SecurityRole with each LegalEntity.
     * @throws ConnectorException 
     */
    List<Map<String, Object>> buildSecurityRoleCache() throws ConnectorException {
        LOGGER.info(() -> "Creating in-memory cache of SecurityRoles");
        List<Map<String, Object>> securityRoleCache = new ArrayList<>();
        // No filters or select are passed, so every SecurityRole attribute is fetched and cached.
        DFOTransferObject securityEntityDTO = this.securityRoleDAO.getAll(null, null);
        // A failed call throws with the DAO's error string. A successful call with no roles also
        // throws, since without roles no OrganizationRole can be built.
        if (securityEntityDTO.isSuccessful()) {
            if(!Util.isEmpty(securityEntityDTO.getValues())) {
                
                // Cache the returned SecurityRoles
                securityRoleCache.addAll(securityEntityDTO.getValues());
                
                LOGGER.debug(
                        () -> "Following SecurityRole objects have been cached by the connector: "
                                + securityRoleCache.stream().filter((m) -> !Util.isEmpty(m))
                                        .map((m) -> Util.otos(m.get("SecurityRoleIdentifier")))
                                        .collect(Collectors.joining(", ")));
               
            }else {
                // Reaching this point means the call succeeded but returned no SecurityRoles.
                throw new ConnectorException("FATAL :: Connector failed to create in-memory cache of SecurityRoles. Cannot process with aggregation");
            }
        } else {
            throw new ConnectorException(securityEntityDTO.getErrorString());
        }
        return securityRoleCache;
    }
    
    /**
     * Internal method that builds a Resource Object (RO) from a Map of attributes
     * obtained by fetching all the available attributes for a given LegalEntity
     * obtained from the manged system applied over the read-schema
     * @param legalEntity The LegalEntity object configured on the system
     * @param securityRole The security role taken from the cache
     * @param schema {@link branobex.object.Schema} that lists all the attributes
     * @return {@link ResourceObject} built and populated using the map of data from
     *         each LegalEntity
     * @throws ConnectorException 
     */
    ResourceObject buildResourceObject(Map<String, Object> legalEntity, Map<String, Object> securityRole, Schema schema) throws ConnectorException {
        return DFOOrganizationRoleUtil.buildOrganizationRoleRO(legalEntity, securityRole, schema);
    }

    
    /**
     * Method that fetches a page of LegalEntities from the Dynamics Finance &
     * Operations managed system, enforcing the OData ?$select on the Id and Name
     * within the LegalEntity endpoint to reduce the information sent over the wire.
     * Every LegalEntity obtained on a page forms a mapping with every security role
     * in the cache and is submitted as a ResourceObject for aggregation. Once the
     * last page of LegalEntities has been returned, the next call returns the set
     * of OrgRole objects for the special ALL LegalEntity, once.
     */
    @Override
    public List<ResourceObject> getNextPage() throws ConnectorException {
        if (!isInited) {
            init();
        }

        List<ResourceObject> resourceObjectList = new ArrayList<>();

        // OData filter $select on a subset of attributes needed for LegalEntity
        // contains the LegalEntityId
        List<String> filters = Arrays.asList(LEGAL_ENTITY_SELECT_FILTER);
        
        /*
         *  After the last page of LegalEntities, submit the ALL LegalEntity with all the security roles.  We really
         *  only want to do this once
         */
        all : {
       	 
        	// A small state machine spread over calls. The first call fetches page one, calls with
        	// a pending next link fetch that page, the first call after the last page returns only
        	// the ALL objects, and any call after that only logs completion.
        	if (!this.aggregationStarted) {
                this.aggregationStarted = true;
                LOGGER.info(() -> "Starting aggregation. Making call to fetch the first page of LegalEntities...");
            }else if (this.aggregationStarted && this.hasNextPage){
            	 break all; //we just continue on, we will fetch the next page
            }else if (!this.hasNextPage && !this.submittedALLLegalEntityPage) {
               LOGGER.debug(() -> "Building the nextPage with the ALL LegalEntityId");
               resourceObjectList.addAll(getOrgRolesWithALLLegalEntity());    
               this.submittedALLLegalEntityPage = true;
            }else {
            	LOGGER.info(() -> "Aggregation Completed for OrganizationRole Object");
            }
        }
         
        // The page fetch runs on the first call and whenever a next link is pending. It is skipped
        // on the call that builds the ALL page, because submittedALLLegalEntityPage is set just
        // before this check, so that page is returned on its own. Once the ALL page has gone out,
        // every later call returns an empty list.
        if (this.aggregationStarted && (this.hasNextPage || !this.submittedALLLegalEntityPage)) {
                
            // nextPageLink is empty on the first call and holds the last next link returned by the
            // server after that.
            DFOTransferObject nextPageTransferObject = this.legalEntityDAO.getNextPage(filters, null, nextPageLink);
            // A successful response with no values is treated as the end of the LegalEntities, not
            // as an error. If the very first page is empty, this call returns an empty list and
            // the ALL objects come on the next call.
            if (nextPageTransferObject.isSuccessful() && !Util.isEmpty(nextPageTransferObject.getValues())) {
                if (Util.isNotNullOrEmpty(nextPageTransferObject.getNextLink())) {
                    this.hasNextPage = true;
                    this.nextPageLink = nextPageTransferObject.getNextLink();
                } else {
                    this.hasNextPage = false;
                    this.nextPageLink = "";
                    LOGGER.info(() -> "No more pages availabe for LegalEntites on the managed System");
                }
    
                /*
                 * Iterate on every security role in the cache and form a mapping with every
                 * LegalEntity obtained over the wire and construct a ResourceObject
                 */
                for (Map<String, Object> securityRole : this.securityRoleCache) {
                    // Roles and LegalEntities lacking their required attributes are skipped rather
                    // than failing the page. The output is every valid role times every valid
                    // entity, grouped by role. For example, 3 roles and 50 entities give 150
                    // objects.
                    if (DFOUTils.containsRequiredAttributes(securityRole,
                            DFOConstants.SECURITY_ROLE_REQUIRED_ATTRIBUTES,
                            "Security Role",
                            Util.otos(securityRole.get("SecurityRoleIdentifier")))) {
                        for (Map<String, Object> legalEntity : nextPageTransferObject.getValues()) {
                            if (DFOUTils.containsRequiredAttributes(legalEntity,
                                    DFOConstants.LEGAL_ENTITY_REQUIRED_ATTRIBUTES, this.legalEntityDAO.getDataEntityName(),
                                    Util.otos(legalEntity.get("LegalEntityId")))) {
                                resourceObjectList.add(buildResourceObject(legalEntity, securityRole, this.schema));
                            }
                        }
                    }
                }
    
            } else {
                
                if (!nextPageTransferObject.isSuccessful()){
                    LOGGER.warn(() -> "Aggregator failed to get the next page for LegalEntities. Error Msg: " + nextPageTransferObject.getErrorString());
                    throw new ConnectorException(nextPageTransferObject.getErrorString());
                    
                } else if (Util.isEmpty(nextPageTransferObject.getValues())) {
                    /*
                     * If values are not returned in the response, then we have reached the last page
                     * and should return
                     */
                    this.hasNextPage = false;
                    // The link is reset so the next call's state check sees the listing as
                    // finished.
                    this.nextPageLink = "";
                    LOGGER.info(() -> "Empty values returned in response, no more data available");
                }
            }
        }

        if(!Util.isEmpty(resourceObjectList)) {
            // Any null ResourceObject is dropped so the caller only receives built objects.
            resourceObjectList = resourceObjectList.stream().filter((ro) -> null != ro)
                    .collect(Collectors.toList());
        }
        
        return resourceObjectList;
    }
    
    /**
     * Method to generate a list of OrganizationRole objects, one for every
     * SecurityRole in the cache, each mapped to the special ALL LegalEntity
     * @throws ConnectorException
     */
    List<ResourceObject> getOrgRolesWithALLLegalEntity() throws ConnectorException {
        List<ResourceObject> result = new ArrayList<>();
        Map<String, Object> allLegalEntity = getLegalEntityWithIdALL();
        // Every cached role is paired with the same ALL map instance, with no required-attribute
        // check on the role.
        for (Map<String, Object> securityRole : this.securityRoleCache) {
        	result.add(buildResourceObject(allLegalEntity, securityRole, this.schema));
        }
        
        return result;
    }
    
    /**
     * Internal method to generate a representation of all legal entities
     * @return a LegalEntity map with the id ALL
     */
    Map<String,Object> getLegalEntityWithIdALL(){
        Map<String, Object> allLegalEntity = new HashMap<>();
        // The id ALL stands for every LegalEntity and produces one extra OrganizationRole per
        // security role.
        allLegalEntity.put("LegalEntityId", "ALL");      
        allLegalEntity.put("Name", "All LegalEntities");	
        return allLegalEntity;
    }
    
    

    @Override
    public void close() throws ConnectorException {
        LOGGER.info(
                () -> "Completed OrganizationRole aggregation. Clearing the SecurityRole in-memory cache");
        if (null != this.securityRoleCache) {
            // isInited stays true after clearing, so the cache is not rebuilt, and any later
            // getNextPage() call maps no roles.
            this.securityRoleCache.clear();
        }
    }
    
    /**
     * Builder class to build instances of the {@link DFOOrganizationRoleAggregator}
     * class. This builder will take in the instance objects of the
     * {@link DFOSecurityRoleDAO}, {@link DFOLegalEntityDAO},
     * {@link branobex.object.Schema} class
     *
     */
    public static class DFOOrgRoleAggregatorBuilder {

        private DFOLegalEntityDAO legalEntityDAO = null;

        private DFOSecurityRoleDAO securityRoleDAO = null;

        private Schema schema = null;

        public DFOOrgRoleAggregatorBuilder withLegalEntityDAO(DFOLegalEntityDAO legalEntityDAO) {
            this.legalEntityDAO = legalEntityDAO;
            return this;
        }

        public DFOOrgRoleAggregatorBuilder withSecurityRoleDAO(DFOSecurityRoleDAO securityRoleDAO) {
            this.securityRoleDAO = securityRoleDAO;
            return this;
        }

        public DFOOrgRoleAggregatorBuilder withSchema(Schema schema) {
            this.schema = schema;
            return this;
        }

        public DFOOrganizationRoleAggregator build() throws ConnectorException {
            DFOOrganizationRoleAggregator orgRoleAggregator = new DFOOrganizationRoleAggregator(this.legalEntityDAO,
                    this.securityRoleDAO, this.schema);
            // The SecurityRole fetch happens here, so a failure to build the cache is thrown from
            // build().
            orgRoleAggregator.init();
            return orgRoleAggregator;
        }
    }

}
