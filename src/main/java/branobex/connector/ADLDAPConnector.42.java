package branobex.connector;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ADLDAPConnector extends LDAPConnector {
    /**
     * One static join point descriptor per index for ADLDAPConnector itself. They are distinct
     * from the same-named fields in ADUSNIterator, so an index here and an index there refer to
     * different members.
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

    /**
     * Iterator over ResourceObject, built from an ADLDAPConnector, a Schema, a Filter and an
     * options Map, as its constructor descriptor records. getDeltaObject turns one SearchResult
     * into a ResourceObject. Its ajc$tjp fields are separate from the outer class's fields of the
     * same names, which they hide inside this class.
     */
    public class ADUSNIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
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

        /**
         * Builds the static join point descriptors for the members of this iterator.
         */
        private static void ajc$preClinit() {
            // Each ajc$tjp field stays null until this method assigns it. The factory stamps every
            // descriptor with this file name and with ADUSNIterator as the owning class, so these
            // descriptors report against the iterator, not the outer connector.
            Factory factory = new Factory("ADLDAPConnector.java", ADUSNIterator.class);
            // The last makeSJP argument is the source line reported for the join point. The
            // constructor lists the enclosing ADLDAPConnector first as this$0 because
            // ADUSNIterator is an inner, non-static class and needs an outer instance. The
            // declaring type uses the $ form that Class.getName returns for nested classes.
            ajc$tjp_0 = factory.makeSJP("constructor-execution",
                    factory.makeConstructorSig("1", "branobex.connector.ADLDAPConnector$ADUSNIterator",
                    "branobex.connector.ADLDAPConnector:branobex.object.Schema:branobex.object.Filter:java.util.Map",
                    "this$0:schema:filter:ops", ""), 12128);
            // The modifier argument is read as hexadecimal: "1" is public, "4" is protected, and
            // "1002" is 0x1000 | 0x2, meaning private plus synthetic. Every lambda$ entry below
            // uses "1002".
            ajc$tjp_1 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "init", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "",
                    "branobex.connector.ConnectorException", "void"), 12149);
            // Field indices follow the text order of their numbers, so tjp_10 through tjp_19 are
            // assigned between tjp_1 and tjp_2. An index says nothing about where its member sits
            // in the class, so find a member here by its signature rather than by counting.
            ajc$tjp_10 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$29",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "rootDN", "",
                    "java.lang.Object"), 12370);
            // Parameter types and parameter names are colon-separated lists that pair up by
            // position, so "java.lang.String:java.lang.String" goes with "rootDN:changeNumber".
            // Changing one list without the other misnames the parameters in the descriptor. An
            // empty string means no parameters or no declared exceptions.
            ajc$tjp_11 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$28",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:java.lang.String",
                    "rootDN:changeNumber", "", "java.lang.Object"), 12367);
            ajc$tjp_12 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$27",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "branobex.object.Schema", "schema", "",
                    "java.lang.Object"), 12347);
            ajc$tjp_13 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$26",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12345);
            ajc$tjp_14 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$25",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12337);
            ajc$tjp_15 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getHighestChangeNumber$24",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "domainName", "",
                    "java.lang.Object"), 12324);
            ajc$tjp_16 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getHighestChangeNumber$23",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:java.lang.String",
                    "domainName:changeNumber", "", "java.lang.Object"), 12321);
            ajc$tjp_17 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getHighestChangeNumber$22",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "domainName", "",
                    "java.lang.Object"), 12318);
            ajc$tjp_18 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$hasNext$21",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12304);
            ajc$tjp_19 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$hasNext$20",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12301);
            // getDeltaObject is protected ("4"), unlike the public iterator members init, hasNext,
            // next and close, which use "1".
            ajc$tjp_2 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("4", "getDeltaObject", "branobex.connector.ADLDAPConnector$ADUSNIterator",
                    "javax.naming.directory.SearchResult", "sr", "", "branobex.object.ResourceObject"), 12162);
            ajc$tjp_20 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$19",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.Exception", "e", "",
                    "java.lang.Object"), 12293);
            ajc$tjp_21 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$18",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12288);
            // uSNChanged is recorded as an int parameter, while the change numbers in the
            // saveLastChangeNumber and getHighestChangeNumber lambdas are recorded as String.
            ajc$tjp_22 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$17",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "int", "uSNChanged", "", "java.lang.Object"),
                    12284);
            ajc$tjp_23 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$16",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12280);
            ajc$tjp_24 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$15",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12277);
            ajc$tjp_25 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$14",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12271);
            ajc$tjp_26 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$13",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:java.lang.Exception",
                    "targetDN:e", "", "java.lang.Object"), 12267);
            ajc$tjp_27 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$12",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12263);
            ajc$tjp_28 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$11",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "loggingSObjectGUID", "",
                    "java.lang.Object"), 12249);
            ajc$tjp_29 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$10",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12235);
            ajc$tjp_3 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "hasNext", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "",
                    "", "boolean"), 12299);
            ajc$tjp_30 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$9",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:int", "targetDN:uSNChanged",
                    "", "java.lang.Object"), 12227);
            ajc$tjp_31 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$8",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12218);
            ajc$tjp_32 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$7",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "loggingSObjectGUID", "",
                    "java.lang.Object"), 12216);
            ajc$tjp_33 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$6",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "loggingSObjectGUID", "",
                    "java.lang.Object"), 12211);
            ajc$tjp_34 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$5",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12208);
            ajc$tjp_35 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$4",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.Exception", "e", "",
                    "java.lang.Object"), 12202);
            ajc$tjp_36 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$3",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12199);
            ajc$tjp_37 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$2",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12183);
            ajc$tjp_38 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$1",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "javax.naming.directory.SearchResult", "sr",
                    "", "java.lang.Object"), 12166);
            ajc$tjp_39 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$init$0", "branobex.connector.ADLDAPConnector$ADUSNIterator",
                    "", "", "", "java.lang.Object"), 12156);
            // getHighestChangeNumber is the only member here that declares two exceptions,
            // GeneralException and ConnectorException, written colon-separated like the
            // parameters. It is recorded as returning a HashMap.
            ajc$tjp_4 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "getHighestChangeNumber",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "",
                    "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.HashMap"),
                    12312);
            // Static initialization carries modifier "8", which is static, and line 0 because it
            // is not tied to a single source line.
            ajc$tjp_40 = factory.makeSJP("staticinitialization",
                    factory.makeInitializerSig("8", "branobex.connector.ADLDAPConnector$ADUSNIterator"), 0);
            // saveLastChangeNumber takes the Schema and returns void. Its lambdas, tjp_8 through
            // tjp_14, take rootDN, changeNumber, schema or an Exception, and they are indexed out
            // of source-line order.
            ajc$tjp_5 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "saveLastChangeNumber",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "branobex.object.Schema", "schema", "",
                    "void"), 12332);
            ajc$tjp_6 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "next", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "",
                    "java.lang.Object"), 12387);
            ajc$tjp_7 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "close", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "",
                    "void"), 12391);
            ajc$tjp_8 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$31",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.Exception", "e", "",
                    "java.lang.Object"), 12382);
            ajc$tjp_9 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$30",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12380);
        }
    }
}
