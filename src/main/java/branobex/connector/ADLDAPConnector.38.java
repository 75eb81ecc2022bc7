package branobex.connector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * ADLDAPConnector extends LDAPConnector. Each ajc$tjp_ static is an AspectJ JoinPoint.StaticPart
 * that fixes, once for the class, a join point's kind, full signature and source line. Advice can
 * then describe a place without rebuilding that description on each call.
 */
public class ADLDAPConnector extends LDAPConnector {

    /**
     * A StaticPart holds nothing tied to one call, so a single instance is shared by every
     * execution and every thread. The field stays null until ajc$preClinit assigns it.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * Declarations run in string order (0, 1, 10 ... 19, 2, 20). Their position means nothing,
     * because each field is assigned by name in ajc$preClinit, so a new one can go anywhere in the
     * list.
     */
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

    private static JoinPoint.StaticPart ajc$tjp_2;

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

    private static JoinPoint.StaticPart ajc$tjp_3;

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

    private static JoinPoint.StaticPart ajc$tjp_4;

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

    private static JoinPoint.StaticPart ajc$tjp_5;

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

    private static JoinPoint.StaticPart ajc$tjp_6;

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

    private static JoinPoint.StaticPart ajc$tjp_7;

    private static JoinPoint.StaticPart ajc$tjp_70;

    private static JoinPoint.StaticPart ajc$tjp_71;

    private static JoinPoint.StaticPart ajc$tjp_72;

    private static JoinPoint.StaticPart ajc$tjp_73;

    private static JoinPoint.StaticPart ajc$tjp_74;

    private static JoinPoint.StaticPart ajc$tjp_75;

    private static JoinPoint.StaticPart ajc$tjp_8;

    private static JoinPoint.StaticPart ajc$tjp_9;

