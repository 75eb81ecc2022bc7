package branobex.connector;

import org.aspectj.lang.JoinPoint$StaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * Each ajc$tjp_ field holds one static join point descriptor that AspectJ advice receives. They
 * are static, so every connector instance shares them and they are built once per class.
 */
public class AzureADConnector extends AbstractIQserviceConnector {
    /**
     * The suffixes sort as text, so tjp_10 follows tjp_1. A field's number, not its position, ties
     * it to the join point it describes.
     */
    private static JoinPoint$StaticPart ajc$tjp_0;
    private static JoinPoint$StaticPart ajc$tjp_1;
    private static JoinPoint$StaticPart ajc$tjp_10;
    private static JoinPoint$StaticPart ajc$tjp_11;
    private static JoinPoint$StaticPart ajc$tjp_12;
    private static JoinPoint$StaticPart ajc$tjp_13;
    private static JoinPoint$StaticPart ajc$tjp_14;
    private static JoinPoint$StaticPart ajc$tjp_15;
    private static JoinPoint$StaticPart ajc$tjp_16;
    private static JoinPoint$StaticPart ajc$tjp_17;
    private static JoinPoint$StaticPart ajc$tjp_18;
    private static JoinPoint$StaticPart ajc$tjp_19;
    private static JoinPoint$StaticPart ajc$tjp_2;
    private static JoinPoint$StaticPart ajc$tjp_20;
    private static JoinPoint$StaticPart ajc$tjp_21;
    private static JoinPoint$StaticPart ajc$tjp_22;
    private static JoinPoint$StaticPart ajc$tjp_23;
    private static JoinPoint$StaticPart ajc$tjp_24;
    private static JoinPoint$StaticPart ajc$tjp_25;
    private static JoinPoint$StaticPart ajc$tjp_26;
    private static JoinPoint$StaticPart ajc$tjp_27;
    private static JoinPoint$StaticPart ajc$tjp_28;
    private static JoinPoint$StaticPart ajc$tjp_29;
    private static JoinPoint$StaticPart ajc$tjp_3;
    private static JoinPoint$StaticPart ajc$tjp_30;
    private static JoinPoint$StaticPart ajc$tjp_31;
    private static JoinPoint$StaticPart ajc$tjp_32;
    private static JoinPoint$StaticPart ajc$tjp_33;
    private static JoinPoint$StaticPart ajc$tjp_34;
    private static JoinPoint$StaticPart ajc$tjp_35;
    private static JoinPoint$StaticPart ajc$tjp_36;
    private static JoinPoint$StaticPart ajc$tjp_37;
    private static JoinPoint$StaticPart ajc$tjp_38;
    private static JoinPoint$StaticPart ajc$tjp_39;
    private static JoinPoint$StaticPart ajc$tjp_4;
    private static JoinPoint$StaticPart ajc$tjp_40;
    private static JoinPoint$StaticPart ajc$tjp_41;
    private static JoinPoint$StaticPart ajc$tjp_42;
    private static JoinPoint$StaticPart ajc$tjp_43;
    private static JoinPoint$StaticPart ajc$tjp_44;
    private static JoinPoint$StaticPart ajc$tjp_45;
    private static JoinPoint$StaticPart ajc$tjp_46;
    private static JoinPoint$StaticPart ajc$tjp_47;
    private static JoinPoint$StaticPart ajc$tjp_48;
    private static JoinPoint$StaticPart ajc$tjp_49;
    private static JoinPoint$StaticPart ajc$tjp_5;
    private static JoinPoint$StaticPart ajc$tjp_50;
    private static JoinPoint$StaticPart ajc$tjp_51;
    private static JoinPoint$StaticPart ajc$tjp_52;
    private static JoinPoint$StaticPart ajc$tjp_53;
    private static JoinPoint$StaticPart ajc$tjp_54;
    private static JoinPoint$StaticPart ajc$tjp_55;
    private static JoinPoint$StaticPart ajc$tjp_56;
    private static JoinPoint$StaticPart ajc$tjp_57;
    private static JoinPoint$StaticPart ajc$tjp_6;
    private static JoinPoint$StaticPart ajc$tjp_7;
    private static JoinPoint$StaticPart ajc$tjp_8;
    private static JoinPoint$StaticPart ajc$tjp_9;

    /**
     * Iterator over ResourceObject results. Its own ajc$tjp_ fields are separate from the outer
     * class's fields of the same names, so the two sets of numbers never refer to each other.
     */
    public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
        /**
         * These fields are assigned only in ajc$preClinit below. They stay null until it has run,
         * so advice that reads them must not run before then.
         */
        private static JoinPoint$StaticPart ajc$tjp_0;
        private static JoinPoint$StaticPart ajc$tjp_1;
        private static JoinPoint$StaticPart ajc$tjp_10;
        private static JoinPoint$StaticPart ajc$tjp_11;
        private static JoinPoint$StaticPart ajc$tjp_12;
        private static JoinPoint$StaticPart ajc$tjp_13;
        private static JoinPoint$StaticPart ajc$tjp_14;
        private static JoinPoint$StaticPart ajc$tjp_15;
        private static JoinPoint$StaticPart ajc$tjp_16;
        private static JoinPoint$StaticPart ajc$tjp_17;
        private static JoinPoint$StaticPart ajc$tjp_2;
        private static JoinPoint$StaticPart ajc$tjp_3;
        private static JoinPoint$StaticPart ajc$tjp_4;
        private static JoinPoint$StaticPart ajc$tjp_5;
        private static JoinPoint$StaticPart ajc$tjp_6;
        private static JoinPoint$StaticPart ajc$tjp_7;
        private static JoinPoint$StaticPart ajc$tjp_8;
        private static JoinPoint$StaticPart ajc$tjp_9;

