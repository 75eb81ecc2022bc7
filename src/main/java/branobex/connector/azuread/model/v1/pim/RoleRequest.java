package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a role eligibility or assignment schedule request on a resource scope; the
 * resource-management API takes the values under "properties".
 */
public class RoleRequest {

	@SerializedName("properties")
	private Properties properties = new Properties();

	public void setRoleDefinitionId(String roleDefinitionId) {
		properties.roleDefinitionId = roleDefinitionId;
	}

	public void setPrincipalId(String principalId) {
		properties.principalId = principalId;
	}

	/** "AdminAssign" or "AdminRemove". */
	public void setRequestType(String requestType) {
		properties.requestType = requestType;
	}

	public void setJustification(String justification) {
		properties.justification = justification;
	}

	/** None for a removal. */
	public void setScheduleInfo(ScheduleInfo scheduleInfo) {
		properties.scheduleInfo = scheduleInfo;
	}

	static class Properties {
		@SerializedName("roleDefinitionId")
		String roleDefinitionId;

		@SerializedName("principalId")
		String principalId;

		@SerializedName("requestType")
		String requestType;

		@SerializedName("justification")
		String justification;

		@SerializedName("scheduleInfo")
		ScheduleInfo scheduleInfo;
	}
}
