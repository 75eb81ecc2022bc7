package branobex.connector.dfo.aggregation;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.DFOUserRoleUtil;
import branobex.connector.dfo.dataaccess.DFOSystemUsersDAO;
import branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO;
import branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * The user account aggregator for DFO.
 */
public class DFOUserAggregator extends DFOAbstractAggregator {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOUserAggregator.class);
	private DFOUserRoleOrganizationDAO userRoleOrgDAO = null;
	private DFOUserSecurityRolesDAO userSecurityRoleDAO = null;
	private DFOSystemUsersDAO userDAO = null;
	private boolean hasNextPage = false;
	private String nextPageLink = "";
	private boolean aggregationStarted = false;
	private Schema schema = null;

	/**
	 * Constructor
	 * 
	 * @param userRoleOrgDAO
	 * @param userSecurityRoleDAO
	 * @param userDAO
	 * @param schema
	 */
	public DFOUserAggregator(DFOUserRoleOrganizationDAO userRoleOrgDAO,
			DFOUserSecurityRolesDAO userSecurityRoleDAO, DFOSystemUsersDAO userDAO, Schema schema) {
		this.userRoleOrgDAO = userRoleOrgDAO;
		this.userSecurityRoleDAO = userSecurityRoleDAO;
		this.userDAO = userDAO;
		this.schema = schema;
	}

	/**
	 * This method aggregates accounts from the endpoint in paginated way and
	 * removes null object.
	 */
	@Override
	public List<ResourceObject> getNextPage() throws ConnectorException {

		List<ResourceObject> resourceObjects = new ArrayList<>();

		// The first call always fetches, even with no link; after that, a fetch happens only while
		// the last page supplied a next link. Once finished, every call returns an empty list
		// without calling the DAO.
		if (!aggregationStarted || hasNextPage) {

			/*
			 * When "aggregationStarted" is "false" we are at 1st page. When "aggregationStarted"
			 * is "true" then we are at next page and will be traversing onward.
			 */
			if (!aggregationStarted) {
				aggregationStarted = true;
				LOGGER.info(() -> "Starting aggregation. Making call to fetch the first page of SystemUsers...");
			}

			// On the first call nextPageLink is still the empty string, so the DAO is asked for
			// the first page.
			DFOTransferObject nextPageTransferObject = userDAO.getNextPage(null, null, this.nextPageLink);

			// A successful page with no values ends aggregation even if it carries a next link.
			if (nextPageTransferObject.isSuccessful() && !Util.isEmpty(nextPageTransferObject.getValues())) {

				if (Util.isNotNullOrEmpty(nextPageTransferObject.getNextLink())) {
					hasNextPage = true;
					nextPageLink = nextPageTransferObject.getNextLink();
				} else {
					hasNextPage = false;
					nextPageLink = "";
					LOGGER.info(() -> "No more pages available for LegalEntites on the managed System");
				}

				for (Map<String, Object> userEntity : nextPageTransferObject.getValues()) {
					// Entities missing a required attribute are skipped, so a page can yield fewer
					// objects than values, even none while more pages remain.
					if (DFOUTils.containsRequiredAttributes(userEntity,
							DFOConstants.SYSTEM_USER_REQUIRED_ATTRIBUTES, userDAO.getDataEntityName(),
							Util.otos(userEntity.get("UserID")))) {
						resourceObjects.add(buildUserWithRoles(userEntity, userRoleOrgDAO, userSecurityRoleDAO, schema));
					}
				}

			} else {
				if (!nextPageTransferObject.isSuccessful()) {
					LOGGER.warn(() -> "Aggregator failed to get the next page for LegalEntities. Error Msg: "
							+ nextPageTransferObject.getErrorString());
					// Failure aborts the aggregation; aggregationStarted stays true, so a later
					// call fetches only if an earlier page had set a next link.
					throw new ConnectorException(nextPageTransferObject.getErrorString());
				} else if (Util.isEmpty(nextPageTransferObject.getValues())) {
					hasNextPage = false;
					nextPageLink = "";
					LOGGER.info(() -> "Empty values returned in response, no more data available");
				}
			}
		} else if (!hasNextPage) {
			LOGGER.info(() -> "Aggregation Completed for SystemUsers...");
		}

		/* Removing all null objects */
		if (!Util.isEmpty(resourceObjects)) {
			// buildUserWithRoles may return null, and those entries are dropped here.
			resourceObjects = resourceObjects.stream().filter(ro -> null != ro).collect(Collectors.toList());
		}
		return resourceObjects;

	}

	/**
	 * Builds the user ResourceObject with role information provided by the
	 * userSecurityRoleDAO.
	 * 
	 * @param userEntity
	 * @param userRoleOrgDAO
	 * @param userSecurityRoleDAO
	 * @param schema
	 * @return
	 * @throws ConnectorException
	 */
	ResourceObject buildUserWithRoles(Map<String, Object> userEntity, DFOUserRoleOrganizationDAO userRoleOrgDAO,
			DFOUserSecurityRolesDAO userSecurityRoleDAO, Schema schema) throws ConnectorException {
		// The utility takes the security-role DAO before the organization DAO, the reverse of this
		// method's parameters.
		return DFOUserRoleUtil.buildUserROWithRoleInfo(userSecurityRoleDAO, userRoleOrgDAO, schema, userEntity);
	}

	/**
	 * Only logs that the user aggregation has completed.
	 */
	@Override
	public void close() throws ConnectorException {
		LOGGER.info(() -> "User aggregation completed");
	}

}
