// Stand-in for the identity-management host's API: the base class of every connector the host loads.
package branobex.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * The host creates one connector per application and calls its operations. This base holds the
 * application (configuration attributes and schemas), gives typed access to the configuration,
 * collects the connector state the connector wants kept between runs, and offers the host's
 * services. Operations a connector does not implement are refused.
 */
public abstract class AbstractConnector {

    /**
     * Services the host offers to connectors: copying host objects, decrypting configuration
     * values, and looking up objects and stored attributes in the host.
     */
    public interface ConnectorServices {

        /** A deep copy of a host object, so that it can be changed without touching the original. */
        Object deepCopy(Object obj) throws GeneralException;

        /** The clear text of a value the host stored encrypted. */
        String decrypt(String value) throws GeneralException;

        /** The host object of that class and name; null when the host has none. */
        Object getObject(Class<?> clazz, String name) throws GeneralException;

        /**
         * Attributes of the host object of that class matching the query (e.g. the stored link
         * for a native identity of an application).
         */
        Map<String, Object> getAttributes(Class<?> clazz, Map<String, ?> query, List<String> attributeNames)
                throws GeneralException;
    }

    /** Prefix of a value encrypted by this stand-in host: "ENC:" followed by base64 of the clear text. */
    private static final String ENCRYPTED_PREFIX = "ENC:";

    private final Application _application;
    private final String _instance;
    /** State set since the last save, in the order it was set. */
    private final Map<String, Object> _connectorState = new LinkedHashMap<String, Object>();
    private final ConnectorServices _services = new LocalServices();
    /** Objects the host keeps by name (e.g. rules), found through the services' getObject. */
    private final Map<String, Object> _hostObjects = new LinkedHashMap<String, Object>();

    public AbstractConnector(Application application) {
        this(application, null);
    }

    public AbstractConnector(Application application, String instance) {
        _application = application;
        _instance = instance;
    }

    // ------------------------------------------------------------------
    // application and configuration
    // ------------------------------------------------------------------

    public Application getApplication() {
        return _application;
    }

    /** The application's configuration attributes (an empty map when there are none). */
    public Attributes<String, Object> getAttributes() {
        Attributes<String, Object> attrs = (_application == null) ? null : _application.getAttributes();
        return attrs != null ? attrs : new Attributes<String, Object>();
    }

    public Object getAttribute(String name) {
        return getAttributes().get(name);
    }

    public String getStringAttribute(String name) {
        return getAttributes().getString(name);
    }

    /** The attribute's value; an InvalidConfigurationException when it is missing or empty. */
    public String getRequiredStringAttribute(String name) throws InvalidConfigurationException {
        String value = getStringAttribute(name);
        if (value == null || value.trim().isEmpty()) {
            throw new InvalidConfigurationException("Required attribute '" + name
                    + "' is not set in the application configuration.");
        }
        return value;
    }

    public boolean getBooleanAttribute(String name) {
        return getAttributes().getBoolean(name);
    }

    /** The attribute as an int; 0 when missing or not a number. */
    public int getIntAttribute(String name) {
        return getAttributes().getInt(name, 0);
    }

    /** The attribute as a list: a collection as is, a comma separated string split; null when missing. */
    @SuppressWarnings("rawtypes")
    public List getListAttribute(String name) {
        return getAttributes().getList(name);
    }

    /** The attribute as a list of strings; null when missing. */
    public List<String> getStringListAttribute(String name) {
        List<?> list = getListAttribute(name);
        if (list == null) {
            return null;
        }
        List<String> strings = new ArrayList<String>();
        for (Object o : list) {
            if (o != null) {
                strings.add(o.toString());
            }
        }
        return strings;
    }

    /** Decrypts a configuration value the host stored encrypted. */
    public String getDecryptedAttributeValue(String value) throws ConnectorException {
        try {
            return getConnectorServices().decrypt(value);
        } catch (GeneralException e) {
            throw new ConnectorException("Failed to decrypt value: " + e.getMessage(), e);
        }
    }

    /**
     * A feature flag of the host: the application attribute of that name when set, else the
     * JVM system property of that name, else the default.
     */
    public Boolean getFeatureFlagValue(String flagName, boolean defaultValue) {
        return flag(flagName, defaultValue);
    }

    /** A product flag of the host, looked up like a feature flag. */
    public Boolean getProductFlagValue(String flagName, boolean defaultValue) {
        return flag(flagName, defaultValue);
    }