    // Builds the static join point descriptors used by the woven advice.
    private static void ajc$preClinit() {
        // The file name and ADLDAPConnector.class go into the SourceLocation of every StaticPart
        // this factory makes. The class is also the lexical type, and its class loader resolves
        // the type names in the signature strings below, so each of those names must be loadable
        // from here. The factory itself is local and is dropped once the fields are set; only the
        // StaticParts outlive this method.
        Factory factory = new Factory("ADLDAPConnector.java", ADLDAPConnector.class);
        // makeMethodSig takes its arguments in this order: modifiers as a hex string, method name,
        // declaring type, parameter types joined by ':', parameter names joined by ':', thrown
        // types joined by ':', and return type. The trailing int is the recorded source line. Here
        // "1" is 0x1, public, and a method with no parameters and no throws gets three empty
        // strings. The kind string must equal one of the JoinPoint kind constants;
        // "method-execution" is JoinPoint.METHOD_EXECUTION.
        ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAccountExpiresDefaultEpoch", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 392);
        // One parameter gives one type and one name: "boolean" pairs with
        // "accountExpiresDefaultEpoch". Primitive types are written as their keyword, not as a
        // class name.
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAccountExpiresDefaultEpoch", "branobex.connector.ADLDAPConnector", "boolean", "accountExpiresDefaultEpoch", "", "void"), 396);
        // "2" is 0x2, private. If getROProcessingStatus changes visibility and this digit stays,
        // the descriptor keeps reporting private.
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getROProcessingStatus", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 400);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setROProcessingStatus", "branobex.connector.ADLDAPConnector", "boolean", "performROProcessing", "", "void"), 404);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "is_performingMembershipPreloadInCache", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 408);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "set_performingMembershipPreloadInCache", "branobex.connector.ADLDAPConnector", "boolean", "_performingMembershipPreloadInCache", "", "void"), 412);
        // Line 420 leaves a gap of 8 after the setter at 412. Only each member's own line matters,
        // not the spacing between them.
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isDeltaPartitionedAggregation", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 420);
        // The return type is the fully qualified branobex.connector.RPCService. A short name
        // would not resolve through the class loader.
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRPCService", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.RPCService"), 427);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRPCService", "branobex.connector.ADLDAPConnector", "branobex.connector.RPCService", "rpc", "", "void"), 435);
        // The sixth argument is the declared throws list, here ConnectorException alone. An empty
        // string means the method declares nothing, not that it cannot throw an unchecked
        // exception.
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "storeApplication", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 444);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processROForIDN", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "ro", "", "branobex.object.ResourceObject"), 459);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getStoredApplication", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.object.Application"), 470);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isPartitionedAggregation", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 478);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isMultiForest", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 487);
        // java.util.Map appears raw. Generic arguments are not part of these names, so a
        // Map<String,Object> parameter and a raw Map are written the same way.
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isStatisticsPhase", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "boolean"), 492);
        ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isCookieSavePhase", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "boolean"), 499);
        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isDeltaAgg", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 504);
        ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isPreloadingPartition", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "boolean"), 511);
        ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSuggestedPartitionCount", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "int"), 515);
        // The types "java.lang.String:branobex.object.Schema:javax.naming.directory.Attributes"
        // and the names "identity:schema:attrs" are matched by position. Both lists must keep the
        // same count and order. The parameter javax.naming.directory.Attributes and the return
        // type branobex.object.Attributes share a simple name, which is why every type is written
        // fully qualified.
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Schema:javax.naming.directory.Attributes", "identity:schema:attrs", "branobex.connector.ConnectorException", "branobex.object.Attributes"), 522);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processBinaryAttributes", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes", "attrs", "", "branobex.object.Attributes"), 539);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "singleValuedAttr", "branobex.connector.ADLDAPConnector", "java.util.List", "processCurrentAttr", "", "java.lang.Object"), 619);
        // binaryAttr is paired with String and attr with javax.naming.directory.Attribute, the
        // singular type, not the Attributes used elsewhere.
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processCurrentBinaryAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.Attribute", "binaryAttr:attr", "", "java.util.List"), 632);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processSIDAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.Attribute", "sIDAttr:attr", "", "java.util.List"), 660);
        ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGUIDAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.Attribute", "gUIDAttr:attr", "", "java.util.List"), 690);
        ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "sortPartitions", "branobex.connector.ADLDAPConnector", "java.util.List", "partitions", "", "java.util.List"), 718);
        // Four parameters: String, int, Filter, Map. Only position links "int" to
        // suggestedPartitionCount, the second name.
        ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitionsSingleForest", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 753);
        ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createIteratorPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 885);
        // Eight parameters, and each ':' list holds exactly eight entries. A parameter added to
        // buildPartitionObject has to go in at the same position in both lists.
        ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildPartitionObject", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map:java.util.List:branobex.object.Schema:java.util.List:java.lang.String:boolean", "objectType:filter:ops:partitions:schema:baseDns:createPartitionFor:isgMSATypeAccount", "branobex.connector.ConnectorException", "java.util.List"), 926);
        // Two thrown types are joined by ':' in declaration order, SchemaNotDefinedException then
        // ConnectorException. Reordering the method's throws clause needs the same change here.
        ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getPostAggregationPhase", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:branobex.object.Filter:java.util.Map", "objectType:deltaIterMode:filter:ops", "branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "branobex.object.Partition"), 984);
        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createAutoPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 1051);
        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitionsMultiForest", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 1104);
        ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDeltaIteratorPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 1152);
        // The two createXPartition entries differ in their second parameter type: String domainDN
        // here, int prtitionIndex in ajc$tjp_34.
        ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createAccountPartition", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:branobex.object.Filter:java.util.Map", "objectType:domainDN:filter:ops", "", "branobex.object.Partition"), 1240 );
        ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createGroupPartition", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:prtitionIndex:filter:ops", "", "branobex.object.Partition"), 1259 );
        ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "resetApplicationWith", "branobex.connector.ADLDAPConnector", "java.lang.Object:java.lang.String", "appUniqueSearchDN:searchFilter", "", "void"), 1285);
        ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjectsSingleForest", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 1368);
        ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjectsMultiForest", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 1541);
        // "4" is 0x4, protected.
        ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildObjectSingleForest", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:javax.naming.directory.Attributes:branobex.object.Schema:java.lang.String", "context:attrs:schema:identity", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 1670);
        ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getNetBIOSName", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:branobex.object.ResourceObject", "schema:obj", "branobex.connector.ConnectorException", "java.lang.String"), 2001);
        ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeDomainNetBIOSNameMap", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 2034);
        ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDomainNetBIOSName", "branobex.connector.ADLDAPConnector", "branobex.connector.activedirectory.DomainConfig:javax.naming.ldap.LdapContext", "domainConfig:ldapContext", "branobex.connector.ConnectorException", "java.util.List"), 2085);
        ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processROForDNTypeAttrs", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "RO", "", "void"), 2121);
        ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateROAttributeToDN", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String", "RO:attr", "", "void"), 2197);
        ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getGmsaAttrFromIQService", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:java.lang.String:branobex.object.ResourceObject", "schema:identity:obj", "", "void"), 2225);
        ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getGMSAAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List", "identity:attributesToGet", "java.lang.Exception", "java.util.Map"), 2278);
        ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getEncrptionListVal", "branobex.connector.ADLDAPConnector", "java.lang.String", "attrEncryptType", "branobex.connector.ConnectorException", "java.util.List"), 2362);
        ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildObjectMultiForest", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:javax.naming.directory.Attributes:branobex.object.Schema:java.lang.String", "context:attrs:schema:identity", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 2402);
        // shouldBuildFullROForDelta is protected ("4") and declares no throws, so its throws field
        // is the empty string.
        ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "shouldBuildFullROForDelta", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:javax.naming.directory.Attributes", "schema:attributes", "", "boolean"), 2464);
        ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipSingleForest", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.util.List", "identity:searchString:groupObjectType:identityObjectClass", "branobex.connector.ConnectorException", "java.util.List"), 2496);
        ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSearchControls", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException", "javax.naming.directory.SearchControls"), 2503);
        ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipMultiForest", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "identity:searchString:groupObjectType", "branobex.connector.ConnectorException", "java.util.List"), 2539);
        // A nested type is written with '$' (LDAPConnector$ContainerIterator), the form
        // Class.forName accepts. The dotted source form LDAPConnector.ContainerIterator would not
        // resolve.
        ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "modifyContainerIterator", "branobex.connector.ADLDAPConnector", "branobex.connector.LDAPConnector$ContainerIterator:java.lang.String", "iterator:dn", "", "void"), 2588);
        // Array types use the JVM name form: "[Ljava.lang.String;" is String[].
        // getDomainsWithinForest both takes and returns String[], so the form appears twice on
        // this line.
        ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getDomainsWithinForest", "branobex.connector.ADLDAPConnector", "[Ljava.lang.String;", "baseDNs", "", "[Ljava.lang.String;"), 2616);
        // Two overloads of getGroupMembershipDNs are told apart only by the parameter type list:
        // two Strings here, and two Strings and a List in ajc$tjp_55. Name, declaring type and
        // return type ("[Ljava.lang.String;", String[]) are the same for both.
        ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipDNs", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "objectType:identity", "", "[Ljava.lang.String;"), 2661);
        // The third type, java.util.List, is matched by position to the third name,
        // identityObjectClass.
        ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipDNs", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.util.List", "objectType:identity:identityObjectClass", "", "[Ljava.lang.String;"), 2669);
        ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getLocalGroupMembershipDNs", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "objectType:identity", "", "[Ljava.lang.String;"), 2718);
        ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getUserDefinedGroupMemberSearchDN", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.String"), 2740);
        ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembership", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.util.List", "identity:searchString:groupObjectType:identityObjectClass", "branobex.connector.ConnectorException", "java.util.List"), 2765);
        // The recorded return type is the concrete java.util.HashMap. Changing the method's
        // declared return type means editing this string to match.
        ajc$tjp_59 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getSearchDNMapFromIdentity", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List", "identity:identityObjectClass", "", "java.util.HashMap"), 2791);
        ajc$tjp_60 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUtility", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.ForestUtil"), 2831);
        ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAggForLDAPUniqueAttCheck", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2840);
        ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getResourceForestUtility", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.ResourceForestUtil"), 2847);
        ajc$tjp_63 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSharedMailboxUtil", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.SharedMailboxUtil"), 2855);
        // Inside the ':'-joined list, the ';' that ends "[Ljava.lang.String;" belongs to the
        // array's name and is not a separator. The four entries are String, List, String[],
        // String, paired in order with objectType, memberGroups, baseDN and identity.
        ajc$tjp_64 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getScopeGroupMember", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List:[Ljava.lang.String;:java.lang.String", "objectType:memberGroups:baseDN:identity", "", "java.util.List"), 2861);
        ajc$tjp_65 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isScopeCheckRequired", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2888);
        ajc$tjp_66 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isV2App", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2909);
        ajc$tjp_67 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isIDN", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2918);
        ajc$tjp_68 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isGCValidationRequired", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2922);
        ajc$tjp_69 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjects", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 2930);
        ajc$tjp_70 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isRetryRequired", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "boolean"), 3045);
        ajc$tjp_71 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "saveCookie", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "branobex.connector.ConnectorException", "boolean"), 3064);
        ajc$tjp_72 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "readCookieFromCache", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.Map"), 3094);
        ajc$tjp_73 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeDirSyncForDelta", "branobex.connector.ADLDAPConnector", "java.util.Map:branobex.object.Schema", "options:schema", "branobex.connector.ConnectorException", "java.util.HashMap"), 3129);
        ajc$tjp_74 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 3176);
        ajc$tjp_75 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildDeltaObject", "branobex.connector.ADLDAPConnector", "branobex.connector.LDAPConnector$DeltaIterationMode:javax.naming.directory.SearchResult", "deltaIterationMode:sr", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 3281);
        ajc$tjp_76 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "createAuthSearchString", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "branobex.connector.SchemaNotDefinedException", "java.lang.String"), 3304);
        // authenticate declares five thrown types, all ':'-joined. Every entry has to be a type
        // the method really declares, or the recorded signature no longer matches the method.
        ajc$tjp_77 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "authenticate", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "userName:password", "branobex.connector.AuthenticationFailedException:branobex.connector.ConnectorException:branobex.connector.SchemaNotDefinedException:branobex.connector.ExpiredPasswordException:branobex.connector.ObjectNotFoundException", "branobex.object.ResourceObject"), 3330);
        ajc$tjp_78 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAuthenticationContainers", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "branobex.connector.SchemaNotDefinedException", "java.util.Map"), 3487);
        ajc$tjp_79 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "findUserInContainers", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "userName:containerList", "branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException:javax.naming.ServiceUnavailableException:javax.naming.NamingException:javax.naming.InvalidNameException", "java.util.Map"), 3535);
        ajc$tjp_80 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "searchUserConcurrently", "branobex.connector.ADLDAPConnector", "java.util.List", "callables", "branobex.connector.ConnectorException", "java.util.Map"), 3678);
        // Eight parameters mix String, boolean, Map and RPCService. The two booleans are told
        // apart only by position: searchInForest is fifth and skipGCContext sixth.
        ajc$tjp_81 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getSearchUserTask", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:boolean:java.util.Map:branobex.connector.RPCService", "userName:forestName:searchDN:searchFilter:searchInForest:skipGCContext:containerList:service", "", "java.util.concurrent.Callable"), 3725);
        ajc$tjp_82 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "searchInScopeUser", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:boolean:boolean:java.util.Map:branobex.connector.RPCService", "userName:searchDN:searchFilter:searchInForest:skipGCContext:containerList:service", "branobex.connector.ConnectorException:javax.naming.ServiceUnavailableException:javax.naming.NamingException:javax.naming.InvalidNameException", "java.util.Map"), 3782);
        ajc$tjp_83 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isUserInScope", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.SearchResult:java.util.Map", "userName:sr:containerList", "javax.naming.NamingException:branobex.connector.SchemaNotDefinedException", "boolean"), 3843);
        ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createContextForAuthentication", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:branobex.connector.RPCService:boolean:boolean", "domainDN:forestName:service:useOnlyGC:skipGCContext", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 3873);
        // "a" is hex 0xA = 0x8 + 0x2, private static. getUserAccessControlMap is described as a
        // static method, so no instance is tied to this join point.
        ajc$tjp_85 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getUserAccessControlMap", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.Map"), 3939);
        // A constructor has no name and no return type, so makeConstructorSig takes only
        // modifiers, declaring type, parameter types, parameter names and throws. "1" marks it
        // public, and it declares branobex.tools.GeneralException.
        ajc$tjp_86 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.ADLDAPConnector", "branobex.object.Application", "application", "branobex.tools.GeneralException"), 172);
        // Same "a" (private static) as ajc$tjp_85. filterApplicationForEmptyConfigurations both
        // takes and returns branobex.object.Application.
        ajc$tjp_87 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "filterApplicationForEmptyConfigurations", "branobex.connector.ADLDAPConnector", "branobex.object.Application", "application", "", "branobex.object.Application"), 4003);
        ajc$tjp_88 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getConnectorType", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.String"), 4080);
        ajc$tjp_89 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getAuthSearchAttrs", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.SchemaNotDefinedException", "java.util.List"), 4095);
        ajc$tjp_90 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAuthAttrs", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 4111);
        // Two buildDefaultFilterString overloads, at lines 4135 and 4139. This one takes one
        // String; ajc$tjp_92 takes two.
        ajc$tjp_91 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildDefaultFilterString", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeType", "", "java.lang.String"), 4135);
        ajc$tjp_92 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildDefaultFilterString", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "nativeType:filterFor", "", "java.lang.String"), 4139);
        ajc$tjp_93 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultSchemas", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 4169);
        ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 4242);
        ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildObject", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:javax.naming.directory.Attributes:branobex.object.Schema:java.lang.String", "context:attrs:schema:identity", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4354);
        ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getService", "branobex.connector.ADLDAPConnector", "boolean:boolean", "noThrow:performInit", "branobex.connector.ConnectorException", "branobex.connector.RPCService"), 4419);
        ajc$tjp_97 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObject", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options", "branobex.connector.SchemaNotDefinedException:branobex.connector.ObjectNotFoundException:branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4437);
        // Four parameters of three different type families (ResourceObject, String, Map, String);
        // the names rObj, distinguishedName, options and identity follow in the same order.
        ajc$tjp_98 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateSMBMembershipsForUser", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String:java.util.Map:java.lang.String", "rObj:distinguishedName:options:identity", "", "void"), 4590);
        ajc$tjp_99 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isContactObject", "branobex.connector.ADLDAPConnector", "java.lang.String", "objectClassValue", "", "boolean"), 4680);
        // "81" is 0x80 + 0x1 = 129: public plus the method flag 0x80, which marks a variable-arity
        // method. The parameter type still reads "[Ljava.lang.String;" because String... is a
        // String[] at run time.
        ajc$tjp_100 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "supportsPartitionedDeltaAggregation", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 4691);
        // The second concatenateStrings overload puts a "char" before the array. A variable-arity
        // array can only be the last parameter, and it is last in both overloads, which differ
        // only in this type list.
        ajc$tjp_101 = factory.makeSJP("method-execution", factory.makeMethodSig("81", "concatenateStrings", "branobex.connector.ADLDAPConnector", "[Ljava.lang.String;", "strings", "", "java.lang.String"), 4703);
        ajc$tjp_102 = factory.makeSJP("method-execution", factory.makeMethodSig("81", "concatenateStrings", "branobex.connector.ADLDAPConnector", "char:[Ljava.lang.String;", "separatorSymbol:strings", "", "java.lang.String"), 4719);
        ajc$tjp_103 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "destroy", "branobex.connector.ADLDAPConnector", "java.util.Map", "optionsMap", "branobex.connector.ConnectorException", "void"), 4745);
        ajc$tjp_104 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAllowedObjectClass", "branobex.connector.ADLDAPConnector", "java.util.List", "objectClassesInRO", "", "boolean"), 4810);
        ajc$tjp_105 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processUserAccessControls", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes:branobex.object.ResourceObject", "attrs:obj", "", "void"), 4826);
        ajc$tjp_106 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getLyncTerServiceAttr", "branobex.connector.ADLDAPConnector", "java.lang.String:boolean", "identity:isLyncEnabled", "java.lang.Exception", "java.util.Map"), 4849);
        ajc$tjp_107 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAttribute", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.Class", "optionsMap:attributeName:type", "", "java.lang.Object"), 4960);
        ajc$tjp_108 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConfiguration", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 4978);
        ajc$tjp_109 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testIQServiceConnection", "branobex.connector.ADLDAPConnector", "java.util.List", "searchDNs", "branobex.connector.ConnectorException", "void"), 5030);
        ajc$tjp_110 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnection", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "java.util.Set"), 5079);
        ajc$tjp_111 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "doHealthCheck", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "branobex.connector.ConnectorException", "java.util.Map"), 5112);
        ajc$tjp_112 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDependencyData", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "java.util.Map"), 5125);
        ajc$tjp_113 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "discoverApplicationAttributes", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "java.util.Map"), 5156);
        ajc$tjp_114 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomains", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:boolean", "userName:password:GCIpAddress:forestUseTLS", "branobex.connector.ConnectorException", "java.util.ArrayList"), 5222);
        ajc$tjp_115 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomains", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:boolean:java.lang.String:java.lang.String:java.lang.String", "userName:password:GCIpAddress:forestUseTLS:authenticationTypeVal:iqServiceHost:iqServicePort", "branobex.connector.ConnectorException", "java.util.ArrayList"), 5228);
        ajc$tjp_116 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomainController", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:java.lang.String", "adminName:adminPassword:domainIpAddress:Domain:forestUseTLS:forestAuthenticationType", "branobex.connector.ConnectorException", "java.util.ArrayList"), 5329);
        ajc$tjp_117 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "provision", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan", "plan", "branobex.connector.ConnectorException", "branobex.object.ProvisioningResult"), 5426);
        ajc$tjp_118 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "containsMoveRenameAttributeRequests", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 5711);
        ajc$tjp_119 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isMoveRenameSuccessful", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 5739);
        ajc$tjp_120 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isAttributeRequestFailed", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "request", "", "boolean"), 5776);
        ajc$tjp_121 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "provideStatusAtAttributeLevel", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "req:objectType", "", "boolean"), 5788);
        ajc$tjp_122 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "compareMemberOf", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.Attributes", "attrReq:spAttrs", "", "boolean"), 5843);
        ajc$tjp_123 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkIfValuePresentInMemberOf", "branobex.connector.ADLDAPConnector", "branobex.object.Attributes:java.lang.String", "spAttrs:attrReq", "", "boolean"), 5864);
        ajc$tjp_124 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "compareValueInROAndReq", "branobex.connector.ADLDAPConnector", "branobex.object.Attributes:branobex.object.ProvisioningPlan$AttributeRequest", "spAttrs:attrReq", "", "boolean"), 5874);
        ajc$tjp_125 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateWarning", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "boolean"), 5880);
        ajc$tjp_126 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validate", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "java.lang.Exception", "void"), 5888);
        ajc$tjp_127 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getMsDsPrincipleName", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.lang.String"), 5927);
        ajc$tjp_128 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processResponse", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "response", "branobex.tools.GeneralException", "branobex.object.ProvisioningResult"), 5934);
        ajc$tjp_129 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processResponse", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse:branobex.object.ProvisioningPlan$AbstractRequest", "response:objRequest", "branobex.tools.GeneralException", "branobex.object.ProvisioningResult"), 5939);
        ajc$tjp_130 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "IncludeRules", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "operation:Data", "java.lang.Exception", "void"), 5975);
        // "0" sets no modifier bits: EncodePasswords has package access and is visible only to
        // classes in branobex.connector.
        ajc$tjp_131 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "EncodePasswords", "branobex.connector.ADLDAPConnector", "java.util.Map", "App", "branobex.tools.GeneralException", "void"), 6007);
        ajc$tjp_132 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleObjectRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "objectReq", "java.lang.Exception", "branobex.object.RpcResponse"), 6044);
        ajc$tjp_133 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setResultForExternalMailAddress", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.RpcResponse", "objectReq:response", "", "void"), 6534);
        ajc$tjp_134 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addIQServiceDefaultTimeoutIfRequired", "branobex.connector.ADLDAPConnector", "java.util.Map:branobex.object.ProvisioningPlan$ObjectOperation", "data:op", "", "void"), 6559);
        ajc$tjp_135 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "performRetryToUpdateExchAttributesIfNeeded", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:java.util.Map:branobex.object.RpcResponse", "req:nativeIdentity:app:iqServiceResp", "java.lang.Exception", "boolean"), 6612);
        ajc$tjp_136 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getExchangeAttributeRequests", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.util.List"), 6699);
        ajc$tjp_137 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateExchangeAttribute", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List:java.util.Map", "nativeIdentity:exchangeAttributeRequests:app", "java.lang.Exception", "boolean"), 6751);
        ajc$tjp_138 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setAttributeLevelResult", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.RpcResponse:boolean:java.lang.String", "objectReq:response:throwError:defaultError", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "void"), 6802);
        ajc$tjp_139 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateEntitlementProvisioningAttrRequests", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.util.Map", "req:entitlementValueMap", "java.lang.Exception", "void"), 6858);
        ajc$tjp_140 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setSpecialAttstoAttrReq", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "void"), 6938);
        ajc$tjp_141 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleAccountExpire", "branobex.connector.ADLDAPConnector", "java.lang.Object:java.lang.String", "value:timeZone", "branobex.connector.ConnectorException", "java.lang.String"), 6976);
        ajc$tjp_142 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateDateInRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "objectReq:timeZone", "", "void"), 6999);
        ajc$tjp_143 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isValidExpiryTime", "branobex.connector.ADLDAPConnector", "java.lang.String", "value", "", "boolean"), 7029);
        ajc$tjp_144 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isEqualAttrReq", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.ProvisioningPlan$AttributeRequest", "attrReqResp:attrReq", "", "boolean"), 7048);
        ajc$tjp_145 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "setAttrReqResult", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.RpcResponse:boolean:java.lang.String", "attrReqResp:attrReq:response:throwException:defaultError", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "void"), 7079);
        ajc$tjp_146 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isPasswordExpirationException", "branobex.connector.ADLDAPConnector", "javax.naming.AuthenticationException", "e", "", "boolean"), 7110);
        ajc$tjp_147 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isServiceAccountInDNFormat", "branobex.connector.ADLDAPConnector", "java.util.List", "domainSettingsList", "", "java.lang.String"), 7130);
        // "9" is 0x8 + 0x1, public static: resolveAccountStates takes its ResourceObject as an
        // argument rather than reading it from an instance.
        ajc$tjp_148 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "resolveAccountStates", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String:java.lang.String", "obj:controlFlags:computedControlFlags", "", "void"), 7154);
        ajc$tjp_149 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "primaryGroupLookup", "branobex.connector.ADLDAPConnector", "branobex.object.Schema", "schema", "", "boolean"), 7189);
        ajc$tjp_150 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7201);
        ajc$tjp_151 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "preSearch", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:javax.naming.Name:java.lang.String:javax.naming.directory.SearchControls", "context:name:filter:cons", "javax.naming.NamingException", "void"), 7227);
        ajc$tjp_152 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "postSearch", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:javax.naming.Name:java.lang.String:javax.naming.directory.SearchControls", "context:name:filter:cons", "javax.naming.NamingException", "void"), 7290);
        ajc$tjp_153 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getNewInstance", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext", "dirContext", "java.lang.Exception", "javax.naming.directory.DirContext"), 7305);
        // checkForMorePagesOrVirtualPages lists five thrown types, including java.lang.Exception.
        // The list follows the declared throws clause entry for entry, not the narrowest set that
        // would cover it.
        ajc$tjp_154 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "checkForMorePagesOrVirtualPages", "branobex.connector.ADLDAPConnector", "branobex.connector.LDAPConnector$ContainerIterator", "iterator", "branobex.tools.GeneralException:branobex.connector.ConnectorException:javax.naming.NamingException:java.io.IOException:java.lang.Exception", "boolean"), 7325);
        // "[B" is byte[]. Primitive arrays use a one-letter code after '[', unlike the "[L...;"
        // form used for object arrays.
        ajc$tjp_155 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "lookupPrimaryGroup", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:java.lang.String:[B:java.lang.String", "context:primaryGroupId:userSid:identity", "java.lang.Exception", "java.lang.String"), 7350);
        ajc$tjp_156 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "resolveDN", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:[B:java.lang.String", "ctx:SIDBytes:identity", "branobex.connector.ConnectorException", "java.lang.String"), 7367);
        ajc$tjp_157 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "removeSpacesFromDNWithoutCaseChange", "branobex.connector.ADLDAPConnector", "java.lang.String", "strDN", "", "java.lang.String"), 7483);
        ajc$tjp_158 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populatePrimaryGroupMap", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "dn:sid", "", "void"), 7487);
        ajc$tjp_159 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "resolveObjectSID", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:java.lang.String:java.lang.String:[Ljava.lang.String;", "ctx:objectType:identity:returnedAtts", "branobex.connector.ConnectorException", "java.util.HashMap"), 7511);
        ajc$tjp_160 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "flattenAllGroups", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:java.lang.String", "ctx:identity", "java.lang.Exception", "java.util.List"), 7573);
        ajc$tjp_161 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getAttributesToRetrieve", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException", "java.util.List"), 7623);
        ajc$tjp_162 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getUserAttrFilterList", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7639);
        ajc$tjp_163 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getGroupAttrFilterList", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7653);
        ajc$tjp_164 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getConfigAttrFilterList", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7667);
        ajc$tjp_165 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "removeDefs", "branobex.connector.ADLDAPConnector", "java.util.List:java.util.List", "defs:attrNames", "", "java.util.List"), 7689);
        // A "[B" sits fourth in a five-entry list, matched to guidBytes. The array name ends with
        // no ';', unlike object arrays.
        ajc$tjp_166 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isObjectPresent", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:[B:javax.naming.ldap.LdapContext", "targetDN:matchingDN:searchfilter:guidBytes:existingContext", "java.lang.Exception", "boolean"), 7703);
        ajc$tjp_167 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIterateSearchFilterForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "objectDN:objectType", "", "java.util.Map"), 7827);
        ajc$tjp_168 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSharedMBIterator", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 7924);
        ajc$tjp_169 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSharedMbxAttributeInSchema", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 7939);
        ajc$tjp_170 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "preloadSharedMBForAccountAgg", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder:boolean:java.util.Map", "iqserviceRequestID:readCachedData:getObjAttributes", "", "void"), 7964);
        ajc$tjp_171 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "preloadSharedMBForAccountAgg", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder:boolean", "iqserviceRequestID:readCachedData", "", "void"), 7986);
        ajc$tjp_172 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUsersSharedMailboxes", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "ro", "", "java.util.List"), 7995);
        ajc$tjp_173 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "disposeCachedSharedMBStore", "branobex.connector.ADLDAPConnector", "java.lang.String", "iqserviceRequestId", "", "void"), 8030);
        ajc$tjp_174 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isRollbackCheckNeededOnError", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "boolean"), 8043);
        ajc$tjp_175 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isPartialSuccessForCreateAccount", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 8058);
        ajc$tjp_176 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "rollbackCreatedAccount", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "request", "", "boolean"), 8092);
        ajc$tjp_177 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "anyAttributeRequestFailed", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 8140);
        ajc$tjp_178 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateROWithSMBEntitlements", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String:branobex.object.ProvisioningPlan$AbstractRequest", "ro:objectType:req", "", "void"), 8160);
        ajc$tjp_179 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "anyFailuresInRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "boolean"), 8185);
        // The two connect overloads also differ in modifiers: protected with five parameters here
        // at 12403, public with none in ajc$tjp_182 at 12489. The recorded line jumps from 8185 to
        // 12403; lines need not be contiguous, only right for each member.
        ajc$tjp_180 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "connect", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.String:java.lang.String:java.lang.String", "domainContextMap:containerDN:server:user:password", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12403);
        ajc$tjp_181 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "shouldGetFullROInDeltaForSpecificAttributeChanges", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes", "attributes", "", "boolean"), 12472);
        // No parameters, yet the throws entry still holds ConnectorException. Empty fields and
        // filled fields are independent.
        ajc$tjp_182 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "connect", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12489);
        ajc$tjp_183 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getCommonConnectionSetting", "branobex.connector.ADLDAPConnector", "", "", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Hashtable"), 12529);
        // Four createContextForDN overloads: (String), (String, RPCService), (String, boolean),
        // (String, boolean, RPCService), at lines 12592, 12603, 12614 and 12627. Each descriptor
        // is identified by its type list alone.
        ajc$tjp_184 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String", "domainDN", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12592);
        ajc$tjp_185 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.connector.RPCService", "domainDN:rpcService", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12603);
        ajc$tjp_186 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:boolean", "domainDN:retryRequired", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12614);
        ajc$tjp_187 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:boolean:branobex.connector.RPCService", "domainDN:retryRequired:rpcService", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12627);
        ajc$tjp_188 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getKerberosSASLConnectionOptions", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.Map"), 12653);
        // Three createDomainCtxMapFromDomainSetting overloads: (boolean, String) here, (boolean,
        // String, RPCService) in ajc$tjp_190, and (boolean) in ajc$tjp_191. All three declare
        // GeneralException and ConnectorException in the same order.
        ajc$tjp_189 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createDomainCtxMapFromDomainSetting", "branobex.connector.ADLDAPConnector", "boolean:java.lang.String", "bRemoveSpaces:domainDN", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Map"), 12668);
        ajc$tjp_190 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createDomainCtxMapFromDomainSetting", "branobex.connector.ADLDAPConnector", "boolean:java.lang.String:branobex.connector.RPCService", "bRemoveSpaces:domainDN:rpcService", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Map"), 12691);
        ajc$tjp_191 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createDomainCtxMapFromDomainSetting", "branobex.connector.ADLDAPConnector", "boolean", "bRemoveSpaces", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Map"), 12743);
        ajc$tjp_192 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getHostFromContext", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext", "ldapContext", "", "java.lang.String"), 12753);
        ajc$tjp_193 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getContextForDN", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String", "domainContextMap:searchDN", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12762);
        ajc$tjp_194 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getConainerListForDN", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:java.lang.String:boolean", "schema:strDN:searchInContainers", "", "java.util.Map"), 12781);
        ajc$tjp_195 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "populateGroupMembershipOnlyDomains", "branobex.connector.ADLDAPConnector", "java.util.Set:java.util.List", "domainDNs:groupMembershipOnlyDNs", "", "void"), 12835);
        ajc$tjp_196 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "joinSameContainerFilter", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.String", "containerList:searchDN:iterateSearchFilter", "", "java.lang.String"), 12847);
        ajc$tjp_197 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "initiateRPCToDisposeShell", "branobex.connector.ADLDAPConnector", "", "", "", "void"), 12866);
        ajc$tjp_198 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "connectGC", "branobex.connector.ADLDAPConnector", "java.lang.String", "forestName", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12920);
        ajc$tjp_199 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildResourceObject", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes:branobex.object.Schema:javax.naming.ldap.LdapContext:java.lang.String:boolean", "ldapAttrs:schema:adminContext:identity:isBuildPartialRoConfigured", "javax.naming.NamingException:branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 12986);
        ajc$tjp_200 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initADApplicationConfig", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 13090);
        ajc$tjp_201 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initConnectorConfigForSASLCommunication", "branobex.connector.ADLDAPConnector", "boolean:java.lang.String", "useCache:authenticationString", "", "void"), 13114);
        ajc$tjp_202 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getADApplicationConfig", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.ADApplicationConfig"), 13162);
        ajc$tjp_203 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setADApplicationConfig", "branobex.connector.ADLDAPConnector", "branobex.connector.activedirectory.ADApplicationConfig", "_adConfig", "branobex.tools.GeneralException", "void"), 13166);
        ajc$tjp_204 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPhaseName", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "java.lang.String"), 13180);
        ajc$tjp_205 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "storeAgainstDomanName", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.Object", "domainDN:key:value", "", "void"), 13208);
        ajc$tjp_206 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getValueForDomainName", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "domainDN:key", "", "java.lang.Object"), 13237);
        // The parameter types include the primitive "long" and the library type
        // org.joda.time.DateTime. The Joda-Time class must be loadable from this class's loader
        // for the signature to name it.
        ajc$tjp_207 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "calculateAndStorePartitionTime", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.String:long:org.joda.time.DateTime:boolean", "forestStatsMap:searchDN:forestName:totalUsers:startTime:isPreloadingEnabled", "", "void"), 13254);
        ajc$tjp_208 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "dataAnalysis", "branobex.connector.ADLDAPConnector", "", "", "", "void"), 13279);
        ajc$tjp_209 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "printForestStatistics", "branobex.connector.ADLDAPConnector", "java.util.Map", "allForestStats", "", "void"), 13300);
        ajc$tjp_210 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "storeDataAnalysis", "branobex.connector.ADLDAPConnector", "java.util.Map", "allForestStats", "", "void"), 13312);
        ajc$tjp_211 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setNextRunPrelaodigStatus", "branobex.connector.ADLDAPConnector", "java.util.Map", "forestOldObject", "", "void"), 13383);
        ajc$tjp_212 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "mergeForestStats", "branobex.connector.ADLDAPConnector", "java.util.Map:branobex.connector.activedirectory.ADMembershipCache:java.util.List", "allforestStats:membershipStore:partitionNames", "", "void"), 13420);
        ajc$tjp_213 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDistinguishedName", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "identity:metaData", "branobex.connector.ConnectorException", "java.lang.String"), 13455);
        ajc$tjp_214 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDNFromRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:boolean", "req:removeAttrReq", "branobex.tools.GeneralException", "java.lang.String"), 13598);
        ajc$tjp_215 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "performSearch", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:javax.naming.Name:java.lang.String:javax.naming.directory.SearchControls", "context:name:filter:cons", "javax.naming.NamingException", "javax.naming.NamingEnumeration"), 13637);
        ajc$tjp_216 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildAttributesLDAPClass", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Schema:javax.naming.directory.Attributes", "identity:schema:attrs", "branobex.connector.ConnectorException", "branobex.object.Attributes"), 13647);
        ajc$tjp_217 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "escapeDN", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.String"), 13654);
        ajc$tjp_218 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateExistingSMBMembership", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:java.util.Map", "req:identity:rpcData", "", "void"), 13661);
        ajc$tjp_219 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "fetchExistingMembersofSMB", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List", "identity:attributesToFetch", "", "java.util.Map"), 13698);
        ajc$tjp_220 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDNAfterMoveRenameOperation", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse:java.lang.String", "rpcResponse:nativeId", "", "java.lang.String"), 13731);
        ajc$tjp_221 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getValueFromResponseAttributes", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse:java.lang.String", "rpcResponse:key", "", "java.lang.Object"), 13766);
        // "100a" is hex 0x100a = 4106, made of 0x1000 (ACC_SYNTHETIC), 0x8 (static) and 0x2
        // (private). Assignments here do not follow line order: this entry records 13752, while
        // ajc$tjp_221 just above records 13766. The field index is only a unique key, never a sort
        // key.
        ajc$tjp_222 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDNAfterMoveRenameOperation$310", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 13752);
        // "1002" is 0x1000 + 0x2 = 4098, private but not static. Unlike the "100a" entries, these
        // lambda bodies are instance methods, so the join point has a this object. Dropping or
        // adding the static bit on the method without changing the digit misreports it.
        ajc$tjp_223 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$fetchExistingMembersofSMB$309", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 13714);
        ajc$tjp_224 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$populateExistingSMBMembership$308", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attr", "", "boolean"), 13665);
        ajc$tjp_225 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDNFromRequest$307", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "logBuilder", "", "java.lang.Object"), 13627);
        ajc$tjp_226 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDNFromRequest$306", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13617);
        ajc$tjp_227 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDistinguishedName$305", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 13542);
        ajc$tjp_228 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$304", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "identity:loggingDistinguishedName", "", "java.lang.Object"), 13525);
        ajc$tjp_229 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$303", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13520);
        ajc$tjp_230 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$302", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "identity:loggingDistinguishedName", "", "java.lang.Object"), 13504);
        ajc$tjp_231 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$301", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13498);
        ajc$tjp_232 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$300", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 13496);
        ajc$tjp_233 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$299", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "identity:loggingDistinguishedName", "", "java.lang.Object"), 13477);
        ajc$tjp_234 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeDataAnalysis$298", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13375);
        ajc$tjp_235 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeDataAnalysis$297", "branobex.connector.ADLDAPConnector", "java.util.Map", "dataAnalysisObject", "", "java.lang.Object"), 13368);
        ajc$tjp_236 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeDataAnalysis$296", "branobex.connector.ADLDAPConnector", "java.lang.String", "forestName", "", "java.lang.Object"), 13355);
        ajc$tjp_237 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$printForestStatistics$295", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.connector.activedirectory.ForestStats:long", "forestName:forestStats:totalTimeInSeconds", "", "java.lang.Object"), 13304);
        ajc$tjp_238 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$dataAnalysis$294", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13284);
        ajc$tjp_239 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$calculateAndStorePartitionTime$293", "branobex.connector.ADLDAPConnector", "java.lang.String:long", "searchDN:diffInMillis", "", "java.lang.Object"), 13257);
        ajc$tjp_240 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initConnectorConfigForSASLCommunication$292", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13144);
        ajc$tjp_241 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$291", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 13082);
        ajc$tjp_242 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$290", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13018);
        ajc$tjp_243 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$289", "branobex.connector.ADLDAPConnector", "java.lang.Object", "oObjectGUID", "", "java.lang.Object"), 13014);
        ajc$tjp_244 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$288", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 12991);
        ajc$tjp_245 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$287", "branobex.connector.ADLDAPConnector", "branobex.tools.GeneralException", "e", "", "java.lang.Object"), 12978);
        ajc$tjp_246 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$286", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException", "e", "", "java.lang.Object"), 12974);
        ajc$tjp_247 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$285", "branobex.connector.ADLDAPConnector", "java.util.Hashtable:java.lang.String", "env:loggingForestAdmin", "", "java.lang.Object"), 12969);
        ajc$tjp_248 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$284", "branobex.connector.ADLDAPConnector", "long", "delay", "", "java.lang.Object"), 12964);
        ajc$tjp_249 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initiateRPCToDisposeShell$283", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12915);
        ajc$tjp_250 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initiateRPCToDisposeShell$282", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 12908);
        ajc$tjp_251 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initiateRPCToDisposeShell$281", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12874);
        ajc$tjp_252 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getConainerListForDN$280", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12824);
        ajc$tjp_253 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getConainerListForDN$279", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchDN", "", "java.lang.Object"), 12797);
        ajc$tjp_254 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getConainerListForDN$278", "branobex.connector.ADLDAPConnector", "java.lang.String", "strDN", "", "java.lang.Object"), 12785);
        ajc$tjp_255 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getContextForDN$277", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12770);
        ajc$tjp_256 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createDomainCtxMapFromDomainSetting$276", "branobex.connector.ADLDAPConnector", "java.lang.String", "dn", "", "java.lang.Object"), 12721);
        ajc$tjp_257 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createDomainCtxMapFromDomainSetting$275", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "dn:domainDN", "", "java.lang.Object"), 12703);
        ajc$tjp_258 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getCommonConnectionSetting$274", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12536);
        ajc$tjp_259 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$273", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12513);
        ajc$tjp_260 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$272", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12509);
        ajc$tjp_261 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$271", "branobex.connector.ADLDAPConnector", "java.util.Hashtable", "env", "", "java.lang.Object"), 12506);
        ajc$tjp_262 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$270", "branobex.connector.ADLDAPConnector", "long", "delay", "", "java.lang.Object"), 12502);
        ajc$tjp_263 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$269", "branobex.connector.ADLDAPConnector", "branobex.tools.GeneralException", "e", "", "java.lang.Object"), 12455);
        ajc$tjp_264 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$268", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException", "e", "", "java.lang.Object"), 12451);
        ajc$tjp_265 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$267", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingURL", "", "java.lang.Object"), 12446);
        // Lambda entries run from $266 here down to $0 at ajc$tjp_532, so the number after the
        // last '$' falls as the field index rises. Neither number depends on the other, and a new
        // entry only needs an unused field index.
        ajc$tjp_266 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$updateROWithSMBEntitlements$266", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 8179);
        ajc$tjp_267 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$anyAttributeRequestFailed$265", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 8153);
        ajc$tjp_268 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$anyAttributeRequestFailed$264", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attRes", "", "boolean"), 8146);
        ajc$tjp_269 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$anyAttributeRequestFailed$263", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attRes", "", "boolean"), 8145);
        ajc$tjp_270 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$rollbackCreatedAccount$262", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 8132);
        ajc$tjp_271 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$rollbackCreatedAccount$261", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "response", "", "java.lang.Object"), 8128);
        ajc$tjp_272 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$rollbackCreatedAccount$260", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 8123);
        ajc$tjp_273 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$disposeCachedSharedMBStore$259", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 8037);
        ajc$tjp_274 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$preloadSharedMBForAccountAgg$258", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7979);
        ajc$tjp_275 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$preloadSharedMBForAccountAgg$257", "branobex.connector.ADLDAPConnector", "java.lang.String", "errorMsg", "", "java.lang.Object"), 7977);
        ajc$tjp_276 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$preloadSharedMBForAccountAgg$256", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7972);
        ajc$tjp_277 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getSharedMBIterator$255", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7929);
        ajc$tjp_278 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$254", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 7813);
        ajc$tjp_279 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$253", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7799);
        ajc$tjp_280 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$252", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.Exception", "baseDN:loggingUrl:loggingFilter:e", "", "java.lang.Object"), 7778);
        ajc$tjp_281 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$251", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.String", "targetDN:baseDN:loggingUrl:loggingFilter", "", "java.lang.Object"), 7775);
        ajc$tjp_282 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$250", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7773);
        ajc$tjp_283 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$249", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException:java.lang.String:java.lang.String:java.lang.String", "namingExp:baseDN:loggingUrl:loggingFilter", "", "java.lang.Object"), 7751);
        ajc$tjp_284 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$248", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "targetDN:matchingDN:loggingFilter", "", "java.lang.Object"), 7744);
        ajc$tjp_285 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$flattenAllGroups$247", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException", "e", "", "java.lang.Object"), 7613);
        ajc$tjp_286 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$flattenAllGroups$246", "branobex.connector.ADLDAPConnector", "java.lang.String", "sidString", "", "java.lang.Object"), 7604);
        ajc$tjp_287 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$245", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7553);
        ajc$tjp_288 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$244", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 7544);
        ajc$tjp_289 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$243", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "strAtt:identity", "", "java.lang.Object"), 7535);
        ajc$tjp_290 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$242", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 7529);
        // ajc$tjp_455 and ajc$tjp_456 both record line 3203. A line number does not identify a
        // join point, and two descriptors may share one. Both are "100a" (private static) and take
        // branobex.object.Server; one returns String and the other boolean.
        ajc$tjp_291 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveDN$241", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "t", "", "java.lang.Object"), 7455);
        ajc$tjp_292 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveDN$240", "branobex.connector.ADLDAPConnector", "java.lang.String", "primaryGroupDN", "", "java.lang.Object"), 7386);
        ajc$tjp_293 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveDN$239", "branobex.connector.ADLDAPConnector", "java.util.Set", "primaryGroupDNSet", "", "java.lang.Object"), 7376);
        ajc$tjp_294 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$lookupPrimaryGroup$238", "branobex.connector.ADLDAPConnector", "java.lang.String", "primaryGroupDn", "", "java.lang.Object"), 7355);
        ajc$tjp_295 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$lookupPrimaryGroup$237", "branobex.connector.ADLDAPConnector", "[B", "barray", "", "java.lang.Object"), 7352);
        ajc$tjp_296 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$checkForMorePagesOrVirtualPages$236", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7326);
        ajc$tjp_297 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$preSearch$235", "branobex.connector.ADLDAPConnector", "java.util.List", "extendedLDAPControls", "", "java.lang.Object"), 7236);
        ajc$tjp_298 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$setAttrReqResult$234", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest", "setAttrResult:attrReq", "", "java.lang.Object"), 7102);
        ajc$tjp_299 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$setAttrReqResult$233", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attrReqResp", "", "java.lang.Object"), 7098);
        ajc$tjp_300 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isEqualAttrReq$232", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.ProvisioningPlan$AttributeRequest", "attrReqResp:attrReq", "", "java.lang.Object"), 7071);
        ajc$tjp_301 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isValidExpiryTime$231", "branobex.connector.ADLDAPConnector", "java.lang.String", "value", "", "java.lang.Object"), 7040);
        ajc$tjp_302 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateDateInRequest$230", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7023);
        ajc$tjp_303 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleAccountExpire$229", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6985);
        ajc$tjp_304 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$setSpecialAttstoAttrReq$228", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6953);
        ajc$tjp_305 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$227", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "groupGUID:loggingDN", "", "java.lang.Object"), 6910);
        ajc$tjp_306 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$226", "branobex.connector.ADLDAPConnector", "java.lang.String", "groupGUID", "", "java.lang.Object"), 6890);
        ajc$tjp_307 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$225", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "groupGUID:dn", "", "java.lang.Object"), 6884);
        ajc$tjp_308 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$224", "branobex.connector.ADLDAPConnector", "java.util.Map", "entitlementValueMap", "", "java.lang.Object"), 6858);
        ajc$tjp_309 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setAttributeLevelResult$223", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReqResp:attr", "", "boolean"), 6829);
        ajc$tjp_310 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setAttributeLevelResult$222", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReqResp:attr", "", "boolean"), 6818);
        ajc$tjp_311 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$updateExchangeAttribute$221", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeIdentity", "", "java.lang.Object"), 6752);
        ajc$tjp_312 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getExchangeAttributeRequests$220", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6728);
        ajc$tjp_313 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getExchangeAttributeRequests$219", "branobex.connector.ADLDAPConnector", "java.lang.String", "s", "", "boolean"), 6716);
        ajc$tjp_314 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$performRetryToUpdateExchAttributesIfNeeded$218", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6628);
        ajc$tjp_315 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$performRetryToUpdateExchAttributesIfNeeded$217", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6621);
        ajc$tjp_316 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$addIQServiceDefaultTimeoutIfRequired$216", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6560);
        ajc$tjp_317 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setResultForExternalMailAddress$215", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6553);
        ajc$tjp_318 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setResultForExternalMailAddress$214", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 6544);
        ajc$tjp_319 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setResultForExternalMailAddress$213", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 6540);
        ajc$tjp_320 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$212", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6501);
        ajc$tjp_321 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$211", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeIdentity", "", "java.lang.Object"), 6496);
        ajc$tjp_322 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$210", "branobex.connector.ADLDAPConnector", "java.util.Map", "groupDCs", "", "java.lang.Object"), 6447);
        // lambda$null$209 is its own descriptor. Its line 6452 sits between the neighbouring
        // lambda$handleObjectRequest$ entries at 6447 and 6444.
        ajc$tjp_323 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$209", "branobex.connector.ADLDAPConnector", "java.lang.String", "s", "", "boolean"), 6452);
        ajc$tjp_324 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$208", "branobex.connector.ADLDAPConnector", "java.util.Map", "groupDCs", "", "java.lang.Object"), 6444);
        ajc$tjp_325 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$207", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6438);
        ajc$tjp_326 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$206", "branobex.connector.ADLDAPConnector", "java.lang.String", "domainDN", "", "java.lang.Object"), 6417);
        ajc$tjp_327 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$205", "branobex.connector.ADLDAPConnector", "java.lang.String", "errorString", "", "java.lang.Object"), 6409);
        ajc$tjp_328 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$204", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "response", "", "java.lang.Object"), 6401);
        ajc$tjp_329 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$203", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6395);
        ajc$tjp_330 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$202", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "strBuilder", "", "java.lang.Object"), 6373);
        ajc$tjp_331 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$201", "branobex.connector.ADLDAPConnector", "java.lang.String", "reqXml", "", "java.lang.Object"), 6364);
        ajc$tjp_332 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$200", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6356);
        ajc$tjp_333 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$199", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6259);
        ajc$tjp_334 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$198", "branobex.connector.ADLDAPConnector", "java.lang.String", "error", "", "java.lang.Object"), 6235);
        ajc$tjp_335 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$197", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6093);
        ajc$tjp_336 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processResponse$196", "branobex.connector.ADLDAPConnector", "java.lang.String", "str", "", "java.lang.Object"), 5959);
        ajc$tjp_337 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processResponse$195", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 5954);
        ajc$tjp_338 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$validate$194", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeIdentityStr", "", "java.lang.Object"), 5920);
        ajc$tjp_339 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$checkIfValuePresentInMemberOf$193", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "attrReq:s", "", "boolean"), 5866);
        ajc$tjp_340 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provideStatusAtAttributeLevel$192", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 5836);
        ajc$tjp_341 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provideStatusAtAttributeLevel$191", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReq:attr", "", "boolean"), 5805);
        ajc$tjp_342 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provideStatusAtAttributeLevel$190", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5790);
        ajc$tjp_343 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$isMoveRenameSuccessful$189", "branobex.connector.ADLDAPConnector", "boolean", "moveRenameSuccessStatus", "", "java.lang.Object"), 5764);
        ajc$tjp_344 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$containsMoveRenameAttributeRequests$188", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5725);
        ajc$tjp_345 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$187", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5695);
        ajc$tjp_346 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$186", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5672);
        ajc$tjp_347 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$185", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 5647);
        ajc$tjp_348 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$184", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "req:distinguishedName", "", "java.lang.Object"), 5633);
        ajc$tjp_349 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$183", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5631);
        ajc$tjp_350 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provision$182", "branobex.connector.ADLDAPConnector", "java.util.List:branobex.object.ProvisioningPlan$AttributeRequest", "moveRenameAttrs:attrReq", "", "boolean"), 5618);
        // lambda$null$181 records 5619, one line after lambda$provision$182 at 5618. It takes an
        // AttributeRequest and a String and returns a primitive boolean.
        ajc$tjp_351 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$181", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReq:attr", "", "boolean"), 5619);
        ajc$tjp_352 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$180", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5612);
        ajc$tjp_353 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$179", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingIdentity", "", "java.lang.Object"), 5590);
        ajc$tjp_354 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$178", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5577);
        ajc$tjp_355 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$177", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingIdentity", "", "java.lang.Object"), 5568);
        ajc$tjp_356 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$176", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 5545);
        ajc$tjp_357 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provision$175", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.lang.Object"), 5541);
        ajc$tjp_358 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provision$174", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "req:updatedDistinguishedName", "", "java.lang.Object"), 5537);
        ajc$tjp_359 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$173", "branobex.connector.ADLDAPConnector", "java.lang.String", "usersInDN", "", "java.lang.Object"), 5512);
        ajc$tjp_360 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$172", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5504);
        ajc$tjp_361 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$171", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5482);
        ajc$tjp_362 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$170", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.lang.Object"), 5464);
        ajc$tjp_363 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$169", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5448);
        ajc$tjp_364 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$168", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5438);
        ajc$tjp_365 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$167", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5214);
        ajc$tjp_366 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$166", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5203);
        ajc$tjp_367 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$165", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5198);
        ajc$tjp_368 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$164", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5189);
        ajc$tjp_369 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$163", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5183);
        ajc$tjp_370 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$162", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5179);
        ajc$tjp_371 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$161", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5168);
        ajc$tjp_372 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDependencyData$160", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 5145);
        ajc$tjp_373 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testConnection$159", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "gcSkiplogBuilder", "", "java.lang.Object"), 5100);
        ajc$tjp_374 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testConnection$158", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5088);
        ajc$tjp_375 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testIQServiceConnection$157", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5044);
        ajc$tjp_376 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$156", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 5018);
        ajc$tjp_377 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$155", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "endLogBuilder", "", "java.lang.Object"), 5012);
        ajc$tjp_378 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testConfiguration$154", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 5000);
        ajc$tjp_379 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$153", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "startLogBuilder", "", "java.lang.Object"), 4989);
        ajc$tjp_380 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getLyncTerServiceAttr$152", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4872);
        ajc$tjp_381 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processUserAccessControls$151", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 4836);
        ajc$tjp_382 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$150", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4793);
        ajc$tjp_383 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$149", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4788);
        ajc$tjp_384 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$148", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4784);
        ajc$tjp_385 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$destroy$147", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4777);
        ajc$tjp_386 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$146", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:boolean:boolean:boolean", "aggregationType:phaseName:isTerminate:deltaAggregation:isPartitioned", "", "java.lang.Object"), 4752);
        ajc$tjp_387 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$145", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4751);
        ajc$tjp_388 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$144", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4667);
        ajc$tjp_389 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$143", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 4657);
        ajc$tjp_390 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$142", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4638);
        ajc$tjp_391 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$141", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4630);
        ajc$tjp_392 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$140", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4595);
        ajc$tjp_393 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$139", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.util.List", "logRO:objectClassesInRO", "", "java.lang.Object"), 4562);
        ajc$tjp_394 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getObject$138", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 4544);
        ajc$tjp_395 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$137", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingIdentity", "", "java.lang.Object"), 4542);
        ajc$tjp_396 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$136", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4525);
        ajc$tjp_397 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$135", "branobex.connector.ADLDAPConnector", "java.lang.String", "logDNString", "", "java.lang.Object"), 4503);
        ajc$tjp_398 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$134", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4448);
        ajc$tjp_399 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObject$133", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4414);
        ajc$tjp_400 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObject$132", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4368);
        ajc$tjp_401 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObject$131", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4354);
        ajc$tjp_402 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildDefaultFilterString$130", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingSearchString", "", "java.lang.Object"), 4160);
        ajc$tjp_403 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$129", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4066);
        ajc$tjp_404 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$128", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "appName:exchangeAttribute", "", "java.lang.Object"), 4059);
        ajc$tjp_405 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$127", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4057);
        ajc$tjp_406 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$126", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4050);
        ajc$tjp_407 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$125", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4039);
        ajc$tjp_408 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$124", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Application:java.lang.String", "appName:application:config", "", "void"), 4007);
        // These "100a" lambda entries record lines 4008 to 4034, all after
        // filterApplicationForEmptyConfigurations begins at 4003 (ajc$tjp_87), which is itself
        // "a", private static.
        ajc$tjp_409 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$123", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "config:appName", "", "java.lang.Object"), 4034);
        ajc$tjp_410 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$122", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "config:appName:attribute", "", "java.lang.Object"), 4027);
        ajc$tjp_411 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$121", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "config:appName", "", "java.lang.Object"), 4025);
        ajc$tjp_412 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$120", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "config:appName", "", "java.lang.Object"), 4018);
        ajc$tjp_413 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$119", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "attribute:appName", "", "java.lang.Object"), 4008);
        ajc$tjp_414 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createContextForAuthentication$118", "branobex.connector.ADLDAPConnector", "branobex.connector.ConnectorException", "ex", "", "java.lang.Object"), 3902);
        ajc$tjp_415 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createContextForAuthentication$117", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3900);
        ajc$tjp_416 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createContextForAuthentication$116", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3890);
        ajc$tjp_417 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createContextForAuthentication$115", "branobex.connector.ADLDAPConnector", "java.lang.String", "forestName", "", "java.lang.Object"), 3879);
        ajc$tjp_418 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isUserInScope$114", "branobex.connector.ADLDAPConnector", "java.lang.String", "str", "", "java.lang.Object"), 3853);
        ajc$tjp_419 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchInScopeUser$113", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3828);
        ajc$tjp_420 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchInScopeUser$112", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3811);
        ajc$tjp_421 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchInScopeUser$111", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:javax.naming.ServiceUnavailableException", "searchDN:loggingURL:ce", "", "java.lang.Object"), 3805);
        ajc$tjp_422 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$searchUserConcurrently$110", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3690);
        ajc$tjp_423 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$109", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3660);
        ajc$tjp_424 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$108", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingForest", "", "java.lang.Object"), 3648);
        ajc$tjp_425 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$107", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "loggingForest:userName:loggingFilter", "", "java.lang.Object"), 3641);
        ajc$tjp_426 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$106", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "loggingDN:userName:loggingFilter", "", "java.lang.Object"), 3631);
        ajc$tjp_427 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$105", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "userName:loggingDN:loggingFilter", "", "java.lang.Object"), 3623);
        ajc$tjp_428 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$104", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingFilter", "", "java.lang.Object"), 3608);
        ajc$tjp_429 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$103", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3558);
        ajc$tjp_430 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$102", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3543);
        ajc$tjp_431 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$101", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3541);
        ajc$tjp_432 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$100", "branobex.connector.ADLDAPConnector", "java.util.Map", "containerList", "", "java.lang.Object"), 3536);
        ajc$tjp_433 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getAuthenticationContainers$99", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3518);
        ajc$tjp_434 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getAuthenticationContainers$98", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3510);
        ajc$tjp_435 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getAuthenticationContainers$97", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3495);
        ajc$tjp_436 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$96", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3478);
        ajc$tjp_437 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$95", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3463);
        ajc$tjp_438 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$94", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3460);
        ajc$tjp_439 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$93", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3457);
        ajc$tjp_440 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$92", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3454);
        ajc$tjp_441 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$91", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3450);
        ajc$tjp_442 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$90", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3439);
        ajc$tjp_443 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$89", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3409);
        ajc$tjp_444 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$88", "branobex.connector.ADLDAPConnector", "java.lang.Object", "val", "", "java.lang.Object"), 3391);
        ajc$tjp_445 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$87", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3369);
        ajc$tjp_446 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$86", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3335);
        ajc$tjp_447 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$85", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3331);
        ajc$tjp_448 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildDeltaObject$84", "branobex.connector.ADLDAPConnector", "javax.naming.directory.SearchResult", "sr", "", "java.lang.Object"), 3283);
        ajc$tjp_449 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$83", "branobex.connector.ADLDAPConnector", "int", "partitionCount", "", "java.lang.Object"), 3268);
        ajc$tjp_450 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$82", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3265);
        ajc$tjp_451 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$81", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3260);
        // Three primitives, each written as its keyword. The names isDataAnalysisEnabled,
        // suggestedPartitionCount and cachePort keep the same order as "boolean:int:int".
        ajc$tjp_452 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$80", "branobex.connector.ADLDAPConnector", "boolean:int:int", "isDataAnalysisEnabled:suggestedPartitionCount:cachePort", "", "java.lang.Object"), 3220);
        ajc$tjp_453 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$79", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3217);
        ajc$tjp_454 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$78", "branobex.connector.ADLDAPConnector", "java.util.List", "activeServers", "", "java.lang.Object"), 3202);
        ajc$tjp_455 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$77", "branobex.connector.ADLDAPConnector", "branobex.object.Server", "s", "", "java.lang.String"), 3203);
        ajc$tjp_456 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$76", "branobex.connector.ADLDAPConnector", "branobex.object.Server", "s", "", "boolean"), 3203);
        ajc$tjp_457 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$75", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3191);
        ajc$tjp_458 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initializeDirSyncForDelta$74", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 3158);
        // A lambda can record the same line as its enclosing method: 3129 appears for both
        // ajc$tjp_73 and this entry. Kind and signature tell them apart, the line does not.
        ajc$tjp_459 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initializeDirSyncForDelta$73", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3129);
        // Like the entry above, this matches ajc$tjp_72 at line 3094. Both descriptors stay
        // distinct because the method names differ.
        ajc$tjp_460 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$readCookieFromCache$72", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3094);
        ajc$tjp_461 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isRetryRequired$71", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3047);
        ajc$tjp_462 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjects$70", "branobex.connector.ADLDAPConnector", "int:java.lang.String", "requestId:objectType", "", "java.lang.Object"), 3039);
        ajc$tjp_463 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$69", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3036);
        ajc$tjp_464 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$68", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3009);
        ajc$tjp_465 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$67", "branobex.connector.ADLDAPConnector", "boolean:java.util.Map:int:java.lang.String", "isDataAnalysisEnabled:options:cachePort:objectType", "", "java.lang.Object"), 2993);
        ajc$tjp_466 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$66", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2990);
        ajc$tjp_467 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$65", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2973);
        ajc$tjp_468 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$64", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2965);
        ajc$tjp_469 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$63", "branobex.connector.ADLDAPConnector", "java.util.Map", "cloudConfigOverrides", "", "java.lang.Object"), 2948);
        ajc$tjp_470 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjects$62", "branobex.connector.ADLDAPConnector", "int:java.util.Map", "requestId:options", "", "java.lang.Object"), 2938);
        ajc$tjp_471 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjects$61", "branobex.connector.ADLDAPConnector", "int:java.lang.String", "requestId:objectType", "", "java.lang.Object"), 2933);
        ajc$tjp_472 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGroupMembership$60", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2778);
        ajc$tjp_473 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGroupMembership$59", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2769);
        ajc$tjp_474 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDomainsWithinForest$58", "branobex.connector.ADLDAPConnector", "java.lang.String", "base", "", "java.lang.Object"), 2646);
        ajc$tjp_475 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDomainsWithinForest$57", "branobex.connector.ADLDAPConnector", "java.lang.String", "base", "", "java.lang.Object"), 2634);
        ajc$tjp_476 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGroupMembershipMultiForest$56", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2559);
        ajc$tjp_477 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectMultiForest$55", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2430);
        ajc$tjp_478 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectMultiForest$54", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2419);
        ajc$tjp_479 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGmsaAttrFromIQService$53", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2255);
        ajc$tjp_480 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGmsaAttrFromIQService$52", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2225);
        ajc$tjp_481 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processROForDNTypeAttrs$51", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2167);
        ajc$tjp_482 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processROForDNTypeAttrs$50", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2132);
        ajc$tjp_483 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDomainNetBIOSName$49", "branobex.connector.ADLDAPConnector", "branobex.connector.activedirectory.DomainConfig", "domainConfig", "", "java.lang.Object"), 2104);
        ajc$tjp_484 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$48", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.Exception", "obj:ex", "", "java.lang.Object"), 1982);
        ajc$tjp_485 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$47", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "identity:e", "", "java.lang.Object"), 1958);
        ajc$tjp_486 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$46", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1843);
        ajc$tjp_487 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$45", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.Exception", "obj:ex", "", "java.lang.Object"), 1834);
        ajc$tjp_488 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$44", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "obj", "", "java.lang.Object"), 1823);
        ajc$tjp_489 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$43", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "obj", "", "java.lang.Object"), 1819);
        ajc$tjp_490 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$42", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1757);
        ajc$tjp_491 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$41", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1753);
        ajc$tjp_492 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$40", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1741);
        ajc$tjp_493 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$39", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1714);
        ajc$tjp_494 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$38", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1513);
        ajc$tjp_495 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$37", "branobex.connector.ADLDAPConnector", "java.lang.String", "partitionContext", "", "java.lang.Object"), 1511);
        ajc$tjp_496 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$36", "branobex.connector.ADLDAPConnector", "branobex.tools.GeneralException", "e", "", "java.lang.Object"), 1505);
        ajc$tjp_497 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$35", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1500);
        ajc$tjp_498 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$34", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1492);
        ajc$tjp_499 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$33", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1438);
        ajc$tjp_500 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$32", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1432);
        ajc$tjp_501 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjectsSingleForest$31", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1425);
        ajc$tjp_502 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$30", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1418);
        ajc$tjp_503 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$29", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1414);
        ajc$tjp_504 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$28", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1403);
        ajc$tjp_505 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$27", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "java.lang.Object"), 1376);
        ajc$tjp_506 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$26", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1343);
        ajc$tjp_507 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$25", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchFilter", "", "java.lang.Object"), 1339);
        ajc$tjp_508 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$24", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1330);
        ajc$tjp_509 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$23", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchFilter", "", "java.lang.Object"), 1325);
        ajc$tjp_510 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$22", "branobex.connector.ADLDAPConnector", "java.lang.Object", "appUniqueSearchDN", "", "java.lang.Object"), 1324);
        ajc$tjp_511 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$21", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1308);
        ajc$tjp_512 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$20", "branobex.connector.ADLDAPConnector", "java.lang.Object", "appUniqueSearchDN", "", "java.lang.Object"), 1299);
        ajc$tjp_513 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$19", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchFilter", "", "java.lang.Object"), 1291);
        ajc$tjp_514 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDeltaIteratorPartitions$18", "branobex.connector.ADLDAPConnector", "java.lang.String", "objectType", "", "java.lang.Object"), 1154);
        ajc$tjp_515 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitionsMultiForest$17", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1119);
        ajc$tjp_516 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createAutoPartitions$16", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1064);
        ajc$tjp_517 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getPostAggregationPhase$15", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1009);
        ajc$tjp_518 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildPartitionObject$14", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingMapFilterStr", "", "java.lang.Object"), 967);
        ajc$tjp_519 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildPartitionObject$13", "branobex.connector.ADLDAPConnector", "java.lang.String", "dn", "", "java.lang.Object"), 929);
        ajc$tjp_520 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createIteratorPartitions$12", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 915);
        ajc$tjp_521 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createIteratorPartitions$11", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 907);
        ajc$tjp_522 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createIteratorPartitions$10", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 900);
        ajc$tjp_523 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitionsSingleForest$9", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 864);
        ajc$tjp_524 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitionsSingleForest$8", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 786);
        ajc$tjp_525 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$7", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "exp", "", "java.lang.Object"), 778);
        ajc$tjp_526 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$6", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 775);
        ajc$tjp_527 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$5", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 772);
        ajc$tjp_528 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$4", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 766);
        ajc$tjp_529 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processGUIDAttributes$3", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "gUIDAttr:e", "", "java.lang.Object"), 700);
        ajc$tjp_530 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processSIDAttributes$2", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "sIDAttr:e", "", "java.lang.Object"), 670);
        ajc$tjp_531 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processCurrentBinaryAttributes$1", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "binaryAttr:e", "", "java.lang.Object"), 642);
        // lambda$storeApplication$0 records 446, two lines after storeApplication itself at 444
        // (ajc$tjp_9).
        ajc$tjp_532 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeApplication$0", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 446);
        // Kind "staticinitialization" takes an initializer signature, which holds only modifiers
        // and declaring type. "8" is 0x8, static. Its line 109 comes before the constructor's 172.
        // This is the last assignment in the method, yet static initialization is the earliest
        // join point the class reaches. So the method has to finish before that join point is
        // advised, or advice there would be handed a null static part.
        ajc$tjp_533 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.ADLDAPConnector"), 109);
    }
}
