/*
 * Holds one descendant record mapped from JSON by Gson, with an id, name, type and a nested
 * properties object that carries the display name. The constructor and every accessor build a
 * JoinPoint and report entry, exit (with the returned value) or a thrown error to a
 * ConnectorTracingAspect instance that belongs to this class alone. Static setup runs in a fixed
 * order: ajc$preClinit fills the static join point parts, then the aspect instance is created,
 * then initLogger receives the static-initialization part. getDisplayName and setDisplayName reach
 * through to the inner Properties object, and the setter creates that object when it is missing.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ManagementGroupDescendant {
    /**
     * Gson binds the JSON key "id" to this field; the fields are package-private, so code in the
     * same package can read or write them directly without any trace calls.
     */
    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;
    @SerializedName("type")
    String type;
    /**
     * Stays null when the JSON has no "properties" object, which is why both display-name
     * accessors check it before use.
     */
    @SerializedName("properties")
    Properties properties;
    /**
     * Gson skips static and transient fields by default, so this aspect reference never appears in
     * the JSON; it is assigned once in the static initializer and shared by all instances.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Each ajc$tjp field describes one member; ajc$preClinit assigns all twelve before any of them
     * is read, and ajc$tjp_11 (the static-initialization part) is used only by initLogger.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;

    static {
        // This must come first because initLogger below reads ajc$tjp_11; running it later would
        // pass null to initLogger.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.ManagementGroupDescendant");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_11);
    }

    public ManagementGroupDescendant() {
        // The JoinPoint is built before the try so that the catch block can pass the same point to
        // traceConstructorThrow.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            // The throwable is traced and then rethrown unchanged, so tracing never swallows an
            // error.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    public String getId() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Copying the field into a local lets the same reference be both traced as the exit
            // value and returned.
            String id = this.id;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, id);
            return id;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setId(final String id) {
        // The new value goes into the JoinPoint as its argument, so the entry trace can show what
        // is being stored.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, id);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.id = id;
            // Setters return void, so exit is traced with null as the result.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public String getName() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String name = this.name;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, name);
            return name;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setName(final String name) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, name);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.name = name;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public String getType() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String type = this.type;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, type);
            return type;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setType(final String type) {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, type);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.type = type;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public Properties getProperties() {
        JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Properties properties = this.properties;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, properties);
            return properties;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setProperties(final Properties properties) {
        JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, properties);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.properties = properties;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Delegates to the nested Properties object rather than reading a field of its own; for JSON
     * {"properties":{"displayName":"Root"}} it returns "Root".
     */
    public String getDisplayName() {
        JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // a descendant without properties has no display name
            String displayName = this.properties != null ? this.properties.getDisplayName() : null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, displayName);
            return displayName;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * After this call getProperties is never null: with no properties yet, a new Properties is
     * created and given the value, so setDisplayName("Root") on an empty descendant makes
     * getDisplayName return "Root".
     */
    public void setDisplayName(final String displayName) {
        JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this, displayName);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            if (this.properties != null) {
                this.properties.setDisplayName(displayName);
            } else {
                // Created inside an instance method, the new inner object takes this descendant as
                // its enclosing instance.
                this.properties = new Properties();
                this.properties.setDisplayName(displayName);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Every traced member fetches the aspect through this accessor, which simply returns the
     * static instance set in the static initializer.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        // The Factory is tied to the file name and class; each makeSJP call pairs a kind string
        // with a signature made of modifiers, name, declaring type, parameter types, parameter
        // names, exception types and return type.
        Factory factory = new Factory("ManagementGroupDescendant.java", ManagementGroupDescendant.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.ManagementGroupDescendant", "",
                "", ""), 5);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getId", "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "", "", "", "java.lang.String"), 19);
        // The assignment order here does not matter, since every part is assigned before any
        // constructor or method can use it.
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setDisplayName",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendant", "java.lang.String", "displayName", "",
                "void"), 55);
        // Marks the class's static initialization and is handed only to initLogger, not to any
        // member's JoinPoint.
        ajc$tjp_11 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.ManagementGroupDescendant"), 0);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setId", "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "java.lang.String", "id", "", "void"), 23);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getName", "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "", "", "", "java.lang.String"), 27);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setName", "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "java.lang.String", "name", "", "void"), 31);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getType", "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "", "", "", "java.lang.String"), 35);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setType", "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "java.lang.String", "type", "", "void"), 39);
        // The return type uses the binary name with "$" for the nested Properties class.
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getProperties",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendant", "", "", "",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties"), 43);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setProperties",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendant",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties", "properties", "", "void"),
                47);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDisplayName",
                "branobex.connector.azuread.model.v1.ManagementGroupDescendant", "", "", "", "java.lang.String"), 51);
    }

    /**
     * Non-static inner class, so every instance holds a reference to an enclosing
     * ManagementGroupDescendant and cannot be built without one.
     */
    public class Properties {
        /**
         * Gson fills this from the "displayName" key, as no SerializedName is given and the field
         * name is used as it stands.
         */
        String displayName;
        /**
         * Properties keeps its own aspect instance, separate from the outer class's, created from
         * its own binary class name.
         */
        private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;
        private static JoinPoint.StaticPart ajc$tjp_2;
        private static JoinPoint.StaticPart ajc$tjp_3;

        static {
            // The same order as the outer class: the static parts must exist before initLogger
            // reads ajc$tjp_3.
            ajc$preClinit();
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_3);
        }

        public Properties() {
            // Unlike the outer constructor, the JoinPoint's argument is the enclosing instance,
            // which matches the constructor signature built in ajc$preClinit.
            JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, ManagementGroupDescendant.this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
                throw e;
            }
        }

        public String getDisplayName() {
            JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                String displayName = this.displayName;
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, displayName);
                return displayName;
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                throw e;
            }
        }

        public void setDisplayName(final String displayName) {
            JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, displayName);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
                this.displayName = displayName;
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
                throw e;
            }
        }

        public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
            return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
        }

        private static void ajc$preClinit() {
            Factory factory = new Factory("ManagementGroupDescendant.java", Properties.class);
            // The constructor signature lists the outer class as its only parameter type, named
            // "this$0", because an inner class constructor receives its enclosing instance.
            ajc$tjp_0 = factory.makeSJP("constructor-execution",
                    factory.makeConstructorSig("1",
                    "branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties",
                    "branobex.connector.azuread.model.v1.ManagementGroupDescendant", "this$0", ""), 63);
            ajc$tjp_1 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "getDisplayName",
                    "branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties", "", "", "",
                    "java.lang.String"), 68);
            ajc$tjp_2 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "setDisplayName",
                    "branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties", "java.lang.String",
                    "displayName", "", "void"), 72);
            ajc$tjp_3 = factory.makeSJP("staticinitialization",
                    factory.makeInitializerSig("8",
                    "branobex.connector.azuread.model.v1.ManagementGroupDescendant$Properties"), 0);
        }
    }
}
