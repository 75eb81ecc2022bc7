package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * ADLDAPConnector Will extend LDAP connector and override required and
 * additional methods needed for Active directory Connector
 */
public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;
    private Map<String, LdapContext> _domainSettingContextMap;
    private boolean isPartitionedAggregation;

    // Iterator over the AD objects of a schema, built from one container
    // iterator per configured search DN and, when managed, the recycle bin.
    protected class ADLDAPIterator extends LDAPConnector.LDAPIterator {
        // boolean to control recycle bin iteraton
        boolean _manageRecycleBin;
        Map<String, LdapContext> _domainContextMap;
        ArrayList<String> _containerList;
        String _strPrincipalName;
        Schema _schema;
        private boolean isGroupNativeIdentityGUID;

        /**
         * Like Iterator we need to perform some funky initialization in a special method.
         * Since we're just iterating over the same schema, it isn't necessary
         * to create separate copies of all of this state, we only need enough
         * to keep track of the child iterators that we spawn for each search DN.
         */
        @Override
        public void init(String partitionCtx) throws ConnectorException {
            try {
            _log.debug( () -> get_requestID()+ " Initializing ADLDAPIterator object");

            // set control to add partitions for users
            boolean autoPartioning = getApplication().getBooleanAttributeValue("allowAutoPartitioning");

            // Partition names for data analysis are collected only in a non-partitioned
            // aggregation. In that case the list is non-null and is filled while containers are
            // built.
            boolean isDataAnalysisEnabledForNonPartitionedAgg = !isPartitionedAggregation && getUtility().isDataAnalysisEnabled();
            List<String> contactBaseDNs = getADApplicationConfig().getContactSearchDN();
            boolean useAccountScopeForContacts = getApplication().getBooleanAttributeValue("useAccountScopeForContact");
            // Configured contact search DNs get their own container iterators with a contact-only
            // filter, so the account filter must not also pull in contacts.
            if(!Util.isEmpty(contactBaseDNs)) {
                useAccountScopeForContacts = false;
            }


                List<String> msaGMSABaseDns = getADApplicationConfig().getMSASearchDN();
            List<String> userPartitionsList = null;
            String newFilter = null;
            String newContactFilter = null;
            String MSAgMSANewFilter = null;

            if(isDataAnalysisEnabledForNonPartitionedAgg){
                userPartitionsList = new ArrayList<String>();
            }

            // When the group schema uses a GUID native identity, each container context gets the
            // extended DN request control.
            if(ADUtil.isNativeIdentityGUID(getApplication().getSchema("group"))) {
                setGroupNativeIdentityGUID(true);
            }
            if(_filter == null) {
                newFilter = (String)getSchemaConfig(_schema, "iterateSearchFilter");
                if(newFilter == null) {
                    // Build a complex filter that pulls up all object classes
                    // that contribute to this schema.
                    String nativeType = _schema.getNativeObjectType();
                    // The default filter is derived from the native object type, so without one no
                    // search string can be built.
                    if(nativeType == null) {
                        throw new ConnectorException("Unable to generate search string because native type is null");
                    }
                    newFilter = buildDefaultFilterString(nativeType);
                        // For user schema, need to search for the contact objects as well as user objects. Both of them are of different types of objects and have different set of attributes.
                    if(isUserType(nativeType)) {
                        if(useAccountScopeForContacts) {
                            newFilter = buildDefaultFilterString(nativeType,"both");
                        }
                        if(!Util.isEmpty(msaGMSABaseDns)){
                            MSAgMSANewFilter = buildDefaultFilterString(nativeType,"msDS-GroupManagedServiceAccount");
                        }
                        if(!Util.isEmpty(contactBaseDNs)) {
                            newContactFilter = buildDefaultFilterString(nativeType,"contact");
                        }
                            
                    }
                }
            } else {
                // Convert the supplied filter into an LDAP search string
                updateFilter();
                // A supplied filter is converted once here and then shared by every search DN.
                LDAPSearchFilterVisitor visitor = new LDAPSearchFilterVisitor();
                try {
                    _filter.accept(visitor);
                } catch (GeneralException e) {
                    throw new ConnectorException(e);
                }
                newFilter = visitor.getStringValue();
            }
            List<SearchDNConfig> createdSettings = getADApplicationConfig().getSchemaConfig(_schema);
            // Recycle bin is managed and this is not a partition, or is the recycle bin partition
            if(_manageRecycleBin && (partitionCtx == null || isPartitionForRecycleBin())) {

                // Add One rbin iterator object for recycle bin
                initRecyclebin();
                if(_iterators == null) {
                    _iterators = new Stack<>();
                }
                if(!Util.isEmpty(_domainContextMap)) {
                    for(Map.Entry<String, LdapContext> domainCtx : _domainContextMap.entrySet()) {
                        if(domainCtx !=null && domainCtx.getValue() != null) {
                                RecycleBinIterator rbinIterator =
                                        new RecycleBinIterator(_schema, domainCtx.getValue(), domainCtx.getKey(), _options,_containerList);
                                _iterators.push(rbinIterator);
                            }
                        }
                    }

                    if(partitionCtx!=null) {
                        return;
                    }
            }

                //If the ldap context map for the configured domains is missing or empty, create it from the domain settings.
                if(_domainSettingContextMap == null || _domainSettingContextMap !=null && _domainSettingContextMap.size() <= 0 ) {
                    _domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
                }
                
                _log.debug(() -> get_requestID()+ " Creating container objects using baseDN information");
                // Each call adds to the same iterator stack, so account, contact and gMSA
                // containers share one iteration.
                if(Util.size(createdSettings) > 0) {
                    createContainerObjectForSearchDNs(partitionCtx, autoPartioning, isDataAnalysisEnabledForNonPartitionedAgg, userPartitionsList, newFilter,createdSettings, false);
                }

                //If contact search DNs are configured, create additional ldap container objects for them.
                if(Util.isNotNullOrEmpty(newContactFilter) && !Util.isEmpty(contactBaseDNs)) {
                    createContainerObjectForSearchDNs(partitionCtx, autoPartioning, isDataAnalysisEnabledForNonPartitionedAgg, userPartitionsList, newContactFilter,contactBaseDNs, false);
                }

                //If gMSA search DNs are configured, create additional ldap container objects for them.
                if(Util.isNotNullOrEmpty(MSAgMSANewFilter) && !Util.isEmpty(msaGMSABaseDns)) {
                    createContainerObjectForSearchDNs(partitionCtx, autoPartioning, isDataAnalysisEnabledForNonPartitionedAgg, userPartitionsList, MSAgMSANewFilter,msaGMSABaseDns, true);
                }

            // Reached only after the recycle bin and every container list have been processed. No
            // iterator at all is an error, wrapped in a ConnectorException below.
            if (_iterators.empty())
                throw new GeneralException("No containers specified to iterate");

                if(isDataAnalysisEnabledForNonPartitionedAgg) {
                    //Stored the user partition (String format) into the map
                    getUtility().storePartitionNames("userPartitionsList", userPartitionsList);
                }
            } catch(Exception ex) {
                // Every failure, including configuration errors, leaves init as a
                // ConnectorException.
                _log.error( ()-> get_requestID()+ " Error occurred while initializing AD iterator : " + ex.getMessage());            
                throw new ConnectorException(ex);
            }
        }

        /**
         * Tells whether the current partition, taken from the options, is the recycle bin
         * partition.
         */
        private boolean isPartitionForRecycleBin() {
            
            // A partition is treated as the recycle bin partition only when the "partitionCtx"
            // option contains "RecycleBin Partition". A missing option gives false.
            return Util.getString(_options, "partitionCtx") == null ? false : Util.getString(_options, "partitionCtx").contains("RecycleBin Partition");
        }

        /**
        * Creates the container objects for the each search DN configured.
        * @param partitionCtx
        * @param autoPartioning
        * @param isDataAnalysisEnabledForNonPartitionedAgg
        * @param userPartitionsList
        * @param newFilter
        * @param createdSettings
        * @param isgMSATypeAccount
        * @throws ConnectorException
        * @throws GeneralException
        * @throws IOException
        * @throws NamingException
        */
        
        private void createContainerObjectForSearchDNs(String partitionCtx, boolean autoPartioning, boolean isDataAnalysisEnabledForNonPartitionedAgg,
                                                        List<String> userPartitionsList, String newFilter, List<SearchDNConfig> createdSettings, boolean isgMSATypeAccount) throws ConnectorException, GeneralException, IOException, NamingException {

            String primaryGroupSearchDn = null;
            Set<String> groupMembershipSearchDNs =null;
            String groupMembershipSearchFilter = null;
            Set<String> visitedSearchDn = new HashSet<>();
        
             _log.debug( () -> get_requestID()+ " Building iterator objects for multiple search DNs");
            if (_iterators == null) {
                _iterators = new Stack<>();
            }

            for(SearchDNConfig settings : createdSettings) {
                String schemaSearchDN = settings.getSearchDN();
                String filterToUse = "";
                String iterFilter = settings.getIterateSearchFilter();
                if(_filter == null) {
                    // For gMSA lists the per-DN filter narrows the gMSA filter instead of
                    // replacing it. For example, "cn=svc*" with "(x)" gives "(&(cn=svc*)(x))". For
                    // other lists a non-empty per-DN filter replaces the default filter outright.
                    if(Util.isNotNullOrEmpty(iterFilter) && isgMSATypeAccount) {
                        filterToUse = "(&(" + iterFilter+")"+newFilter+")";
                    } else if(Util.isNotNullOrEmpty(iterFilter)) { // If iterFilter is defined then it will override the default filter.
                        filterToUse = iterFilter;
                    } else{
                        filterToUse=newFilter;
                    }
                } else {
                    // A supplied filter replaces every per-DN filter, so each search DN is
                    // iterated once only, compared case-insensitively, so the same objects are not
                    // returned twice. The set is local to this call, so DNs are not checked
                    // against the contact or gMSA lists.
                    if(_filter!=null && visitedSearchDn.contains(schemaSearchDN.toLowerCase())) {
                        continue;
                    } else {
                        visitedSearchDn.add(schemaSearchDN.toLowerCase());
                    }
                    filterToUse=newFilter;
                }

                // With custom partitions, only the search DNs whose computed partition context
                // matches this partition, ignoring case, are iterated here. Auto partitioning
                // keeps every DN and narrows the filter further down.
                if(!autoPartioning && Util.isNotNullOrEmpty(partitionCtx) && !partitionCtx.equalsIgnoreCase(getPartitionContext(schemaSearchDN, filterToUse))) {
                    continue;
                }

                if(Util.isNotNullOrEmpty(_strPrincipalName)) {
                    String str[] = _strPrincipalName.split("\\\\");
                    String domainName = "DC="+str[0];
                    if(!schemaSearchDN.toLowerCase().contains(domainName.toLowerCase())) {
                        continue;
                    }
                }

                primaryGroupSearchDn = settings.getPrimaryGroupSearchDN();
                groupMembershipSearchDNs = settings.getGroupMembershipSearchDNs();
                groupMembershipSearchFilter = settings.getGroupMemberFilterString();
                
                // An empty or null set is logged as an empty string.
                String groupMembershipSrchDNs = Util.isEmpty(groupMembershipSearchDNs) ? "" : groupMembershipSearchDNs.toString();

                final String grpSearchLogMngString =  concatenateStrings("primaryGroupSearchDn : "+primaryGroupSearchDn,
                                                                         "groupMembershipSearchDNs : "+groupMembershipSrchDNs,
                                                                         "groupMembershipSearchFilter : "+groupMembershipSearchFilter);
                _log.debug( () -> get_requestID()+ " Additional search scope for "+schemaSearchDN+" "+grpSearchLogMngString);
                String scope = settings.getSearchScope();

                // Use utility method to get the search control
                SearchControls searchControl = getSearchControls(_schema.getObjectType(), _options);

                // Apply the scope configured for this search DN
                if(scope != null) {
                    searchControl = getSearchControls(_schema.getObjectType(), _options);
                    searchControl.setSearchScope(resolveScope(scope));
                }

                LdapContext iteratorContext = null;
                ContainerIterator ci = null;

                                if(!Util.isEmpty(_domainSettingContextMap)) { // get the context from domain setting map.
                    iteratorContext = getContextForDN(_domainSettingContextMap, schemaSearchDN);

                } else { // try creating the new context.
                    iteratorContext = connect();
                }

                // A search DN without a usable context is skipped with a warning rather than
                // failing the whole iterator.
                if(iteratorContext == null) {
                    _log.warn( () -> get_requestID()+ " Could not create Ldap context for : " + schemaSearchDN);
                    continue;
                }
                ci = new ContainerIterator(_schema, iteratorContext, schemaSearchDN,filterToUse, searchControl);

                if(isGroupNativeIdentityGUID) {
                    addExtendedDNRequestControl(iteratorContext);
                }
                ci.setSearchDNConfig(settings);
                ci.setPrimaryGroupSearchDn(primaryGroupSearchDn);
                ci.setGroupMembershipSearchDNs(groupMembershipSearchDNs);
                if(Util.isNotNullOrEmpty(groupMembershipSearchFilter)) {
                    ci.setGroupMembershipSearchFilter(groupMembershipSearchFilter);
                }
                modifyContainerIterator(ci, schemaSearchDN);
                // Effectively final copies for capture by the logging lambda.
                final String loggingSchemaSearch= schemaSearchDN;
                final String loggingfilterToUse = filterToUse;
                    _log.debug( () -> get_requestID()+ " Inserted Containeriterator object for "+loggingSchemaSearch + ";filter:" + loggingfilterToUse);
                // Outside a partition the iterator is pushed as is. With data analysis on, its
                // base DN is recorded as "DN:<baseDn>".
                if(!Util.isNotNullOrEmpty(partitionCtx)) {
                    _iterators.push(ci);

                    // Partition List and data analysis enabled
                    if(isDataAnalysisEnabledForNonPartitionedAgg) {
                        userPartitionsList.add("DN:"+ci._baseDn);
                    }
                    continue;
                }
                    //Add partition ctx to containeriterator obj.
                ci.setPartitionContext(partitionCtx);
                // Auto partitions share the same DNs, so the filter is narrowed to this partition.
                // Custom partitions keep the filter because they were already matched by DN above.
                if(autoPartioning) {
                    // Narrow the search filter to this partition.
                    ci.setSearchString(ADUtil.getLDAPFilterForPartition(filterToUse, partitionCtx));
                    _iterators.push(ci);
                } else {
                    // custom partitions. Add to the pushed iterator.
                    _iterators.push(ci);
                }
            }
        }
    }
}
