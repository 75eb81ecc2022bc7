package branobex.connector.azuread.services;

import connector.common.JsonUtil;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan;

public class AzureSPNWriteService {
    /**
     * One static descriptor per advised join point. Each stays null until ajc$preClinit assigns
     * it, so nothing may read these fields before that method has run.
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

    // Builds the static join point descriptors used by the woven aspects.
    private static void ajc$preClinit() {
        // Every descriptor below is built from this one factory. It ties each join point to this
        // source file name and to AzureSPNWriteService.class, so renaming the class or file means
        // changing these two arguments as well.
        Factory factory = new Factory("AzureSPNWriteService.java", AzureSPNWriteService.class);
        // makeSJP takes the join point kind, a signature and a position. makeMethodSig takes, in
        // order: modifiers as a hex string, method name, declaring type, colon-separated parameter
        // types, colon-separated parameter names, declared exception types and return type. "1" is
        // the public modifier bit.
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setEndpointBaseURL",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "endpointBaseURL", "",
                "void"), 96);
        // Empty parameter type and name strings describe a method with no arguments. They must
        // stay empty, not hold blanks, so that the parameter count comes out as zero.
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getEndpointBaseURL",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.String"), 100);
        // "2" is the private modifier bit. The two colon-separated type entries line up one-to-one
        // with the two names, httpRequestExecutor and paramData. Adding a parameter to only one of
        // the lists leaves the signature inconsistent.
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fulfilSPNUpdateAll",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:java.util.Map",
                "httpRequestExecutor:paramData", "", "void"), 592);
        // "100a" is hex 0x1000 + 0x8 + 0x2, that is synthetic + static + private, as
        // java.lang.reflect.Modifier numbers them. Lambda bodies that do not use the instance are
        // described this way.
        ajc$tjp_100 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$42",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 761);
        // The "$41" suffix is part of the method name. The descriptor matches only if the name
        // here is exactly the name of the method it describes.
        ajc$tjp_101 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$41",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeID", "",
                "java.lang.Object"), 753);
        ajc$tjp_102 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$40",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeID", "",
                "java.lang.Object"), 749);
        // A lambda used as a filter predicate over attribute requests gets an AttributeRequest
        // parameter and a boolean return type.
        ajc$tjp_103 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$39",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attrRequest", "", "boolean"), 737);
        ajc$tjp_104 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$38",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 729);
        ajc$tjp_105 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$37",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 725);
        ajc$tjp_106 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$isCreateTemplateAppRequest$36",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 709);
        ajc$tjp_107 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$isCreateOnlySPNRequest$35",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 696);
        // A lambda's values from the enclosing method show up as ordinary parameters, here
        // propertyName and errorMsg. That is why a no-argument lambda can still have a two-entry
        // parameter list.
        ajc$tjp_108 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$executeRequestWithSPNDetails$34",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "propertyName:errorMsg", "", "java.lang.Object"), 650);
        ajc$tjp_109 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$executeRequestWithSPNDetails$33",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpRequest", "request", "", "java.lang.Object"), 641);
        // Assignments here are independent of each other. The apparent order sorts the suffixes as
        // text (0, 1, 10, 100, 101, ...), so reordering them changes nothing, but each field must
        // still get exactly one descriptor.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fulfilSPNUpdate",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:java.util.Map:java.lang.String:java.lang.String",
                "httpRequestExecutor:paramData:operation:propertyName", "", "void"), 603);
        // Several lambdas of one method, here executeRequestWithSPNDetails, may report the same
        // position as the method itself. They are told apart only by name.
        ajc$tjp_110 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$executeRequestWithSPNDetails$32",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 630);
        ajc$tjp_111 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$fulfilSPNUpdate$31",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "operation:propertyName", "", "java.lang.Object"), 605);
        ajc$tjp_112 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$30",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "name", "",
                "java.lang.Object"), 546);
        // The nested type is written with '$' (AzureSPNWriteService$SPNProvisioningDetails), the
        // binary-name form. The dotted source form would not name the same type.
        ajc$tjp_113 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$29",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails", "provDetail", "",
                "void"), 529);
        // This lambda takes one SPNProvisioningDetails and returns void. It is a consumer, unlike
        // the Object-returning supplier lambdas around it.
        ajc$tjp_114 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$28",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails", "provDetail", "",
                "void"), 499);
        ajc$tjp_115 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$27",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "name", "",
                "java.lang.Object"), 494);
        ajc$tjp_116 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$26",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "name", "",
                "java.lang.Object"), 467);
        ajc$tjp_117 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$25",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 459);
        ajc$tjp_118 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$24",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 449);
        ajc$tjp_119 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$23",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 439);
        // "java.lang.Exception" in the exceptions slot records the declared throws clause. The
        // lambdas of this method have an empty slot because they declare nothing.
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "executeRequestWithSPNDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails:java.lang.String:java.lang.String",
                "httpRequestExecutor:provDetail:propertyName:operation", "java.lang.Exception", "void"), 630);
        ajc$tjp_120 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$22",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 432);
        ajc$tjp_121 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$21",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 425);
        ajc$tjp_122 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$20",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 418);
        ajc$tjp_123 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$19",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 411);
        ajc$tjp_124 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$18",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 404);
        ajc$tjp_125 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$17",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 372);
        ajc$tjp_126 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateResourceObjectWithSecrets$16",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 341);
        ajc$tjp_127 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateResourceObjectWithSecrets$15",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 337);
        ajc$tjp_128 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateResourceObjectWithSecrets$14",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 313);
        ajc$tjp_129 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$buildROWithMinimalDetails$13",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeId", "",
                "java.lang.Object"), 303);
        // createSPN is public ("1"), takes three parameters and declares Exception. Its
        // ProvisioningResult return type has to be spelled with the full package name.
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createSPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                672);
        // The nested class ProvisioningPlan.AttributeRequest appears as
        // ProvisioningPlan$AttributeRequest in every descriptor. The '$' form is required wherever
        // a nested type is named.
        ajc$tjp_130 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$buildROWithMinimalDetails$12",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attrRequest", "", "boolean"), 290);
        ajc$tjp_131 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$buildROWithMinimalDetails$11",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeId", "",
                "java.lang.Object"), 283);
        ajc$tjp_132 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$10",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "objectId", "",
                "java.lang.Object"), 261);
        ajc$tjp_133 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$9",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeId", "",
                "java.lang.Object"), 248);
        ajc$tjp_134 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$8",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 238);
        ajc$tjp_135 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$7",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 225);
        ajc$tjp_136 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$6",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 212);
        ajc$tjp_137 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$5",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 206);
        ajc$tjp_138 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$4",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 199);
        ajc$tjp_139 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$3",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 173);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isCreateOnlySPNRequest",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.List", "attrRequests", "",
                "boolean"), 693);
        ajc$tjp_140 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$2",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 167);
        ajc$tjp_141 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$1",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 162);
        ajc$tjp_142 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$0",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 154);
        // The "staticinitialization" kind describes the class initializer rather than a method.
        // "8" is the static modifier bit, and the signature carries only the declaring type.
        ajc$tjp_143 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.azuread.services.AzureSPNWriteService"), 34);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isCreateTemplateAppRequest",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.List", "attrRequests", "",
                "boolean"), 706);
        // "4" is the protected modifier bit. createOnlySPN, createTemplateAppAndSPN and
        // getTemplateIdFromName share it, while most helpers are private ("2").
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "createOnlySPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                722);
        // Four parameters are listed, so the type and name lists must each hold four
        // colon-separated entries in the same order. Here that order is Map, String, Map and
        // HttpRequestExecutor for servicePrincipalMap, appId, createSPNResponse and
        // httpRequestExecutor.
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchAppObjectIdInMap",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.lang.String:java.util.Map:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "servicePrincipalMap:appId:createSPNResponse:httpRequestExecutor", "java.lang.Exception", "void"), 793);
        // The return type is the raw java.util.Optional. Generic arguments never appear in these
        // signatures, as the raw java.util.List and java.util.Map show throughout.
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIfAttributeRequestPresent",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.util.List",
                "attributeToCheck:attrRequests", "", "java.util.Optional"), 808);
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "createTemplateAppAndSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                823);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getVersion", "branobex.connector.azuread.services.AzureSPNWriteService",
                "", "", "", "java.lang.String"), 104);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getTemplateIdFromName",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.ProvisioningPlan$AttributeRequest:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:templateNameRequest:httpRequestExecutor", "java.lang.Exception", "java.lang.String"), 856);
        // The declared exception here is branobex.connector.ConnectorException, a narrower type
        // than the java.lang.Exception of the creation methods. Each entry has to match its own
        // method's throws clause.
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkForInvalidResponse",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse:branobex.object.ProvisioningPlan$AbstractRequest",
                "response:req", "branobex.connector.ConnectorException", "void"), 895);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchTemplateObjectFromResponse",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse:branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String",
                "response:req:templateName", "branobex.connector.ConnectorException", "java.util.Map"), 914);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createApplicationFromTemplate",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:templateId:httpRequestExecutor", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 943);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "configureSAMLForApp",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "responseMap:attrRequests:httpRequestExecutor", "", "void"), 1014);
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "configureBasicSAMLURLs",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "applicationId:samlURLRequests:httpRequestExecutor", "java.lang.Exception", "void"), 1056);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareSAMLRequestBody",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "redirectURI:identifierURI", "", "java.util.Map"), 1097);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "formNativeIdForTemplateApp",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.Map", "responseMap", "",
                "java.lang.String"), 1120);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createCustomAppAndSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                1137);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "executeCreateSPNEndpoint",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:appId:httpRequestExecutor", "java.lang.Exception", "java.util.Map"), 1197);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setVersion", "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String", "version", "", "void"), 108);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createApplication",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.Map:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:jsonReqObject:httpRequestExecutor", "java.lang.Exception", "java.util.Map"), 1220);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCurrentAppOrSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:java.lang.String", "executor:endpoint",
                "", "java.util.Map"), 1251);
        // "a" is hex 0x8 + 0x2, static + private. failAttributeRequest, putWithoutOverride and the
        // collection helpers are described as private static methods.
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "failAttributeRequest",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "item:message", "", "void"),
                1262);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareOwnerDetailsToRemove",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AttributeRequest",
                "spnId:spnOwnersToRemove:item", "", "java.util.List"), 1271);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "findOwnerId", "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String", "val", "", "java.lang.String"), 1286);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareOwnerDetailsToAdd",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AttributeRequest",
                "spnId:spnOwnersToAdd:item", "", "java.util.List"), 1297);
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updatePasswordProvisioningDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String",
                "spnId:spnPasswordCredentialsList:item:spnPasswordUrl", "", "java.util.List"), 1316);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchValueFromJSONString",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "key:source", "", "java.lang.Object"), 1337);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "populateProvisioningDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails:branobex.object.ProvisioningPlan$AttributeRequest",
                "currentSPNProperties:spnBasicProvisioningDetails:item", "branobex.connector.ConnectorException",
                "void"), 1350);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "putWithoutOverride",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.lang.String:java.lang.Object", "dataMap:key:value", "", "void"), 1381);
        // "constructor-execution" uses makeConstructorSig, which has no name and no return type
        // slot. The two parameters are the AzureADConnector instance and the ConfigurationDetails.
        ajc$tjp_4 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.AzureADConnector:branobex.connector.azuread.ConfigurationDetails",
                "connectorInstance:configDetails", ""), 33);
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "calculateDeltaForMVFields",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.Object:java.util.List",
                "item:itemValue:currentValue", "", "java.util.List"), 1406);
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "calculateNewValue",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.Object:java.util.List:java.lang.String:java.lang.String",
                "itemValue:currentValue:operation:equalityKey", "", "java.util.List"), 1429);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "removeItemFromCurrentValue",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.Object:java.util.List:java.lang.String", "itemValue:currentValue:equalityKey", "", "void"),
                1447);
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "removeFromCollection",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.List:java.util.Map:java.lang.String", "currentValue:entry:equalityKey", "", "java.util.List"),
                1466);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "addToCollection",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.List:java.util.Map:java.lang.String", "currentValue:entry:equalityKey", "", "java.util.List"),
                1480);
        // addItemToCurrentValue is overloaded. The three-parameter form here and the two-parameter
        // form below get separate descriptors that differ only in their parameter lists.
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "addItemToCurrentValue",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.Object:java.util.List:java.lang.String", "itemValue:currentValue:equalityKey", "", "void"),
                1501);
        // This is the two-argument overload of addItemToCurrentValue, without equalityKey. It must
        // not share a field with the three-argument one.
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "addItemToCurrentValue",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.Object:java.util.List",
                "itemValue:currentValue", "", "void"), 1514);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "convertJSONStringToObject",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.Object", "itemValue", "",
                "java.lang.Object"), 1521);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "convertToObject",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "val", "",
                "java.lang.Object"), 1535);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteSPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "abstractRequest:nativeIdentifier:httpRequestExecutor", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 1555);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateSPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AbstractRequest:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "objectId:items:abstractRequest:httpRequestExecutor", "", "branobex.object.ProvisioningResult"), 149);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "shouldRetainApp",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest", "abstractRequest", "", "boolean"), 1598);
        ajc$tjp_51 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteServicePrincipal",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "abstractRequest:spnId:httpRequestExecutor", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 1623);
        // The boolean parameter "status" is spelled as the primitive type name "boolean", not
        // java.lang.Boolean.
        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "enableDisableSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:branobex.object.ProvisioningPlan$AbstractRequest:branobex.connector.microsoft.rest.service.HttpRequestExecutor:boolean",
                "nativeIdentifier:req:httpRequestExecutor:status", "branobex.connector.ConnectorException",
                "branobex.object.ProvisioningResult"), 1652);
        ajc$tjp_53 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$89",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1683);
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$88",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 1677);
        ajc$tjp_55 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$87",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1672);
        ajc$tjp_56 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$86",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 1659);
        ajc$tjp_57 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$85",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1653);
        ajc$tjp_58 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteServicePrincipal$84",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 1637);
        ajc$tjp_59 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteServicePrincipal$83",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1632);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildROWithMinimalDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:java.util.List",
                "abstractRequest:nativeId:items", "", "branobex.object.ResourceObject"), 279);
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$82",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1584);
        ajc$tjp_61 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$81",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeIdentifier", "",
                "java.lang.Object"), 1582);
        ajc$tjp_62 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$80",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1577);
        ajc$tjp_63 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$79",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1572);
        ajc$tjp_64 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$78",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1568);
        // A three-parameter lambda returning void, taking (result, key, value). Its parameter
        // names must line up with Map, Object and Object.
        ajc$tjp_65 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addToCollection$77",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.lang.Object:java.lang.Object", "result:key:value", "", "void"), 1490);
        // The caught exception reaches this lambda as an ordinary parameter named ex. The lambda
        // declares no exception of its own, so its exceptions slot stays empty.
        ajc$tjp_66 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getCurrentAppOrSPN$76",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.Exception",
                "endpoint:ex", "", "java.lang.Object"), 1253);
        ajc$tjp_67 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplication$75",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1238);
        ajc$tjp_68 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplication$74",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1231);
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplication$73",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1228);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateResourceObjectWithSecrets",
                "branobex.connector.azuread.services.AzureSPNWriteService", "branobex.object.ResourceObject",
                "resourceObject", "", "void"), 313);
        ajc$tjp_70 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$72",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1179);
        ajc$tjp_71 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$71",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.Map", "createAppResponse", "",
                "java.lang.Object"), 1173);
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$70",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attrRequest", "", "boolean"), 1166);
        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$69",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeID", "",
                "java.lang.Object"), 1163);
        ajc$tjp_74 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$68",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1148);
        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$67",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1142);
        ajc$tjp_76 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureBasicSAMLURLs$66",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest",
                "result:attributeRequest", "", "void"), 1083);
        ajc$tjp_77 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureBasicSAMLURLs$65",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1081);
        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureSAMLForApp$64",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1043);
        ajc$tjp_79 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureSAMLForApp$63",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 1037);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "shouldPerformGet",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest", "abstractRequest", "", "boolean"), 356);
        ajc$tjp_80 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureSAMLForApp$62",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1031);
        ajc$tjp_81 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$61",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 997);
        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$60",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 990);
        ajc$tjp_83 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$59",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 985);
        ajc$tjp_84 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$58",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 976);
        // "1002" is hex 0x1000 + 0x2, synthetic + private without the static bit. Unlike its
        // "100a" neighbours, this lambda body runs on the instance.
        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$createApplicationFromTemplate$57",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 973);
        ajc$tjp_86 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$56",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 965);
        ajc$tjp_87 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$55",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 952);
        ajc$tjp_88 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$fetchTemplateObjectFromResponse$54",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "templateName", "",
                "java.lang.Object"), 923);
        ajc$tjp_89 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$fetchTemplateObjectFromResponse$53",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "templateName", "",
                "java.lang.Object"), 918);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareParamDataForSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.List:java.lang.String:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "items:spnId:appId:executor", "branobex.connector.ConnectorException", "java.util.Map"), 372);
        ajc$tjp_90 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$checkForInvalidResponse$52",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 897);
        ajc$tjp_91 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getTemplateIdFromName$51",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "templateName", "",
                "java.lang.Object"), 879);
        ajc$tjp_92 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getTemplateIdFromName$50",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 858);
        ajc$tjp_93 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createTemplateAppAndSPN$49",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 833);
        ajc$tjp_94 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createTemplateAppAndSPN$48",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 828);
        ajc$tjp_95 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$checkIfAttributeRequestPresent$47",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:branobex.object.ProvisioningPlan$AttributeRequest", "attributeToCheck:attrRequest",
                "", "boolean"), 809);
        // The createOnlySPN lambdas run from "$37" to "$46" and are spread over several fields.
        // Each number appears once, so each lambda gets exactly one descriptor.
        ajc$tjp_96 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$46",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 775);
        // A two-parameter void lambda taking (ProvisioningResult, AttributeRequest). It is a
        // bi-consumer, which is why it has no Object return like the supplier lambdas.
        ajc$tjp_97 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$45",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest",
                "attrResult:attributeRequest", "", "void"), 772);
        ajc$tjp_98 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$44",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 770);
        ajc$tjp_99 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$43",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest",
                "attrResult:attributeRequest", "", "void"), 763);
    }

    /**
     * Holds one pending request to the service: its HTTP method, URL, body and the attribute
     * requests it serves. It is an inner, non-static class, so every instance keeps a reference to
     * its enclosing AzureSPNWriteService.
     */
    private class SPNProvisioningDetails {
        /**
         * Body as prepared JSON text. When non-empty it takes precedence over payloadAsMap in
         * getPayload.
         */
        String jsonPayload = null;
        String httpMethod = null;
        String url = null;
        /**
         * Starts as an empty map rather than null, so callers can put entries without a null
         * check. It is a raw Map, so key and value types are not checked.
         */
        Map payloadAsMap = new HashMap<>();
        /**
         * A single details object can serve several attribute requests. The constructor always
         * adds the first one, so the list is never empty after construction.
         */
        List<ProvisioningPlan.AttributeRequest> requests = new ArrayList<>();

