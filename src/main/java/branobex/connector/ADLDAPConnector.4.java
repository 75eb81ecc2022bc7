package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import javax.naming.directory.Attribute;

import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector  {

	/** Static log variable. */
    private static ConnectorLogger _log;

    /** Full or Delta iterator mode for aggregation. */
    public static String ATTR_DELTA_ITERATION_MODE;

    /** Manage Recycle Bin flag. */
    public static String ATTR_MANAGE_RECYCLEBIN;

	/** Preloaded shared mailbox membership of users. */
    private Map<String, List<String>> _preLoadedUsersShMbx;

    /**
     * Phase assigned to the partitions created next.
     */
    private int _currentPartitionPhase;

    /**
     * Returns binary-valued attributes as strings. A name in more than one list is converted as
     * GUID first, then SID, then plain binary. Configured names are added to the built-in ones, so
     * a name can appear twice in attrs; it is then converted again and the later put overwrites
     * the same key.
     */
    public Attributes<String, Object> processBinaryAttributes(javax.naming.directory.Attributes attr) {
        Attribute tempAttr = null;
        Attributes returnAttributes = new Attributes<String, Object>();
        List<String> binaryAttributesToProcess = new ArrayList<String>(Arrays.asList(new String[]{}));
        List<String> sIDAttributesToProcess = new ArrayList<String>(Arrays.asList(new String[]{"objectSid","msExchMasterAccountSid",  "sIDHistory"}));
        List<String> gUIDAttrsAttributesToProcess = new ArrayList<String>(Arrays.asList(new String[]{ "objectguid", "msExchMailboxGuid", "mS-DS-ConsistencyGuid"}));
        // get the values from connector attribute
        List<String> binaryAttrs = getStringListAttribute("attrsDisplayInBinaryFormat");
        List<String> sIDAttrs = getStringListAttribute("attrsDisplayInSIDFormat");
        List<String> gUIDAttrs = getStringListAttribute("attrsDisplayInGUIDFormat");
        if (!Util.isEmpty(binaryAttrs)) {
            binaryAttributesToProcess.addAll(binaryAttrs);
        }
        if (!Util.isEmpty(sIDAttrs)) {
            sIDAttributesToProcess.addAll(sIDAttrs);
        }
        if (!Util.isEmpty(gUIDAttrs)) {
            gUIDAttrsAttributesToProcess.addAll(gUIDAttrs);
        }
        List<String> attrs = new ArrayList<String>();
        if (!Util.isEmpty(binaryAttributesToProcess)) {
            attrs.addAll(binaryAttributesToProcess);
        }
        attrs.addAll(sIDAttributesToProcess);
        attrs.addAll(gUIDAttrsAttributesToProcess);

        // Names absent from the entry are skipped, so the result holds only attributes present in
        // attr.
        for (String currentAttr : attrs) {
            tempAttr = attr.get(currentAttr);
            if (tempAttr != null) {
                if (gUIDAttrsAttributesToProcess.contains(currentAttr)) {
                    List<String> processCurrentAttr = processGUIDAttributes(currentAttr, tempAttr);
                    // One converted value is stored as a plain String, and any other count,
                    // including zero, as a List. Readers of the result must handle both shapes.
                    if (processCurrentAttr.size()==1) {
                        returnAttributes.put(currentAttr, singleValuedAttr(processCurrentAttr));
                    } else {
                        returnAttributes.put(currentAttr, processCurrentAttr);
                    }
                } else if (sIDAttributesToProcess.contains(currentAttr)) {
                    List<String> processCurrentAttr = processSIDAttributes(currentAttr, tempAttr);
                    if (processCurrentAttr.size()==1) {
                        returnAttributes.put(currentAttr, singleValuedAttr(processCurrentAttr));
                    } else {
                        returnAttributes.put(currentAttr, processCurrentAttr);
                    }
                } else {
                    List<String> processCurrentAttr = processCurrentBinaryAttributes(currentAttr, tempAttr);
                    if (processCurrentAttr.size()==1) {
                        returnAttributes.put(currentAttr, singleValuedAttr(processCurrentAttr));
                    } else {
                        returnAttributes.put(currentAttr, processCurrentAttr);
                    }
                }
            }
        }
        return returnAttributes;
    }

    private Object singleValuedAttr(List<String> processCurrentAttr) {
		return processCurrentAttr.get(0);
	}

	/**
     * Converts the values of a binary attribute to binary strings.
     */
    private List<String> processCurrentBinaryAttributes(String binaryAttr, Attribute attr) {
        String oneValue="";
        int size = attr.size();
        List<String> returnList = null;
        returnList = new ArrayList<String>(size);
        for ( int i = 0; i < size; i++ ) {
            try {
                byte[] oneByteVal = (byte[])attr.get(i);
                oneValue =getObjectAsBinaryString(oneByteVal);
            } catch (Exception e) {
                _log.warn(()-> _requestID + " Failed to convert binary attribute" +binaryAttr+ " as string. Exception:"+e.getMessage(), e );
            }
            if (!Util.isAnyNullOrEmpty(new String[] { oneValue }))
                returnList.add(i, oneValue);
        }
        return returnList;
    }

    /**
     * Converts the values of a SID attribute to SID strings.
     */
    private List<String> processSIDAttributes(String sIDAttr, Attribute attr){
        String oneValue = "";
        int size = attr.size();
        List<String> returnList = null;
        returnList = new ArrayList<String>(size);
        for ( int i = 0; i < attr.size(); i++ ) {
            try {
                byte[] oneByteVal = (byte[])attr.get(i);
                oneValue = SIDToString(oneByteVal);
            } catch (Exception e) {
                _log.warn(()->_requestID+" Failed to convert SID attribute" +sIDAttr+ " as string. Exception:"+e.getMessage(), e );
            }
            if (!Util.isAnyNullOrEmpty(new String[] { oneValue }))
                returnList.add(oneValue);
        }
        return returnList;
    }

    /**
     * Converts the values of a GUID attribute to GUID strings.
     */
    private List<String> processGUIDAttributes(String gUIDAttr, Attribute attr){
        String oneValue="";
        int size = attr.size();
        List<String> returnList = null;
        returnList = new ArrayList<String>(size);
        for ( int i = 0; i < attr.size(); i++ ) {
            try {
                byte[] oneByteVal = (byte[])attr.get(i);
                oneValue = getObjectGUIDAsString(oneByteVal);
            } catch (Exception e) {
                _log.warn(()->_requestID+" Failed to convert GUID attribute" +gUIDAttr+ " as string. Exception:"+e.getMessage(), e );
            }
            if (!Util.isAnyNullOrEmpty(new String[] { oneValue }))
                returnList.add(oneValue);
        }

        return returnList;
    }

    /**
     * Sort the partitions according to their partition phase.
     *
     * @param partitions to sort
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Partition> sortPartitions(final List<Partition> partitions) {

        Collections.sort(partitions, new Comparator() {
           public int compare(Object p1, Object p2) {
              return Integer.parseInt(((Partition)p1).getAttribute("PHASE").toString()) -
                 Integer.parseInt(((Partition)p2).getAttribute("PHASE").toString());
           }
        });

        return partitions;
     }
	
    public List<Partition> getIteratorPartitionsSingleForest(String schemaObjectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
			throws ConnectorException {

		String deltaIterationMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
		List<Partition> partitions = null;
		// Preload the users' shared mailbox membership for account aggregation.
		if ("account".equalsIgnoreCase(schemaObjectType) && isSharedMbxAttributeInSchema()) {
			// The builder is passed to the preload so the request ID can be changed there. The key
			// goes into ops only when both the ID and the preloaded map are non-empty.
			StringBuilder preloadingRequestID = new StringBuilder(getApplication().getId());
			_log.info(() -> ("Calling IQService to preload user's sharedMailbox membership"));
			try {
				preloadSharedMBForAccountAgg(preloadingRequestID, false);

				if (preloadingRequestID!=null && Util.isNotNullOrEmpty(preloadingRequestID.toString())
						&& !Util.isEmpty(_preLoadedUsersShMbx)) {
					_log.info(() -> ("Users's Shared mailbox preloading completed"));
					ops.put("reqIDToGetPreloadedShMbx", preloadingRequestID.toString());
				} else {
					_log.debug(()->"Preloading of Shared Mailbox data didn't return any data'");
				}
			} catch (Exception exp) {
				// A preload failure is only logged. Partitioning still runs, without the request
				// ID key in ops.
				_log.warn(() -> ("Preloading of Shared Mailbox failed, shared mailbox data will be fetched per parttion " + exp.getMessage()));
			}
		}

		if (getApplication().getBooleanAttributeValue("allowAutoPartitioning")) {
			_log.info(() -> (get_requestID() + " " + "AutoPartitioning is on for: " + getApplication().getName()));
			partitions = createAutoPartitions(schemaObjectType, filter, ops);
		} else {
			partitions = createIteratorPartitions(schemaObjectType, suggestedPartitionCount, filter, ops);
		}

		// if no partitions were created do straight iteration
		if (partitions == null) {
			// A null result means a single straight iteration. These flags are set only when ops
			// is given.
			if (null != ops) {
				ops.put("bringCookieOnEachPartition", true);
				// Do the data analysis stats on completition of hasnext method.
				if (getUtility().isDataAnalysisEnabled()) {
					ops.put("doStatsOnCompletitionOfHasNext", true);
				}
			}
		} else {
			// A partition is present and hence partitions will be created
			// Set the partition phase to each of the partitions created
			for (Partition partition : partitions) {
				// Main partitions take the current phase and the counter is then advanced. Recycle
				// bin partitions below therefore get the next phase and sort after them.
				partition.setAttribute("PHASE", _currentPartitionPhase);
			}
			_currentPartitionPhase++;
			boolean isRecycleBinEnabled = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);
			// Add partitions for recycle bin only when no filter is given.
			if (isRecycleBinEnabled && filter == null) {
				String filterForRecycleBin = null;
				if ("Group".equalsIgnoreCase(schemaObjectType)) {
					filterForRecycleBin = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				} else {
					filterForRecycleBin = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				}

				// Get all the domains for the object type
				Schema schema = getSchema(schemaObjectType);
				List<String> domainNameList = null;
				List<SearchDNConfig> schemaConfigList = getADApplicationConfig().getSchemaConfig(schema);
				if (Util.size(schemaConfigList) > 0) {
					domainNameList = new ArrayList<String>();
					for (SearchDNConfig oneConfig : schemaConfigList) {
						String oneDN = oneConfig.getSearchDN();
						String oneDomain = getDomainDNFromSearchDN(oneDN);
						// Domains are lower-cased before the duplicate check, so search DNs in the
						// same domain yield one partition. For example, three search DNs in two
						// domains give "... partition 1 of 2" and "... partition 2 of 2".
						if (Util.isNotNullOrEmpty(oneDomain) && !domainNameList.contains(oneDomain.toLowerCase())) {
							domainNameList.add(oneDomain.toLowerCase());
						}
					}
				}
				if (!Util.isEmpty(domainNameList)) {
					int totalNumberOfPartitions = domainNameList.size();
					int partitionNameCounter = 0;
					for (String oneDomain : domainNameList) {
						partitionNameCounter++;
						String partitionCtx = "RecycleBin Partition";
						Partition partition = new Partition();
						String partionName = Util.capitalize(schemaObjectType) + " deleted objects partition " + partitionNameCounter + " of "
								+ totalNumberOfPartitions + ". domain retrieved = " + oneDomain;
						partition.setName(partionName);
						partition.setAttribute("partitionCtx", partitionCtx);
						partition.setObjectType(schemaObjectType);
						// filter is always null here because of the enclosing condition.
						partition.setAttribute("partitionFilter", filter);
						// Every recycle bin partition holds the same ops map object that the
						// caller passed in.
						partition.setAttribute("partitionOps", ops);
						partition.setAttribute("PHASE", _currentPartitionPhase);
						// The list from the partition creation methods must be mutable, since it
						// is appended to here and below.
						partitions.add(partition);
					}
					_log.info(() -> get_requestID() + " Added partitions for RecycleBin");
				}
			}
			// Add the post aggregation partition unless running under TestNG.
			if (!getBooleanAttribute("TestNG")) {
				Partition postProcessPartition = getPostAggregationPhase(schemaObjectType, deltaIterationMode, filter, ops);
				partitions.add(postProcessPartition);
			}

		}
		return partitions;
	}
}
