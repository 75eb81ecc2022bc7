/*
 * Looks up the service that handles a given object type and traces every entry point through a
 * shared ConnectorTracingAspect. The static initializer builds the join-point descriptors, creates
 * the aspect instance, fills PIM_OBJECTS and then starts the logger, so every traced method relies
 * on that block having finished. Each public method wraps its body in entry, exit and throw trace
 * calls, built from a join point that captures its arguments.
 */
package branobex.connector.azuread.pim;

import connector.common.logging.ConnectorTracingAspect;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PIMRequestOrchestrator {
  // Four object-type names, filled once in the static initializer as a HashSet that callers can
  // read or change.
  public static Set<String> PIM_OBJECTS;
  
  // Does no work beyond tracing entry and exit; a failure in either trace call is reported through
  // traceConstructorThrow and then rethrown.
  public PIMRequestOrchestrator() {
    JoinPoint jp = Factory.makeJP(constructorPart, this, this);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(jp);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(jp);
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(jp, e);
      throw e;
    }
  }
  
  // Delegates straight to AzureServiceFactory.getService, so a ConnectException or runtime failure
  // from the factory goes to traceMethodThrow and is rethrown unchanged, while the exit trace
  // receives the returned service.
  public static AzureBaseService getAggregatorService(String objectType, AzureADConnector connector) throws ConnectException {
    AzureBaseService service;
    JoinPoint jp = Factory.makeJP(getAggregatorServicePart, null, null, objectType, connector);
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      AzureBaseService traced = service = AzureServiceFactory.getService(objectType, connector);
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, traced);
      return traced;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  public static ProvisioningResult provisionPIMRole(ProvisioningPlan.AbstractRequest abstractRequest, String userId, AzureADConnector connector) {
    ProvisioningResult result;
    JoinPoint jp = Factory.makeJP(provisionPIMRolePart, null, null, new Object[] { abstractRequest, userId, connector });
    try {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
      result = null;
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
      return result;
    } catch (Throwable e) {
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
      throw e;
    }
  }
  
  // One aspect shared by every traced call in this class; localAspectOf returns null until the
  // static initializer assigns it.
  private static transient ConnectorTracingAspect aspectInstance;
  
  public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
    return aspectInstance;
  }
  
  private static StaticPart constructorPart;
  
  private static StaticPart getAggregatorServicePart;
  
  private static StaticPart provisionPIMRolePart;
  
  private static StaticPart initializerPart;
  
  // Join points and the tracing aspect must exist before the logger is initialized.
  static {
    initJoinPoints();
    aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.pim.PIMRequestOrchestrator");
    try {
      PIM_OBJECTS = new HashSet(Arrays.asList(new String[] { "azureADActiveRole", "azureADEligibleRole", "azureActiveRole", "azureEligibleRole" }));
    } catch (Throwable e) {
      if (e instanceof ExceptionInInitializerError) {
        throw (ExceptionInInitializerError) e;
      }
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerPart);
      throw e;
    }
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerPart);
  }
  
  private static void initJoinPoints() {
    // Each descriptor pairs a join-point kind with a signature; the modifier strings are
    // java.lang.reflect.Modifier bit sums, so "9" is PUBLIC (1) plus STATIC (8), and parameter
    // types and names are colon-separated lists.
    Factory factory = new Factory("PIMRequestOrchestrator.java", PIMRequestOrchestrator.class);
    constructorPart = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.pim.PIMRequestOrchestrator", "", "", ""), 17);
    getAggregatorServicePart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getAggregatorService", "branobex.connector.azuread.pim.PIMRequestOrchestrator", "java.lang.String:branobex.connector.AzureADConnector", "objectType:connector", "java.net.ConnectException", "branobex.connector.azuread.services.AzureBaseService"), 29);
    provisionPIMRolePart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "provisionPIMRole", "branobex.connector.azuread.pim.PIMRequestOrchestrator", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.AzureADConnector", "abstractRequest:userId:connector", "", "branobex.object.ProvisioningResult"), 36);
    initializerPart = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.pim.PIMRequestOrchestrator"), 20);
  }
}
