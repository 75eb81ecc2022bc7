package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
    private boolean _isGetObject;
    private static ConnectorLogger _log;

    /**
     * Merges the user's entries from all site iterators into one account object,
     * collecting groups, site collections and admin sites.
     */
    public ResourceObject finalConsolidatedUser(String loginName, Set<SitesIterator> ObjectList) {
        _log.debug(() -> "final Consolidation for user : " + loginName);
        Map<String, Map<String, Object>> finalMap = new LinkedHashMap<String, Map<String, Object>>();
        for (SitesIterator siteItr : ObjectList) {
            Map<String, Object> _objMap = (Map<String, Object>) siteItr.getObjectByLoginName(loginName);
            if (_objMap == null) {
                // Falls back to the lower-cased login name when the iterator has no entry under
                // the exact case.
                _objMap = (Map<String, Object>) siteItr.getObjectByLoginName(loginName.toLowerCase());
            }
            // finalMap only ever holds the key loginName; the first iterator in the set's order
            // supplies the base map, and later ones append into its lists.
            if (finalMap.containsKey(loginName)) {
                List<Object> _groupsList = (List<Object>) _objMap.get("Groups");
                Map<String, Object> _existingMap = (Map<String, Object>) finalMap.get(loginName);
                List<Object> _allGroups = (List<Object>) _existingMap.get("Groups");
                if (null == _allGroups) {
                    _allGroups = new ArrayList<Object>();
                }
                if (!Util.isEmpty(_groupsList)) {
                    // Groups from every site are concatenated without removing duplicates.
                    _allGroups.addAll(_groupsList);
                }
                _existingMap.put("Groups", _allGroups);
                finalMap.put(loginName, _existingMap);
                List<Object> _sites = (List<Object>) _objMap.get("SiteCollections");
                if (!Util.isEmpty(_sites)) {
                    Map<String, Object> _existing = (Map<String, Object>) finalMap.get(loginName);
                    List<Object> _allSites = (List<Object>) _existing.get("SiteCollections");
                    if (!Util.isEmpty(_allSites)) {
                        _allSites.addAll(_sites);
                        _existing.put("SiteCollections", _allSites);
                        finalMap.put(loginName, _existing);
                    }
                }
                List<Object> _adminSites = (List<Object>) _objMap.get("AdminOfSites");
                if (!Util.isEmpty(_adminSites)) {
                    Map<String, Object> _existing1 = (Map<String, Object>) finalMap.get(loginName);
                    List<Object> _allAdminSites = (List<Object>) _existing1.get("AdminOfSites");
                    if (!Util.isEmpty(_allAdminSites)) {
                        _allAdminSites.addAll(_adminSites);
                        _existing1.put("AdminOfSites", _allAdminSites);
                        finalMap.put(loginName, _existing1);
                    }
                }
            } else {
                finalMap.put(loginName, _objMap);
            }
        }
        ResourceObject ro = defaultTransformObject(getApplication().getAccountSchema(), finalMap.get(loginName));
        return ro;
    }

    public List<Object> getAllGroups(String siteUrl, int pageSize, int end) throws ConnectorException {
        // A copy is needed because siteUrl is reassigned below and the logging lambda needs an
        // effectively final variable.
        String siteUrlForGroup = siteUrl;
        _log.debug(() -> "fetching Groups for : " + siteUrlForGroup);
        List<Object> groups = new ArrayList<>();
        int statusCode = 400;
        HttpURLConnection http = null;
        try {
            URL url = null;
            // The query string is appended after encoding so its '$', '&' and '=' stay literal.
            siteUrl = getURLEncoded(siteUrl);
            // In get-object mode siteUrl already addresses one group, so only its Users are
            // expanded and the single result is wrapped in the list.
            if (_isGetObject) {
                url = new URL(siteUrl + "?$expand=Users");
            } else {
                // pageSize is sent as $top and end as the $skip offset; e.g. pageSize 100 and end
                // 200 ask for groups 201 to 300.
                url = new URL(siteUrl + String.format("/_api/web/sitegroups?$expand=Users&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,odata.id,OwnerTitle,LoginName,Title,Description,AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,OnlyAllowMembersViewMembership" + "&$top=%d&$skip=%d", pageSize, end));
            }
            Map<Integer, String> statusCodeMap = processReadRequest(url);
            if (statusCodeMap.containsKey(200)) {
                String apiResult = statusCodeMap.get(200);
                Map<String, Object> _jsonObject = (Map<String, Object>) JsonUtil.parseJson(apiResult);
                if (_isGetObject) {
                    groups.add(_jsonObject);
                } else {
                    groups = (List<Object>) _jsonObject.get("value");
                }
            } else if (statusCodeMap.containsKey(401)) {
                // Token expired: re-authenticate and retry, except for personal ("-my") sites
                if (!url.toString().contains("-my")) {
                    initialise();
                    generateAccessToken();
                    // Retries with the same page window; its result or exception replaces this
                    // call's.
                    groups = getAllGroups(siteUrl, pageSize, end);
                }
            }
        } catch (Exception e) {
            _log.error(() -> "Exception While fetching Groups : " + e.getMessage());
            // Every failure, including one raised by the retry, is mapped through
            // exceptionBucketing.
            throw SPOConnectionManager.exceptionBucketing(e);
        }
        // Status codes other than 200 and 401, and a 401 on a "-my" site, return an empty list
        // without error.
        return groups;
    }

    public ResourceObject createGroupResourceObject(Object object) throws ConnectorException {
        _log.debug(() -> "Creating final Map for Group");
        Map<String, Object> map;
        Map<String, Object> finalMap = new HashMap<>();
        ResourceObject ro = null;
        // Null or empty input yields null rather than a resource object.
        if (null != object) {
            map = (Map<String, Object>) object;
            if (!Util.isEmpty(map)) {
                Schema schema = getApplication().getSchema("group");
                String grpTitle = "";
                List<String> azureGroups = new ArrayList<>();
                List<String> attNames = schema.getAttributeNames();
                for (String att : attNames) {
                    if (map.containsKey(att)) {
                        finalMap.put(att, map.get(att));
                    }
                }
                finalMap.put("Group URL", map.get("odata.id"));
                grpTitle = (String) map.get("Title");
                if (map.get("odata.id") != null) {
                    String restApiUrl = (String) map.get("odata.id");
                    String siteUrl = "";
                    int index = restApiUrl.indexOf("_api");
                    if (index >= 0) {
                        siteUrl = restApiUrl.substring(0, index - 1);
                    }
                    if (Util.isNotNullOrEmpty(siteUrl)) {
                        grpTitle = grpTitle + " [" + siteUrl + "]";
                    }
                }
                finalMap.put("Name", grpTitle);
                // Stored under the key "ID", not "Id".
                finalMap.put("Id".toUpperCase(), map.get("Id"));
                if (null != map.get("Users")) {
                    List<Map<String, Object>> users = (List<Map<String, Object>>) map.get("Users");
                    for (Object o : users) {
                        Map<String, Object> user = (Map<String, Object>) o;
                        // PrincipalType must arrive from the JSON parser as an Integer; another
                        // numeric type fails this cast.
                        int principalType = ((Integer) user.get("PrincipalType")).intValue();
                        // Principal type 4 marks a security group member
                        if (principalType == 4) {
                            String loginName = (String) user.get("LoginName");
                            String title = (String) user.get("Title");
                            // Either field being present yields "Title [LoginName]", e.g. "HR Team
                            // [someLogin]"; a member with neither is skipped.
                            if (Util.isNotNullOrEmpty(loginName) || Util.isNotNullOrEmpty(title)) {
                                loginName = title + " [" + loginName + "]";
                            } else if (!Util.isNotNullOrEmpty(loginName)) {
                                continue;
                            }
                            azureGroups.add(loginName);
                        }
                    }
                }
                if (!Util.isEmpty(azureGroups))
                    finalMap.put("Azure AD Groups", azureGroups);
                // Turns the boolean flags into display labels before the schema transform; any
                // value other than the one tested takes the other label.
                handleSpecialValueAtt(finalMap);
                ro = defaultTransformObject(schema, finalMap);
            }
            if (ro != null) {
                String roDisplayName = ro.getDisplayName();
                _log.debug(() -> "Resource Object created : " + roDisplayName);
            }
        }
        return ro;
    }

    private void handleSpecialValueAtt(Map<String, Object> finalGroup) {
        try {
            if (finalGroup.containsKey("AllowMembersEditMembership") && finalGroup.get("AllowMembersEditMembership") != null) {
                String value = finalGroup.get("AllowMembersEditMembership").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AllowMembersEditMembership", "Group Members");
                } else {
                    finalGroup.put("AllowMembersEditMembership", "Group Owner");
                }
            }
            if (finalGroup.containsKey("OnlyAllowMembersViewMembership") && finalGroup.get("OnlyAllowMembersViewMembership") != null) {
                String value = finalGroup.get("OnlyAllowMembersViewMembership").toString();
                // This flag is inverted: false means everyone may view membership.
                if (value.equalsIgnoreCase("false")) {
                    finalGroup.put("OnlyAllowMembersViewMembership", "Everyone");
                } else {
                    finalGroup.put("OnlyAllowMembersViewMembership", "Group Members");
                }
            }
            if (finalGroup.containsKey("AllowRequestToJoinLeave") && finalGroup.get("AllowRequestToJoinLeave") != null) {
                String value = finalGroup.get("AllowRequestToJoinLeave").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AllowRequestToJoinLeave", "Yes");
                } else {
                    finalGroup.put("AllowRequestToJoinLeave", "No");
                }
            }
            if (finalGroup.containsKey("AutoAcceptRequestToJoinLeave") && finalGroup.get("AutoAcceptRequestToJoinLeave") != null) {
                String value = finalGroup.get("AutoAcceptRequestToJoinLeave").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AutoAcceptRequestToJoinLeave", "Yes");
                } else {
                    finalGroup.put("AutoAcceptRequestToJoinLeave", "No");
                }
            }
        } catch (Exception e) {
            _log.error(() -> "Failed to convert group attribute value -" + e.getMessage());
        }
    }

    /**
     * URL-encodes the given URL while keeping the scheme separator and path slashes intact.
     */
    public String getURLEncoded(String value) throws UnsupportedEncodingException {
        try {
            value = URLEncoder.encode(value, "UTF-8");
            value = value.replaceFirst("%3A%2F%2F", "://");
            value = value.replaceAll("%2F", "/");
            // An input already holding "%20" has its '%' encoded to "%25", so "%2520" is turned
            // back into "%20" and pre-encoded spaces are not encoded twice.
            value = value.replaceAll("%2520", "%20");
        } catch (UnsupportedEncodingException e) {
            _log.error(() -> "Exception While Encoding url :  " + e.getMessage());
            throw e;
        }
        return value;
    }
}
