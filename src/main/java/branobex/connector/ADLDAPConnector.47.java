package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

import branobex.object.Schema;

/**
 * This connector extends the LDAP connector class to include functionality unique to AD mainly involving correctly
 * handling Microsoft specific delta aggregation features.
 *
 * Delta aggregation in Active Directory is based on the uSNChanged attribute of each domain.
 */
public class ADLDAPConnector extends LDAPConnector {

    /**
     * Logger for this connector.
     */
    private static ConnectorLogger _log;

    /**
     * Stores the highest change number for each domain, keyed by the lower-cased domain DN.
     */
    HashMap<String, String> _uSNChangeHighestChangeNumMap;

    /**
     * LDAP iterator with Active Directory specific delta aggregation handling.
     */
    protected class ADLDAPIterator extends LDAPIterator {
        /**
         * True when the delta aggregation uses the group membership search filter (two phase delta aggregation).
         */
        boolean _twoPhaseDeltaAgg;

        /**
         * Application schema associated with the iterator
         */
        Schema _schema;

        /**
         * Used to initialize the ADLDAPIterator for delta aggregation requests.
         * @param ctrl the delta Control attached to every container iterator, may be null
         * @param startChangeNumber not used; the last saved change number is read for each domain
         * @param highestChangeNumber not used; the highest change number is looked up for each domain
         * @param deltaIterateMode the iteration mode to be used for delta aggregation, only USN_CHANGE is supported
         * @throws branobex.connector.ConnectorException
         */
        @Override
        public void initAsDeltaAggregator(Control ctrl, String startChangeNumber, String highestChangeNumber, DeltaIterationMode deltaIterateMode)
                throws ConnectorException {
            HashMap<String,ContainerIterator> deletedObjectsIteratorMap = new HashMap<String,ContainerIterator>();
            try {
                //Last saved change number for each domain
                HashMap<String, String> savedChangeNumberForDomain = readLastChangeNumber();
                String deletedObjectsFilterStr = null;

                //Only the USN change iteration mode is supported, any other mode fails the initialization.
                if (deltaIterateMode == DeltaIterationMode.USN_CHANGE){

                    //Initialize the container iterators.
                    init(null);

                    boolean containsDeletedObjectsContainer = false;
                    //For each containerIterator
                    for(ContainerIterator cIter: _iterators) {
                        // This default is replaced by the saved value for the domain before it is
                        // used.
                        String startingChangeNumber = "0";
                        String highestChangeNumberForDomain = null;
                        String iteratorBaseDn = cIter._baseDn;
                        // Several container base DNs can resolve to the same domain DN. Per-domain
                        // state is keyed by this value.
                        String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
                        //Find the last change number and highest change number
                        if (!Util.isEmpty(savedChangeNumberForDomain)) {
                            startingChangeNumber = (String) savedChangeNumberForDomain.get(domainName);
                            // The highestCommittedUSN is queried only while the map is empty. Once
                            // any domain has an entry, later domains are only looked up, and a
                            // domain without an entry is skipped.
                            if (Util.isEmpty(_uSNChangeHighestChangeNumMap)) {
                                highestChangeNumberForDomain = getHighestChangeNumber("highestCommittedUSN", cIter._dirContext);
                                if (Util.isNotNullOrEmpty(domainName))
                                    _uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), highestChangeNumberForDomain);
                            }
                            else {
                                highestChangeNumberForDomain = _uSNChangeHighestChangeNumMap.get(domainName.toLowerCase());
                                if (Util.isNullOrEmpty(highestChangeNumberForDomain)) {
                                    // Continuing here leaves this container iterator without the
                                    // delta filter, controls or delta initialization.
                                    _log.warn(()->{return get_requestID() + " Highest change number not found for " + domainName + ".Skipping " + iteratorBaseDn;});
                                    continue;
                                }
                            }
                            // These copies exist because the lambdas need effectively final
                            // values, and startingChangeNumber is reassigned below.
                            String loggingStartingChangeNumber = startingChangeNumber;
                            String loggingHighestChangeNumberForDomain = highestChangeNumberForDomain;
                            _log.info(()->{return get_requestID() + " Retrieving delta changes for " + domainName + " from " + loggingStartingChangeNumber + " to " + loggingHighestChangeNumberForDomain;});

                            //The last committed number supplied in the new filter is inclusive of the object with that change number.
                            //We need to increment the value so that the items that are truly beyond the last change number are retrieved.
                            int startChangeIndex = Util.atoi(startingChangeNumber);
                            // The saved number is inclusive in a ">=" filter, so it is raised by
                            // one. A saved 1000 with a highest of 1500 gives uSNChanged>=1001 and
                            // uSNChanged<=1500. This keeps the object that carried change 1000
                            // from coming back again.
                            startingChangeNumber = Util.itoa(startChangeIndex + 1);
                            //LDAPFilter String
                            String ldapFilterStr = new StringBuilder().append("(&(objectClass=")
                                    .append(_schema.getNativeObjectType()).append(")(")
                                    .append("uSNChanged").append(">=").append(startingChangeNumber)
                                    .append(")(").append("uSNChanged").append("<=").append(highestChangeNumberForDomain)
                                    .append("))").toString();
                            //LDAPFilter that needs to be applied to the deleted object container if it is present for the current domain. 
                            //The object class filter does not need to be specified.
                            deletedObjectsFilterStr = new StringBuilder().append("(&(uSNChanged>=").append(startingChangeNumber)
                                    .append(")(").append("uSNChanged").append("<=").append(highestChangeNumberForDomain)
                                    .append("))").toString();
                            // The delta range is ANDed onto the existing filter. In two phase mode
                            // the group membership filter is the base instead. With neither filter
                            // present, the range filter is used on its own.
                            if (!_twoPhaseDeltaAgg && Util.isNotNullOrEmpty(cIter._searchString)) {
                                cIter._searchString = "(&" + cIter._searchString + ldapFilterStr + ")";
                            } else if (_twoPhaseDeltaAgg && Util.isNotNullOrEmpty(cIter._groupMembershipSearchFilter)) {
                                cIter._searchString = "(&" + cIter._groupMembershipSearchFilter + ldapFilterStr + ")";
                            } else {
                                cIter._searchString = ldapFilterStr;
                            }
                            _log.debug(()->{return get_requestID() + " Initializing ContainerIterator:" + iteratorBaseDn + " with filter:" + ldapFilterStr;});


                            //Attach the Control passed in with all ContainerIterators
                            Control[] usnIterCtls = null;
                            if (null != ctrl) {
                                if(null != cIter._dirContext) {
                                    _log.debug(()->{return get_requestID() + " Found DeltaAgg control.";});
                                    //How many set per inner retriever (if any)?
                                    Control[] ldapIterCtls = cIter._dirContext.getRequestControls();
                                    if (null != ldapIterCtls) {

                                        _log.debug(()->{return get_requestID() + " Found existing LDAP controls";});
                                        //There already exist some controls in these cases they will have to be packed into the controls list that
                                        //needs to be attached to the iterator
                                        usnIterCtls = new Control[ldapIterCtls.length + 1];
                                        // i is declared outside the loop so that, after copying,
                                        // it equals ldapIterCtls.length. That is the free last
                                        // slot for the delta control.
                                        int i = 0;
                                        for ( ; i < ldapIterCtls.length; i++) {usnIterCtls[i] = ldapIterCtls[i];}
                                        //Add the delta control as well to the list of UsnChange specific controls
                                        usnIterCtls[i] = ctrl;
                                    } else {
                                        usnIterCtls = new Control[] {ctrl};
                                    }
                                    cIter._dirContext.setRequestControls(usnIterCtls);
                                    _log.debug(()->{return get_requestID() + " Attached all controls to LDAPContext";});
                                }
                            }

                            //Check if the iterator has a deletedObjects container search base and if a member of the deleted objects container already
                            //exists in the list of containers to iterate over. If not we attach one the iteration list using the USNChange filter
                            //calculated earlier.
                            String tmpDeletedObjContainer = "CN=Deleted Objects," + domainName;
                            // A configured container counts as the deleted objects container only
                            // when it is searched with subtree scope. At any other scope, a
                            // generated iterator is still added for the domain.
                            if(tmpDeletedObjContainer.equalsIgnoreCase(cIter._baseDn) && cIter._controls.getSearchScope() == SearchControls.SUBTREE_SCOPE) {
                                _log.debug(()->{return get_requestID() + " Deleted objects container for " + domainName + " already exists.";});
                                //If the deleted objects container has already been found remove the generated deleted objects iterator for the same domain.
                                if(deletedObjectsIteratorMap != null && deletedObjectsIteratorMap.containsKey(domainName)) {
                                    // An earlier container of the same domain may already have
                                    // generated an iterator. It is dropped here so the domain is
                                    // not searched twice.
                                    deletedObjectsIteratorMap.remove(domainName);
                                }
                                containsDeletedObjectsContainer = true;
                            }

                            //Initialize the current LDAPIterator
                            cIter.initAsDeltaAggregator(deltaIterateMode);

                            // Once containsDeletedObjectsContainer is set, it stays true for every
                            // later container in this loop. No deleted objects iterators are
                            // generated after that point.
                            if (!containsDeletedObjectsContainer){
                                tmpDeletedObjContainer = "CN=Deleted Objects,"+domainName;
                                String loggingTmpDeletedObjContainer = tmpDeletedObjContainer;
                                _log.info(()->{return get_requestID()+" Inserting deletedObjectsContainer:"+loggingTmpDeletedObjContainer;});
                                //Create the deleted objects container iterator with the correct filters and add it conditionally to the list of ContainderIterators.
                                //The need for this to be conditional is if a deleted objects container already exists through some other iterator with a subtree search.
                                SearchControls deletedObjSearchCtrl = new SearchControls();
                                deletedObjSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                // Only one deleted objects iterator is created per domain.
                                if (!deletedObjectsIteratorMap.containsKey(domainName)) {
                                    // The generated iterator shares cIter's directory context, so
                                    // it carries the request controls attached above. Its filter
                                    // has no objectClass term, so deleted objects of any class
                                    // within the USN range are returned.
                                    ContainerIterator deletedObjectsIterator = new ContainerIterator(_schema, cIter._dirContext,
                                            tmpDeletedObjContainer, deletedObjectsFilterStr, deletedObjSearchCtrl);
                                    deletedObjectsIterator.initAsDeltaAggregator(DeltaIterationMode.USN_CHANGE);
                                    deletedObjectsIteratorMap.put(domainName,deletedObjectsIterator);
                                }
                            }
                        }else {
                            // With no saved change numbers at all, every container takes this
                            // branch. No iterator is then prepared for delta aggregation.
                            _log.warn(()->{return get_requestID()+" Last saved usnChange number not found for "+domainName+".Skipping "+iteratorBaseDn;});
                        }
                    }

                    //Append all the deleted objects containers to the main iteration.
                    if(!Util.isEmpty(deletedObjectsIteratorMap)) {
                        String domain;
                        // Generated iterators are pushed only after all configured containers are
                        // prepared. Their order among domains follows HashMap iteration, which is
                        // unspecified.
                        for (Iterator iter = deletedObjectsIteratorMap.keySet().iterator(); iter.hasNext(); ) {
                            domain = (String)iter.next();
                            // _iterators must be a Stack at runtime. Otherwise the cast fails and
                            // surfaces through the catch below.
                            if (_iterators != null) {
                                ((Stack) _iterators).push(deletedObjectsIteratorMap.get(domain));
                            }
                        }
                    }
                } else {
                    _log.warn(() -> { return get_requestID()+" Could not resolve deltaIterationMode."; });
                    throw new ConnectorException("Could not resolve deltaIterationMode.");
                }
            } catch(Exception e) {
                //Fail the aggregation
                _log.error(()->{return get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+e.getMessage();},e);
                // Every failure, including the unsupported mode above, is rethrown as a new
                // ConnectorException that keeps only the message, not the cause.
                throw new ConnectorException(get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+e.getMessage());
            }
        }
    } // class ADLDAPIterator

}
