/*
 * Models a JSON response whose "value" array Gson maps into a list of ManagementGroupDescendant
 * records, and this class extends BaseModel. Its constructor, getter and setter trace entry, exit
 * and errors through this class's own ConnectorTracingAspect instance, in the same way the
 * descendant class does. Static setup fills the join point parts first, then creates the aspect
 * instance and initializes its logger.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ManagementGroupDescendants extends BaseModel {
    /**
     * Null when the response has no "value" key; the getter returns this same list reference and
     * the setter stores the caller's list, so changes to it on either side are shared.
     */
    @SerializedName("value")
    List<ManagementGroupDescendant> managementGroupDescendants;
    /**
     * Gson ignores this static, transient field; it is set once in the static block and returned
     * by localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;

    static {
        // Must run before initLogger, which reads ajc$tjp_3 that this call assigns.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.ManagementGroupDescendants");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_3);
    }

    public ManagementGroupDescendants() {
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    public List<ManagementGroupDescendant> getManagementGroupDescendants() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Read into a local so the traced exit value and the returned list are the same
            // reference.
            List<ManagementGroupDescendant> managementGroupDescendants = this.managementGroupDescendants;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, managementGroupDescendants);
            return managementGroupDescendants;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Named setManagementGroups, not after the field, yet it writes the same field that
     * getManagementGroupDescendants reads.
     */
    public void setManagementGroups(final List<ManagementGroupDescendant> managementGroupDescendants) {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, managementGroupDescendants);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.managementGroupDescendants = managementGroupDescendants;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds the four static parts: constructor, getter, setter, and static initialization, the
     * last passed only to initLogger.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("ManagementGroupDescendants.java", ManagementGroupDescendants.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.ManagementGroupDescendants", "",
                "", ""), 6);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getManagementGroupDescendants",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendants", "", "", "", "java.util.List"), 12);
        // The parameter type is recorded as the raw java.util.List, without its element type.
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setManagementGroups",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendants", "java.util.List",
                "managementGroupDescendants", "", "void"), 16);
        ajc$tjp_3 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.ManagementGroupDescendants"), 0);
    }
}
