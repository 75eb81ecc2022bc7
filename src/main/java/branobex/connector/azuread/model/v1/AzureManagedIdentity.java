/*
 * Holds one managed identity record read from JSON by Gson, which fills the six annotated fields
 * by their JSON keys, while the getters and setters give the rest of the program access to them.
 * Every constructor, getter and setter calls a single ConnectorTracingAspect instance, which is
 * created and given its logger once in the static block. Each call builds a join point from a
 * prepared static part, traces entry, does its one read or write, then traces the exit, or traces
 * the throw and rethrows it. The class runs no checks, so any field may be null when its key is
 * missing from the JSON.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.Map;

/**
 * The AzureManagedIdentity class maps Azure's ManagedIdentity, represented as JSON, to Java.
 */
public class AzureManagedIdentity {
    /**
     * Read from the JSON key "id"; it is stored as objectId, so the key and the field name differ.
     */
    @SerializedName("id")
    private String objectId;


    /**
     * Read from "location" and exposed through getManagedIdentity_location and
     * setManagedIdentity_location, not getLocation.
     */
    @SerializedName("location")
    private String location;


    /**
     * Read from the JSON key "name" but stored and exposed as displayName.
     */
    @SerializedName("name")
    private String displayName;


    /**
     * Tag pairs from the "tags" object; null when the key is absent, not an empty map.
     */
    @SerializedName("tags")
    private Map<String, String> tags;


    /**
     * Read from "type" and exposed through getManagedIdentity_type and setManagedIdentity_type.
     */
    @SerializedName("type")
    private String type;


    /**
     * The "properties" object, read as a map with string keys and string values.
     */
    @SerializedName("properties")
    private Map<String, String> properties;


    /**
     * Static and transient, so Gson's default exclusions leave it out of serialization and
     * deserialization; it is the one tracing instance that all objects of this class share.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * One static part for each traced point: 0 is the constructor, 1 to 12 are the getters and
     * setters in pairs, and 13 is the static initialization.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_0;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_1;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_2;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_3;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_4;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_5;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_6;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_7;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_8;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_9;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_10;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_11;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_12;
    private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_13;

    static {
        // Must run first: initLogger below reads ajc$tjp_13, which stays null until ajc$preClinit
        // assigns it.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.AzureManagedIdentity");
        // Passes the static-initialization part, so the logger is set up before any constructor or
        // accessor can trace.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_13);
    }

    // Looked up by name by the per-type tracing aspect.
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Every traced call reaches the aspect through this method; it returns the instance stored
        // by the static block.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        // The factory is tied to this class, and every static part it makes records
        // AzureManagedIdentity as its source.
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("AzureManagedIdentity.java", AzureManagedIdentity.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", ""), 12);
        // The signature reported for each join point is built from these strings (method name,
        // declaring type, parameter types and names, return type), so renaming a method or
        // changing its parameters means updating the matching entry here as well.
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObjectId", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", "", "java.lang.String"), 29);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setObjectId", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "java.lang.String", "objectId", "", "void"), 33);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getManagedIdentity_location", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", "", "java.lang.String"), 37);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setManagedIdentity_location", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "java.lang.String", "managedIdentity_location", "", "void"), 41);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDisplayName", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", "", "java.lang.String"), 45);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDisplayName", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "java.lang.String", "displayName", "", "void"), 49);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getManagedIdentity_tags", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", "", "java.util.Map"), 53);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setManagedIdentity_tags", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "java.util.Map", "managedIdentity_tags", "", "void"), 57);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getManagedIdentity_type", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", "", "java.lang.String"), 61);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setManagedIdentity_type", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "java.lang.String", "managedIdentity_type", "", "void"), 65);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getProperties", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "", "", "", "java.util.Map"), 69);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setProperties", "branobex.connector.azuread.model.v1.AzureManagedIdentity", "java.util.Map", "properties", "", "void"), 73);
        // The "8" modifier string and the initializer signature describe the class's static
        // initializer; this is the part that initLogger receives.
        ajc$tjp_13 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.AzureManagedIdentity"), 0);
    }

    // Default constructor; only its entry and exit are traced.
    public AzureManagedIdentity() {
        // The current object is passed as both this and target, so the tracer can show which
        // instance is being built.
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_0, this, this);
        try {
            // Entry and exit are traced back to back because the constructor sets nothing; every
            // field stays null until Gson or a setter fills it.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (java.lang.Throwable ex) {
            // The throwable is traced and then rethrown unchanged; the try body throws only
            // unchecked exceptions, so rethrowing a Throwable needs no throws clause.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Returns the value read from the JSON "id" key, or null if it was absent.
     */
    public String getObjectId() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The value is kept in a local variable so that the exit trace logs exactly the value
            // the method returns.
            java.lang.String result = objectId;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }


    /**
     * The argument goes into the join point so that the entry trace can log the new value before
     * it is stored.
     */
    public void setObjectId(String objectId) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_2, this, this, objectId);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.objectId = objectId;
            // Null is passed as the result because a void method has nothing to return.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }


    /**
     * Returns the location field; callers must use this name, since no getLocation exists.
     */
    public String getManagedIdentity_location() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            java.lang.String result = location;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Writes the location field even though the parameter is named managedIdentity_location.
     */
    public void setManagedIdentity_location(String managedIdentity_location) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_4, this, this, managedIdentity_location);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // A null argument is stored as it is; no check is made.
            this.location = managedIdentity_location;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Returns what Gson read from the JSON "name" key.
     */
    public String getDisplayName() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            java.lang.String result = displayName;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Overwrites the value taken from the "name" key; the field is not re-serialized under any
     * other key.
     */
    public void setDisplayName(String displayName) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_6, this, this, displayName);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.displayName = displayName;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it also change this object's
     * tags.
     */
    public Map<String, String> getManagedIdentity_tags() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, String> result = tags;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Keeps a reference to the caller's map rather than a copy, so later changes to that map show
     * up here.
     */
    public void setManagedIdentity_tags(Map<String, String> managedIdentity_tags) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_8, this, this, managedIdentity_tags);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.tags = managedIdentity_tags;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Returns the value read from the JSON "type" key.
     */
    public String getManagedIdentity_type() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_9, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            java.lang.String result = type;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Writes the type field under the managedIdentity_type parameter name.
     */
    public void setManagedIdentity_type(String managedIdentity_type) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_10, this, this, managedIdentity_type);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.type = managedIdentity_type;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Returns the stored properties map itself; it is null when the JSON had no "properties" key.
     */
    public Map<String, String> getProperties() {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_11, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, String> result = properties;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            throw ex;
        }
    }

    /**
     * Stores the given map as it is, with no copy and no null check, replacing anything Gson had
     * read.
     */
    public void setProperties(Map<String, String> properties) {
        org.aspectj.lang.JoinPoint point = org.aspectj.runtime.reflect.Factory.makeJP(AzureManagedIdentity.ajc$tjp_12, this, this, properties);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.properties = properties;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (java.lang.Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, ex);
            // The same exception is rethrown after the throw trace, so callers see the original
            // failure.
            throw ex;
        }
    }


}
