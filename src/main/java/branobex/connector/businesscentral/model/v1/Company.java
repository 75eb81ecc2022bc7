package branobex.connector.businesscentral.model.v1;

/** A company of the environment; its name scopes the other calls ("?company=NAME"). */
public class Company {

	private String name;

	private String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
