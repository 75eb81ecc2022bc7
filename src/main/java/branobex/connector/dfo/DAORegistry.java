package branobex.connector.dfo;

/**
 * The DAORegistry enum holds the fully qualified class names of the DAO classes.
 *
 */
public enum DAORegistry {
    
	/**
	 * Each constant maps to a DAO class name held as a plain string, so a renamed or moved DAO
	 * class must be updated here too.
	 */
	DFO_LEGAL_ENTITY_DAO("branobex.connector.dfo.dataaccess.DFOLegalEntityDAO"),
	DFO_SECURITY_ROLE_DAO("branobex.connector.dfo.dataaccess.DFOSecurityRoleDAO"),
	DFO_SYSTEM_USER_DAO("branobex.connector.dfo.dataaccess.DFOSystemUsersDAO"),
	DFO_USER_ROLE_DAO("branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO"),
	DFO_USER_ROLE_ORG_DAO("branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO");
	
	
	String daoClass = "";
	
	/**
	 * 
	 * @param daoClassName fully qualified name of the DAO class
	 */
	DAORegistry(String daoClassName) {
		this.daoClass = daoClassName;
	}
	
	/**
	 * 
	 * @return fully qualified name of the DAO class
	 */
	public String getDaoClass() {
		return daoClass;
	}
}
