/*
 * Holds the parts of an outgoing request as plain settable properties: an API version, a base URL,
 * an endpoint, a variables string, an expand value and a key/value mapping. Every getter and
 * setter does its single field access between traceMethodEntry and traceMethodExit on an aspect
 * shared by the class. A throw from either trace call goes to traceMethodThrow and is rethrown.
 * The static initializer must complete first, because it builds the join-point descriptors and the
 * aspect that every accessor calls.
 */
package branobex.connector.azuread.request;

import connector.common.logging.ConnectorTracingAspect;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;

public class RequestDetails {
  /**
   * Stored and returned exactly as given; no accessor checks format, emptiness or null.
   */
  private String apiVersion;
  
  private String baseUrl;
  
  private String endpoint;
  
  private String variables;
  
  /**
   * The join point records this object as both the executing object and the target, with no
   * arguments.
   */
  public String getApiVersion() {
    String value;
    JoinPoint jp = Factory.makeJP(getApiVersionPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      // The chained assignment keeps the value in a local, so the same reference reaches both the
      // exit trace and the caller.
      String traced = value = this.apiVersion;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public void setApiVersion(String apiVersion) {
    // The new value becomes the join point's only argument, so the entry trace sees it before the
    // field is overwritten.
    JoinPoint jp = Factory.makeJP(setApiVersionPart, this, this, apiVersion);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      this.apiVersion = apiVersion;
      // A setter has no result, so the exit trace is given null in place of a return value.
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp,null);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  /**
   * The endpoint and the base URL are held separately, and this class never joins them; building a
   * full address is left to whoever reads both.
   */
  public String getEndpoint() {
    String value;
    JoinPoint jp = Factory.makeJP(getEndpointPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      String traced = value = this.endpoint;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public void setEndpoint(String endpoint) {
    JoinPoint jp = Factory.makeJP(setEndpointPart, this, this, endpoint);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      this.endpoint = endpoint;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  /**
   * Returned as the single String that was stored; this class does not parse or split it.
   */
  public String getVariables() {
    String value;
    JoinPoint jp = Factory.makeJP(getVariablesPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      String traced = value = this.variables;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public void setVariables(String variables) {
    JoinPoint jp = Factory.makeJP(setVariablesPart, this, this, variables);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      // Overwrites any earlier value, including with null, with no check.
      this.variables = variables;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  /**
   * Holds the caller's map by reference: setRequestMapping assigns it without copying and
   * getRequestMapping returns that same object, so a change made through either side is visible to
   * the other.
   */
  private Map<String, Object> requestMapping;
  
  public Map<String, Object> getRequestMapping() {
    Map value;
    JoinPoint jp = Factory.makeJP(getRequestMappingPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      // The local is a raw Map, so the value goes back to callers as Map<String, Object> through
      // an unchecked conversion.
      Map traced = value = this.requestMapping;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public void setRequestMapping(Map<String, Object> requestMapping) {
    JoinPoint jp = Factory.makeJP(setRequestMappingPart, this, this, requestMapping);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      this.requestMapping = requestMapping;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  /**
   * Follows the same path as the other getters: the stored value is handed to the exit trace and
   * then returned.
   */
  public String getBaseUrl() {
    String value;
    JoinPoint jp = Factory.makeJP(getBaseUrlPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      String traced = value = this.baseUrl;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public void setBaseUrl(String baseUrl) {
    JoinPoint jp = Factory.makeJP(setBaseUrlPart, this, this, baseUrl);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      // Replaces the stored base URL outright; the endpoint and API version are left untouched.
      this.baseUrl = baseUrl;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  private String expandAPI;
  
  public String getExpandAPI() {
    String value;
    JoinPoint jp = Factory.makeJP(getExpandAPIPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      // Reads null until setExpandAPI has been called, because neither the field nor the
      // constructor gives it a starting value.
      String traced = value = this.expandAPI;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public void setExpandAPI(String expandAPI) {
    JoinPoint jp = Factory.makeJP(setExpandAPIPart, this, this, expandAPI);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      this.expandAPI = expandAPI;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  /**
   * One aspect for every instance; localAspectOf returns it without a check, so it is null until
   * the static initializer assigns it.
   */
  private static transient ConnectorTracingAspect aspectInstance;
  
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
    return aspectInstance;
  }
  
  private static StaticPart constructorPart;
  
  private static StaticPart getApiVersionPart;
  
  private static StaticPart setApiVersionPart;
  
  private static StaticPart getEndpointPart;
  
  private static StaticPart setEndpointPart;
  
  private static StaticPart getVariablesPart;
  
  private static StaticPart setVariablesPart;
  
  private static StaticPart getRequestMappingPart;
  
  private static StaticPart setRequestMappingPart;
  
  private static StaticPart getBaseUrlPart;
  
  private static StaticPart setBaseUrlPart;
  
  private static StaticPart getExpandAPIPart;
  
  private static StaticPart setExpandAPIPart;
  
  private static StaticPart initializerPart;
  
  static {
    // Order matters here: initJoinPoints fills initializerPart, which initLogger receives, and the
    // aspect must be assigned before localAspectOf is first called. This block has no try/catch,
    // so a failure in any step ends class initialization before the logger is initialized.
    initJoinPoints();
    aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.request.RequestDetails");
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerPart);
  }
  
  /**
   * Assigns no fields, so every property starts as null; only the constructor entry and exit
   * traces run.
   */
  public RequestDetails() {
    JoinPoint jp = Factory.makeJP(constructorPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(jp);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(jp);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(jp, e);
      throw e;
    }
  }
  
  private static void initJoinPoints() {
    // Builds one descriptor for each traced member plus the static initializer, fourteen in all.
    // The order of the assignments does not matter, because none of them is read until the static
    // block has finished. The modifier string "1" is PUBLIC and "8" is STATIC under
    // java.lang.reflect.Modifier.
    Factory factory = new Factory("RequestDetails.java", RequestDetails.class);
    constructorPart = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.request.RequestDetails", "", "", ""), 12);
    getApiVersionPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getApiVersion", "branobex.connector.azuread.request.RequestDetails", "", "", "", "java.lang.String"), 22);
    getBaseUrlPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBaseUrl", "branobex.connector.azuread.request.RequestDetails", "", "", "", "java.lang.String"), 46);
    setBaseUrlPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setBaseUrl", "branobex.connector.azuread.request.RequestDetails", "java.lang.String", "baseUrl", "", "void"), 49);
    getExpandAPIPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExpandAPI", "branobex.connector.azuread.request.RequestDetails", "", "", "", "java.lang.String"), 52);
    setExpandAPIPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExpandAPI", "branobex.connector.azuread.request.RequestDetails", "java.lang.String", "expandAPI", "", "void"), 55);
    initializerPart = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.request.RequestDetails"), 0);
    setApiVersionPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setApiVersion", "branobex.connector.azuread.request.RequestDetails", "java.lang.String", "apiVersion", "", "void"), 25);
    getEndpointPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getEndpoint", "branobex.connector.azuread.request.RequestDetails", "", "", "", "java.lang.String"), 28);
    setEndpointPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setEndpoint", "branobex.connector.azuread.request.RequestDetails", "java.lang.String", "endpoint", "", "void"), 31);
    getVariablesPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getVariables", "branobex.connector.azuread.request.RequestDetails", "", "", "", "java.lang.String"), 34);
    setVariablesPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVariables", "branobex.connector.azuread.request.RequestDetails", "java.lang.String", "variables", "", "void"), 37);
    // The signature records the return type as the raw java.util.Map, so traces show the erased
    // type rather than Map<String, Object>.
    getRequestMappingPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRequestMapping", "branobex.connector.azuread.request.RequestDetails", "", "", "", "java.util.Map"), 40);
    setRequestMappingPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRequestMapping", "branobex.connector.azuread.request.RequestDetails", "java.util.Map", "requestMapping", "", "void"), 43);
  }
}
