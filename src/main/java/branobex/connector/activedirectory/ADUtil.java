package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.RPCService;
import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * 
 * This class contains utility functions relating to AD connector operations
 * 
 */

public class ADUtil {

	/** The {@link ConnectorLogger} instance for this class */
	private static ConnectorLogger _log = ConnectorLogger.getLogger(ADUtil.class);
	
	private static final String format = "MM/dd/yyyy hh:mm:ss a z";
	/**
	 * Milliseconds between the Windows file-time epoch and the Java epoch. AD times count
	 * 100-nanosecond ticks, so ticks / 10000 - timeAdjust gives Java milliseconds:
	 * 116444736000000000 maps to 0.
	 */
	private static final long timeAdjust = 11644473600000L;

	
	/**
	 * Regex to get the CN from a distinguished name,
	 * i.e. the value of the leading CN component up to the first unescaped comma.
	 */
	public static final String CN_REGULAR_EXPRESSION = "^(CN=|cn=|Cn=|cN=)(?<cn>.+?)(?<!\\\\),";

	public ADUtil() {
		//~ do nothing
	}
	
	/**
	 * Builds the primary group SID using the Primary Group RID and the user SID
	 * 
	 * @param userSid - SID Array 
	 * @param primaryGroupId - primary group RID
	 * @return String
	 * @throws Exception
	 */
	public static String buildPrimaryGroupSID(byte[] userSid, String primaryGroupId) throws Exception {
		_log.debug(() -> " USERS-SID: " + SIDToString(userSid));
		// The copy keeps the full length but leaves the last 4 bytes zero, so the final RID
		// decodes as 0 while the sub-authority count stays the same.
		byte[] choppedSID = new byte[userSid.length];
		ByteArrayInputStream bais = new ByteArrayInputStream(userSid);
		
		bais.read(choppedSID, 0, userSid.length - 4);
		String sidString = SIDToString(choppedSID);
		_log.debug(() -> " CHOPPED-SID: " + sidString);
		
		// Cutting at the last "-" drops that zeroed RID and keeps the domain part. Example: user
		// SID S-1-5-21-10-20-30-1105 with primaryGroupId "513" gives S-1-5-21-10-20-30-513.
		int index = sidString.lastIndexOf("-");
		StringBuffer sb = new StringBuffer(sidString.substring(0, index+1)); 
		sb.append(primaryGroupId);
		
		_log.debug(() -> " REBUILT: " + sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Get the default group membership search filter string
	 * 
	 * @param identity
	 * 			The account identity
	 * @param objectClass
	 * 			Group object class
	 * @param memberAttribute
	 * 			Group member attribute
	 * @return
	 * 			String which represents ldap filter
	 */
	public static String getDefaultGroupMembershipFilterString(
			String identity, String objectClass, String memberAttribute) {
		// Values are inserted verbatim. ("cn=jo,dc=x", "group", "member") gives
		// "(&(objectClass=group)(member=cn=jo,dc=x))".
		StringBuffer searchBuf = new StringBuffer("(&(objectClass=");
		searchBuf.append(objectClass);
		searchBuf.append(")(");
		searchBuf.append(memberAttribute);
		searchBuf.append("=");
		searchBuf.append(identity);
		searchBuf.append("))");
		return searchBuf.toString();
	}
	
    /**
     * This method converts a string SID in its component
     * elements and encodes according to the SID encoding specification.
     * 
     * @param SID 
     * @return byte[] for a specified string-formatted SID
     */
	public static final byte[] SIDToByteArray(String SID) {
		ByteArrayOutputStream obyte = new ByteArrayOutputStream();
		// The leading "S" fails to parse and only advances idx. Any other non-numeric token is
		// skipped the same way and shifts the position of the tokens after it.
		StringTokenizer tokens = new StringTokenizer(SID, "-");
		int idx = 0;

		int sub_authorities_sz = 0;
		long [] sub_authorities_buff = new long[8];

		while(tokens.hasMoreElements()) {
			String sval = (String) tokens.nextElement();
			long val = 0;
			try {
				val = Long.parseLong(sval);
			}
			catch(NumberFormatException e) {
				idx++;
				continue;
			}

			// Output layout: revision as one byte, the low six bytes of the authority low byte
			// first, one count byte, then each sub-authority as four bytes low byte first.
			if(idx == 1) {
				obyte.write((byte) (val & 0xFF));
			}
			else if(idx == 2) {
				byte[] bval = longToByteArray(val);
				obyte.write(bval[0]);
				obyte.write(bval[1]);
				obyte.write(bval[2]);
				obyte.write(bval[3]);
				obyte.write(bval[4]);
				obyte.write(bval[5]);
			}
			else {
				// At most 8 sub-authorities fit in the buffer; a ninth throws
				// ArrayIndexOutOfBoundsException.
				sub_authorities_buff[(idx-3)] = val;
				sub_authorities_sz++;
			}
			idx++;
		}
	
		obyte.write((byte) sub_authorities_sz);
		for(int i=0; i < sub_authorities_sz; i++) {
			byte[] bval = longToByteArray(sub_authorities_buff[i]);
			obyte.write(bval[0]);
			obyte.write(bval[1]);
			obyte.write(bval[2]);
			obyte.write(bval[3]);
		}

		return obyte.toByteArray();
	}
    
	/**
	 * Converts long value to byte array
	 *  
	 * @param value
	 * @return
	 */
	private static byte[] longToByteArray(long value) {
		// Little-endian: 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
		byte[] result = new byte[8];
		result[0] = (byte)(value & 0xFF);
		result[1] = (byte)((value & 0xFF00) >> 8);
		result[2] = (byte)((value & 0xFF0000) >> 16);
		result[3] = (byte)((value & 0xFF000000) >> 24);
		result[4] = (byte)((value & 0xFF00000000L) >> 32);
		result[5] = (byte)((value & 0xFF0000000000L) >> 40);
		result[6] = (byte)((value & 0xFF000000000000L) >> 48);
		result[7] = (byte)((value & 0xFF00000000000000L) >> 56);
		return result;
	}
	
    /**
     * This method converts a binary SID to its string
     * representation according to the SID encoding specification.
     * 
     * @param SID
     *            A byte array with the SID in binary format.
     * @return SID a String with the SID in display format.
     */
    public static String SIDToString(byte[] SID) {
        String strSID = "S";
        // Layout read here: byte 0 revision, byte 1 sub-authority count with byte 2 as its high
        // byte, authority from bytes 4 to 7 most significant first, then each RID as four bytes
        // low byte first from offset 8. The array needs at least 8 + 4 * count bytes.
        long version = SID[0];
        strSID += "-" + Long.toString(version);
        
        long authority = SID[4];
        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += SID[4 + i] & 0xFF;
        }
        strSID += "-" + Long.toString(authority);
        
        long count = SID[2];
        count <<= 8;
        count += SID[1] & 0xFF;
        for (int j = 0; j < count; j++) {
            // RID j spans bytes 8+4j to 11+4j. Byte 11+4j is the most significant, so bytes 01 02
            // 00 00 give 513.
            long rid = SID[11 + (j * 4)] & 0xFF;
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += SID[11 - k + (j * 4)] & 0xFF;
            }
            strSID += "-" + Long.toString(rid);
        }
        return strSID;
    }
    
    private static String prefixZeros(int value) {
        // Pads to two hex digits, so 10 gives "0a".
        if (value <= 0xF) {
            StringBuilder sb = new StringBuilder("0");
            sb.append(Integer.toHexString(value));
            return sb.toString();
        } else {
            return Integer.toHexString(value);
        }
    }
    
