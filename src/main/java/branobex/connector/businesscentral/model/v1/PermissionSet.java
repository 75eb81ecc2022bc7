package branobex.connector.businesscentral.model.v1;

import connector.common.JsonUtil;

/**
 * A permission set, keyed by scope, app id and id, or a user's assignment of one (role id) in a
 * company (an empty company means all companies). Fields left null are not written to JSON.
 */
public class PermissionSet {

	private String id;

	private String roleId;

	private String displayName;

	private String company;

	private String scope;

	private String appId;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
