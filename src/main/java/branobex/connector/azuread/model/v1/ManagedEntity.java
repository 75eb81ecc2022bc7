/*
 * Holds one entity record that Gson maps from JSON: top-level id, name and type fields, plus a
 * free-form properties object. Four string values inside that object (tenantId, displayName,
 * inheritedPermissions and permissions) are exposed through accessors that read the map or create
 * it on first write. Every accessor and the constructor report entry, exit and any throwable to a
 * ConnectorTracingAspect held in a static field, using a JoinPoint built from a static part
 * prepared once per class. The static initializer must fill those static parts and create the
 * aspect before any instance or accessor runs, because each method reads both.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Gson fills the package-private fields by reflection, and it skips static fields by default, so
 * the join-point and aspect fields below never show up in the JSON.
 */
public class ManagedEntity {
    @SerializedName("id")
    String id;

    @SerializedName("name")
    String name;

    @SerializedName("type")
    String type;

    /**
     * Stays null until the JSON carries a properties object or one of the property setters runs;
     * each property getter checks for null before reading.
     */
    @SerializedName("properties")
    Map<String, Object> properties;

    /**
     * Returns the id as it is, which is null when the JSON had no id.
     */
    public String getId() {
        // Builds a per-call join point from the shared static part, with this as both the
        // executing object and the target, so the aspect can tell which instance was traced.
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getIdJoinPoint, this, this);
        try {
            // Entry is traced before the field is read; if the aspect is missing this call fails
            // with a NullPointerException before any work is done.
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            String result = this.id;
            // The returned value is handed to the aspect, so traces show what each caller
            // received.
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            // If traceMethodExit itself throws, that throwable is also routed here before it
            // leaves the method.
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            // The try body throws only unchecked exceptions, so Java allows rethrowing the caught
            // Throwable without a throws clause, and callers see the exception type unchanged.
            throw throwable;
        }
    }

    /**
     * Stores the id without checks; null and empty values are kept as given.
     */
    public void setId(String id) {
        // The new id is passed as the join point's argument, so the entry trace shows the value
        // being set.
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setIdJoinPoint, this, this, id);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            this.id = id;
            // A void method has no result, so null is reported as the exit value.
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Reads name with the same entry, exit and throw tracing as getId.
     */
    public String getName() {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getNameJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            String result = this.name;
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Overwrites name, including with null, and traces the call the same way as setId.
     */
    public void setName(String name) {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setNameJoinPoint, this, this, name);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            this.name = name;
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the top-level type field, not anything stored in properties.
     */
    public String getType() {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getTypeJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            String result = this.type;
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Replaces type directly, and the traced argument is the new value.
     */
    public void setType(String type) {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setTypeJoinPoint, this, this, type);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            this.type = type;
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns null both when there is no map and when the map lacks the key, so callers cannot
     * tell those cases apart.
     */
    public String getTenantId() {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getTenantIdJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            // The cast succeeds only for a String or null value; a JSON number, object or array
            // under this key makes the getter throw ClassCastException, which is traced and
            // rethrown.
            String result = this.properties == null ? null : (String)this.properties.get("tenantId");
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Writing any property creates the map if needed, so one set call is enough for the later
     * getters to see a map.
     */
    public void setTenantId(String tenantId) {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setTenantIdJoinPoint, this, this, tenantId);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            // The null check has to come first; otherwise put would throw NullPointerException on
            // an entity read from JSON that had no properties object.
            if (this.properties == null) {
                this.properties = new HashMap<String, Object>();
            }

            // HashMap accepts a null value, so setTenantId(null) leaves a key mapped to null, and
            // getTenantId then returns null.
            this.properties.put("tenantId", tenantId);
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Same lookup as getTenantId but under the displayName key, with the same null and cast
     * behaviour.
     */
    public String getDisplayName() {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getDisplayNameJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            // If properties holds no displayName entry, for example {"tenantId":"t1"}, the lookup
            // returns null without throwing.
            String result = this.properties == null ? null : (String)this.properties.get("displayName");
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Lazily creates the map, then replaces any earlier displayName, since put keeps one value per
     * key.
     */
    public void setDisplayName(String displayName) {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setDisplayNameJoinPoint, this, this, displayName);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            if (this.properties == null) {
                this.properties = new HashMap<String, Object>();
            }

            this.properties.put("displayName", displayName);
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Reads inheritedPermissions as one string; a JSON array under this key would fail the cast.
     */
    public String getInheritedPermissions() {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getInheritedPermissionsJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            String result = this.properties == null ? null : (String)this.properties.get("inheritedPermissions");
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Stores the permission text as one String value in the shared properties map.
     */
    public void setInheritedPermissions(String inheritedPermissions) {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setInheritedPermissionsJoinPoint, this, this, inheritedPermissions);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            if (this.properties == null) {
                this.properties = new HashMap<String, Object>();
            }

            this.properties.put("inheritedPermissions", inheritedPermissions);
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Uses the permissions key, which is separate from inheritedPermissions, so the two values
     * never overwrite each other.
     */
    public String getPermissions() {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.getPermissionsJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            String result = this.properties == null ? null : (String)this.properties.get("permissions");
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
            return result;
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Creates the map on first use, then stores the value under the permissions key.
     */
    public void setPermissions(String permissions) {
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.setPermissionsJoinPoint, this, this, permissions);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
            if (this.properties == null) {
                this.properties = new HashMap<String, Object>();
            }

            this.properties.put("permissions", permissions);
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
        }
        catch (Throwable throwable) {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * The single aspect instance for this class; the static initializer sets it, and every traced
     * method reaches it through the lookup method below.
     */
    private static transient ConnectorTracingAspect tracingAspectInstance;
    /**
     * Each StaticPart describes one method's signature and is made once in initJoinPoints, so
     * tracing a call only needs a cheap per-call JoinPoint.
     */
    private static JoinPoint.StaticPart constructorJoinPoint;
    private static JoinPoint.StaticPart getIdJoinPoint;
    private static JoinPoint.StaticPart setIdJoinPoint;
    private static JoinPoint.StaticPart getNameJoinPoint;
    private static JoinPoint.StaticPart setNameJoinPoint;
    private static JoinPoint.StaticPart getTypeJoinPoint;
    private static JoinPoint.StaticPart setTypeJoinPoint;
    private static JoinPoint.StaticPart getTenantIdJoinPoint;
    private static JoinPoint.StaticPart setTenantIdJoinPoint;
    private static JoinPoint.StaticPart getDisplayNameJoinPoint;
    private static JoinPoint.StaticPart setDisplayNameJoinPoint;
    private static JoinPoint.StaticPart getInheritedPermissionsJoinPoint;
    private static JoinPoint.StaticPart setInheritedPermissionsJoinPoint;
    private static JoinPoint.StaticPart getPermissionsJoinPoint;
    private static JoinPoint.StaticPart setPermissionsJoinPoint;
    private static JoinPoint.StaticPart staticInitJoinPoint;
    // Looked up by name by the AspectJ per-type-within runtime.
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ManagedEntity.tracingAspectInstance;
    }
    /**
     * Every static part must be set before its method first runs; the order of the assignments
     * here does not matter, because nothing reads them until the static block has finished.
     */
    private static void initJoinPoints() {
        // The factory records the source file name and the class, so every signature it builds
        // names this type.
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("ManagedEntity.java", ManagedEntity.class);
        // Constructor and method signatures list parameter types, parameter names and the return
        // type as strings, and these must stay in step with the real declarations when a member is
        // added or renamed.
        ManagedEntity.constructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", ""), 8);
        ManagedEntity.getIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getId", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 22);
        ManagedEntity.setDisplayNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDisplayName", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "displayName", "", "void"), 61);
        ManagedEntity.getInheritedPermissionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInheritedPermissions", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 68);
        ManagedEntity.setInheritedPermissionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setInheritedPermissions", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "inheritedPermissions", "", "void"), 72);
        ManagedEntity.getPermissionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPermissions", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 79);
        ManagedEntity.setPermissionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPermissions", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "permissions", "", "void"), 83);
        // This part is not tied to an accessor; it is passed to initLogger when the class is
        // initialized.
        ManagedEntity.staticInitJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.ManagedEntity"), 0);
        ManagedEntity.setIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setId", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "id", "", "void"), 26);
        ManagedEntity.getNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getName", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 30);
        ManagedEntity.setNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setName", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "name", "", "void"), 34);
        ManagedEntity.getTypeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 38);
        ManagedEntity.setTypeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "type", "", "void"), 42);
        ManagedEntity.getTenantIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getTenantId", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 46);
        ManagedEntity.setTenantIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setTenantId", "branobex.connector.azuread.model.v1.ManagedEntity", "java.lang.String", "tenantId", "", "void"), 50);
        ManagedEntity.getDisplayNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDisplayName", "branobex.connector.azuread.model.v1.ManagedEntity", "", "", "", "java.lang.String"), 57);
    }
    // Sets up the tracing join points and the per-class tracing aspect.
    static {
        // Runs first because initLogger on the next lines reads staticInitJoinPoint.
        initJoinPoints();
        // The aspect instance is keyed by this class's fully qualified name, and every traced call
        // depends on this field being set.
        ManagedEntity.tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.ManagedEntity");
        // Reaches the aspect through the same lookup the methods use, so the logger is ready
        // before any instance is built.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ManagedEntity.staticInitJoinPoint);
    }
    /**
     * Takes no arguments, and Gson can call it when creating instances, which leaves every field
     * null until the JSON is applied.
     */
    public ManagedEntity() {
        super();
        // The join point is built only after super(), because this cannot be used before the
        // superclass constructor returns.
        final JoinPoint thisJoinPoint = Factory.makeJP(ManagedEntity.constructorJoinPoint, this, this);
        try {
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(thisJoinPoint);
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(thisJoinPoint);
        }
        catch (Throwable throwable) {
            // Construction failures, including ones thrown by the entry or exit trace, are
            // reported once and then propagated unchanged.
            ManagedEntity.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, throwable);
            throw throwable;
        }
    }
}
