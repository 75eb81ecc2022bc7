/*
 * Holds a list of RoleDefinition objects that Gson reads from the JSON key "value", and exposes it
 * through a getter and a setter. The constructor, getter and setter each report entry, exit or a
 * thrown error to this class's own ConnectorTracingAspect instance. Each report is keyed by a join
 * point static part that is built once when the class loads. The static block therefore has to
 * finish before any of these calls, because every traced call reads those static fields.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class RoleDefinitions extends BaseModel {

	/**
	 * If the JSON has no "value" property and the setter is never called, this field stays null
	 * and getRoleDefinitions returns null.
	 */
	@SerializedName("value")
	List<RoleDefinition> roleDefinitions;

	/**
	 * One aspect instance is shared by every RoleDefinitions object; it is created in the static
	 * block and is only reached through the accessor method below.
	 */
	private static transient ConnectorTracingAspect tracingAspect;
	private static JoinPoint.StaticPart constructorPart;
	private static JoinPoint.StaticPart getRoleDefinitionsPart;
	private static JoinPoint.StaticPart setRoleDefinitionsPart;
	private static JoinPoint.StaticPart staticInitPart;

	static {
		// The static parts are built first because initLogger, two lines down, reads
		// staticInitPart; if the order were swapped it would receive null.
		initJoinPoints();
		tracingAspect = ConnectorTracingAspect
				.ajc$createAspectInstance("branobex.connector.azuread.model.v1.RoleDefinitions");
		// This goes through the accessor, so tracingAspect must already be assigned on the line
		// above, or the call fails with a NullPointerException.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitPart);
	}

	public RoleDefinitions() {
		JoinPoint point = Factory.makeJP(constructorPart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			// The aspect records the failure and then the same throwable is rethrown unchanged, so
			// tracing never hides an error from the caller.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	public List<RoleDefinition> getRoleDefinitions() {
		JoinPoint point = Factory.makeJP(getRoleDefinitionsPart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The field is copied into a local so that the exit trace and the return report the
			// same value.
			List<RoleDefinition> result = roleDefinitions;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setRoleDefinitions(List<RoleDefinition> roleDefinitions) {
		// The new list is passed as the join point argument, so the entry trace can see what is
		// being set.
		JoinPoint point = Factory.makeJP(setRoleDefinitionsPart, this, this, roleDefinitions);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The caller's list reference is stored as is, so later changes the caller makes to
			// that list show through getRoleDefinitions.
			this.roleDefinitions = roleDefinitions;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	// Per-type aspect accessor; the tracing aspect looks it up by this name.
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return tracingAspect;
	}

	private static void initJoinPoints() {
		// Each static part built below describes one traced member, and every call reuses it
		// instead of building it again.
		Factory factory = new Factory("RoleDefinitions.java", RoleDefinitions.class);
		constructorPart = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.RoleDefinitions", "", "", ""), 6);
		getRoleDefinitionsPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getRoleDefinitions", "branobex.connector.azuread.model.v1.RoleDefinitions",
						"", "", "", "java.util.List"), 12);
		setRoleDefinitionsPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setRoleDefinitions", "branobex.connector.azuread.model.v1.RoleDefinitions",
						"java.util.List", "roleDefinitions", "", "void"), 16);
		staticInitPart = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.RoleDefinitions"), 0);
	}

}
