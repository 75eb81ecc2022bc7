package branobex.connector;

import connector.common.logging.ConnectorLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LotusDomino extends AbstractIQserviceConnector {
	/** When set, group delta aggregation uses the account date and does not save its own. */
	boolean 			twoPhaseDeltaAgg;

	/** Logger for this connector. */
	private static ConnectorLogger log;

	/**
	 * Read delta aggregation values from the application
	 * 
	 * @param type A String value representing an object type (account, group)
	 * @return Date and time stored in the application
	 * @throws ConnectorException if no full aggregation date has been stored yet
	 */
	@SuppressWarnings("unchecked")
	private String readLatestTime(String type) throws ConnectorException {
		// Stays empty when the type is neither account nor group.
		String date = "";
		Map<String,String> applicationObj = (Map<String,String>) this.getApplication().getAttributeValue("deltaAggregation");

		// No map means no full aggregation of any type has stored a date yet.
		if (applicationObj != null) {
			log.debug(() -> "Found map in application object.");

			if (type.equalsIgnoreCase("account")){
				if (!applicationObj.containsKey("accountDate")){
					log.debug(() -> "Full account aggregation has not been performed yet.  No date found.");
					throw new ConnectorException("Full account aggregation has not been performed yet.  No date found.");
				} else {
					date = applicationObj.get("accountDate");
				}
			} else if (type.equalsIgnoreCase("group") && this.twoPhaseDeltaAgg) {
				date = applicationObj.get("accountDate");
			} else if (type.equalsIgnoreCase("group")) {
				if (!applicationObj.containsKey("groupDate")){
					log.error(() -> "Full group aggregation has not been performed yet.  No date found.");
					throw new ConnectorException("Full group aggregation has not been performed yet.  No date found.");
				} else {
					date = applicationObj.get("groupDate");
				}
			}
		} else {
			log.error(() -> "Full aggregation has not been performed yet.  Please perform full aggregation first");
			throw new ConnectorException("Full aggregation has not been performed yet.  Please perform full aggregation first");
		}

		return date;
	}

	/**
	 * Save the current date and time to the application object
	 * 
	 * @param type A String value representing an object type (account, group)
	 */
	@SuppressWarnings("unchecked")
	private void saveLatestTime(String type) {
		// A new map replaces the stored one, so the other type's date is copied in first;
		// otherwise saving one type would erase the other's date.
		Map<String,String> dateMap = new HashMap<>();
		// Fourteen digits in the JVM's default time zone; the fixed width keeps string order equal
		// to time order.
		DateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		String newDate = date.format(cal.getTime());
		Map<String,String> applicationObj = (Map<String,String>) this.getApplication().getAttributeValue("deltaAggregation");

		if (type.equalsIgnoreCase("account")) {
			if ((applicationObj != null) && applicationObj.containsKey("groupDate"))
				dateMap.put("groupDate", applicationObj.get("groupDate"));
			dateMap.put("accountDate", newDate);
			this.getApplication().setAttribute("deltaAggregation", dateMap);
		} else if (type.equalsIgnoreCase("group") && !this.twoPhaseDeltaAgg) {
			if ((applicationObj != null) && applicationObj.containsKey("accountDate"))
				dateMap.put("accountDate", applicationObj.get("accountDate"));

			dateMap.put("groupDate", newDate);
			this.getApplication().setAttribute("deltaAggregation", dateMap);
		}
	}
}
