package branobex.connector.activedirectory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Holds one shared static descriptor per traced join point of this class: methods, the lambdas
 * inside them, the constructor and the static initializer. Each descriptor describes a join point,
 * not a call, so one instance serves every execution on every thread.
 */
public class ForestUtil {
	/**
	 * Each of these fields stays null until ajc$preClinit assigns it, so nothing may read them
	 * before that method has run. The numeric suffix is only an index. It says nothing about the
	 * order of methods in the class, so to find a field's method, look at the assignment that
	 * names it.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	private static JoinPoint.StaticPart ajc$tjp_20;
	private static JoinPoint.StaticPart ajc$tjp_21;
	private static JoinPoint.StaticPart ajc$tjp_22;
	private static JoinPoint.StaticPart ajc$tjp_23;
	private static JoinPoint.StaticPart ajc$tjp_24;
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;
	private static JoinPoint.StaticPart ajc$tjp_28;
	private static JoinPoint.StaticPart ajc$tjp_29;
	private static JoinPoint.StaticPart ajc$tjp_30;
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_33;
	private static JoinPoint.StaticPart ajc$tjp_34;
	private static JoinPoint.StaticPart ajc$tjp_35;
	private static JoinPoint.StaticPart ajc$tjp_36;
	private static JoinPoint.StaticPart ajc$tjp_37;
	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	private static JoinPoint.StaticPart ajc$tjp_42;
	private static JoinPoint.StaticPart ajc$tjp_43;
	private static JoinPoint.StaticPart ajc$tjp_44;
	private static JoinPoint.StaticPart ajc$tjp_45;
	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;
	private static JoinPoint.StaticPart ajc$tjp_60;
	private static JoinPoint.StaticPart ajc$tjp_61;
	private static JoinPoint.StaticPart ajc$tjp_62;
	private static JoinPoint.StaticPart ajc$tjp_63;
	private static JoinPoint.StaticPart ajc$tjp_64;
	private static JoinPoint.StaticPart ajc$tjp_65;
	private static JoinPoint.StaticPart ajc$tjp_66;
	private static JoinPoint.StaticPart ajc$tjp_67;
	private static JoinPoint.StaticPart ajc$tjp_68;
	private static JoinPoint.StaticPart ajc$tjp_69;
	private static JoinPoint.StaticPart ajc$tjp_70;
	private static JoinPoint.StaticPart ajc$tjp_71;
	private static JoinPoint.StaticPart ajc$tjp_72;
	private static JoinPoint.StaticPart ajc$tjp_73;
	private static JoinPoint.StaticPart ajc$tjp_74;
	private static JoinPoint.StaticPart ajc$tjp_75;

	/**
	 * Builds the static join-point descriptors used for method and
	 * constructor tracing.
	 */
	private static void ajc$preClinit() {
		// Every descriptor built from this factory reports this file name and this class as its
		// source location. The file name is a plain literal, so a rename of the file or class
		// leaves it stale unless it is edited here too.
		Factory factory = new Factory("ForestUtil.java", ForestUtil.class);
		// Each assignment has the same three parts: the join-point kind, a signature, and the
		// trailing int that becomes the position in the descriptor's SourceLocation. The modifier
		// string is parsed as hexadecimal access flags, so "1" is public. Empty strings mean no
		// parameters or no declared exceptions.
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isEhcacheEnabled", "branobex.connector.activedirectory.ForestUtil", "", "",
				"", "boolean"), 138);
		// Parameter types and parameter names are two parallel lists. Here one type, boolean,
		// pairs with one name, _isEhcacheEnabled. The return type "void" is written out, not left
		// empty.
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setIsEhcacheEnabled", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "_isEhcacheEnabled", "", "void"), 142);
		// Modifier "2" is private. The assignments are sorted by field name as text, not by
		// number, so tjp_10 comes right after tjp_1 and tjp_100 after tjp_10. Each statement
		// stands alone, so reordering them changes nothing, but a new entry is easiest to find if
		// it keeps this sorting.
		ajc$tjp_10 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "destoryTimerForCacheMembershipStats",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 241);
		// Modifier "100a" is hexadecimal 0x1000 | 0x8 | 0x2: synthetic, static and private. A
		// lambda body compiles to such a method when it does not use the enclosing instance. The
		// name, including its numeric suffix, has to match the generated method for the tracing
		// output to point at the right body.
		ajc$tjp_100 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isDataAnalysisEnabled$105",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3199);
		ajc$tjp_101 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getSavedStatsObjectForAllForest$104",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3190);
		ajc$tjp_102 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getSavedStatsObjectForAllForest$103",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3183);
		// Modifier "1002" is 0x1000 | 0x2: synthetic and private but not static, so this lambda
		// body runs as an instance method. Lists with more than one entry are colon-separated.
		// Here there are three types and three names, and each type must line up with the name in
		// the same place.
		ajc$tjp_103 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$retryOnException$102",
				"branobex.connector.activedirectory.ForestUtil",
				"javax.naming.CompositeName:javax.naming.ldap.LdapContext:java.lang.Exception", "name:ldapContext:excp",
				"", "java.lang.Object"), 3170);
		ajc$tjp_104 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$retryOnException$101",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3167);
		// The lambdas numbered 98 to 100 all belong to fetchCookiesFromActiveDirectory and take
		// different parameters. Only the numeric suffix and the parameter list tell them apart.
		ajc$tjp_105 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$100",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"),
				3061);
		ajc$tjp_106 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$99",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"),
				3056);
		ajc$tjp_107 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$98",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domain", "", "java.lang.Object"),
				3047);
		ajc$tjp_108 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$97",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.util.Map",
				"domainDN:cookieMap", "", "java.lang.Object"), 3032);
		ajc$tjp_109 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$96",
				"branobex.connector.activedirectory.ForestUtil", "int", "numThreads", "", "java.lang.Object"), 3003);
		// Modifier "4" is protected. It is the only protected member in this table.
		ajc$tjp_11 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "removeSpacesFromDNWithoutCaseChange",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "strDN", "", "java.lang.String"),
				257);
		ajc$tjp_110 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$95",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 2993);
		ajc$tjp_111 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getFSPGroupMembership$94",
				"branobex.connector.activedirectory.ForestUtil", "int", "loggingCount", "", "java.lang.Object"), 2910);
		ajc$tjp_112 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$93",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"identity:loggingDN", "", "java.lang.Object"), 2905);
		ajc$tjp_113 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getFSPGroupMembership$92",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2899);
		ajc$tjp_114 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$91",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2893);
		ajc$tjp_115 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getFSPGroupMembership$90",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2868);
		ajc$tjp_116 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$89",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "value", "", "java.lang.Object"),
				2865);
		ajc$tjp_117 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$88",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Object", "value", "", "java.lang.Object"),
				2855);
		ajc$tjp_118 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$87",
				"branobex.connector.activedirectory.ForestUtil", "int", "size", "", "java.lang.Object"), 2843);
		ajc$tjp_119 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$86",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2801);
		// A non-empty fifth argument lists the declared checked exceptions. For getCompositeName
		// that is InvalidNameException.
		ajc$tjp_12 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getCompositeName", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:javax.naming.ldap.LdapContext", "rootDN:domainCtx",
				"javax.naming.InvalidNameException", "javax.naming.CompositeName"), 273);
		ajc$tjp_120 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$85",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.lang.String:java.lang.Exception", "loggingbaseDN:loggingUrl:e", "",
				"java.lang.Object"), 2799);
		// The lambdas numbered 77 to 94 all come from getFSPGroupMembership. Several take a caught
		// exception as their only or last parameter, and that exception's declared type is
		// recorded exactly as written, here NullPointerException.
		ajc$tjp_121 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$84",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.NullPointerException", "ne", "",
				"java.lang.Object"), 2777);
		// The trailing argument here is a checked naming exception, InvalidSearchFilterException.
		// It is recorded as a parameter type, not in the throws list, so the fifth argument stays
		// empty.
		ajc$tjp_122 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$83",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.lang.String:javax.naming.directory.InvalidSearchFilterException",
				"loggingbaseDN:loggingUrl:ex", "", "java.lang.Object"), 2774);
		ajc$tjp_123 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$82",
				"branobex.connector.activedirectory.ForestUtil",
				"javax.naming.OperationNotSupportedException:java.lang.String", "ex:identity", "", "java.lang.Object"),
				2767);
		ajc$tjp_124 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$81",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.NoInitialContextException", "ce", "",
				"java.lang.Object"), 2744);
		ajc$tjp_125 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$80",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.lang.String:javax.naming.ServiceUnavailableException",
				"loggingbaseDN:loggingUrl:ce", "", "java.lang.Object"), 2723);
		ajc$tjp_126 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$79",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2701);
		ajc$tjp_127 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$78",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.CommunicationException", "ce", "",
				"java.lang.Object"), 2694);
		ajc$tjp_128 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$77",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identity", "",
				"java.lang.Object"), 2665);
		ajc$tjp_129 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$destroyMembershipStore$76",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "connException", "",
				"java.lang.Object"), 2618);
		// createContextForDN declares ConnectorException. If the method's throws clause changes,
		// this string has to change with it to keep the descriptor accurate.
		ajc$tjp_13 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createContextForDN", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "domainDn", "branobex.connector.ConnectorException",
				"javax.naming.ldap.LdapContext"), 287);
		ajc$tjp_130 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$destroyMembershipStore$75",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2610);
		ajc$tjp_131 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$destroyMembershipStore$74",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2598);
		ajc$tjp_132 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$execute$73", "branobex.connector.activedirectory.ForestUtil",
				"int", "numThreads", "", "java.lang.Object"), 2535);
		ajc$tjp_133 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getMultiForestMembershipSearches$72",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 2485);
		ajc$tjp_134 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getMultiForestMembershipSearches$71",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2467);
		// Parameter types are written with their full package, such as
		// branobex.connector.activedirectory.SearchDNConfig, never as simple names.
		ajc$tjp_135 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getSingleForestMembershipSearches$70",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:branobex.connector.activedirectory.SearchDNConfig", "groupDN:searchDN", "",
				"java.lang.Object"), 2432);
		ajc$tjp_136 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchDeltaGroupMemberships$69",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2376);
		ajc$tjp_137 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchDeltaGroupMemberships$68",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Collection", "searches", "",
				"java.lang.Object"), 2373);
		ajc$tjp_138 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchForeignMemberships$67",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2348);
		ajc$tjp_139 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchForeignMemberships$66",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.MembershipSearch", "search", "", "java.lang.Object"), 2314);
		ajc$tjp_14 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isRetryRequired", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.Exception", "ex", "", "boolean"), 300);
		ajc$tjp_140 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchForeignMemberships$65",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2298);
		ajc$tjp_141 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$64",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2280);
		ajc$tjp_142 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$63",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.MembershipSearch", "search", "", "java.lang.Object"), 2244);
		ajc$tjp_143 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$62",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2219);
		ajc$tjp_144 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$61",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2213);
		ajc$tjp_145 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$60",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1976);
		ajc$tjp_146 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$printConfiguration$59",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1973);
		ajc$tjp_147 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$printConfiguration$58",
				"branobex.connector.activedirectory.ForestUtil", "int", "maxElementsInMemory", "", "java.lang.Object"),
				1970);
		// CacheHost lives in the connector.common.cache package, not under branobex. Any
		// qualified name used here must match the real package exactly.
		ajc$tjp_148 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$57",
				"branobex.connector.activedirectory.ForestUtil", "connector.common.cache.CacheHost", "cacheHost", "",
				"java.lang.Object"), 1966);
		ajc$tjp_149 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$56",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1964);
		ajc$tjp_15 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isGroupMembershipPreloadingEnabledForAnyDomain",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "boolean"), 307);
		ajc$tjp_150 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$55",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1958);
		ajc$tjp_151 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isCacheConfigurationValid$54",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1851);
		ajc$tjp_152 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$53",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1795);
		ajc$tjp_153 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$52",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"securityIdentifierForDomain:domainDN", "", "java.lang.Object"), 1785);
		ajc$tjp_154 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$51",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 1780);
		ajc$tjp_155 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$50",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 1778);
		ajc$tjp_156 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$49",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 1772);
		ajc$tjp_157 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$48",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1730);
		ajc$tjp_158 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$47",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1727);
		ajc$tjp_159 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$46",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.Exception", "msdsName:e",
				"", "java.lang.Object"), 1709);
		ajc$tjp_16 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isLocalCacheHostConfigured",
				"branobex.connector.activedirectory.ForestUtil", "", "", "branobex.connector.ConnectorException",
				"boolean"), 321);
		ajc$tjp_160 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$45",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:branobex.connector.activedirectory.DomainConfig", "msdsName:domainconfig", "",
				"java.lang.Object"), 1689);
		// This lambda records boolean as its return type where the others record java.lang.Object.
		// A body used as a predicate keeps its primitive result in the signature.
		ajc$tjp_161 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$44",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:branobex.connector.activedirectory.DomainConfig", "domainName:domainConfig", "",
				"boolean"), 1683);
		ajc$tjp_162 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$43",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"objectSid:msdsName", "", "java.lang.Object"), 1676);
		ajc$tjp_163 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getNativeIdentityForIdentity$42",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1648);
		ajc$tjp_164 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getNativeIdentityForIdentity$41",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1634);
		ajc$tjp_165 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getNativeIdentityForIdentity$40",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1630);
		ajc$tjp_166 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$39",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1619);
		ajc$tjp_167 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$storePartitionNames$38",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1584);
		ajc$tjp_168 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchMemberships$37",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"),
				1488);
		ajc$tjp_169 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchMemberships$36",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1456);
		ajc$tjp_17 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isPortAvailableForUse", "branobex.connector.activedirectory.ForestUtil",
				"int", "port", "", "boolean"), 343);
		ajc$tjp_170 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$createDistributedCache$35",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1440);
		ajc$tjp_171 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDistributedCache$34",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1422);
		ajc$tjp_172 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDistributedCache$33",
				"branobex.connector.activedirectory.ForestUtil", "int", "socketTimeoutMillis", "", "java.lang.Object"),
				1418);
		ajc$tjp_173 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$createCache$32", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "java.lang.Object"), 1391);
		ajc$tjp_174 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$31",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1371);
		ajc$tjp_175 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$30",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1366);
		ajc$tjp_176 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$29",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1356);
		ajc$tjp_177 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$28",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1345);
		ajc$tjp_178 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isCacheRequired$27",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1304);
		ajc$tjp_179 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isCacheRequired$26",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1297);
		// The parameter types int and long are deliberately different, and the result is float. A
		// change to either parameter type has to be mirrored here.
		ajc$tjp_18 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getPercent", "branobex.connector.activedirectory.ForestUtil", "int:long",
				"howMuchPercent:ofWhat", "", "float"), 378);
		ajc$tjp_180 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$resolveUserIdentifier$25",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "foregignUserObjectSid", "",
				"java.lang.Object"), 1262);
		ajc$tjp_181 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$resolveUserIdentifier$24",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Object:java.lang.String",
				"loggingVal:foregignUserObjectSid", "", "java.lang.Object"), 1256);
		ajc$tjp_182 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$waitForCacheToReplicate$23",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1150);
		ajc$tjp_183 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForCacheToReplicate$22",
				"branobex.connector.activedirectory.ForestUtil", "int:int", "socketTimeoutMillis:cachePort", "",
				"java.lang.Object"), 1129);
		ajc$tjp_184 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isPreloadingEnabled$21",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1069);
		ajc$tjp_185 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$20",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1042);
		ajc$tjp_186 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$19",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1040);
		ajc$tjp_187 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$18",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1030);
		ajc$tjp_188 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$17",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1023);
		ajc$tjp_189 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$16",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ForestConfig:java.lang.String", "confObject:forestName", "",
				"java.lang.Object"), 1015);
		ajc$tjp_19 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMemoryAvailableForUseByCache",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "long"), 386);
		ajc$tjp_190 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$15",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 981);
		ajc$tjp_191 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$14",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainName", "",
				"java.lang.Object"), 973);
		ajc$tjp_192 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$13",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domainConf", "", "java.lang.Object"), 957);
		ajc$tjp_193 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getCacheBuilderPartition$12",
				"branobex.connector.activedirectory.ForestUtil", "boolean", "isCacheRequired", "", "java.lang.Object"),
				891);
		ajc$tjp_194 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$printCacheMembershipsCount$11",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "dn", "", "java.lang.Object"),
				812);
		ajc$tjp_195 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForUserAttributes$10",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.Exception", "identity:e",
				"", "java.lang.Object"), 764);
		ajc$tjp_196 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForUserAttributes$9",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identity", "",
				"java.lang.Object"), 743);
		ajc$tjp_197 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForObjectSid$8",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 715);
		ajc$tjp_198 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForObjectSid$7",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.NamingException", "ex", "",
				"java.lang.Object"), 708);
		// This lambda shares the position 680 with queryManagedSystemForObjectSid in tjp_30. A
		// lambda declared on the same source position as its enclosing method reports the same
		// location.
		ajc$tjp_199 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForObjectSid$6",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"objectSid:rootDN", "", "java.lang.Object"), 680);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isDataAnalysisPhaseEnabled",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "boolean"), 153);
		ajc$tjp_20 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getSizeOfSingleElementInCache",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "int"), 395);
		ajc$tjp_200 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getObjectSecurityIdentifierDomain$5",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"domainDN:loggingDomainSecurityIdentifier", "", "java.lang.Object"), 632);
		ajc$tjp_201 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForGroupMembershipStoreReady$4",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache", "membershipStore", "", "java.lang.Object"),
				603);
		ajc$tjp_202 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForGroupMembershipStoreReady$3",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 586);
		ajc$tjp_203 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForGroupMembershipStoreReady$2",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 529);
		ajc$tjp_204 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$isCacheReady$1", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "areAdditionalKeysReplicated", "", "java.lang.Object"), 515);
		ajc$tjp_205 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$isCacheReady$0", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "isCacheReady", "", "java.lang.Object"), 504);
		// This is the only static-initialization join point. makeInitializerSig takes just the
		// modifiers, "8" for static, and the declaring type, because an initializer has no name,
		// parameters or return type.
		ajc$tjp_206 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "branobex.connector.activedirectory.ForestUtil"), 68);
		ajc$tjp_21 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMinNeededDiskSpace", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "long"), 408);
		ajc$tjp_22 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setMaxThreadsAllowedOnThisTaskServer",
				"branobex.connector.activedirectory.ForestUtil", "int", "suggestedPartitionCount", "", "void"), 428);
		ajc$tjp_23 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMaxThreadsAllowedOnThisTaskServer",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "int"), 437);
		ajc$tjp_24 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "toHumanReadable", "branobex.connector.activedirectory.ForestUtil", "long",
				"bytes", "", "java.lang.String"), 457);
		ajc$tjp_25 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isCacheReady", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache:java.util.Map", "membershipStore:options", "",
				"boolean"), 493);
		// There are two overloads named waitForGroupMembershipStoreReady. This one is private and
		// takes three parameters, and tjp_86 is public and takes two. Only the modifier and
		// parameter lists keep the two descriptors distinct.
		ajc$tjp_26 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "waitForGroupMembershipStoreReady",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache:boolean:java.util.Map",
				"membershipStore:allowRebootstrap:options", "branobex.connector.ConnectorException", "void"), 529);
		ajc$tjp_27 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getObjectSecurityIdentifierDomain",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.ldap.LdapContext:java.lang.String",
				"ctx:domainDN", "javax.naming.NamingException", "java.lang.String"), 616);
		ajc$tjp_28 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getDomainSecurityIdentifier",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identifier", "",
				"java.lang.String"), 646);
		ajc$tjp_29 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getForeignUserObjectSid", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "identifier", "", "java.lang.String"), 663);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setEnableDataAnalysis", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "_enableDataAnalysis", "", "void"), 157);
		// A single declared exception of type java.lang.Exception covers everything this method
		// may throw. The descriptor records that one broad type.
		ajc$tjp_30 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "queryManagedSystemForObjectSid",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"objectSid:rootDN", "java.lang.Exception", "java.util.Map"), 680);
		ajc$tjp_31 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "queryManagedSystemForUserAttributes",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.util.List",
				"identity:attrsToReturn", "", "java.util.Map"), 743);
		ajc$tjp_32 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheMembershipsCount", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "int"), 783);
		ajc$tjp_33 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setMembershipCountForDn", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:int", "dn:count", "", "void"), 800);
		ajc$tjp_34 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "printCacheMembershipsCount",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 810);
		ajc$tjp_35 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "clearMembershipCountForAllDns",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 821);
		ajc$tjp_36 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getBooleanAttribute", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "name", "", "boolean"), 833);
		ajc$tjp_37 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "get_requestID", "branobex.connector.activedirectory.ForestUtil", "", "",
				"", "int"), 841);
		ajc$tjp_38 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getApplication", "branobex.connector.activedirectory.ForestUtil", "", "",
				"", "branobex.object.Application"), 849);
		ajc$tjp_39 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAttribute", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "name", "", "java.lang.Object"), 859);
		// The return type uses the binary name with '$', ADCacheFactory$CacheType. That is how a
		// nested type is named in this table, not with a dot.
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheTypeForApp", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "branobex.connector.activedirectory.ADCacheFactory$CacheType"), 166);
		// Four parameters are listed, so both colon lists carry four entries in the same order:
		// objectType with java.util.Map's neighbour String, ops with Map, and two ints.
		ajc$tjp_40 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheBuilderPartition", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.util.Map:int:int",
				"objectType:ops:suggestedPartitionCount:currentPartitionPhase",
				"branobex.connector.ConnectorException", "branobex.object.Partition"), 884);
		ajc$tjp_41 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "populateGroupMembershipPreloadDomains",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 924);
		ajc$tjp_42 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPreloadGroupMembershipDomains",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.util.Set"), 1056);
		ajc$tjp_43 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isPreloadingEnabled", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "boolean"), 1066);
		ajc$tjp_44 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isGroupPreloadingEnabledFor",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domain", "", "boolean"), 1092);
		ajc$tjp_45 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "groupMembershipStore", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "branobex.connector.activedirectory.ADMembershipCache"), 1105);
		ajc$tjp_46 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "waitForCacheToReplicate", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "options", "branobex.connector.ConnectorException", "void"), 1120);
		ajc$tjp_47 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "areAdditionalKeysReplicated",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Map", "options", "", "boolean"), 1164);
		ajc$tjp_48 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPhaseName", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "options", "", "java.lang.String"), 1219);
		ajc$tjp_49 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "populateGroupMembershipOnlyDomains",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Set:java.util.List",
				"domainDNs:groupMembershipOnlyDNs", "", "void"), 1233);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setCacheTypeForApp", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADCacheFactory$CacheType", "cacheTypeForApp", "", "void"), 170);
		ajc$tjp_50 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "resolveUserIdentifier", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.Object", "val", "", "java.lang.Object"), 1250);
		ajc$tjp_51 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getForeignMemberships", "branobex.connector.activedirectory.ForestUtil",
				"java.util.List", "sidsInlifeTime", "branobex.connector.ConnectorException", "java.util.List"), 1277);
		ajc$tjp_52 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isCacheRequired", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "ops", "branobex.connector.ConnectorException", "boolean"), 1296);
		ajc$tjp_53 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isEHCacheRequired", "branobex.connector.activedirectory.ForestUtil", "",
				"", "branobex.connector.ConnectorException", "boolean"), 1338);
		ajc$tjp_54 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "createCache", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "void"), 1385);
		ajc$tjp_55 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createDistributedCache", "branobex.connector.activedirectory.ForestUtil",
				"", "", "branobex.connector.ConnectorException",
				"branobex.connector.activedirectory.ADMembershipCache"), 1403);
		ajc$tjp_56 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchMemberships", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map:int", "ops:suggestedPartitionCount", "branobex.connector.ConnectorException", "void"),
				1455);
		ajc$tjp_57 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "addGroupMembershipPreloadingToAll",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 1502);
		ajc$tjp_58 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "insertServerInfoInPartitions",
				"branobex.connector.activedirectory.ForestUtil", "java.util.List:java.util.Map", "partitions:ops", "",
				"void"), 1527);
		// storePartitionNames has two public overloads. This one takes three parameters,
		// partitionListName, partitions and ops, and tjp_60 takes two, partitionListName and
		// partitionsList.
		ajc$tjp_59 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "storePartitionNames", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.util.List:java.util.Map", "partitionListName:partitions:ops", "", "void"), 1551);
		// This is the only constructor descriptor. makeConstructorSig takes no name and no return
		// type, so its argument list is shorter than makeMethodSig's.
		ajc$tjp_6 = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.ADLDAPConnector", "connectorInstance", ""), 79);
		ajc$tjp_60 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "storePartitionNames", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.util.List", "partitionListName:partitionsList", "", "void"), 1581);
		ajc$tjp_61 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPartitionNames", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "java.util.List"), 1597);
		ajc$tjp_62 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getNativeIdentityForIdentity",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identity", "", "java.util.Map"),
				1610);
		ajc$tjp_63 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isForeignUser", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "identifier", "", "boolean"), 1746);
		ajc$tjp_64 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isForeignMembershipLoadingEnabled",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "boolean"), 1755);
		ajc$tjp_65 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "createDomainObjectSidMapFromDomainCtxMap",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Set", "dnSet", "", "java.util.Map"), 1767);
		ajc$tjp_66 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getDefaultNumberOfElementsInCacheMemory",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "int"), 1814);
		ajc$tjp_67 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "storeAllElementsInMemory", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "boolean"), 1833);
		ajc$tjp_68 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isCacheConfigurationValid",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.StringBuilder", "errorBuilder",
				"branobex.connector.ConnectorException", "boolean"), 1845);
		ajc$tjp_69 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "printConfiguration", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "void"), 1958);
		ajc$tjp_7 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "removeSpacesFromDN", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "rootDn", "", "java.lang.String"), 201);
		ajc$tjp_70 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setActiveServers", "branobex.connector.activedirectory.ForestUtil",
				"java.util.List", "activeServers", "", "void"), 1991);
		ajc$tjp_71 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getConfigurationInfo", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "whatToGet", "", "java.lang.Object"), 2006);
		ajc$tjp_72 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getRemoteObjectPort", "branobex.connector.activedirectory.ForestUtil", "",
				"", "branobex.connector.ConnectorException", "int"), 2019);
		ajc$tjp_73 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCachePort", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "int"), 2046);
		ajc$tjp_74 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheHosts", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "java.util.List"), 2085);
		ajc$tjp_75 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFreeMemoryOnServer", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "long"), 2155);
		ajc$tjp_76 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUsableSpaceOnServer", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "long"), 2165);
		ajc$tjp_77 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "encodeCacheName", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "cacheName", "branobex.connector.ConnectorException", "java.lang.String"), 2178);
		ajc$tjp_78 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "createRmiUrl", "branobex.connector.activedirectory.ForestUtil",
				"connector.common.cache.CacheHost:java.lang.String", "host:cacheName", "", "java.lang.String"), 2196);
		// More than one declared exception is also colon-separated, here SchemaNotDefinedException
		// followed by ConnectorException.
		ajc$tjp_79 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchLocalMemberships", "branobex.connector.activedirectory.ForestUtil",
				"", "", "branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "void"),
				2211);
		ajc$tjp_8 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMembershipCacheCount", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "int"), 208);
		ajc$tjp_80 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchForeignMemberships",
				"branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "void"), 2295);
		ajc$tjp_81 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchDeltaGroupMemberships",
				"branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "void"), 2363);
		ajc$tjp_82 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSingleForestMembershipSearches",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.ADLDAPConnector",
				"connectorInstance",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException",
				"java.util.Collection"), 2415);
		ajc$tjp_83 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getMultiForestMembershipSearches",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.ADLDAPConnector",
				"connectorInstance",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException",
				"java.util.Collection"), 2457);
		// Modifier "a" is 0x8 | 0x2, private static. addSearches is the only non-synthetic static
		// method in this table.
		ajc$tjp_84 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "addSearches", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Collection:java.lang.String:java.lang.String", "searches:groupDN:filter", "", "void"), 2512);
		ajc$tjp_85 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "execute", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.ADLDAPConnector:java.util.List:int", "connectorInstance:callables:numThreads",
				"branobex.connector.ConnectorException", "void"), 2535);
		// This public two-parameter overload and the private three-parameter one in tjp_26 differ
		// only in their allowRebootstrap parameter and visibility.
		ajc$tjp_86 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "waitForGroupMembershipStoreReady",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache:java.util.Map", "membershipStore:options",
				"branobex.connector.ConnectorException", "void"), 2574);
		ajc$tjp_87 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "destroyMembershipStore", "branobex.connector.activedirectory.ForestUtil",
				"", "", "branobex.connector.ConnectorException", "void"), 2596);
		ajc$tjp_88 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFSPGroupMembership", "branobex.connector.activedirectory.ForestUtil",
				"java.util.List:java.lang.String", "sidsInlifeTime:identity", "branobex.connector.ConnectorException",
				"java.util.List"), 2633);
		ajc$tjp_89 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFSPGroupBaseDNs", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "identity", "", "java.util.Set"), 2929);
		ajc$tjp_9 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createTimerForCacheMembershipStats",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 222);
		ajc$tjp_90 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "fetchCookiesFromActiveDirectory",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.util.HashMap"), 2961);
		ajc$tjp_91 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getRPCService", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "branobex.connector.RPCService"), 3081);
		ajc$tjp_92 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isEmptyCookieMap", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "cookieMap", "", "boolean"), 3096);
		ajc$tjp_93 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getMaxThreadsToUse", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "int"), 3130);
		// "[B" is the JVM name for byte[], used here for the cookie parameter. java.lang.Boolean
		// is the boxed type, which is distinct from "boolean" in other entries. All seven types
		// pair with seven names in the same order.
		ajc$tjp_94 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "retryOnException", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:javax.naming.ldap.LdapContext:java.lang.Boolean:javax.naming.CompositeName:java.lang.String:javax.naming.directory.SearchControls:[B",
				"baseDN:ldapContext:isPageControlFound:name:searchString:ctls:cookie", "java.lang.Exception",
				"javax.naming.NamingEnumeration"), 3155);
		ajc$tjp_95 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSavedStatsObjectForAllForest",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3179);
		ajc$tjp_96 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isDataAnalysisEnabled", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "boolean"), 3198);
		ajc$tjp_97 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getDomainSecurityIdentifierMap",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.util.Map"), 3243);
		ajc$tjp_98 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setDomainSecurityIdentifierMap",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Map", "_domainSecurityIdentifierMap", "",
				"void"), 3247);
		// tjp_99 comes last only because the text sort puts "99" after "98". The lambda suffixes
		// 105 and 106 for isDataAnalysisEnabled likewise run opposite to their field numbers,
		// tjp_100 and tjp_99.
		ajc$tjp_99 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isDataAnalysisEnabled$106",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3203);
	}
}
