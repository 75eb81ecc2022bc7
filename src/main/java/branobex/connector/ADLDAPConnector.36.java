package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ForestStats;
import branobex.object.Attributes;
import branobex.object.Link;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * The ADLDAPConnector is a modification of the core LDAPConnector for Active Directory.
 */
public class ADLDAPConnector extends LDAPConnector
{        
    /**
     * Logger.
     */
    private static ConnectorLogger _log;

    public static String ATTR_DN;            
        
    /**
     * Decides the "preloading" flag for the next run by comparing the timed run with preloading
     * against the one without. A null map is ignored.
     */
    private void setNextRunPrelaodigStatus(final Map<String,Object> forestOldObject)
    {
        if (null != forestOldObject)
        {
            if(forestOldObject.containsKey("preloadingTime") && forestOldObject.containsKey("withoutPreloadingTime"))
            {
                // The stored values must be Long objects, since an unboxing cast from Object
                // throws ClassCastException for any other type.
                final long preloadingTime = (long)forestOldObject.get("preloadingTime");
                final long withoutPreloadingTime = (long) forestOldObject.get("withoutPreloadingTime");                
                float differenceInPercentage = 0;
                
                if(preloadingTime < withoutPreloadingTime)
                {                    
                    // The product is computed in long arithmetic before the float cast, so the
                    // percentage is truncated. For example, 800 ms against 1000 ms gives
                    // 100*200/1000 = 20, and 830 against 1000 gives 17.
                    differenceInPercentage = (float)(100 * (withoutPreloadingTime - preloadingTime) / withoutPreloadingTime);                    
                    // Together these two tests mean "more than 16": 17 or above switches
                    // preloading on. At 16 or below, the stored "preloading" value is left
                    // unchanged.
                    if(differenceInPercentage > 20 || (20 - differenceInPercentage < 4))
                     {                         
                         forestOldObject.put("preloading", true);
                     }                                
                }                
                else
                {                    
                    // Equal times land here and give 0, so they never change the flag. The same 16
                    // percent rule switches preloading off when the preloaded run is slower.
                    differenceInPercentage = (float)(100 * (preloadingTime - withoutPreloadingTime) / preloadingTime);
                    if(differenceInPercentage > 20 || (20 - differenceInPercentage < 4))
                    {                        
                        forestOldObject.put("preloading", false);
                    }                                       
                }                
            } else if(forestOldObject.containsKey("preloadingTime")) {
               forestOldObject.put("preloading", false); 
            }
            else {
               forestOldObject.put("preloading", true); 
            }
        } 
    }
    
