package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

/**
 * Connector for Office 365 SharePoint Online
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private Set<String> _siteCollections;
    private ApplicationConfigurationDetails configDetails;
    private static ConnectorLogger _log;

    /**
     * Iterator for Fetching List of Sites Collection based on Filter:
     */

    public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {

        O365SharepointOnlineConnector sharePointOnlineConnector;
        int pageSize;
        List<SitesIterator> sitesForAccount = new ArrayList<>();
        List<GroupIterator> sitesForGroup = new ArrayList<>();
        boolean isSiteAvailable = true;
        String objectType;
        GroupIterator processItr = null;
        String identity;
        String filter;
        ApplicationConfigurationDetails configDetails;

        /**
         * Constructor for SiteCollectionsIterator
         * @param sharePointOnlineConnector
         * @param partitionFilter | Filter for Partitioning
         * @param identity | from Partitioning
         * @param pageSize
         */
        public SiteCollectionsIterator(String type, int pageSize, O365SharepointOnlineConnector sharePointOnlineConnector, String identity, String partitionFilter, ApplicationConfigurationDetails configDetails) throws ConnectorException {
            this.pageSize = pageSize;
            this.sharePointOnlineConnector = sharePointOnlineConnector;
            this.objectType = type;
            this.identity = identity;
            this.filter = partitionFilter;
            this.configDetails = configDetails;
            // _siteCollections belongs to the outer connector, so only the first iterator resolves
            // sites and later ones reuse that set. If all-sites is off and no include sites are
            // set, the set stays empty and the constructor throws below.
            if(Util.isEmpty(_siteCollections)) {
                if (configDetails.isAllSites()) {
                    _siteCollections = sharePointOnlineConnector.getAllSites();
                } else {
                    if (!Util.isEmpty(configDetails.getIncludeSites())) {
                        // The HashSet drops duplicate include sites and does not keep the
                        // configured order.
                        _siteCollections = new HashSet<>(this.sharePointOnlineConnector.configDetails.getIncludeSites());
                    }
                }
            }
            if(!Util.isEmpty(_siteCollections)) {
                try {

                    if ("account".equalsIgnoreCase(type)) {

                        if(Util.isNotNullOrEmpty(partitionFilter)) {
                            for (String site : _siteCollections) {
                                SitesIterator itrForAccount = new SitesIterator(site, sharePointOnlineConnector, pageSize, identity, partitionFilter, configDetails);
                                // Sites with no users for this partition are left out, so they
                                // never take part in consolidation.
                                if(!Util.isEmpty(itrForAccount.allUsersMap)) {
                                    sitesForAccount.add(itrForAccount);
                                }

                            }
                        }
                        else {


                            List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
                            for (String site : _siteCollections) {
                                // The page size here comes from the configuration details, not
                                // from the constructor argument.
                                UserPropertiesLoader userPropertiesLoaderForSite = new UserPropertiesLoader(site, sharePointOnlineConnector, configDetails.getPageSize(), identity, null, configDetails);

                                userPropertiesLoader.add(userPropertiesLoaderForSite);
                            }
                            threadPoolExecutor(userPropertiesLoader, "Add");
                        }
                    }else if ("group".equalsIgnoreCase(type)) {
                        for (String site : _siteCollections) {
                            // Each group iterator gets the whole site set plus the one site it
                            // owns.
                            GroupIterator itrForGroup = new GroupIterator(_siteCollections, pageSize, this, site);
                            sitesForGroup.add(itrForGroup);
                        }
                    }
                } catch (ConnectorException ce) {
                    _log.error(()->"ConnectorException occured");
                    throw SPOConnectionManager.exceptionBucketing(ce);
                } catch (Exception e) {

                    _log.error(()->"Exception : " + e.getMessage());
                    throw SPOConnectionManager.exceptionBucketing(e);
                }
            }else{
                _log.error(()->"Received empty sites from manage system");
                throw new ConnectorException("error_o365_spo_Site_collection_is_empty");
            }

        }
        /**
         * Method to close the iterator
         */
        @Override
        public void close() {

        }

        /**
         * Method to check if the iterator has next item
         * @return <code>boolean</code>
         */
        public boolean hasNext(){
            // The flag turns false only once a call finds no iterators left. Callers must
            // therefore expect next() to return null while hasNext() is still true.
            return isSiteAvailable;
        }

        /**
         * Method to get the next resource object which would be the final consolidated user object from all the site collection based on filter
         * @return <code>ResourceObject </code>for the given iteration
         * @throws InvalidConfigurationException
         */
        public ResourceObject getResourceObject() throws InvalidConfigurationException {
            _log.debug(()->"Get resource Object");
            Map<String, Set<SitesIterator>> firstUsersFromAllSites = new LinkedHashMap<>();
            String loginName = null;
            ResourceObject object = null;
            if(!Util.isEmpty(sitesForAccount)) {
                for (SitesIterator itr : sitesForAccount) {
                    Object firstObject = itr.getFirstElement(itr);
                    loginName = getLoginName(firstObject);

                    // An iterator whose first user has no LoginName is not grouped, so it plays no
                    // part in this call.
                    if(Util.isNotNullOrEmpty(loginName)) {
                        // Group the site iterators by the login name of their first user
                        if (firstUsersFromAllSites.containsKey(loginName)) {
                            Set<SitesIterator> itrList = firstUsersFromAllSites.get(loginName);
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                        else {
                            Set<SitesIterator> itrList = new HashSet<>();
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                    }

                }
                // The TreeMap sorts login names in case-sensitive natural order. For example, if
                // the first users are A:"bob", B:"alice" and C:"alice", then "alice" is chosen and
                // the iterators of B and C are merged.
                firstUsersFromAllSites = new TreeMap<>(firstUsersFromAllSites);
                if (!Util.isEmpty(firstUsersFromAllSites.keySet())) {
                    String loginNameToProcess = firstUsersFromAllSites.keySet().toArray()[0].toString();
                    _log.debug(()-> "Processing user : " + loginNameToProcess);

                    object = finalConsolidatedUser(loginNameToProcess, firstUsersFromAllSites.get(loginNameToProcess));
                    // Only the iterators grouped under the chosen login name are passed to
                    // cleanup. The rest are left untouched for this call.
                    cleanUp(firstUsersFromAllSites.get(loginNameToProcess), loginNameToProcess);
                    firstUsersFromAllSites.clear();
                }
                if(object != null){
                    String ROName = object.getDisplayName();
                    _log.debug(()-> "resourceObject created for :  " + ROName  );}
                return object;
            } else {
                // The flag is cleared before throwing, so hasNext() reports false afterwards.
                this.isSiteAvailable = false;
                throw new InvalidConfigurationException("error_o365_spo_Site_collection_is_empty");
            }
        }

        /**
         * Method to get the next resource object from all the site collections.
         * Based on the objectClass as an input, if its "Account", then call method getResourceObject method
         * Else, if the objectClass is "Group", then call the getGroupsPopulated method
         * Otherwise, or on error, the http client is closed and null is returned
         * @return <code>ResourceObject</code> of the next user from all the site collections
         */
        public ResourceObject next() {

            try{
                if ("account".equalsIgnoreCase(objectType)) {
                    return getResourceObject();
                }
                else if ("group".equalsIgnoreCase(objectType)) {
                    return getGroupsPopulated();
                }
            }catch(ConnectorException ce){
                _log.error(()->"Exception in Next Method : Site Collection Iterator : ");
                // The bucketed exception is not thrown here. Control falls through to close the
                // HTTP client and return null.
                SPOConnectionManager.exceptionBucketing(ce);
                sharePointOnlineConnector.closeHttpClient();
            }
            // This point is reached only after an error or when the object type is neither account
            // nor group. A successful call returns earlier.
            sharePointOnlineConnector.closeHttpClient();
            return null;
        }

        /**
         * Method to construct the response object for group aggregation
         * @return <code>ResourceObject</code> of the group
         */
        public ResourceObject getGroupsPopulated() throws ConnectorException {

            ResourceObject object = null;
            if(!Util.isEmpty(sitesForGroup)){
                // Groups are processed one site at a time. getAllGroupsData runs once, when a
                // site's iterator is first taken.
                if(null==processItr){
                    processItr = sitesForGroup.get(0);
                    processItr.getAllGroupsData();
                }
                if(processItr.hasNext()){
                    object = processItr.getResourceObject();
                }
                else{
                    // An exhausted site is removed and this call returns null. The next call
                    // starts the following site.
                    sitesForGroup.remove(processItr);
                    processItr = null;
                }
            }
            else{
                this.isSiteAvailable= false;
            }
            return object;
        }

        /**
         * Function to find LoginName attribute from the user's attribute list
         * @param obj of one particular person
         * @return <code>String</code> the login name of the person
         */
        public String getLoginName(Object obj){
            Map<String, String> map = new HashMap<>();
            String name=null;
            if(null != obj) {
                // This is an unchecked cast, so anything that is not a map throws
                // ClassCastException. A missing LoginName yields null.
                map = (Map<String, String>)obj;
                name = (String)map.get("LoginName");
                if (Util.isNotNullOrEmpty(name)){
                    return name;
                }
                return name;
            }
            return name;
        }
    }

}