        /**
         * Builds every descriptor for this class in one pass. Each makeSJP call pairs a join point
         * kind ("constructor-execution", "method-execution" or "staticinitialization") with a
         * signature and a trailing int. The same int may appear twice, as with saveAndReset and
         * its lambda.
         */
        private static void ajc$preClinit() {
            // The Factory takes the file name and DeltaSyncIterator.class. The type names in the
            // strings below are resolved through that class's loader, so each name must be
            // loadable from there.
            Factory factory = new Factory("AzureADConnector.java", DeltaSyncIterator.class);
            // The constructor signature lists the enclosing AzureADConnector as its first
            // parameter, named this$0, before schema. An inner class constructor receives its
            // outer instance that way. The parameter type and name lists are colon-separated and
            // must stay the same length.
            ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.AzureADConnector$DeltaSyncIterator", "branobex.connector.AzureADConnector:branobex.object.Schema", "this$0:schema", ""), 10987);
            // Method signature strings are modifiers, name, declaring type, parameter types,
            // parameter names, exception types and return type. Modifiers are hex Modifier flags,
            // and "1" is public. If a method is renamed or its parameters change, the matching
            // string here must change too. Otherwise advice is handed a signature that no longer
            // matches the method.
            ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPartitionedAggregation", "branobex.connector.AzureADConnector$DeltaSyncIterator", "boolean", "isPartitionedAgg", "", "void"), 11021);
            ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "next", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11525);
            ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "void"), 11635);
            // "100a" is 0x1000 + 0x8 + 0x2: synthetic, static and private. The lambda bodies
            // marked this way do not use the iterator instance.
            ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$44", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11620);
            // "1002" is synthetic and private without static. These lambda bodies are instance
            // methods, so they can reach iterator state.
            ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$next$43", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11615);
            ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$42", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11601);
            // Each lambda$<method>$<n> entry describes a lambda body declared inside the named
            // method. The parameter listed, such as objectID or logMsg, is the value that body
            // takes as its argument.
            ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$41", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11585);
            ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$next$40", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11583);
            ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$39", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11582);
            ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$38", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11572);
            ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$37", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11564);
            // An empty string in the parameter or exception slot means the method has none. Here
            // hasNext takes no arguments and declares no checked exceptions.
            ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "hasNext", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "boolean"), 11030);
            ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$36", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11561);
            ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$35", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11555);
            ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$34", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11546);
            ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$33", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11532);
            ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$invokeDeltaQuery$32", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11515);
            ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$invokeDeltaQuery$31", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11512);
            ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$30", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "message", "", "java.lang.Object"), 11508);
            ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$29", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11503);
            ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$28", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11499);
            ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$27", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11498);
            ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "saveAndReset", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "void"), 11090);
            ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$26", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "interceptionDataType", "", "java.lang.Object"), 11453);
            ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$25", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11450);
            ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$24", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11437);
            ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$23", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11433);
            ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$22", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11420);
            ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$21", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11416);
            ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$20", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaCookieLink", "", "java.lang.Object"), 11386);
            ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$collectDeltaDataUsingAzureADGraphAPI$19", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11382);
            ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$18", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.StringBuilder", "urlBuilder", "", "java.lang.Object"), 11369);
            ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$populateUserIdFromMembersDelta$17", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11341);
            // "2" is private. performDeltaSearch declares ConnectorException, so its exception
            // slot names that type.
            ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "performDeltaSearch", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "branobex.connector.ConnectorException", "void"), 11111);
            ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$populateUserIdFromMembersDelta$16", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11327);
            // The parameter name is recorded exactly as declared, spelling included. Advice that
            // looks up parameter names sees this string.
            ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$15", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "recievedObjectType", "", "java.lang.Object"), 11286);
            ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$14", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11272);
            ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$13", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11268);
            ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$12", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11257);
            ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$11", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11253);
            ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$10", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaCookieLink", "", "java.lang.Object"), 11223);
            ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$collectDeltaDataUsingMSGraph$9", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11207);
            ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$performDeltaSearch$8", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11134);
            ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$performDeltaSearch$7", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11118);
            ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "populateCache", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "branobex.connector.ConnectorException", "void"), 11147);
            ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$saveAndReset$6", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11090);
            ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$hasNext$5", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11077);
            ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$hasNext$4", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11062);
            ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$hasNext$3", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11061);
            ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$hasNext$2", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11060);
            ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$hasNext$1", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11055);
            ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$hasNext$0", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11038);
            // The join point for this class's own static initialization. Modifier "8" is static,
            // and the trailing value is 0 rather than a value like the method entries carry.
            ajc$tjp_57 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.AzureADConnector$DeltaSyncIterator"), 0);
            // Several checked exceptions are joined with a colon. Here both ConnectorException and
            // IOException are listed, in declaration order.
            ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDeltaDataUsingMSGraph", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaToken", "branobex.connector.ConnectorException:java.io.IOException", "void"), 11169);
            // The parameter type is recorded as java.lang.Object. Advice reading the signature
            // cannot tell the runtime type of membersDeltaData from it.
            ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateUserIdFromMembersDelta", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.Object", "membersDeltaData", "", "void"), 11319);
            ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDeltaDataUsingAzureADGraphAPI", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaLink", "branobex.connector.ConnectorException:java.io.IOException", "void"), 11352);
            // invokeDeltaQuery and collectDeltaDataUsingAzureADGraphAPI both take a String named
            // deltaLink. Only the method name separates their signatures, so a rename must keep
            // the two names distinct.
            ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "invokeDeltaQuery", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaLink", "branobex.connector.ConnectorException", "void"), 11470);
        }
    }
}