    public static String GUIDToString(byte[] objectGUID) {

        // The array needs 16 bytes. The first three groups are written byte-reversed and the last
        // two in stored order, so bytes 01 02 03 04 start the string as "04030201". Hex digits are
        // lowercase.
        StringBuilder displayStr = new StringBuilder();

        displayStr.append(prefixZeros((int) objectGUID[3] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[2] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[1] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[0] & 0xFF)).append("-");
        displayStr.append(prefixZeros((int) objectGUID[5] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[4] & 0xFF)).append("-");
        displayStr.append(prefixZeros((int) objectGUID[7] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[6] & 0xFF)).append("-");
        displayStr.append(prefixZeros((int) objectGUID[8] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[9] & 0xFF)).append("-");
        displayStr.append(prefixZeros((int) objectGUID[10] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[11] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[12] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[13] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[14] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[15] & 0xFF));

        return displayStr.toString();
    }
    
    
    /**
     * This method converts a binary SID to its byte string
     * representation suitable for use in an LDAP query.
     * 
     * @param sid
     *            A byte array with the SID in binary format.
     * @return sid with each byte represented in a hex value with a \ prefix.
     */
	public static String SIDToByteString(byte[] sid) {
		String byteSID = "";
		// Each byte becomes a backslash and two lowercase hex digits, the escaped form for binary
		// values in an LDAP filter: {0x01, 0x1f} gives "\01\1f".
		for (int i = 0; i < sid.length ; i++) {
			int j = (sid[i] & 0xff);
			if (j <= 15) {
				byteSID = byteSID + "\\0" + Integer.toHexString(j);
			} else {
				byteSID = byteSID + "\\" + Integer.toHexString(j);
			}
		}
	    return byteSID;	
	}
	
 	/**
 	 * Create Microsoft Active Directory principal name
 	 * Represents the user account name (SAM account name) and domain name as an 
 	 * Active Directory-style string, for example MyDomain\MyUser. 
 	 * 
 	 * @param distinguishedName Active directory account distinguished Name
 	 * @param saMAccountName Active directory account sAMAccountName
 	 * @return Microsoft Active Directory principal name
 	 */
	public static String getMSDSPrincipalName(String distinguishedName, String saMAccountName) {
		String msDSPrincipalName = null;
		if(Util.isNotNullOrEmpty(distinguishedName)){

			//~ "remove the spaces in between" 
			distinguishedName = ADUtil.removeSpacesFromDN(distinguishedName);
			
			// The DN is lower-cased by removeSpacesFromDN, so only the first dc value is kept and
			// a comma cut ends it. "CN=Jo,DC=Corp,DC=com" with "jo1" gives "corp\jo1".
			int index = distinguishedName.toLowerCase().indexOf("dc=");
			String subString = distinguishedName.substring(index+3);
			if(subString.toLowerCase().indexOf("dc=") != -1){
				subString = subString.substring(0, subString.toLowerCase().indexOf("dc=")-1);
			}
			msDSPrincipalName = subString + "\\" + saMAccountName;
		}
		return msDSPrincipalName;
	}
 	
	
	/**
	 * Get the domain DN from the supplied search DN.
	 * 
	 * @param searchDN
	 * 			Search DN
	 * @return Domain DN from the supplied Search DN.
	 */
	public static String getDomainDNFromSearchDN(String searchDN) {
		String domainDN = null;
		if(Util.isNotNullOrEmpty(searchDN)) {
			
			//~ "remove the spaces in between" 
			searchDN = ADUtil.removeSpacesFromDN(searchDN);

			// Keeps everything from the first dc component, lower-cased: "OU=People,
			// DC=Example,DC=com" gives "dc=example,dc=com". Null when there is no dc component.
			int index = searchDN.toLowerCase().indexOf("dc=");
			if (index != -1) {
				domainDN = searchDN.toLowerCase().substring(index);
			}
		}
		return domainDN;
	}

	/**
	 * Get the domain name from the supplied object DN.
	 * 
	 * @param objectDN
	 * 			Object DN
	 * @return
	 * 		Domain name
	 */
	public static String getDomainNameFromDN(String objectDN) {
		String domainName = null;
		// objectDN must not be null. Everything up to the first "dc=" is dropped and the remaining
		// commas become dots: "CN=a,DC=corp,DC=com" gives "corp.com".
		domainName = objectDN.toLowerCase().replaceFirst("(.*?)dc=", "")
				.replace("dc=", "").replaceAll(",\\s*", ".");
		return domainName;
	}	

	/**
	 * Builds the domain DN from the dotted domain name.
	 * 
	 * @param domainName
	 * 			Domain name
	 * @return
	 * 		Domain DN made of dc components
	 */
	public static String getDomainDnFromName(String domainName) {
		String domainDN = null;
		if(Util.isNotNullOrEmpty(domainName)) {
			domainDN = "";
			// "corp.example.com" gives "dc=corp,dc=example,dc=com"; null or empty input gives
			// null.
			for(String nameComponent : domainName.split("\\.")) {
				domainDN = domainDN + "dc=" + nameComponent + ",";
			}
			domainDN = domainDN.substring(0, domainDN.length() - 1);
		}
		return domainDN;
	}

	
	public static String convertMSNanoToDate(String nanoSeconds, String timeZone) {
		
		// A non-numeric value throws NumberFormatException. The zone "epoch" (any case) returns
		// the input unchanged, a null zone uses the JVM default, and an ID TimeZone does not know
		// falls back to GMT.
		long param = Long.parseLong(nanoSeconds) / 10000 - timeAdjust;
		TimeZone tz = TimeZone.getDefault();		
		if(null != timeZone &&  !timeZone.toLowerCase().equals("epoch") ) {
					tz = TimeZone.getTimeZone(timeZone);
					
					Date dateAttr = new Date(param);
					
					String dateAttrStr = Util.dateToString(dateAttr, format, tz);
					
					return dateAttrStr;
			
		}		
			else if (null != timeZone && timeZone.toLowerCase().equals("epoch")) {
				return nanoSeconds;
			}		
		
		
		
		
		Date dateAttr = new Date(param);		
		String dateAttrStr = Util.dateToString(dateAttr, format, tz);		
		return dateAttrStr;

	}
	
	public static String convertDateToMSNano(String dateString, String timeZone) throws ConnectorException {
		String frmt = "MM/dd/yyyy hh:mm:ss a";
		ZoneId tz = ZoneId.systemDefault();
		if(null != timeZone ) {			
			try {
				tz = ZoneId.of(timeZone);
				
			} catch (Exception e) {
				tz = ZoneId.systemDefault();
				_log.info(()->{
					return "Time Zone is in invalid format !!! It should be in Continent/City format or should be epoch !!! Eg: Asia/Kolkata, epoch, America/Chicago etc. Moving with Default timeZone "+ ZoneId.systemDefault();
				}) ;
				
			}
		}		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern(frmt).withZone(tz);
		
		// The input must look like "MM/dd/yyyy hh:mm:ss a zone". Only the text up to the first
		// uppercase "M", which is the one in AM or PM, is parsed; the zone text after it is
		// checked below.
		ZonedDateTime zdt = ZonedDateTime.parse(dateString.substring(0,dateString.indexOf("M")+1), dtf);	
		String nanoSeconds = ADUtil.epochtoMSNano(zdt.toInstant().toEpochMilli());
		
	//  Checking if user input is in the expected format 	
		String convertedDateString = ADUtil.convertMSNanoToDate(nanoSeconds,timeZone);
	
		String expectedTimeZone=convertedDateString.substring(convertedDateString.indexOf("M")+2, convertedDateString.length());
		String inputTimeZone=dateString.substring(dateString.indexOf("M")+2, dateString.length());
		
		if(!expectedTimeZone.equals(inputTimeZone)) {
			throw new ConnectorException("Expected TimeZone is "+expectedTimeZone +" ("+tz+") but input time zone is "+inputTimeZone);
			
		}		
		return nanoSeconds;
		
	}
	
	
	public static String epochtoMSNano(Long epoch) {
		// Inverse of convertMSNanoToDate: (ms + timeAdjust) * 10000, so epoch 0 gives
		// "116444736000000000".
		Long nanoSeconds = (epoch + timeAdjust) *10000;
		return nanoSeconds.toString();
		
	}
	
