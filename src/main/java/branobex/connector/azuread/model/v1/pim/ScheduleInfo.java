package branobex.connector.azuread.model.v1.pim;

import com.google.gson.annotations.SerializedName;

/**
 * When a requested role starts and how it ends: at a date ("AfterDateTime"), after a duration
 * ("AfterDuration", an ISO-8601 period such as "P180D") or never ("NoExpiration").
 */
public class ScheduleInfo {

	@SerializedName("startDateTime")
	private String startDateTime;

	@SerializedName("expiration")
	private Expiration expiration;

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setExpirationType(String type) {
		expiration().type = type;
	}

	public void setExpirationDateTime(String endDateTime) {
		expiration().endDateTime = endDateTime;
	}

	public void setExpirationDuration(String duration) {
		expiration().duration = duration;
	}

	private Expiration expiration() {
		if (expiration == null) {
			expiration = new Expiration();
		}
		return expiration;
	}

	static class Expiration {
		@SerializedName("type")
		String type;

		@SerializedName("endDateTime")
		String endDateTime;

		@SerializedName("duration")
		String duration;
	}
}
