/*
 * Holds the id, display name and state strings of one subscription, each filled by Gson from the
 * JSON key of the same name. Subscriptions holds a list of these objects. The constructor, every
 * getter and every setter report entry, exit or a thrown error to this class's own
 * ConnectorTracingAspect instance. Each report uses a join point static part that is created once
 * in the static block, so that block must run before any traced call.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * An Azure subscription.
 */
public class Subscription {

	/**
	 * Gson fills the three string fields directly from their JSON keys; a key missing from the
	 * JSON leaves its field null, and the matching getter then returns null.
	 */
	@SerializedName("id")
	String id;

	@SerializedName("displayName")
	String displayName;

	@SerializedName("state")
	String state;

	/**
	 * A single aspect instance is shared by every Subscription object and is set once in the
	 * static block; traced calls read it only through the accessor method.
	 */
	private static transient ConnectorTracingAspect tracingAspect;
	private static JoinPoint.StaticPart constructorPart;
	private static JoinPoint.StaticPart getIdPart;
	private static JoinPoint.StaticPart setIdPart;
	private static JoinPoint.StaticPart getDisplayNamePart;
	private static JoinPoint.StaticPart setDisplayNamePart;
	private static JoinPoint.StaticPart getStatePart;
	private static JoinPoint.StaticPart setStatePart;
	private static JoinPoint.StaticPart staticInitPart;

	static {
		// The static parts must exist before initLogger reads staticInitPart two lines down, so
		// this call comes first.
		initJoinPoints();
		tracingAspect = ConnectorTracingAspect
				.ajc$createAspectInstance("branobex.connector.azuread.model.v1.Subscription");
		// This goes through the accessor, so it depends on tracingAspect having been assigned on
		// the line above; otherwise it fails with a NullPointerException.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitPart);
	}

	public Subscription() {
		// The join point pairs the shared static part with this object, passed as both the
		// executing object and the target.
		JoinPoint point = Factory.makeJP(constructorPart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			// A Throwable raised while tracing is recorded and then rethrown as is, so the caller
			// sees the original failure.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	public String getId() {
		JoinPoint point = Factory.makeJP(getIdPart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The value is held in a local so the exit trace reports exactly what is returned.
			String result = id;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setId(String id) {
		// The new id goes into the join point as its argument, so the entry trace can record the
		// value being set.
		JoinPoint point = Factory.makeJP(setIdPart, this, this, id);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.id = id;
			// Setters return void, so null is passed to the exit trace as the result.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public String getDisplayName() {
		JoinPoint point = Factory.makeJP(getDisplayNamePart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Works like getId: entry is traced, the field is read into a local, and exit is
			// traced with that value before it is returned.
			String result = displayName;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setDisplayName(String displayName) {
		// As with setId, the display name is carried as the join point argument.
		JoinPoint point = Factory.makeJP(setDisplayNamePart, this, this, displayName);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.displayName = displayName;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public String getState() {
		JoinPoint point = Factory.makeJP(getStatePart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// A null state is returned as null; the getter does not check or convert the value.
			String result = state;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setState(String state) {
		JoinPoint point = Factory.makeJP(setStatePart, this, this, state);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Any string is accepted, null included, because the setter stores the value without
			// checking it.
			this.state = state;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	// Per-type aspect accessor; the tracing aspect looks it up by this name.
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		// This returns null if it is reached before the static block has assigned tracingAspect.
		return tracingAspect;
	}

	private static void initJoinPoints() {
		// The Factory is bound to this class; each part built below names one traced member by its
		// signature and is reused on every call to that member.
		Factory factory = new Factory("Subscription.java", Subscription.class);
		constructorPart = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.Subscription", "", "", ""), 5);
		getIdPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getId", "branobex.connector.azuread.model.v1.Subscription", "", "", "",
						"java.lang.String"), 17);
		setIdPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setId", "branobex.connector.azuread.model.v1.Subscription",
						"java.lang.String", "id", "", "void"), 20);
		getDisplayNamePart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getDisplayName", "branobex.connector.azuread.model.v1.Subscription", "",
						"", "", "java.lang.String"), 23);
		setDisplayNamePart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setDisplayName", "branobex.connector.azuread.model.v1.Subscription",
						"java.lang.String", "displayName", "", "void"), 26);
		getStatePart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getState", "branobex.connector.azuread.model.v1.Subscription", "", "", "",
						"java.lang.String"), 29);
		setStatePart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setState", "branobex.connector.azuread.model.v1.Subscription",
						"java.lang.String", "state", "", "void"), 32);
		// The static-initialization part is the one the static block passes to initLogger.
		staticInitPart = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.Subscription"), 0);
	}

}