	public static Map<String, Map<String, String>> deepCloneMap(HashMap<String, HashMap<String, String>> obj) {
		Map<String, Map<String, String>> clonedMap = new HashMap<String, Map<String,String>>();
		for(String key : obj.keySet()) {
			Map<String, String> tempMap = new HashMap<String, String>();
			Object val = obj.get(key);
			
			if (val instanceof Map) {
				Map<String, String> valueMap = (Map<String,String>)obj.get(key);
				for(String subkey : valueMap.keySet() ) {
					tempMap.put(subkey, valueMap.get(subkey));				
				}
			}
			else {
				if(null != val){
					tempMap.put(key, val.toString());
				}else{
					tempMap.put(key, null);
				}
			}
			clonedMap.put(key, tempMap);
		}
		return clonedMap;
	}

	public static String getIPAddress(Long nIPAddress) {
        
        StringBuilder sb = new StringBuilder(15);

        for (int i = 0; i < 4; i++) {
            sb.insert(0, Long.toString(nIPAddress & 0xff));
            if (i < 3) {
                sb.insert(0, '.');
            }
            nIPAddress = nIPAddress >> 8;
        }
        return sb.toString();
 
	}

	public static String getNewURL(String url, String server, String port) {
		String newUrl=null;
		if(port == null) {
			// With no port given, the text after the last ":" of url is reused, so url must end in
			// ":port". The scheme is always ldap.
			port = url.substring(url.lastIndexOf(":")+1);
		}
		newUrl = "ldap://" + server + ":"+ port;
		return newUrl;
	}
	
	/**
	 * This method generates objectGUID prefix filters used to iterate through the partitions of a search.
	 * @param mergeFilter merge filter for objectGUID
	 * @return list of partition filters
	 *
	 */
	public static List<String> generateAutoPartitionFilters(int mergeFilter) {
		char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', 
                           '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		
		List<String> partitionFilters = new ArrayList<String>();
		StringBuilder filter = new StringBuilder();
		
		// number of prefixes merged into the current filter
		int count = 1;
		
		for (int i = 0; i < hexChars.length; i++) {
			for (int j = 0; j < hexChars.length; j++) {
				// Prefixes are the 256 two-digit hex values, grouped mergeFilter per filter; a
				// mergeFilter of 1 or less gives one prefix per filter. With mergeFilter 2 the
				// first filter is "(|((objectGUID=\00*)(objectGUID=\01*)))".
				if(count < mergeFilter){
					filter.append("(objectGUID=\\").append(hexChars[i]).append(hexChars[j]).append("*)");
					count++;
				}else{
					filter.append("(objectGUID=\\").append(hexChars[i]).append(hexChars[j]).append("*)");
					partitionFilters.add("(|("+filter.toString()+"))");
					filter.setLength(0);
					count = 1;
				}			
			}
		}
		
		if(filter.length() > 0){
			partitionFilters.add("(|("+filter.toString()+"))");
		}
		
		return partitionFilters;
	}
	
	public static String getLDAPFilterForPartition(String iterateSearchFilter, String guidFilter) {
	    StringBuilder iterateSearchFilterSB = new StringBuilder(iterateSearchFilter);
		StringBuilder partitionFilter = new StringBuilder("(&");
	    // Wrapped in parentheses only when it neither starts with "(" nor ends with ")". "cn=x"
	    // with guid filter G gives "(&G(cn=x))".
	    if(!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
            iterateSearchFilterSB = new StringBuilder("(").append(iterateSearchFilter).append(")");
        }
        partitionFilter.append(guidFilter).append(iterateSearchFilterSB).append(")");
        return partitionFilter.toString();

	}
	