    /** Combine forestStats data of all the keys of allforestStats(forestMap in cache)
     * 
     * @param allforestStats to be set with all the data from cache
     * @param membershipStore cache object having stored data
     * @param partitionNames list of the keys of cache.
     */
    private void mergeForestStats(final Map<String, ForestStats> allforestStats, final ADMembershipCache membershipStore
            , List<String> partitionNames) 
    {        
       if (!(Util.isEmpty(partitionNames)))
       {          
          for (final String key : partitionNames)
          {
              Map<String, ForestStats> forestMap = (Map<String, ForestStats>) membershipStore.get(key);
              if (!(Util.isEmpty(forestMap)))
              {
                 // The first record seen for a forest is stored by reference and later partitions
                 // add into that same object. This means the ForestStats held in the first
                 // partition's cache entry is changed as well.
                 for( final String forestName : forestMap.keySet())
                 {
                    ForestStats forestRecord    = forestMap.get(forestName);
                    if(allforestStats.containsKey(forestName))
                    {
                       ForestStats forestStatRecord = allforestStats.get(forestName);
                       forestStatRecord.setTotalUsers(forestRecord.getTotalUsers() + forestStatRecord.getTotalUsers());
                       forestStatRecord.setTotalTimeInMilli(forestRecord.getTotalTimeInMilli() + forestStatRecord.getTotalTimeInMilli());
                       // User counts and times are summed, but the preloading flag takes the value
                       // from the last partition that lists the forest.
                       forestStatRecord.setPreloadingEnabled(forestRecord.isPreloadingEnabled());
                       allforestStats.put(forestName, forestStatRecord);
                    }
                    else
                    {                  
                       allforestStats.put(forestName, forestRecord);
                    }                  
                 }
              } 
              
          }                                            
       }     
     }
    
    
    /**
     * Get the DistinguishedName for the given identity. If the identity is an
     * objectGUID, the DN is looked up in the metadata, then through the
     * connector services and finally on the managed system.
     *  
     * @param identity
     * @param metaData
     * @return the distinguishedName
     * @throws ConnectorException if no distinguishedName can be found
     */
    private String getDistinguishedName(final String identity, final Map<String, Object> metaData) throws ConnectorException
    {
        String dn = null;
        // Identities that are not objectGUIDs are taken as the DN and returned unchanged.
        if (!ADUtil.isObjectGUID(identity)) 
        {
            dn = identity;
        } 
        else 
        {
            // Collects failures from each lookup so the final error can list every cause.
            List<Exception> exceptions = new ArrayList<Exception>();

            // The DN is searched for in order: metadata, then stored Link attributes, then the
            // directory itself. Each step runs only if the earlier ones left dn empty.
            Map linkAttributes = Collections.emptyMap();
            /*Check whether the user dn is part of the metadata attributes, if it is then load it from there*/
            if (!Util.isEmpty(metaData)) 
            {
                // Metadata may hold the link attributes under "linkAttributes" or may itself be
                // the attribute map.
                if (metaData.containsKey("linkAttributes")) 
                {
                    linkAttributes = (Map) metaData.get("linkAttributes");
                } 
                else 
                {
                    linkAttributes = metaData;
                }

                if (!Util.isEmpty(linkAttributes) && Util.isNotNullOrEmpty((String) linkAttributes.get(ATTR_DN))) 
                {
                    dn = (String) linkAttributes.get(ATTR_DN);
                }
                // A separate variable is needed because dn is reassigned, and the logging lambda
                // can only capture an effectively final value.
                String distinguishedName = dn;
                _log.info(() ->  get_requestID() + " DistinguishedName for objectguid " + identity + " found in metadata is " + distinguishedName);         
            }

            if (Util.isNullOrEmpty(dn)) 
            {
                try 
                {
                    Map<String, Object> queryMap = new HashMap<>();
                    queryMap.put("nativeIdentity", identity);
                    queryMap.put("application", this.getApplication());
                    linkAttributes = getConnectorServices().getAttributes(Link.class, queryMap,  Collections.singletonList(ATTR_DN));

                    if (!Util.isEmpty(linkAttributes)) 
                    {
                        dn = (String) linkAttributes.get(ATTR_DN);
                    }
                } 
                catch(Exception e) 
                {
                    // An unsupported lookup is logged only and is not reported as a cause.
                    if (e instanceof UnsupportedOperationException) 
                    {
                        _log.info(() ->  get_requestID() + " " + e.getMessage());                   
                    } 
                    else 
                    {
                        _log.error(() ->  get_requestID() + " Exception occurred while fetching distinguishedName using ConnectorServices", e);    
                        exceptions.add(e);                     
                    }
                }
                String distinguishedName = dn;
                _log.info(() ->  get_requestID() + " DistinguishedName for objectguid " + identity + " found in database is " + distinguishedName);              
            }

            if (Util.isNullOrEmpty(dn)) 
            {
                try 
                {
                    if (null != metaData)
                    {
                        // The flag is set before the lookup, so it stays set even when the lookup
                        // fails.
                        metaData.put("fetchedDNFromManagedSystem", true);
                    }
                    dn = ADUtil.getDNFromObjectGUID(identity, this);
                } 
                catch (Exception e) 
                {
                    _log.error(() ->  get_requestID() + " Exception occurred while fetching distinguishedName from Active Directory", e);            
                    exceptions.add(e);
                }
                String distinguishedName = dn;
                _log.info(() ->  get_requestID() + " DistinguishedName for objectguid " + identity + " found on managed system is " + distinguishedName);               
            }

            if (Util.isNullOrEmpty(dn)) 
            {
                StringBuilder errorMessage = new StringBuilder("Failed to find distinguishedName for objectguid: " + identity);
                if (!Util.isEmpty(exceptions)) 
                {
                    errorMessage.append("-").append("Causes - ");
                    for (Exception e : exceptions) 
                    {
                        errorMessage.append(e.getMessage()).append('\n');
                    }
                }
                _log.error(() -> errorMessage.toString());
                // Thrown only when all three sources gave no DN, with the collected causes
                // appended.
                throw new ObjectNotFoundException("Failed to find distinguishedName for objectguid: " +  identity + "-" + errorMessage.toString());
            }
        }

        return dn;
    }  

    /**
     * Returns "" when neither the account nor the group schema uses a GUID native identity, or
     * when there is no distinguishedName attribute request. Throws if that request exists but its
     * value is empty.
     */
    public String getDNFromRequest(final ProvisioningPlan.AbstractRequest req, final boolean removeAttrReq) throws GeneralException 
    {        
        String dn = "";
        StringBuilder logMessage = new StringBuilder(get_requestID() + 
                " Request for Create operation received null \"nativeIdentity\" attribute for requestID: " + get_requestID());
                
        if (ADUtil.isNativeIdentityGUID(getSchema(req, "account")) ||
            ADUtil.isNativeIdentityGUID(getSchema(req, "group"))) 
        {                        
            if (null != req.getAttributeRequest("distinguishedName")) 
            {
                ProvisioningPlan.AttributeRequest attrReq = req.getAttributeRequest("distinguishedName");
                dn = (String)attrReq.getValue();

                if (Util.isNotNullOrEmpty(dn)) 
                {
                    logMessage.append("Appending the Create request with DistinguishedName from the corresponding AttributeRequest. DN is: ");
                    logMessage.append(dn);
                            
                    // The attribute request is removed only after a nonempty DN has been read from
                    // it.
                    if (removeAttrReq)
                        req.remove(attrReq);                     
                    
                    _log.info(() ->  logMessage.toString());
                } 
                else 
                {
                    _log.error(() ->  get_requestID() + " DN not received in the create request for requestID: " + get_requestID());
                    throw new GeneralException("Fatal Error: DN not received in create request: " + get_requestID());
                }                
            }        
        }    
        return dn;
    }
    
    public NamingEnumeration<SearchResult> performSearch(final DirContext context, final Name name, final String filter, final SearchControls cons) 
        throws NamingException 
    {
        return search(context, name, filter, cons);              
    }    
    
    public Attributes<String, Object> buildAttributesLDAPClass(final String identity, final Schema schema, final javax.naming.directory.Attributes attrs) 
        throws ConnectorException
    {
        new Attributes();
        return super.buildAttributes(identity, schema, attrs);
    }
    
    public String escapeDN(final String identity)
    {
      String escapedDnValue = null;      
      escapedDnValue = escapeLDAPSearchFilter(identity);
      return escapedDnValue;
    }            
 }
