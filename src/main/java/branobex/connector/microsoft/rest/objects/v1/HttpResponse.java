/*
 * A plain holder for one REST call's outcome: a numeric status code, a typed body, string headers,
 * an error map and a success flag. Every accessor and the constructor wrap their single field read
 * or write in calls to a per-class ConnectorTracingAspect, reporting entry, exit (with the
 * returned value), or any throwable, which is then rethrown unchanged. The static initializer must
 * run first. It builds the static join-point descriptors, creates the shared aspect instance, and
 * then initializes its logger. Nothing here validates or links the fields, so the success flag and
 * the code can disagree.
 */
package branobex.connector.microsoft.rest.objects.v1;

import connector.common.logging.ConnectorTracingAspect;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class HttpResponse<T> {

	/**
	 * Returns the stored status code, which is 0 if it was never set. The int is boxed through
	 * Conversions.intObject so the aspect's exit hook receives an Object.
	 */
	public int getResponseCode() {
		// Each call builds a fresh JoinPoint that pairs the static descriptor with this instance,
		// passed as both the executing object and the target.
		final JoinPoint tracePoint = Factory.makeJP(getResponseCodeJoinPoint,
				this, this);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			int result = this.responseCode;
			aspect.traceMethodExit(tracePoint, Conversions.intObject(result));
			return result;
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	/**
	 * Accepts any int, including negative values, without range checks.
	 */
	public void setResponseCode(final int responseCode) {
		final JoinPoint tracePoint = Factory.makeJP(setResponseCodeJoinPoint,
				this, this, Conversions.intObject(responseCode));
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			this.responseCode = responseCode;
			// A void method has no result, so the exit hook is passed null.
			aspect.traceMethodExit(tracePoint, null);
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	public T getResponse() {
		final JoinPoint tracePoint = Factory.makeJP(getResponseJoinPoint, this,
				this);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			// The field is read as Object and cast back to T unchecked. Because of erasure, no
			// type check happens here, and a mismatch surfaces only where the caller uses the
			// value.
			Object result = this.response;
			aspect.traceMethodExit(tracePoint, result);
			return (T) result;
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	public void setResponse(final T response) {
		final JoinPoint tracePoint = Factory.makeJP(setResponseJoinPoint, this,
				this, response);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			this.response = response;
			aspect.traceMethodExit(tracePoint, null);
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	/**
	 * Returns the stored map reference itself, not a copy, so changes made by the caller are
	 * visible through this object.
	 */
	public Map<String, String> getHeaders() {
		final JoinPoint tracePoint = Factory.makeJP(getHeadersJoinPoint, this,
				this);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			Map<String, String> result = this.headers;
			aspect.traceMethodExit(tracePoint, result);
			return result;
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	public void setHeaders(final Map<String, String> headers) {
		final JoinPoint tracePoint = Factory.makeJP(setHeadersJoinPoint, this,
				this, headers);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			// Keeps the caller's reference as given. Null is accepted and later returned as null
			// by getHeaders.
			this.headers = headers;
			aspect.traceMethodExit(tracePoint, null);
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	/**
	 * The error map may be null when no error was recorded. This class never populates it itself.
	 */
	public Map<String, Object> getError() {
		final JoinPoint tracePoint = Factory.makeJP(getErrorJoinPoint, this,
				this);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			Map<String, Object> result = this.error;
			aspect.traceMethodExit(tracePoint, result);
			return result;
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	public void setError(final Map<String, Object> error) {
		final JoinPoint tracePoint = Factory.makeJP(setErrorJoinPoint, this,
				this, error);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			this.error = error;
			aspect.traceMethodExit(tracePoint, null);
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	public boolean isSuccessful() {
		final JoinPoint tracePoint = Factory.makeJP(isSuccessfulJoinPoint,
				this, this);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			// Returns whatever setSuccessful stored, which is false by default. It is not derived
			// from responseCode.
			boolean result = this.isSuccessful;
			aspect.traceMethodExit(tracePoint, Conversions.booleanObject(result));
			return result;
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	public void setSuccessful(final boolean isSuccessful) {
		final JoinPoint tracePoint = Factory.makeJP(setSuccessfulJoinPoint,
				this, this, Conversions.booleanObject(isSuccessful));
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceMethodEntry(tracePoint);

			this.isSuccessful = isSuccessful;
			aspect.traceMethodExit(tracePoint, null);
		} catch (final Throwable ex) {
			aspect.traceMethodThrow(tracePoint, ex);
			throw ex;
		}
	}

	/**
	 * The fields are written only by their setters. The constructor leaves them at their defaults:
	 * 0, null, null, null and false.
	 */
	private int responseCode;

	private T response;

	private Map<String, String> headers;

	private Map<String, Object> error;

	private boolean isSuccessful;

	/**
	 * Shared by every instance. It is null until the static block assigns it, and every traced
	 * method reads it through the accessor below.
	 */
	private static transient ConnectorTracingAspect aspectInstance;

	/**
	 * Each StaticPart describes one method's kind and signature once, so per-call JoinPoints only
	 * add the instance and arguments.
	 */
	private static JoinPoint.StaticPart constructorJoinPoint;

	private static JoinPoint.StaticPart getResponseCodeJoinPoint;

	private static JoinPoint.StaticPart setResponseCodeJoinPoint;

	private static JoinPoint.StaticPart setSuccessfulJoinPoint;

	private static JoinPoint.StaticPart staticInitJoinPoint;

	private static JoinPoint.StaticPart setResponseJoinPoint;

	private static JoinPoint.StaticPart getResponseJoinPoint;

	private static JoinPoint.StaticPart getHeadersJoinPoint;

	private static JoinPoint.StaticPart setHeadersJoinPoint;

	private static JoinPoint.StaticPart getErrorJoinPoint;

	private static JoinPoint.StaticPart setErrorJoinPoint;

	private static JoinPoint.StaticPart isSuccessfulJoinPoint;

	static {
		// Order matters: the descriptors must exist before initLogger receives
		// staticInitJoinPoint, and aspectInstance must be set before the accessor on the next call
		// returns it.
		initJoinPoints();
		// The aspect instance is keyed by the fully qualified class name string.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("branobex.connector.microsoft.rest.objects.v1.HttpResponse");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
				.initLogger(staticInitJoinPoint);
	}

	// Looked up by name by the per-type tracing aspect.
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return aspectInstance;
	}

	/**
	 * The factory ties every descriptor to this class. Each makeSJP call takes a join-point kind,
	 * a signature and a trailing int, and each signature lists modifiers, name, declaring type,
	 * parameter types, parameter names, exception types and return type as strings.
	 */
	private static void initJoinPoints() {
		final Factory factory = new Factory("HttpResponse.java",
				HttpResponse.class);

		// The constructor signature uses modifier flag 1 (public in java.lang.reflect.Modifier)
		// and empty parameter, name and exception lists, matching the no-argument constructor.
		constructorJoinPoint = factory
				.makeSJP(
						"constructor-execution",
						factory
								.makeConstructorSig(
										"1",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"",
										"",
										""
								),
						10
				);

		// Empty parameter strings mark a no-argument method, and "int" matches the primitive
		// return type.
		getResponseCodeJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getResponseCode",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"",
										"",
										"",
										"int"
								),
						34
				);

		// Parameter type and name are given as parallel strings, here "boolean" and
		// "isSuccessful".
		setSuccessfulJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setSuccessful",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"boolean",
										"isSuccessful",
										"",
										"void"
								),
						61
				);

		// Modifier flag 8 is static in java.lang.reflect.Modifier, marking the class's static
		// initialization point used when initializing the logger.
		staticInitJoinPoint = factory
				.makeSJP(
						"staticinitialization",
						factory
								.makeInitializerSig(
										"8",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse"
								),
						0
				);

		setResponseCodeJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setResponseCode",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"int",
										"responseCode",
										"",
										"void"
								),
						37
				);

		// The return type is written as java.lang.Object because the type parameter T erases to
		// Object.
		getResponseJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getResponse",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"",
										"",
										"",
										"java.lang.Object"
								),
						40
				);

		// The parameter type is java.lang.Object for the same erasure reason, though callers pass
		// a T.
		setResponseJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setResponse",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"java.lang.Object",
										"response",
										"",
										"void"
								),
						43
				);

		// Raw java.util.Map is used here, because the generic arguments do not appear in these
		// signature strings.
		getHeadersJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getHeaders",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"",
										"",
										"",
										"java.util.Map"
								),
						46
				);

		setHeadersJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setHeaders",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"java.util.Map",
										"headers",
										"",
										"void"
								),
						49
				);

		getErrorJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getError",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"",
										"",
										"",
										"java.util.Map"
								),
						52
				);

		setErrorJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setError",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"java.util.Map",
										"error",
										"",
										"void"
								),
						55
				);

		// This descriptor is for the boolean getter and is distinct from setSuccessfulJoinPoint,
		// which the setter uses.
		isSuccessfulJoinPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"isSuccessful",
										"branobex.connector.microsoft.rest.objects.v1.HttpResponse",
										"",
										"",
										"",
										"boolean"
								),
						58
				);
	}

	/**
	 * Performs no field initialization. It only reports construction start and end to the aspect,
	 * and it rethrows anything the hooks throw after reporting it through traceConstructorThrow.
	 */
	public HttpResponse() {
		final JoinPoint tracePoint = Factory.makeJP(
				constructorJoinPoint, this,
				this);
		final ConnectorTracingAspect aspect = ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf();
		try {
			aspect.traceConstructorEntry(tracePoint);
			aspect.traceConstructorExit(tracePoint);
		} catch (final Throwable ex) {
			aspect.traceConstructorThrow(tracePoint, ex);
			throw ex;
		}
	}

}
