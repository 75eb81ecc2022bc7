/*
 * Wraps a list of Subscription objects that Gson reads from the JSON key "value", with a getter
 * and a setter for it. The constructor and both accessors report entry, exit or a thrown error to
 * a ConnectorTracingAspect instance that belongs to this class alone. The join point static parts
 * that identify each traced member are built once at class load. Class loading must therefore
 * finish before any traced call can run.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Subscriptions extends BaseModel {

	/**
	 * When "value" is absent and the setter is not used, this list stays null, and callers of
	 * getSubscriptions must handle that.
	 */
	@SerializedName("value")
	List<Subscription> subscriptions;

	/**
	 * The aspect instance is created once for the class and shared by all instances; the accessor
	 * method below is the only way it is read.
	 */
	private static transient ConnectorTracingAspect tracingAspect;
	private static JoinPoint.StaticPart constructorPart;
	private static JoinPoint.StaticPart getSubscriptionsPart;
	private static JoinPoint.StaticPart setSubscriptionsPart;
	private static JoinPoint.StaticPart staticInitPart;

	static {
		// initLogger below uses staticInitPart, so the parts have to be built before it is called.
		initJoinPoints();
		tracingAspect = ConnectorTracingAspect
				.ajc$createAspectInstance("branobex.connector.azuread.model.v1.Subscriptions");
		// This call relies on tracingAspect having just been set; before that point the accessor
		// would return null.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(staticInitPart);
	}

	public Subscriptions() {
		JoinPoint point = Factory.makeJP(constructorPart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			// The failure is handed to the aspect and then the same throwable is rethrown, so
			// callers still receive it.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	public List<Subscription> getSubscriptions() {
		JoinPoint point = Factory.makeJP(getSubscriptionsPart, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The list reference is read once into a local, and both the exit trace and the return
			// use that same reference.
			List<Subscription> result = subscriptions;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setSubscriptions(List<Subscription> subscriptions) {
		// The incoming list is the join point argument, visible to the entry trace.
		JoinPoint point = Factory.makeJP(setSubscriptionsPart, this, this, subscriptions);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The setter keeps the caller's list reference rather than a copy, so this object and
			// the caller share one list.
			this.subscriptions = subscriptions;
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
		// Each static part built below is created once here and reused by every later call to the
		// member it names.
		Factory factory = new Factory("Subscriptions.java", Subscriptions.class);
		constructorPart = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.Subscriptions", "", "", ""), 6);
		getSubscriptionsPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSubscriptions", "branobex.connector.azuread.model.v1.Subscriptions", "",
						"", "", "java.util.List"), 12);
		setSubscriptionsPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setSubscriptions", "branobex.connector.azuread.model.v1.Subscriptions",
						"java.util.List", "subscriptions", "", "void"), 16);
		staticInitPart = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.Subscriptions"), 0);
	}

}
