package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.tools.Util;

/**
 * Connector to Microsoft SharePoint Online environment.
 */

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector  {

	private static Set<Integer> RETRYABLE_RESPONSE_CODE;
	private ApplicationConfigurationDetails configDetails;
	private ApacheHttpWrapperAdapter httpAdapter;

	private static ConnectorLogger _log;


public void closeHttpClient() {
		if (null != httpAdapter) {
			httpAdapter.close();
		}
}


	public static boolean isRetryableErrorCode(int responseCode) {
		return RETRYABLE_RESPONSE_CODE.contains(responseCode);

	}

	private int getRetryInterval(int retry, String retryAfter) {

		int sleepInterval = 0;
		Random randomGenerator = new Random();
		if (Util.isNotNullOrEmpty(retryAfter)) {
			// Retry-After is read as seconds, possibly fractional, and turned into milliseconds;
			// "1.5" gives 1500. It takes precedence over the computed backoff.
			sleepInterval = (int) (Double.parseDouble(retryAfter) * 1000);
		} else {
			// Exponential backoff with random jitter
			sleepInterval = (1 << retry) * 1000 + randomGenerator.nextInt(1001);
		}
		String logMsg = "Sleep Interval in milli seconds : " + sleepInterval + "";
		_log.info(() -> logMsg);

		return sleepInterval;
	}

	/**
	 * Builds the attribute map of a SharePoint user for the given site collection.
	 * Users whose login name or title contains an entry of the exclusion list
	 * yield an empty map.
	 */
	
	@SuppressWarnings("unchecked")
	public Map populateUserMap(Object obj, String site) throws SchemaNotDefinedException {
		_log.debug(() -> "Populating User Map ");
		Map finalMap = new HashMap<>();
		boolean isSkip = false;
		for(String loginNam : configDetails.getUserExclusionList()) {
			Map input = (Map) obj;
			String logName = (String) input.get("LoginName");
			String title = (String) input.get("Title");
			// A substring match on either LoginName or Title is enough to exclude the user. An
			// empty exclusion list excludes nobody.
			if(logName.contains(loginNam) || title.contains(loginNam)) {
				isSkip = true;
			}
		}
		if (!isSkip) {
			Map tempMap = new HashMap<>();
			tempMap = (Map) obj;
			for (Object key : tempMap.keySet()) {
				if ("Groups".equalsIgnoreCase(key.toString())) {
					List<Map<String, String>> groupsList = (List<Map<String, String>>) tempMap.get(key);
					List<String> groups = new ArrayList<>();
					groupsList.forEach(group -> {
						groups.add(group.get("odata.id"));
						finalMap.put("Groups", groups);
					});
				} else if ("Title".equalsIgnoreCase(key.toString())) {
					String title = (String) tempMap.get("Title");
					// Only the first two space-separated words are used, so "Ann Marie Lee" gives
					// FirstName Ann and LastName Marie, while Name keeps the full title.
					String[] strs = title.split(" ");
					if (strs.length >= 1) {
						finalMap.put("FirstName", strs[0]);
					}
					if (strs.length >= 2) {
						finalMap.put("LastName", strs[1]);
					}
					finalMap.put("Name", title);
				} else if ("Id".equalsIgnoreCase(key.toString())) {
					// The key is renamed to upper-case "ID" rather than copied under its original
					// spelling.
					finalMap.put(key.toString().toUpperCase(), tempMap.get("Id"));
				} else {
					// Any other attribute is copied unchanged under its original key.
					finalMap.put(key, tempMap.get(key));
				}
			}
			// PrincipalType 4 marks a domain group, but only when domain groups are enabled in the
			// configuration.
			if (configDetails.isDomainGroups() && 4 == (int) finalMap.get("PrincipalType")) {
				finalMap.put("IsDomainGroup", true);
			}
			if (!Util.isEmpty(finalMap) && Util.isNotNullOrEmpty(site)) {
				Set<String> siteCollections = new HashSet<String>();
				siteCollections.add(site);
				List<String> sitecoll = new ArrayList<>();
				sitecoll.addAll(siteCollections);
				// The map holds only the site passed in, wrapped as a one-element list.
				finalMap.put("SiteCollections", sitecoll);
				if (tempMap.containsKey("IsSiteAdmin")) {
					boolean isAdmin = (boolean) tempMap.get("IsSiteAdmin");
					if (isAdmin) {
						Set<String> adminSites = new HashSet<String>();
						adminSites.add(site);
						List<String> adminSite = new ArrayList<>();
						adminSite.addAll(adminSites);
						finalMap.put("AdminOfSites", adminSite);
					}
				}
			}
		}
		return finalMap;
	}

}
