package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

/** An eligible or active directory role of a principal, as the directory lists role schedule instances. */
public class AzureADRoleInstance {

	@SerializedName("id")
	private String id;

	@SerializedName("principalId")
	private String principalId;

	@SerializedName("roleDefinitionId")
	private String roleDefinitionId;

	@SerializedName("directoryScopeId")
	private String directoryScopeId;

	/** "Direct" or "Group". */
	@SerializedName("memberType")
	private String memberType;

	public String getPrincipalId() {
		return principalId;
	}

	public String getRoleDefinitionId() {
		return roleDefinitionId;
	}

	public String getMemberType() {
		return memberType;
	}
}
