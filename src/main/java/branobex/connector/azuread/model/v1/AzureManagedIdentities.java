package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

/**
 * The AzureManagedIdentities class maps Azure's ManagedIdentities, represented as JSON, to Java.
 */
public class AzureManagedIdentities {

    /**
     * Gson fills this field from the JSON key "nextLink", not from the Java field name. When a
     * response has no such key, the field stays null, which is how the last page shows itself.
     */
    @SerializedName("nextLink")
    private String nextPageLink;
    /**
     * Gson turns each element of the "value" array into an AzureManagedIdentity. If the key is
     * absent, this stays null rather than becoming an empty list.
     */
    @SerializedName("value")
    private List<AzureManagedIdentity> managedIdentities;

    /**
     * Gson neither reads nor writes this field because it is static and transient. One tracing
     * aspect instance serves every object of this class.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_0;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_1;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_2;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_3;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_4;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_5;

    static {
        // ajc$preClinit must run first, because initLogger below receives ajc$tjp_5, which only
        // that method assigns. The aspect instance must also be stored before localAspectOf is
        // called, since that accessor just returns the field.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.AzureManagedIdentities");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_5);
    }

    // Looked up by name by the per-type tracing aspect.
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("AzureManagedIdentities.java", AzureManagedIdentities.class);
        // Each static part holds the traced signature as plain strings, so renaming a method
        // leaves the old name in traces until these strings are edited too. The modifier strings
        // are flags in java.lang.reflect.Modifier form, where "1" means public and "8" means
        // static.
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.AzureManagedIdentities", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getNextPageLink", "branobex.connector.azuread.model.v1.AzureManagedIdentities", "", "", "", "java.lang.String"), 18);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNextPageLink", "branobex.connector.azuread.model.v1.AzureManagedIdentities", "java.lang.String", "nextPageLink", "", "void"), 22);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAzureManagedIdentities", "branobex.connector.azuread.model.v1.AzureManagedIdentities", "", "", "", "java.util.List"), 26);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAzureManagedIdentities", "branobex.connector.azuread.model.v1.AzureManagedIdentities", "java.util.List", "managedIdentities", "", "void"), 30);
        ajc$tjp_5 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.AzureManagedIdentities"), 0);
    }

    // Default constructor; only its entry and exit are traced.
    public AzureManagedIdentities() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentities.ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, ex);
            throw ex;
        }
    }

    /**
     * The getter for the next page link member used, if present, to get the following page of results.
     * @return A reference to a string containing the URL of the next page of records, if any.
     */
    public String getNextPageLink() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentities.ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            java.lang.String result = nextPageLink;
            // The tracer gets the same reference the caller receives, and it gets it before the
            // return.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            // The exception is traced and then rethrown unchanged, so callers still see the
            // original. Catching Throwable compiles only because the body throws no checked
            // exception, so any checked exception added here would need to be declared.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * The setter for the next page link member used, if present, to get the following page of results.
     * @param nextPageLink A reference to a string containing the URL of the next page of records, if any.
     */
    public void setNextPageLink(String nextPageLink) {
        // The incoming link is stored in the join point as an argument, so entry tracing sees the
        // new value before it is assigned.
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentities.ajc$tjp_2, this, this, nextPageLink);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.nextPageLink = nextPageLink;
            // A void setter reports null as its result on exit.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * The getter for the AzureManagedIdentity member, which is a list of AzureManagedIdentity objects.
     * @return A reference to a List<AzureManagedIdentity> object containing the set of managed identities.
     */
    public List<AzureManagedIdentity> getAzureManagedIdentities() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentities.ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            List<AzureManagedIdentity> result = managedIdentities;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * The setter for the AzureManagedIdentity member, which is a list of AzureManagedIdentity objects.
     * @param managedIdentities A reference to a List<AzureManagedIdentity> object containing the set of
     *                    AzureManagedIdentity objects.
     */
    public void setAzureManagedIdentities(List<AzureManagedIdentity> managedIdentities) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentities.ajc$tjp_4, this, this, managedIdentities);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.managedIdentities = managedIdentities;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }
}