        /**
         * Stays null until setProvisioningResponse is called. Readers must handle null when no
         * response has been recorded yet.
         */
        Map<String, Object> provisioningResponse = null;

        /**
         * Null unless set through setSecretUpdateType. Nothing in this class reads or checks it
         * beyond the getter.
         */
        String secretUpdateType = null;

        /**
         * The request passed in is added as given, so a null req becomes a null entry in requests.
         * The payload fields are left for the caller to fill.
         */
        SPNProvisioningDetails(String httpMethod, String url, ProvisioningPlan.AttributeRequest req) {
            this.url = url;
            this.httpMethod = httpMethod;
            requests.add(req);
        }

        public Map<String, Object> getProvisioningResponse() {
            return provisioningResponse;
        }

        public void setProvisioningResponse(Map<String, Object> provisioningResponse) {
            this.provisioningResponse = provisioningResponse;
        }

        public String getSecretUpdateType() {
            return secretUpdateType;
        }

        public void setSecretUpdateType(String secretUpdateType) {
            this.secretUpdateType = secretUpdateType;
        }

        /**
         * Picks the body to send. Non-empty jsonPayload wins; otherwise a non-empty payloadAsMap
         * is converted to JSON; otherwise null. Example: jsonPayload null and payloadAsMap {"a":
         * 1} gives the JSON text of that map. Setting both means the map is ignored.
         */
        String getPayload() {
            if (Util.isNotNullOrEmpty(jsonPayload)) {
                return jsonPayload;
            }
            // The map is turned into text each time this method is called. Changes to payloadAsMap
            // made after an earlier call show up in the next result.
            if (!Util.isEmpty(payloadAsMap)) {
                return JsonUtil.toJson(payloadAsMap);

            }
            // Null, not an empty string, signals "no body". Callers must be ready for null when
            // neither jsonPayload nor payloadAsMap has content.
            return null;
        }
    }

}
