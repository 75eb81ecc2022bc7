package branobex.connector.businesscentral.model.v1;

import connector.common.JsonUtil;

/**
 * A user group, or a user's membership of one in a company (an empty company name means all
 * companies). Fields left null are not written to JSON.
 */
public class UserGroup {

	private String code;

	private String displayName;

	private String companyName;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
