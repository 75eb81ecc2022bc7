package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
    private ApplicationConfigurationDetails configDetails;

    public class SitesIterator {
       List<Object> listOfUsers;
       Map<String, Object> singleUserObjectMap;
       Map<String, Object> allUsersMap;
       int pageSize;
       O365SharepointOnlineConnector sharepointOnline;
       String siteUrl;
       int endRow;
       boolean isCleanUp;
       boolean isCompleted;
       String identity;
       String partitionFilter;
       ApplicationConfigurationDetails configDetails;

       /**
        * Builds the iterator and fetches the first page at once, so a failed request surfaces here
        * as a ConnectorException or IOException.
        */
       public SitesIterator(String url,O365SharepointOnlineConnector sharepointOnline, int pageSize, String identity, String partitionFilter,  ApplicationConfigurationDetails configDetails)throws ConnectorException,IOException 
       {
        this.listOfUsers = new ArrayList();
        this.singleUserObjectMap = new HashMap();
        this.allUsersMap = new LinkedHashMap();
        this.pageSize = 0;
        
        
        this.endRow = 0;
        
        this.isCleanUp = false;
        
        this.isCompleted = false;
        
        this.siteUrl = url;
        this.pageSize = pageSize;
        this.sharepointOnline = sharepointOnline;        
        this.identity =identity;
        this.partitionFilter = partitionFilter;
        this.configDetails = configDetails;
        
        getUsers();
       }

      // Loads the next page of users of the site, keyed by login name, and moves the row offset on.
      public void getUsers() throws ConnectorException, IOException
      {
        if(Util.isNotNullOrEmpty(this.siteUrl))
        {
            this.listOfUsers = sharepointOnline.getUsers(this.siteUrl, this.pageSize, this.endRow, this.identity, this.partitionFilter);
            for(Object uObject: this.listOfUsers)
            {
                Map userMap = sharepointOnline.populateUserMap(uObject, this.siteUrl);
                // Users whose map comes back with no keys are skipped. A repeated login name
                // replaces the earlier entry without growing the map.
                if(!Util.isEmpty(userMap.keySet()))
                    this.allUsersMap.put((String)userMap.get("LoginName"), userMap);                
            }            
            
            // The offset only moves when the map holds entries, so an empty response leaves endRow
            // where it was.
            if(!Util.isEmpty(allUsersMap))
                this.endRow += this.pageSize;
            
            // This compares the whole map's size, not just this page's. Entries kept from earlier
            // pages count unless the map was replaced through setAllUsersMap.
            if(!Util.isEmpty(allUsersMap) && this.allUsersMap.size() < this.pageSize)
                this.isCompleted = true;
        } 
      }
      
      public boolean hasNext()
      {
        // Has a side effect: an empty map closes the connector's HTTP client.
        if (!Util.isEmpty(this.allUsersMap))
            return true;
        else
            this.sharepointOnline.closeHttpClient(); 
        return false;
      }
      
      public Object getFirstElement(SitesIterator itr)
      {
        Object userObject = null;
        
        if(!Util.isEmpty(itr.allUsersMap))
        {
            // With the LinkedHashMap from the constructor this is the earliest inserted login.
            // Returns null when the map is empty.
            String userLoginName = (String)itr.allUsersMap.keySet().toArray()[0];
            userObject = (Object)itr.allUsersMap.get(userLoginName);
        }
        
        return userObject;
      }
      
      public Object getObjectByLoginName(String loginName)
      {
        return this.allUsersMap.get(loginName);
      }
      
      public void setAllUsersMap(Map<String, Object> allUsersMap)
      {
        this.allUsersMap = allUsersMap;
      }
      
      public boolean isSiteIteratorCleanUp()
      {
        return this.isCleanUp;
      }
      
      public void setSiteIteratorCleanUp(boolean isCleanUp)
      {
        this.isCleanUp = isCleanUp;
      }
      
      public boolean getNextBatch(SitesIterator itr) throws ConnectorException,IOException
      {
        boolean nextBatch = false;
        // Loads into itr, but the result is judged on this iterator's own map.
        itr.getUsers();
        if(!Util.isEmpty(this.allUsersMap))
            nextBatch = true;
        
        return nextBatch;
      }
    }

    public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {
       O365SharepointOnlineConnector sharePointOnlineConnector;
       int pageSize;
       List<SitesIterator> sitesForAccount;
       List<GroupIterator> sitesForGroup;
       boolean isSiteAvailable;
       String objectType;
       GroupIterator processItr;
       String identity;
       String filter;
       ApplicationConfigurationDetails configDetails;
    }

}
