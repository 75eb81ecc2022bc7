package branobex.connector.businesscentral.model.v1;

import java.util.List;

import connector.common.JsonUtil;

/**
 * A user with, when expanded, its permission set assignments and user group memberships. Fields
 * left null are not written to JSON, so a user holding only a state is a state change.
 */
public class User {

	private String userSecurityId;

	private String userName;

	private String displayName;

	private String state;

	private String expiryDate;

	private List<PermissionSet> userPermissions;

	private List<UserGroup> userGroupMembers;

	public void setState(String state) {
		this.state = state;
	}

	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