    private Boolean flag(String flagName, boolean defaultValue) {
        Object value = getAttribute(flagName);
        if (value == null) {
            value = System.getProperty(flagName);
        }
        if (value == null) {
            return defaultValue;
        }
        return (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    // ------------------------------------------------------------------
    // schemas
    // ------------------------------------------------------------------

    public List<Schema> getSchemas() {
        List<Schema> schemas = (_application == null) ? null : _application.getSchemas();
        return schemas != null ? schemas : new ArrayList<Schema>();
    }

    /** The application's schema for the object type; SchemaNotDefinedException when it has none. */
    public Schema getSchema(String objectType) throws SchemaNotDefinedException {
        return getSchema(objectType, true);
    }

    /**
     * The application's schema for the object type. When there is none: a
     * SchemaNotDefinedException if required, else null.
     */
    public Schema getSchema(String objectType, boolean required) throws SchemaNotDefinedException {
        Schema schema = (_application == null) ? null : _application.getSchema(objectType);
        if (schema == null && required) {
            throw new SchemaNotDefinedException("Schema not defined for object type '" + objectType
                    + "' in application " + (_application == null ? null : _application.getName()));
        }
        return schema;
    }

    /** Names of the attributes of the object type's schema. */
    public List<String> getSchemaAttributeNames(String objectType) throws SchemaNotDefinedException {
        return getSchema(objectType).getAttributeNames();
    }

    public boolean isAccount(Schema schema) {
        return schema != null && "account".equals(schema.getObjectType());
    }

    public boolean isGroup(Schema schema) {
        return schema != null && "group".equals(schema.getObjectType());
    }

    /** Same as {@link #defaultTransformObject(Schema, Map, boolean)} without value normalisation. */
    public static ResourceObject defaultTransformObject(Schema schema, Map<String, Object> map) {
        return defaultTransformObject(schema, map, false);
    }

    /**
     * Builds a resource object from a map of attribute values. With a schema, only the schema's
     * attributes are taken (looked up by name, then by internal name, then ignoring case); the
     * identity comes from the identity attribute and the display name from the display
     * attribute (the identity when that is empty). Without a schema every entry is taken.
     * When normalizeValues is set, values are fitted to the schema: a multi-valued attribute
     * gets a list (a single value is wrapped), a single-valued one gets one value (the first of
     * a collection); empty values are dropped. No map gives no object (null).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static ResourceObject defaultTransformObject(Schema schema, Map map, boolean normalizeValues) {
        if (map == null) {
            return null;
        }
        ResourceObject obj = new ResourceObject();
        if (schema == null) {
            for (Object e : map.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                obj.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return obj;
        }
        obj.setObjectType(schema.getObjectType());
        for (AttributeDefinition def : schema.getAttributes()) {
            String name = def.getName();
            Object value = lookup(map, name);
            if (value == null && def.getInternalOrName() != null) {
                value = lookup(map, def.getInternalOrName());
            }
            if (normalizeValues) {
                value = normalize(value, def.isMulti());
            }
            if (value != null) {
                obj.put(name, value);
            }
        }
        String identity = valueString(lookup(map, schema.getIdentityAttribute()));
        if (identity != null) {
            obj.setIdentity(identity);
        }
        String display = valueString(lookup(map, schema.getDisplayAttribute()));
        obj.setDisplayName(display != null ? display : identity);
        return obj;
    }

    @SuppressWarnings("rawtypes")
    private static Object lookup(Map map, String name) {
        if (name == null) {
            return null;
        }
        if (map.containsKey(name)) {
            return map.get(name);
        }
        for (Object key : map.keySet()) {
            if (key != null && name.equalsIgnoreCase(key.toString())) {
                return map.get(key);
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static Object normalize(Object value, boolean multi) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[] && !(value instanceof byte[][])) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            Collection c = (Collection) value;
            if (c.isEmpty()) {
                return null;
            }
            if (multi) {
                return new ArrayList<Object>(c);
            }
            return c.iterator().next();
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        if (multi) {
            List<Object> list = new ArrayList<Object>();
            list.add(value);
            return list;
        }
        return value;
    }

    /** The first value as a string (for identity and display name). */
    @SuppressWarnings("rawtypes")
    private static String valueString(Object value) {
        if (value instanceof Collection) {
            Collection c = (Collection) value;
            value = c.isEmpty() ? null : c.iterator().next();
        }
        if (value == null) {
            return null;
        }
        String s = value.toString();
        return s.isEmpty() ? null : s;
    }

    // ------------------------------------------------------------------
    // provisioning helpers
    // ------------------------------------------------------------------

    /** True when the attribute holds a secret value, such as a password. */
    public boolean isSecret(String attributeName) {
        return ProvisioningPlan.isSecret(attributeName);
    }

    /** A copy of the plan fit for logging: secret values masked. */
    public ProvisioningPlan getLoggingPlan(ProvisioningPlan plan) {
        return ProvisioningPlan.getLoggingPlan(plan);
    }

    /**
     * Whether a failure is worth retrying: its text (the given message, else the messages of
     * the exception and its causes) contains one of the application's "retryableErrors". When it
     * does and a result is given, the result is marked for retry.
     */
    public boolean shouldRetry(Exception e, String message, ProvisioningResult result) {
        List<String> retryable = getStringListAttribute("retryableErrors");
        if (retryable == null || retryable.isEmpty()) {
            return false;
        }
        List<String> texts = new ArrayList<String>();
        if (message != null) {
            texts.add(message);
        } else {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t.getMessage() != null) {
                    texts.add(t.getMessage());
                }
                if (t.getCause() == t) {
                    break;
                }
            }
        }
        for (String text : texts) {
            for (String candidate : retryable) {
                if (!candidate.isEmpty() && text.contains(candidate)) {
                    if (result != null) {
                        result.setStatus(ProvisioningResult.STATUS_RETRY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // connector state
    // ------------------------------------------------------------------

    /** Records a value (e.g. a delta token) to be kept for later runs; a null value removes it. */
    public void setConnectorState(String name, Object value) {
        _connectorState.put(name, value);
    }

    /**
     * Hands the recorded state to the host: each value becomes (or, when null, stops being) an
     * attribute of the application, where later runs read it back; the host stores the
     * application after the operation.
     */
    public void saveConnectorState() {
        if (_application == null) {
            return;
        }
        if (_application.getAttributes() == null) {
            _application.setAttributes(new Attributes<String, Object>());
        }
        for (Map.Entry<String, Object> e : _connectorState.entrySet()) {
            _application.setAttribute(e.getKey(), e.getValue());
        }
        _connectorState.clear();
    }

    // ------------------------------------------------------------------
    // host services
    // ------------------------------------------------------------------

    public ConnectorServices getConnectorServices() {
        return _services;
    }

    /** Makes a host object (e.g. a Rule) known by its name to the services' getObject. */
    public void addHostObject(String name, Object object) {
        _hostObjects.put(name, object);
    }

    /**
     * The services of this stand-in host. It keeps no store of identities or links, and knows
     * one application, the connector's own, and the objects given to addHostObject.
     */
    private class LocalServices implements ConnectorServices {

        /** Copies through Java serialization; the host objects are serializable. */
        @Override
        public Object deepCopy(Object obj) throws GeneralException {
            if (obj == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(obj);
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    return in.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new GeneralException("Cannot copy " + obj.getClass().getName() + ": " + e, e);
            }
        }

        /** "ENC:" + base64 is decoded; any other value is taken as stored in clear. */
        @Override
        public String decrypt(String value) throws GeneralException {
            if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
                return value;
            }
            try {
                byte[] clear = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
                return new String(clear, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new GeneralException("Value is not a valid encrypted value", e);
            }
        }

        @Override
        public Object getObject(Class<?> clazz, String name) {
            if (clazz == Application.class && _application != null && name != null
                    && name.equals(_application.getName())) {
                return _application;
            }
            Object kept = name == null ? null : _hostObjects.get(name);
            return clazz.isInstance(kept) ? kept : null;
        }

        @Override
        public Map<String, Object> getAttributes(Class<?> clazz, Map<String, ?> query, List<String> attributeNames) {
            throw new UnsupportedOperationException("The host keeps no stored " + clazz.getSimpleName()
                    + " objects to read attributes from.");
        }
    }

    // ------------------------------------------------------------------
    // operations: refused unless the connector implements them
    // ------------------------------------------------------------------

    private UnsupportedOperationException notSupported(String operation) {
        return new UnsupportedOperationException("The operation '" + operation + "' is not supported by "
                + getClass().getSimpleName() + ".");
    }

    public String getConnectorType() {
        return getClass().getSimpleName();
    }

    /** Features the application declares. */
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = (_application == null) ? null : _application.getFeatures();
        return features != null ? new ArrayList<Application.Feature>(features) : new ArrayList<Application.Feature>();
    }

    /** Features for one object type: the connector's features. */
    public List<Application.Feature> getSupportedFeatures(String objectType) {
        return getSupportedFeatures();
    }

    /** The schemas a new application of this connector starts with: none at this level. */
    public List<Schema> getDefaultSchemas() {
        return new ArrayList<Schema>();
    }

    /** The configuration attributes a new application of this connector starts with: none at this level. */
    public List<AttributeDefinition> getDefaultAttributes() {
        return new ArrayList<AttributeDefinition>();
    }

    public void testConfiguration() throws ConnectorException {
        throw notSupported("testConfiguration");
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException {
        throw notSupported("iterateObjects");
    }

    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        throw notSupported("iterateObjects (partition)");
    }

    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> options) throws ConnectorException {
        throw notSupported("getIteratorPartitions");
    }

    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {
        throw notSupported("getObject");
    }

    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        throw notSupported("provision");
    }

    public ProvisioningResult setPassword(String identity, ProvisioningPlan.AttributeRequest request)
            throws ConnectorException {
        throw notSupported("setPassword");
    }

    public ResourceObject authenticate(String identity, String password) throws ConnectorException {
        throw notSupported("authenticate");
    }

    @SuppressWarnings("rawtypes")
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException {
        throw notSupported("doHealthCheck");
    }

    public Map<String, Object> discoverApplicationAttributes(Map<String, Object> attributes)
            throws ConnectorException {
        throw notSupported("discoverApplicationAttributes");
    }

    public void destroy(Map<String, Object> options) throws ConnectorException {
        throw notSupported("destroy");
    }
}