	/**
	 * This method checks if String is Numeric or not.
	 * @param stringToParse String
	 * @return true if String is numeric else false.
	 */
	public static boolean isNumeric(String stringToParse) {
		// Null counts as numeric. Only values in int range count, so longer digit strings return
		// false.
		if(null == stringToParse) {
			return true;
		}
		try {
			Integer.parseInt(stringToParse);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Converts the ojbect (either String or List) to List
	 * 
	 * @param o Object to convert
	 * @return List converted
	 */
	public static List<String> otol(Object o) {
		// Null, and any type other than List or String, gives null; a List is copied.
		List<String> l = null;
		if(null != o) {
			if(o instanceof List) {
				l = new ArrayList<String>();
				l.addAll((List)o);
			}else if(o instanceof String) {
				l = new ArrayList<String>();
				l.add((String)o);
			}
		}
		return l;
	}
	

	/**
	 * Merges the existing (oldCookieMap) and the new (newCookieMap) Maps for the given Domain.
	 * 
	 * @param oldCookieMap
	 * @param newCookieMap
	 * @return map with updated paged control cookie values for the given Domain.
	 */
	public static HashMap<String, String> mergeCookieMapsForDomain(Map<String, String> oldCookieMap, Map<String, String> newCookieMap) {
		HashMap<String, String> updatedCookieMap = new HashMap<String, String>();

		//~ load the base cookie map
		if(!Util.isEmpty(oldCookieMap)) {
			updatedCookieMap.putAll(oldCookieMap);
		}

		//~ load the delta cookie map that happens in this iteration cycle.
		if(!Util.isEmpty(newCookieMap)) {
			// Entries from newCookieMap override old ones with the same key. The inputs are not
			// changed.
			for(String key : Util.safeIterable(newCookieMap.keySet())) {
				updatedCookieMap.put(key, newCookieMap.get(key));
			}
		}	
		return updatedCookieMap;
	}
	
	/**
	 * Converts Downlevel Logon Name to User Principal Name.
	 * Downlevel Logon Name: Represents the user account name (SAM account name) and domain name as an 
	 * NT-style string for the user (for example, MyDomain\MyUser).
	 * User Principal Name: Represents the user account name (SAM account name) and domain name as an 
	 * Active Directory-style string (for example, MyUser@MyDomain).
	 * @param logonNameInDownLevelFormat
	 * @return
	 */
	public static String downLevelToUserPrincipalName(String logonNameInDownLevelFormat){
		String loginNameInUserPrincipalName = null;
		
		//~ Requires a non-empty domain part and user part around the backslash
		if(Util.isNotNullOrEmpty(logonNameInDownLevelFormat) && logonNameInDownLevelFormat.indexOf("\\")!= 0 && logonNameInDownLevelFormat.indexOf("\\")!= -1  && logonNameInDownLevelFormat.length()!= logonNameInDownLevelFormat.indexOf("\\")+1){
			loginNameInUserPrincipalName = logonNameInDownLevelFormat.substring(0, logonNameInDownLevelFormat.indexOf("\\")).toUpperCase();
			loginNameInUserPrincipalName = logonNameInDownLevelFormat.substring(logonNameInDownLevelFormat.indexOf("\\")+1, logonNameInDownLevelFormat.length())+"@"+loginNameInUserPrincipalName;
		}
		return loginNameInUserPrincipalName;
	}
	
	/**
	 * Converts user name in downlevel logon name to user name.
	 * @param userNameWithDomainName
	 * @return
	 */
	public static String getUserNameWithoutDomainName(String userNameWithDomainName){
		String userNameWithoutDomainName = null;
		if(Util.isNotNullOrEmpty(userNameWithDomainName) && userNameWithDomainName.indexOf("\\")!= 0 && userNameWithDomainName.indexOf("\\")!= -1 && userNameWithDomainName.length()!= userNameWithDomainName.indexOf("\\")+1){
			userNameWithoutDomainName = userNameWithDomainName.substring(userNameWithDomainName.indexOf("\\")+1, userNameWithDomainName.length());
		}
		return userNameWithoutDomainName;
	}
	
	public static String userNameInUserPrincipalName(String username, String domainName){
		String userNameInUpnFormat = null;
		if(Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(domainName)){
			userNameInUpnFormat = username+"@"+domainName.toUpperCase();
		}
		return userNameInUpnFormat;
	}
	
	/**
	 * Appends object type to partition filter (LDAP filter)
	 * Ex: (&(objectClass=user)(cn=...))
	 * @param ldapFilter
	 * @return
	 */
	public static String appendObjectTypeToLDAPFilter(String ldapFilter, String objectClass) {
		String filterWithObjectClass = ldapFilter;
		if(!Util.isEmpty(ldapFilter) && !Util.isEmpty(objectClass)){
			// "cn=jo" with "user" gives "(&(objectClass=user)(cn=jo))". An empty filter or class
			// returns the filter unchanged.
			if(!ldapFilter.startsWith("(")){
				ldapFilter = "(" + ldapFilter + ")";
			}
			StringBuilder updatedFilter = new StringBuilder("(&");
			updatedFilter.append("(").append("objectClass").append("=").append(objectClass.trim()).append(")").append(ldapFilter).append(")");
			filterWithObjectClass = updatedFilter.toString();
		}
		return filterWithObjectClass;
	}

	/**
	 * Returns Domain name from User Principal Name
	 * @param userPrinicpalName
	 * @return
	 */
	public static String getDomainName(String userPrinicpalName) {
		String domainName = null;
		// Splits at the first "@"; null when there is none. A null argument throws
		// NullPointerException.
		if(userPrinicpalName.contains("@")) {
			domainName = userPrinicpalName.substring(userPrinicpalName.indexOf("@")+1, userPrinicpalName.length());
		}
		return domainName;
	}

	/**
	 * Returns User Name from User Principal Name
	 * @param userPrinicpalName
	 * @return
	 */
	public static String getUserName(String userPrinicpalName) {
		String userName = null;
		if(userPrinicpalName.contains("@")) {
			userName = userPrinicpalName.substring(0, userPrinicpalName.indexOf("@"));
		}
		return userName;
	}

	/**
	 * Returns User Principal Name with the domain suffix in upper or lower case
	 * @param upn
	 * @return
	 */
	public static String changeUpnSuffix(String upn, boolean toUpper) {
		// upn must contain "@", otherwise domainName is null and the case change throws.
		String domainName = getDomainName(upn);
		if (toUpper)
			domainName = domainName.toUpperCase();
		else
			domainName = domainName.toLowerCase();
		return getUserName(upn)+"@"+domainName;
	}
	
	/**
	 * Get only IP Address from GC Ip with port address
	 * @param gcIpWithPort
	 * @return ipAddress
	 */
	public static String getGCIpAddressOnly(String gcIpWithPort) {
		String gcIpAddress = null;
		// Cuts at the first ":" unless it is at position 0.
		if(gcIpWithPort != null && gcIpWithPort.indexOf(":") > 0) {
			gcIpAddress = gcIpWithPort.substring(0, gcIpWithPort.indexOf(":"));
		}else{
			gcIpAddress = gcIpWithPort;
		}		
		
		return gcIpAddress;
	}	
	
	/**
	 * Get domain name of the FQDN
	 * @param fqdn fqdn
	 * @return domain name
	 */
	public static String getDomainNameFromFqdn(String fqdn) {
		String domainName = null;
		if(Util.isNotNullOrEmpty(fqdn)) {
			// Drops the first label: "dc1.corp.com" gives "corp.com". With no dot the whole string
			// is returned.
			domainName = fqdn.substring(fqdn.indexOf(".")+1, fqdn.length());
		}
		return domainName;
	}
	
	/*
	 * remove  the spaces from the attributes of type DN
	 */
	public static Map<String, Object> removeSpacesFromAppDNAttributes(Map<String, Object> app) {
		
		if((null != app && null != app.get("domainSettings"))) {
			// Entries are updated in place and the given map is returned.
			List<Object> domainSettings = (List<Object>) app.get("domainSettings");
			

			if(!Util.isEmpty(domainSettings)) {
				List<Object> domainSettingsWithSpacesRemoved =  new ArrayList<Object>();
				for(Object domainSetting : domainSettings) {
					Map<String,Object> domainSettingMap = (Map<String,Object>)domainSetting;
					if((null != domainSettingMap) && null != domainSettingMap.get("domainDN")) {
						String dn = (String)domainSettingMap.get("domainDN");
						String dnSpacesRemoved = ADUtil.removeSpacesFromDNWithoutCaseChange(dn);
						domainSettingMap.put("domainDN", dnSpacesRemoved);
					}
					domainSettingsWithSpacesRemoved.add(domainSettingMap);
				}
				
				app.put("domainSettings", domainSettingsWithSpacesRemoved);			
			}
		}
		
		if((null != app && null != app.get("searchDNs"))) {
			List<Object> searchDNSettings = (List<Object>) app.get("searchDNs");
			

			if(!Util.isEmpty(searchDNSettings)) {
				List<Object> searchDNsWithSpacesRemoved =  new ArrayList<Object>();
				for(Object searchDNSetting : searchDNSettings) {
					Map<String,Object> searchDNMap = (Map<String,Object>)searchDNSetting;
					if((null != searchDNMap) && null != searchDNMap.get("searchDN")) {
						String dn = (String)searchDNMap.get("searchDN");
						String searchDNSpacesRemoved = ADUtil.removeSpacesFromDNWithoutCaseChange(dn);
						searchDNMap.put("searchDN", searchDNSpacesRemoved);
					}
					searchDNsWithSpacesRemoved.add(searchDNMap);
				}
				
				app.put("searchDNs", searchDNsWithSpacesRemoved);			
			}
		}
		
		if((null != app && null != app.get("group.searchDNs"))) {
			List<Object> groupSearchDNSettings = (List<Object>) app.get("group.searchDNs");
			

			if(!Util.isEmpty(groupSearchDNSettings)) {
				List<Object> groupSearchDNsWithSpacesRemoved =  new ArrayList<Object>();
				for(Object groupSearchDNSetting : groupSearchDNSettings) {
					Map<String,Object> groupSearchDNMap = (Map<String,Object>)groupSearchDNSetting;
					if((null != groupSearchDNMap) && null != groupSearchDNMap.get("searchDN")) {
						String dn = (String)groupSearchDNMap.get("searchDN");
						String groupSearchDNSpacesRemoved = ADUtil.removeSpacesFromDNWithoutCaseChange(dn);
						groupSearchDNMap.put("searchDN", groupSearchDNSpacesRemoved);
					}
					groupSearchDNsWithSpacesRemoved.add(groupSearchDNMap);
				}
				app.put("group.searchDNs", groupSearchDNsWithSpacesRemoved);
			}
		}
		return app;
	}
	
	/* 
	 * removes all the spaces in between the DN
	 * eg:OU= People,DC=example,DC=com => OU=People,DC=example,DC=com.
	 * And converts the complete string to lowercase.
	 */
	public static String removeSpacesFromDN(String strDN) {
		
		String dnWithoutSpace = removeSpacesFromDNWithoutCaseChange(strDN);
		
		// An empty result falls back to the original input rather than an empty string.
		if (Util.isNotNullOrEmpty(dnWithoutSpace)) {
			dnWithoutSpace = dnWithoutSpace.toLowerCase();
		}else{//Sending the original DN if the the processed DN is empty
			dnWithoutSpace = strDN;
		}
		return dnWithoutSpace;
	}
	
	/**
	 * Looks up the domain DN key in the given domain context map that matches the domain
	 * of the supplied search DN.
	 * 
	 * @param domainContextMap
	 * 			Map of domain DN to LDAP context
	 * @param searchDN
	 * 			Search DN
	 * @return
	 * 		The matching key of the map, or null if none matches
	 * @throws ConnectorException
	 */
	public static String lookupDNFromDomainCtxMap(Map<String, LdapContext> domainContextMap, String searchDN) throws ConnectorException {
		String strMatchedDN = null;
		if(Util.isNotNullOrEmpty(searchDN)) {
			String domainDN = getDomainDNFromSearchDN(removeSpacesFromDN(searchDN).toLowerCase());
			if(Util.isNotNullOrEmpty(domainDN) && !Util.isEmpty(domainContextMap)) {
				for(Map.Entry<String, LdapContext> entry : Util.safeIterable(domainContextMap.entrySet())) {
					String dn = entry.getKey();
					// Keys are compared trimmed and ignoring case, but the key is returned as
					// stored; the first match in map iteration order wins.
					if(Util.isNotNullOrEmpty(dn) && dn.trim().equalsIgnoreCase(domainDN.trim())) {
						strMatchedDN = dn;
						_log.debug(() -> "Found DN entry in domainContextMap for the given searchDN: " + domainDN);
						break;
					}
				}
			}
		}
		if(Util.isNullOrEmpty(strMatchedDN)) {
			_log.debug(() -> "DN entry not found in domainContextMap for the given searchDN: " + searchDN);
		}
		return strMatchedDN;
	}
	
	/** Removes all the spaces in distinguished name while preserving the case
	 * 
	 * @param strDN
	 * 				The DN to remove spaces
	 * @return
	 * 		The DN string with spaces preserving the case
	 */
	public static String removeSpacesFromDNWithoutCaseChange(String strDN) {
		String returnString = strDN;
		try {
			if (Util.isNotNullOrEmpty(strDN)) {
				// Matches a separator plus a known attribute type, e.g. ", DC=" or "ou =",
				// ignoring case. Whitespace inside each match is removed and the values between
				// matches are trimmed: "OU= People , DC=example" gives "OU=People,DC=example".
				String regexPattern = "(,)*(\\s)*(ou|cn|dc|uid|o|l|street|st|c)(\\s)*="; 
				Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(strDN);
				
				//~ attempt to strip the spacing in case of a correctly formed DN
				if(matcher.find()){
					
					StringBuilder returnStringBuilder = new StringBuilder();
					String match = matcher.group();	
					//~ remove spaces with in the matched group
					match = match.replaceAll("\\s", "");
					returnStringBuilder.append(match);

					int unmatchedStartIndex = -1;
					int unmatchedEndIndex = -1;
					unmatchedStartIndex = matcher.end();
					// Each pass appends the text up to the next match, then the match itself. The
					// last pass runs to the end of the string, which ends the loop.
					while(unmatchedEndIndex < strDN.length()){
						String matchedToken = null;
												
						if(matcher.find()){
							unmatchedEndIndex = matcher.start();
							matchedToken = matcher.group();
							matchedToken = matchedToken.replaceAll("\\s", "").trim();
						}else{
							unmatchedEndIndex = strDN.length();
						}
						
						String unmatchedToken = strDN.substring(unmatchedStartIndex, unmatchedEndIndex);						
						
						//~ determine if the last character is an escape sequence for a space
						int lastEscapedSpaceIndex;
				        // Counts trailing spaces: the index stops at the first non-space from the
				        // end, so it is 1 when there is none.
				        for(lastEscapedSpaceIndex = 1; lastEscapedSpaceIndex < unmatchedToken.length();  ++lastEscapedSpaceIndex) {
				            if (unmatchedToken.charAt(unmatchedToken.length() - lastEscapedSpaceIndex) != ' ') {
				                break;                    
				            }
				        }
				        //~  if the space is an escaped sequence then append the trailing space back, if we know the value being between an escaped sequence
				        boolean ifAppendSpace = false;
				        // A trailing space preceded by a backslash is an escaped part of the
				        // value. trim() would drop it, so it is appended again: "Jo\ " stays "Jo\
				        // ".
				        if(lastEscapedSpaceIndex != 1
					        		&& unmatchedToken.charAt(unmatchedToken.length() - lastEscapedSpaceIndex + 1) == ' '
					        		&& unmatchedToken.charAt(unmatchedToken.length() - lastEscapedSpaceIndex) == '\\') {
				        	ifAppendSpace = true;
				        }
						//~ remove leading and trailing spaces from un-matched group
				        unmatchedToken = unmatchedToken.trim();
						
						//~ smartly appends the unmatched tokens
				        returnStringBuilder.append(unmatchedToken);
				        //~ appends the space we removed in the previous block, if it exists
				        if(ifAppendSpace) {
				        	returnStringBuilder.append(' ');
				        }
				        
						if(null != matchedToken) {					
							//append the matched token
							returnStringBuilder.append(matchedToken);
							
							matchedToken = null;
							unmatchedStartIndex = matcher.end();								
						}
					}
					returnString = returnStringBuilder.toString().trim();

				} else {//Indicates the case where dn is not properly formatted
					returnString = strDN.trim();
				}	
			}
		}catch(Exception ex) {
			// Any failure returns the input unchanged.
			returnString = strDN;
			_log.info(()->"Exception occurred while removing spaces in: " + strDN + ", returning back the string as is.");
		}

		return returnString;
	}
	
	/**
	 * Returns the provider URL of the given LDAP context.
	 * @param ctx
	 * 			The LDAP connection context
	 * @return
	 * 		The provider URL, or an empty string if no context is given
	 */
	public static String getURLFromContext(LdapContext ctx) {
		String strURL = "";
		if(null != ctx) {
			try {
				Hashtable<?, ?> env = ctx.getEnvironment();
				// The key is the JNDI provider URL property. If the environment lacks it, the
				// result is null rather than "".
				strURL = (String) env.get("java.naming.provider.url");
			} catch (Exception e) {
				_log.warn(() -> " Exception during getURLFromContext : ");
			}
		}
		return strURL;
	}
	
	/**
	 * Returns the server part between "//" and the port separator of the given URL.
	 * @param url
	 * 			The URL
	 * @return
	 * 		The server address
	 */
	public static String getServerAddressFromUrl(String url) {
		String serverAddress = null;
		if(!Util.isEmpty(url)) {
			int indexOfSlash = url.indexOf("//");
			int indexOfColon = url.indexOf(":", indexOfSlash);
			serverAddress = url.subSequence(indexOfSlash + 2, indexOfColon).toString();
		}
		return serverAddress;
	}
	

	/**
	 * Checks if the SASL/TLS is configured for any of the configured domains.
	 * @param adConfig
	 * @return
	 */
	public static boolean isSASLEnabled(ADApplicationConfig adConfig) {
		boolean isSaslEnabled = false;
		for(DomainConfig domainConfig: Util.safeIterable(adConfig.getDomainList())) {
			isSaslEnabled |= isSASLEnabled(domainConfig);
		}
		return isSaslEnabled;
	}
	
	/**
	 *  Checks if the SASL is configured for the given domain.
	 * @param domainConfig
	 * @return
	 */
	public static boolean isSASLEnabled(DomainConfig domainConfig) {
		return (domainConfig == null)? false :
			"strong".equals(domainConfig.getAuthenticationType());
	}
	
	/**
	 *  Checks if the SASL is configured based on the authentication type.
	 * @param authenticationTypeVal
	 * @return
	 */
	public static boolean isSASLEnabled(String authenticationTypeVal) {
		// Unlike the other overloads, this one also accepts "GSSAPI"; all matches are exact and
		// case-sensitive.
		boolean isSaslEnabled = authenticationTypeVal != null && 
				("strong".equals(authenticationTypeVal)
			|| "GSSAPI".equals(authenticationTypeVal))? true : false;
		return isSaslEnabled;
	}
	
	/**
	 * Checks if the SASL/TLS is configured for the selected forests.
	 * @param forestConfig
	 * @return
	 */
	public static boolean isSASLEnabled(ForestConfig forestConfig) {
		boolean isSaslEnabled = (forestConfig == null)? false :
			("strong".equals(forestConfig.getAuthenticationType()));
		return isSaslEnabled;
	}
	
	/**
	 * Populates the meta data from the GC related attributes.
	 * @param connectorInstance
	 * 			ADLDAPConnector connector instance
	 * @return
	 * 		ForestConfig object
	 * @throws ConnectorException
	 */
	public static ForestConfig populateForestConfigFromGCAttributes(ADLDAPConnector connectorInstance) throws ConnectorException {
		ForestConfig forestConfig = null;
		if(connectorInstance != null && connectorInstance.getApplication() != null) {
			Application app = connectorInstance.getApplication();
			// Forest Attributes
			String forestAdmin = (String)app.getAttributeValue("forestAdmin");
			String forestAdminPassword = (String)app.getAttributeValue("forestAdminPassword");
			String forestGC = (String)app.getAttributeValue("forestGC");
			boolean useSSLForGC = app.getBooleanAttributeValue("useSSLForGC");
			
			// A forest config is created only when admin, password and GC are all set, and it is
			// always named "defaultForest".
			if((Util.isNotNullOrEmpty(forestAdmin) && Util.isNotNullOrEmpty(forestAdminPassword)) && Util.isNotNullOrEmpty(forestGC)) {
				forestConfig = new ForestConfig(connectorInstance);
				forestConfig.setGcServer(forestGC);
				forestConfig.setUserName(forestAdmin);
				forestConfig.setPassword(forestAdminPassword);
				forestConfig.setUseTLS(useSSLForGC);
				forestConfig.setForestName("defaultForest");
			}
		}
		return forestConfig;
	}
	
	/**
	 * Removes duplicates and null values from the given list
	 * @param list
	 * 		list to be cleaned
	 * @return
	 * 		Curated list
	 */
	public static List<String> getCuratedList(List<String> list) {
		List<String> userDefinedContorlOids = null;
		if(!Util.isEmpty(list)){
			userDefinedContorlOids = new ArrayList<String>();
			// Null and empty entries are dropped and the rest are trimmed before duplicates are
			// removed. Null or empty input gives null.
			for(String oid : list) {
				if(Util.isNotNullOrEmpty(oid)) {
					userDefinedContorlOids.add(oid.trim());
				}
			}
			Util.removeDuplicates(userDefinedContorlOids);
		}
		return userDefinedContorlOids;
	}
	
	/**
	 * Check if the server provided is reachable or not
	 * @param server
	 * 		The server to connect
	 * @param port
	 * 		The port where server needs connectivity
	 * @param connectionTimeout
	 * 		Maximum allotted time for the connection
	 * @param noThrow
	 * 		Flag to indicate if needs to throw an exception or not
	 * @return
	 * 		true if reachable
	 * @throws Exception
	 */
	public static boolean isServerReachable(String server, int port, String connectionTimeout, boolean noThrow) throws Exception {
		boolean isReachable = true;
        Socket socket = null;
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(server, port);
            // The timeout is milliseconds parsed from a string. A bad number is handled like a
            // failed connection, and 0 means wait without limit. The socket is closed in every
            // case.
            socket.connect(socketAddress, Integer.valueOf(connectionTimeout));
        } catch (Exception ex) {
        	if(! noThrow) {
        		throw ex;
        	}
            _log.warn(()-> "Failed to reach configured server " + server + ":" + port + ex.getMessage());
            isReachable = false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return isReachable;
	}
	
	/**
	 * Returns exception cause that raises the error.
	 * Fall back 1: exception cause
	 * Fall back 2: exception message
	 * Fall back 3: exception string
	 * @param e
	 * 		Exception object
	 * @return
	 */
	public static String getExceptionCause(Exception e) {
		String message = null;
		// Prefers the cause's toString, then the message, then the exception's own toString; never
		// returns null.
		if(e.getCause() != null) {
			message = e.getCause().toString();
		} else if(e.getMessage() != null) {
			message = e.getMessage();
		} else {
			message = e.toString();
		}
		if(message == null) {
			message = "";
		}
		return message;
	}
	
	/**
	 * Query the forest GC to get DN using the given guidNativeIdentity
	 * @param guidNativeIdentity
	 * 			The guid native identity to find the DN
	 * @param connectorInstance
	 * 			The connector instance
	 * @return prefered DN
	 * @throws ObjectNotFoundException
	 */
	public static String getDNFromObjectGUID(String guidNativeIdentity, ADLDAPConnector connectorInstance) throws ObjectNotFoundException {
		
		String dn = null;
		ADApplicationConfig appConfig = connectorInstance.getADApplicationConfig();
		if(null != appConfig && !Util.isNullOrEmpty(guidNativeIdentity)) {
			
			Set<Object> forestConfigs = new HashSet<Object>();
			Set<Object> domainConfigs = Collections.synchronizedSet(new HashSet<Object>());
			
			// Synchronized because callables running on pool threads append to this list
			// concurrently.
			List<Message> exceptions = Collections.synchronizedList(new ArrayList<Message>());
			StringBuilder errorBuilder = new StringBuilder();
			//~ Internal Forest Config
			for(ForestConfig fConfig : Util.safeIterable(appConfig.getForestList())) {
				if(null != fConfig) {
					// Forests with GC server, user name and password are queried through their GC;
					// the rest contribute their domains to the domain pass.
					if(isValidForestConfig(fConfig)) {
						forestConfigs.add(fConfig);
					} else {
						List<DomainConfig> dConfigs = appConfig.getDomainListFromForestName(fConfig.getForestName());
						if(null != dConfigs) {
							dConfigs.removeAll(Collections.singleton(null));
							domainConfigs.addAll(dConfigs);
						}
					}
				}
			}
			
			RPCService service = getRPCService(connectorInstance);
			if(null == service) {
				_log.debug(()-> "RPC service is not initiated.");
			}
			
			try {
				dn = execute(
						forestConfigs,
						appConfig,
						guidNativeIdentity,
						domainConfigs,
						service,
						exceptions
				);
				
				if(Util.isAnyNullOrEmpty(dn)) {
					//~ try Domain Config
					if(Util.isEmpty(domainConfigs)) {
						domainConfigs.addAll(appConfig.getDomainList());
					}
					
					// Runs only after every callable of the forest pass has finished, so domains
					// added by failed GC connections are included. When nothing was collected,
					// every configured domain is queried instead.
					dn = execute(
								domainConfigs,
								appConfig,
								guidNativeIdentity,
								null,
								service,
								exceptions
						);
				}
			} catch (GeneralException e) {
				_log.error(()->"Exception occurred while executing getDNFromObjectGUID for nativeIdentity: " + guidNativeIdentity, e);
				exceptions.add(new Message(Message.Type.Error, "Fatal Error occurred in fetching DN from objectguid"));
			}
			
			if(!Util.isEmpty(exceptions)) {
				int errorCount = 0;
				for(Message m : exceptions) {
					errorBuilder.append("[Count: ").append(errorCount++).append("] ").append(m.getMessage());
				}
				_log.warn(()->errorBuilder.toString());
				// Errors become an exception only when no DN was found. A DN found despite partial
				// failures is returned with just a warning, and with no errors at all a missing DN
				// comes back as null.
				if(Util.isNullOrEmpty(dn)) {
					throw new ObjectNotFoundException("Failed to find DN for objectguid: " + guidNativeIdentity + "-" + errorBuilder.toString());
				}
			}
		} else {
			_log.warn(()-> "Full information not present to process the request.");
		}
		return dn;
	}
	
	public static RPCService getRPCService(ADLDAPConnector connectorInstance) {
		RPCService service = null;
		try {
			service = connectorInstance.getService(true, false);
		} catch (ConnectorException e) {
			_log.debug(()->"Failed to create RPC service.");
		}
		return service;
	}	
	
	/**
	 * Validates the ForestConfig.<br>
	 * @return	true if valid
	 */
	public static boolean isValidForestConfig(ForestConfig fConfig) {
		
		boolean isValidConf = false;
		
		if( Util.isNotNullOrEmpty(fConfig.getGcServer()) 
				&& Util.isNotNullOrEmpty(fConfig.getUserName()) 
				&& Util.isNotNullOrEmpty(fConfig.getPassword())) {
			
			isValidConf = true;
		}
		return isValidConf;
	}
	
	/**
	 * Internal method to do the GC query and fetch the DN based on objectguid.
	 * @param configList
	 * @param appConfig
	 * @param guidNativeIdentity
	 * @param domainConfigs
	 * @param service
	 * @param exceptions
	 * @return
	 * @throws GeneralException
	 */
	private static String execute(
			Collection<Object> configList,
			ADApplicationConfig appConfig,
			String guidNativeIdentity,
			Collection<Object> domainConfigs,
			RPCService service,
			List<Message> exceptions) throws GeneralException {
		
		List<Callable<String>> callables = null;
		String dn = null;
		if(!Util.isEmpty(configList)) {
			callables = ADUtil.buildCallablesToFetchDN(
					configList,
					appConfig,
					guidNativeIdentity,
					domainConfigs,
					service,
					exceptions
			);
			
			if(!Util.isEmpty(callables)) {
				// Pool size is maxThreads when positive, otherwise 4, and never more than the
				// number of callables. With maxThreads 10 and 2 callables this gives 2 threads;
				// with maxThreads unset and 3 callables it gives 3.
				int numThreads = 4;
				int configMaxThreads = Util.otoi(appConfig.getApplication().getAttributeValue("maxThreads"));
				if (configMaxThreads > 0) {
					numThreads = Math.min(configMaxThreads, callables.size());
				} else {
					numThreads = Math.min(numThreads, callables.size());
				}
				
				ExecutorService executorService = null;
				try {
					executorService = Executors.newFixedThreadPool(numThreads);
					List<Future<String>> futures = null;
					
					try {
						// invokeAll blocks until every callable has completed, so future.get()
						// below does not wait. An interrupt here returns a null DN with an error
						// message recorded.
						futures = executorService.invokeAll(callables);
					} catch (InterruptedException e) {
						_log.error(()-> "FATAL: Error executing executor for fall-back mechanism to fetch DN.", e);
						exceptions.add(new Message(Message.Type.Error, "Executor service failed to start!"));
						return dn;
					}
					
					for(Future<String> future : Util.safeIterable(futures)) {
						try {
							if(null != future.get()) {
								//~ Guard against multiple records, and one is duplicate
								if(Util.isAnyNullOrEmpty(dn) || Util.nullSafeCaseInsensitiveEq(dn.trim(), future.get().trim())) {
									dn = future.get();
								} else {
									String errorLog = "Conflicting DN values: previous: " + dn + ", conflicting dn: " + future.get();
									_log.error(()-> errorLog);
									throw new GeneralException("Conflicting situation: two or more entries have same objectguid.");
								}
							}
						} catch (InterruptedException | ExecutionException e) {
							_log.error(()-> "Error occurred while processing future result.");
							exceptions.add(new Message(Message.Type.Error, "Unexpected error while processing \"future\" element"));
						}
					}
				} finally {
					if(null != executorService) {
						executorService.shutdown();
					}
				}
			}
		}
		return dn;
	}
	
	/**
	 * Builds Callables to make a GC query to fetch DN using objectguid
	 * @param configList
	 * @param appConfig
	 * @param guidNativeIdentity
	 * @param domainConfigs
	 * @param service
	 * @param exceptions
	 * @return
	 */
	private static List<Callable<String>> buildCallablesToFetchDN(
			Collection<Object> configList,
			ADApplicationConfig appConfig,
			String guidNativeIdentity,
			Collection<Object> domainConfigs,
			RPCService service,
			List<Message> exceptions) {
		
		List<Callable<String>> callables = new ArrayList<Callable<String>>();
		for(Object object : configList) {
			if(null != object) {
				//executed for each forest/domain passed in configList and its return type is String
				Callable<String> callable = new Callable<String>() {
					@Override
					public String call() throws Exception {
						
						LdapContext ctx = null;
						String distinguishedName = null;
						if(object instanceof ForestConfig) {
							ForestConfig forestConfig = (ForestConfig)object;
							try {
								_log.debug(()-> "Processing forest config: " + forestConfig);
								ctx = ConnectionManager.connectGC(
										forestConfig,
										appConfig,
										service,
										ConnectionManager.getGCConnectionTimeout(appConfig),
										appConfig.getConnectorInstance().getKerberosSASLConnectionOptions()
								);
							} catch (Exception e) {
								_log.warn(() -> "An exception occurred while creating context to connect to GC for: " +
									forestConfig.getForestName() + ". Adding the domain configs for the forest to be processed.");
								exceptions.add(new Message(Message.Type.Warn, "Context creation ERROR", object));
								List<DomainConfig> dConfigs = appConfig.getDomainListFromForestName(forestConfig.getForestName());
								if(null != dConfigs) {
									dConfigs.removeAll(Collections.singleton(null));
									// Domains of a forest whose GC connection failed are added to
									// the caller's domainConfigs so the second pass queries them.
									// In that pass domainConfigs is null, which is only reached
									// here for ForestConfig entries, and that pass holds
									// DomainConfig entries only.
									domainConfigs.addAll(dConfigs);
								}
							}
						} else {
							if(object instanceof DomainConfig) {
								DomainConfig domainConfig = (DomainConfig)object;
								_log.debug(() -> "Processing domain config: " + domainConfig);
								
								try {
									ctx = ConnectionManager.createContextForDN(
											domainConfig.getDomainDN(),
											false,
											appConfig,
											service,
											null,
											appConfig.getConnectorInstance().getKerberosSASLConnectionOptions()
									);
								} catch (Exception e) {
									_log.warn(() -> "Exception occured while creating context to connect to the domain. Skipping: "+ domainConfig._domainDN
											+ ", Forest: " + domainConfig.getForestName());
									//~ additionally attempt IQService / dns bind
									try {
										// DNS bind is tried only when the domain has no servers or
										// is serverless, and both IQService and DNS bind are
										// configured; otherwise ctx stays null and a warning
										// message is recorded.
										if ((!ConnectionManager.areServersConfigured(domainConfig) || domainConfig.getUseServerless()) 
												&& ConnectionManager.isIQServiceConfigured(appConfig) 
												&& ConnectionManager.isDnsBindConfigured(appConfig)) {
											
											_log.debug(() -> "Using the DNS bind to create the context");
											ctx = ConnectionManager.createContext(
													domainConfig,
													Constants.BindType.DNS,
													appConfig,
													appConfig.getConnectorInstance().getKerberosSASLConnectionOptions()
											);
										}
									}catch(Exception innerException) {
										_log.warn(() -> "Failed to create the DN");
									}
									if(null == ctx) {
										exceptions.add(new Message(Message.Type.Warn, "Context creation ERROR", object));
									}
								}
							}
						}
						
						if(null != ctx) {
							try {
								// Braces are stripped, so "{1234...}" is looked up as
								// "<GUID=1234...>", the name form AD resolves by objectGUID.
								Attributes objectAttributes = ctx.getAttributes("<GUID=" + guidNativeIdentity.replaceAll("[{}]", "")+">" ,new String[] { "distinguishedName" });
								Attribute attr = objectAttributes.get( "distinguishedName" );
								distinguishedName = (String) attr.get();
							} catch(Exception e) {
								_log.warn(() -> "Exception occurred while retrieving info from: "+ object);
								exceptions.add(new Message(Message.Type.Warn, "Attribute retrieval ERROR", object));
							} finally {
								// The callable owns the context it opened and closes it whether or
								// not the lookup succeeded.
								ConnectionManager.closeContext(ctx);
							}
						}
						return distinguishedName;
					}
				};
				callables.add(callable);
			}
		}
		return callables;
	}
	
	/**
	 * Returns true if the given string represents objectguid
	 * @param value
	 * 			The string object to check if objectguid resembles.
	 * @return
	 * 		true if it resembles else returns false
	 */
	public static boolean isObjectGUID(String value) {
		boolean isValueGUID = false;
		if(Util.isNotNullOrEmpty(value)) {
			value = value.trim();
			// Must be wrapped in braces and contain an 8-4-4-4-12 hex group; find() lets extra
			// characters inside the braces through.
			if(value.startsWith("{") && value.endsWith("}")) {
				isValueGUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matcher(value).find();
			} else {
				isValueGUID = false;
			}
		}
		return isValueGUID;
	}
	
	/**
	 * Checks if the given Schema has objectguid as identity attribute
	 * @param schema
	 * 		Schema information
	 * @return
	 * 	true, if the objectguid is identity attribute
	 */
	public static boolean isNativeIdentityGUID(Schema schema) {
		boolean objectGuid = false;
		if(schema != null && schema.getIdentityAttribute() != null
				&& "objectguid".equalsIgnoreCase(schema.getIdentityAttribute())){
			objectGuid = true;
		}
		return objectGuid;
	}
	
	/**
	 * Check if the given account object is either MSA or GMSA account
	 * @param ro
	 * 			The account object to check
	 * @return
	 * 		true if MSA or GMSA
	 */
	public static boolean isMSAGMSAAccount(ResourceObject ro) {
		boolean isMSAGMSA = false;
		if(null != ro) {
			List<String> objectClass = Util.otol(ro.getAttribute("objectClass"));
			if(!Util.isEmpty(objectClass) && (objectClass.contains("msDS-ManagedServiceAccount") || objectClass.contains("msDS-GroupManagedServiceAccount"))) {
				isMSAGMSA = true;
			}
		}
		return isMSAGMSA;
	}
	
	/**
	 * Check if the Schema contains the given attribute
	 * @param schema
	 * 			The given schema object
	 * @param attribute
	 * 			The attribute to check
	 * @return
	 * 		true if the attribute is present in the schema attribute list
	 */
	public static boolean isDefinedInSchema(Schema schema, String attribute) {
		boolean isAttributePresentInSchema = false;
		if(null != schema && Util.isNotNullOrEmpty(attribute)) {
			isAttributePresentInSchema = (schema.getAttributeInternalOrNames().contains(attribute)) ? true : false;
		}
		return isAttributePresentInSchema;
	}
	
	/**
	 * Updates (adds/replaces depending upon already present or not) the list of controls
	 * of the LDAP context.
	 * @param ctx
	 * 			The LDAP connection context
	 * @param controlList
	 * 			The list of controls
	 */
	public static void addControlsToTheLDAPContext(LdapContext ctx, List<Control> controlList) {
		if(null != ctx && !Util.isEmpty(controlList)) {
			try {
				_log.debug(()-> "Updating the request controls of the ldap context");
				if(!Util.isEmpty(ctx.getRequestControls())) {
					// Existing controls whose OID is not already in controlList are appended to
					// the caller's list. Controls passed in take precedence for the same OID and
					// come first.
					for(Control c : Util.safeIterable(Arrays.asList(ctx.getRequestControls()))) {
						if(!isControlPresentInList(controlList, c)) {
							controlList.add(c);
						}
					}
				}
				if(!Util.isEmpty(controlList)) {
					ctx.setRequestControls(controlList.toArray(new Control[controlList.size()]));
				}
			} catch (NamingException e) {
				_log.warn(() -> "Exception occurred while adding controls");
			}
		}
	}
	
	/**
	 * Checks if the control is present in list of controls
	 * @param controlList
	 * 			List of controls
	 * @param control
	 * 			Control
	 * @return
	 * 		true if the control is present in list of controls
	 */
	public static boolean isControlPresentInList(List<Control> controlList, Control control) {
		boolean isControlPresent = false;
		if(!Util.isEmpty(controlList) && null != control) {
			for(Control c : controlList) {
				if(c.getID().equals(control.getID())) {
					isControlPresent = true;
					break;
				}
			}
		}
		return isControlPresent;
	}
	
	/**
	 * Checks if the given DN belongs to a deleted account.
	 * @param dn
	 * 		distinguishedname
	 * @return
	 * 		true if deleted object
	 */
	public static boolean deletedObjectDN(String dn) {
		boolean contains = false;
		if(Util.isNotNullOrEmpty(dn)) {
			// "\0A" is an escaped line feed in a DN. The DN is upper-cased, so "\0aDEL" matches
			// too.
			contains = dn.toUpperCase().contains("\\0ADEL");
		}
		return contains;
	}
	
	/**
	 * Check if any of the forests are configured with TLS disabled.
	 * @param forests
	 * 			List of ForestConfig
	 * @return
	 *		String message to determine the GC TLS state. Possible states are '-', 'true' and 'false'
	 */
	public static String isGCConfiguredWithTLS(List<ForestConfig> forests) {
		String gcState = "-";
		if(Util.isEmpty(forests)) {
			//!No configured forest present
			return gcState;
		} else if(! forests.stream().anyMatch(forest -> (!Util.isEmpty(forest.getGcServer()) && !Util.isEmpty(forest.getUserName()) && !Util.isEmpty(forest.getPassword())))) {
			//!No valid GC configured
			return gcState;
		} else {
			gcState = forests.stream().anyMatch(forest -> (!Util.isEmpty(forest.getGcServer()) && !Util.isEmpty(forest.getUserName()) && !Util.isEmpty(forest.getPassword())
					&& !forest.isUseTLS())) ? "false" : "true";
		}
		return gcState;
	}
	
	/**
	 * Check if any of the domains are configured with TLS disabled.
	 * @param domains
	 * 			List of DomainConfig
	 * @return
	 *		String message to determine the DC TLS state. Possible states are '-', 'true' and 'false'
	 */
	public static String isDCConfiguredWithTLS(List<DomainConfig> domains) {
		String dcState = "true";
		if(Util.isEmpty(domains)) {
			//!No configured domain present
			return "-";
		} else {
			//!Assuming that SSL will be configured for all the domains
			dcState = domains.stream().anyMatch(domain -> (!domain.getUseSSL())) ? "false" : "true";
		}
		return dcState;
	}
	
	/**
	 * To check if we should use InMemory Cache to store the entitlements
	 * @param connectorInstance
	 * @return boolean 
	 * @throws ConnectorException
	 */
	public static boolean shouldUseInMemoryCache(ADLDAPConnector connectorInstance) throws ConnectorException {
		
		return Util.otob(connectorInstance.getAttribute("preloadEntitlements")) ? true : false;
	}
	
	public static Map<String,Object> getCacheOptionsForDistributedCache(int socketTimeoutMillis, String encodedCacheName, List<CacheHost> cacheHosts, int cachePort, int remoteObjectPort, int maxElementsInMemory) {
		Map<String,Object> cacheOptions = new HashMap<String,Object>();
		
		cacheOptions.put("ad_cache_socket_timeout_milis", socketTimeoutMillis);
		cacheOptions.put("ad_cache_name", encodedCacheName);
		cacheOptions.put("ad_cache_hosts", cacheHosts);
		cacheOptions.put("ad_cache_rmi_port", cachePort);
		cacheOptions.put("ad_cache_remote_object_port", remoteObjectPort);
		cacheOptions.put("ad_cache_max_elements_in_memory", maxElementsInMemory);
				
		return cacheOptions;
	}
	
	/**
	 * Returns the common name present in the complete distinguished name
	 * @param distinguishedName
	 * 			complete distinguished name.
	 * @return
	 * 		The common name
	 */
	public static String getCommonName(String distinguishedName) {
		String cn = null;
		if(Util.isNotNullOrEmpty(distinguishedName)) {
			// A comma after the CN is required, so a DN made of only a CN gives null. Escaped
			// commas stay in the value: "CN=Doe\, Jo,OU=x" gives "Doe\, Jo".
			Pattern pattern = Pattern.compile(CN_REGULAR_EXPRESSION);
			final Matcher matcher = pattern.matcher(distinguishedName);
			if (matcher.find()) {
				cn = matcher.group("cn");
			}
		}
		return cn;
	} 
	
	/**
	 * Converts a hexBinary string to the byte array that represents the same binary.
	 * 
	 * @param s
	 * @return byte array
	 */
	public static byte[] parseHexBinary(String s) {
		final int len = s.length();

		// "010" is not a valid hexBinary string
		if (len % 2 != 0)
			throw new IllegalArgumentException(
					"hexBinary needs to be even-length: " + s);

		byte[] out = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			int h = hexToBin(s.charAt(i));
			int l = hexToBin(s.charAt(i + 1));
			if (h == -1 || l == -1)
				throw new IllegalArgumentException(
						"contains illegal character for hexBinary: " + s);

			// Two characters per byte, high digit first: "0aFF" gives {10, -1}. Odd length or a
			// non-hex character throws IllegalArgumentException.
			out[i / 2] = (byte) (h * 16 + l);
		}

		return out;
	}
	
	/**
	 * Converts the char value to its corresponding value for a byte.
	 * The value returned for the character value not in the pre defined range would be -1.	
	 *  
	 * @param ch
	 * @return byte value for the char value
	 */
	private static int hexToBin(char ch) {
		if ('0' <= ch && ch <= '9')
			return ch - '0';
		if ('A' <= ch && ch <= 'F')
			return ch - 'A' + 10;
		if ('a' <= ch && ch <= 'f')
			return ch - 'a' + 10;
		return -1;
	}
}
