package branobex.connector;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Each ajc$tjp_N field holds one AspectJ JoinPoint.StaticPart for this class, so advice can read a
 * join point's kind, signature and source location without it being rebuilt on each call.
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
    /**
     * These static parts are shared by all instances, stay null until ajc$preClinit assigns them,
     * and are not reassigned anywhere in this class afterwards.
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

    // Builds the AspectJ join point descriptors for this class's constructors, methods and lambdas
    private static void ajc$preClinit() {
        // The file name and class passed here go into every static part this factory builds: the
        // name appears in each SourceLocation, and the class supplies the loader the type names in
        // the signature strings are resolved through.
        Factory factory = new Factory("O365SharepointOnlineConnector.java", O365SharepointOnlineConnector.class);
        // Signature strings are colon-separated and positional: parameter types and parameter
        // names line up index by index, declared exceptions follow, and an empty string means
        // none; the trailing int is the source position stored in the static part's
        // SourceLocation.
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.Application", "application", ""), 69);
        // "2" is Modifier.PRIVATE; the empty strings mean getHttpAdapter takes no parameters and
        // declares no exceptions, so only the return type name is given.
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getHttpAdapter", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "", "branobex.connector.ApacheHttpWrapperAdapter"), 103);
        // Assignments run in string order of the field suffix (1, 10, 100, 101, ...), not numeric
        // order; this has no effect because each statement writes its own field and none reads
        // another.
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getPartitionName", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:java.lang.String", "type:currentPartition:filter", "", "java.lang.String"), 366);
        // Modifier strings are parsed as hexadecimal java.lang.reflect.Modifier flags: "100a" is
        // 0x1000 | 0x8 | 0x2, that is synthetic, static and private, the flags every lambda
        // descriptor here carries except two.
        ajc$tjp_100 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$13",
                "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.connector.ConnectorException", "objectType:e", "", "java.lang.Object"), 445);
        // The method name string must match the lambda method's name exactly, because it is what
        // advice reports as the signature name for this join point.
        ajc$tjp_101 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$12",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "roDisplayName", "",
                "java.lang.Object"), 442);
        ajc$tjp_102 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$11",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String:java.lang.String",
                "objectType:userIdentity", "", "java.lang.Object"), 437);
        ajc$tjp_103 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$10",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "objectType", "",
                "java.lang.Object"), 407);
        ajc$tjp_104 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getIteratorPartitions$9",
                "branobex.connector.O365SharepointOnlineConnector", "java.util.List", "partitions", "",
                "java.lang.Object"), 348);
        ajc$tjp_105 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getIteratorPartitions$8",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 328);
        // A lambda that receives an exception lists that type among its parameters (Exception e
        // here); the declared-exceptions slot stays empty.
        ajc$tjp_106 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$generateAccessToken$7",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                267);
        ajc$tjp_107 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$testConfiguration$6",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 253);
        ajc$tjp_108 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$testConfiguration$5",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 250);
        ajc$tjp_109 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$isRetryableErrorMessage$4",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "message", "",
                "java.lang.Object"), 200);
        // iterateObjects is overloaded; this descriptor and ajc$tjp_14 are told apart only by
        // their parameter lists, Partition here and String:Filter:Map there.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.Partition", "partition", "branobex.connector.ConnectorException",
                "branobex.tools.CloseableIterator"), 380);
        ajc$tjp_110 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$3",
                "branobex.connector.O365SharepointOnlineConnector", "branobex.tools.GeneralException", "ge", "",
                "java.lang.Object"), 176);
        ajc$tjp_111 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$2",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 170);
        ajc$tjp_112 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$1",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "grantType", "",
                "java.lang.Object"), 121);
        ajc$tjp_113 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$0",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 115);
        // The static initializer is described with makeInitializerSig and "8" (Modifier.STATIC)
        // under the "staticinitialization" kind, so it has no parameters, exceptions or return
        // type to list.
        ajc$tjp_114 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.O365SharepointOnlineConnector"), 79);
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getObject", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options",
                "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 407);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createThreadPool", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "identity", "java.lang.Exception", "branobex.object.ResourceObject"), 460);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options",
                "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 513);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getAllSites", "branobex.connector.O365SharepointOnlineConnector", "", "",
                "branobex.connector.ConnectorException", "java.util.Set"), 550);
        // Several declared exceptions are joined by a colon in one string, here ConnectorException
        // then IOException; an empty exceptions string means the method declares none.
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getUsers", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:int:java.lang.String:java.lang.String",
                "siteCollectionUrl:pageSize:endRow:identity:partitionFilter",
                "branobex.connector.ConnectorException:java.io.IOException", "java.util.List"), 610);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "processReadRequest", "branobex.connector.O365SharepointOnlineConnector",
                "java.net.URL", "url", "java.io.IOException:branobex.connector.ConnectorException", "java.util.Map"),
                709);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "closeHttpClient", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "", "void"), 762);
        // "9" is 0x8 | 0x1, public static, the same flags as isRetryableErrorMessage at ajc$tjp_3.
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "isRetryableErrorCode", "branobex.connector.O365SharepointOnlineConnector",
                "int", "responseCode", "", "boolean"), 773);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "initialise", "branobex.connector.O365SharepointOnlineConnector", "", "",
                "branobex.connector.ConnectorException", "void"), 115);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getRetryInterval", "branobex.connector.O365SharepointOnlineConnector",
                "int:java.lang.String", "retryCount:retryAfter", "", "int"), 785);
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "populateUserMap", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.Object:java.lang.String", "user:url", "branobex.connector.SchemaNotDefinedException",
                "java.util.Map"), 805);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "provision", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan", "plan",
                "branobex.connector.ConnectorException:branobex.tools.GeneralException",
                "branobex.object.ProvisioningResult"), 883);
        // Nested types use the binary name with $ (ProvisioningPlan$AbstractRequest), the form a
        // class loader accepts; a dotted name would not resolve to the nested class.
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getSchema", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "branobex.object.Schema"), 1033);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "callIQService", "branobex.connector.O365SharepointOnlineConnector",
                "java.util.Map:java.lang.String", "Data:ruleType", "java.lang.Exception",
                "branobex.object.RpcResponse"), 1049);
        // Capitalised method and parameter names such as IncludeRules and Data are kept exactly as
        // declared, since the name strings are reported as given.
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "IncludeRules", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.Map", "operation:Data", "java.lang.Exception", "void"), 1056);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "EncodePasswords", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "java.lang.Exception", "java.util.Map"), 1094);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getExceptionMessage", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.Exception", "expObj", "", "java.lang.String"), 1110);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "create", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List", "req:attrRequests",
                "branobex.connector.ConnectorException", "branobex.object.ProvisioningResult"), 1129);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateAccount", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.List", "nativeIdentifier:items", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 1191);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "isRetryableErrorMessage",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "errorMessage", "", "boolean"),
                190);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "listOfSitesFromGroupId",
                "branobex.connector.O365SharepointOnlineConnector", "java.util.List", "reqGroups", "", "void"), 1292);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getAccountJSONObject", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$Operation", "nativeIdentifier:op", "",
                "java.util.Map"), 1317);
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "GetGrpRestAPIUrl", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$Operation", "groupUrl:op", "java.lang.Exception",
                "java.lang.String"), 1336);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createGroup", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List", "request:attrRequests", "",
                "branobex.object.ProvisioningResult"), 1371);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateGroup", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.List", "nativeIdentity:attrRequests", "",
                "branobex.object.ProvisioningResult"), 1441);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteGroup", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "branobex.object.ProvisioningResult"),
                1497);
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getGroupJsonObject", "branobex.connector.O365SharepointOnlineConnector",
                "java.util.List", "attrRequests", "", "java.util.Map"), 1550);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "addRemoveAzureADGroups",
                "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$AttributeRequest", "groupUrl:req", "", "void"),
                1604);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getRequestedAzureGroupMap",
                "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$AttributeRequest", "groupUrl:req", "",
                "java.util.Map"), 1684);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "finalConsolidatedUser", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.Set", "loginName:iterators", "", "branobex.object.ResourceObject"), 1755);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getConnectorRetryableErrors",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.util.List"), 216);
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getAllGroups", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:int", "siteUrl:pageSize:end", "branobex.connector.ConnectorException",
                "java.util.List"), 2274);
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createGroupResourceObject",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Object", "object",
                "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 2449);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "handleSpecialValueAtt", "branobex.connector.O365SharepointOnlineConnector",
                "java.util.Map", "finalGroup", "", "void"), 2519);
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getURLEncoded", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "url", "java.io.UnsupportedEncodingException", "java.lang.String"), 2660);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getURLEncoded$69",
                "branobex.connector.O365SharepointOnlineConnector", "java.io.UnsupportedEncodingException", "e", "",
                "java.lang.Object"), 2665);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$handleSpecialValueAtt$68",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                2566);
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroupResourceObject$67",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "roDisplayName", "",
                "java.lang.Object"), 2504);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroupResourceObject$66",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 2449);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllGroups$65",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                2318);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllGroups$64",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "siteUrlForGroup", "",
                "java.lang.Object"), 2275);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "listCleanUp", "branobex.connector.O365SharepointOnlineConnector", "", "",
                "", "void"), 228);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$finalConsolidatedUser$63",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "loginName", "",
                "java.lang.Object"), 1755);
        ajc$tjp_51 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getRequestedAzureGroupMap$62",
                "branobex.connector.O365SharepointOnlineConnector", "branobex.connector.ConnectorException", "e", "",
                "java.lang.Object"), 1715);
        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addRemoveAzureADGroups$61",
                "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String:java.lang.Exception",
                "req:group:e", "", "java.lang.Object"), 1661);
        ajc$tjp_53 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addRemoveAzureADGroups$60",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "groupLoginName", "",
                "java.lang.Object"), 1639);
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addRemoveAzureADGroups$59",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 1633);
        ajc$tjp_55 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteGroup$58",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1534);
        ajc$tjp_56 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteGroup$57",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1524);
        ajc$tjp_57 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteGroup$56",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "conUrl", "", "java.lang.Object"),
                1513);
        ajc$tjp_58 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateGroup$55",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1484);
        ajc$tjp_59 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateGroup$54",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1474);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConfiguration", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "branobex.connector.ConnectorException", "void"), 243);
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateGroup$53",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "conUrl", "", "java.lang.Object"),
                1463);
        ajc$tjp_61 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroup$52",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1427);
        ajc$tjp_62 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroup$51",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1420);
        ajc$tjp_63 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroup$50",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "conUrl", "", "java.lang.Object"),
                1400);
        ajc$tjp_64 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateAccount$49",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "lstItem", "",
                "java.lang.Object"), 1215);
        ajc$tjp_65 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateAccount$48",
                "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AttributeRequest", "item", "", "java.lang.Object"), 1205);
        ajc$tjp_66 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$47", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "message", "", "java.lang.Object"), 1172);
        ajc$tjp_67 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$46", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "", "java.lang.Object"), 1167);
        ajc$tjp_68 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$45", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "", "java.lang.Object"), 1164);
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$44", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "objectMapData", "", "java.lang.Object"), 1162);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "generateAccessToken", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "branobex.connector.ConnectorException", "void"), 264);
        ajc$tjp_70 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$43", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "userID", "", "java.lang.Object"), 1149);
        ajc$tjp_71 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$42",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 1024);
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$41",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 1019);
        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$40",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Throwable", "t", "", "java.lang.Object"),
                1006);
        ajc$tjp_74 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$39",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 978);
        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$38",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 965);
        ajc$tjp_76 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$37",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 957);
        ajc$tjp_77 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$36",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 952);
        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$35",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 946);
        ajc$tjp_79 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$34",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 925);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "", "java.util.List"), 279);
        ajc$tjp_80 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$33",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "nativeIdentity", "",
                "java.lang.Object"), 918);
        ajc$tjp_81 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$32",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 891);
        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$31",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "planToXml", "",
                "java.lang.Object"), 889);
        // This lambda's return type is given as void rather than Object, and it takes three
        // parameters; the strings must stay in step with that method's actual signature for the
        // reported signature to be correct.
        ajc$tjp_83 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$populateUserMap$30",
                "branobex.connector.O365SharepointOnlineConnector", "java.util.List:java.util.Map:java.lang.Object",
                "groupInfo:userFinalMap:group", "", "void"), 825);
        ajc$tjp_84 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$populateUserMap$29",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 805);
        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getRetryInterval$28",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "logMsg", "",
                "java.lang.Object"), 790);
        ajc$tjp_86 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$27",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                750);
        ajc$tjp_87 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$26",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "url", "", "java.lang.Object"),
                742);
        ajc$tjp_88 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$25",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 734);
        // The int parameter is named by its primitive type name, int, with no class to load;
        // object parameters use fully qualified names.
        ajc$tjp_89 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$24",
                "branobex.connector.O365SharepointOnlineConnector", "int", "lastRetryCount", "", "java.lang.Object"),
                728);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getIteratorPartitions", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:branobex.object.Filter:java.util.Map",
                "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException",
                "java.util.List"), 301);
        ajc$tjp_90 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getUsers$23", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.Exception", "e", "", "java.lang.Object"), 696);
        ajc$tjp_91 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getUsers$22", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int", "siteUrlForGetUser:pageSize", "", "java.lang.Object"), 611);
        ajc$tjp_92 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllSites$21",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.SecurityException", "ex", "",
                "java.lang.Object"), 590);
        // "1002" is 0x1000 | 0x2, synthetic and private without static, so this lambda runs as an
        // instance method and its execution join point has a this object, unlike the "100a"
        // lambdas.
        ajc$tjp_93 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$getAllSites$20",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 584);
        ajc$tjp_94 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllSites$19",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                567);
        ajc$tjp_95 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllSites$18",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 550);
        ajc$tjp_96 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$iterateObjects$17",
                "branobex.connector.O365SharepointOnlineConnector", "branobex.connector.ConnectorException", "e", "",
                "java.lang.Object"), 534);
        ajc$tjp_97 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$iterateObjects$16",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "objectType", "",
                "java.lang.Object"), 513);
        ajc$tjp_98 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createThreadPool$15",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                491);
        ajc$tjp_99 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$createThreadPool$14",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 475);
    }
}
