/*
 * Carries the fields of one directory role schedule request; callers fill it through its setters,
 * with no required order or checks, and it is written out under the names in the SerializedName
 * annotations.
 */
package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

/** The body of a directory role eligibility or assignment schedule request. */
public class AzureADRoleRequest {

	/** "adminAssign" or "adminRemove". */
	@SerializedName("action")
	private String action;

	/**
	 * The principal the role is given to or taken from, as chosen by action.
	 */
	@SerializedName("principalId")
	private String principalId;

	@SerializedName("roleDefinitionId")
	private String roleDefinitionId;

	/** "/" for the whole directory. */
	@SerializedName("directoryScopeId")
	private String directoryScopeId;

	@SerializedName("justification")
	private String justification;

	@SerializedName("scheduleInfo")
	private ScheduleInfo scheduleInfo;

	public void setAction(String action) {
		this.action = action;
	}

	public void setPrincipalId(String principalId) {
		this.principalId = principalId;
	}

	public void setRoleDefinitionId(String roleDefinitionId) {
		this.roleDefinitionId = roleDefinitionId;
	}

	public void setDirectoryScopeId(String directoryScopeId) {
		this.directoryScopeId = directoryScopeId;
	}

	public void setJustification(String justification) {
		this.justification = justification;
	}

	/**
	 * Stores the object given, so later changes to it show in the request.
	 */
	public void setScheduleInfo(ScheduleInfo scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}
}
