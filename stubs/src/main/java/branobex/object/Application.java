// Stand-in for the identity-management host's API: an application definition (configuration attributes, schemas, features).
package branobex.object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Application implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What a connector can do for the application. */
    public enum Feature { MANAGER_LOOKUP, UNLOCK, ENABLE, PASSWORD, PROVISIONING, UNSTRUCTURED_TARGETS }

    /** Configuration attribute listing the names of the attributes held encrypted. */
    private static final String ATTR_ENCRYPTED = "encrypted";

    private String id;
    private String name;
    private String type;
    private String connector;
    private Attributes<String, Object> attributes = new Attributes<String, Object>();
    private List<Schema> schemas = new ArrayList<Schema>();
    private List<Feature> features = new ArrayList<Feature>();
    private List<Template> templates;

    public Application() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public Attributes<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        this.attributes = attributes != null ? attributes : new Attributes<String, Object>();
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public String getStringAttributeValue(String name) {
        return attributes.getString(name);
    }

    public boolean getBooleanAttributeValue(String name) {
        return attributes.getBoolean(name);
    }

    /** Sets a configuration attribute; a null value removes it. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /** Names of the configuration attributes held encrypted (the "encrypted" attribute, a list or comma separated). */
    public List<String> getEncrpytedConfigAttributes() {
        List<String> names = new ArrayList<String>();
        List<?> listed = attributes.getList(ATTR_ENCRYPTED);
        if (listed != null) {
            for (Object o : listed) {
                if (o != null) {
                    names.add(o.toString());
                }
            }
        }
        return names;
    }

    public List<Schema> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<Schema> schemas) {
        this.schemas = schemas != null ? schemas : new ArrayList<Schema>();
    }

    /** The schema of this object type; null when the application has none. */
    public Schema getSchema(String objectType) {
        if (objectType == null) {
            return null;
        }
        for (Schema schema : schemas) {
            if (objectType.equals(schema.getObjectType())) {
                return schema;
            }
        }
        return null;
    }

    public Schema getAccountSchema() {
        return getSchema("account");
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features != null ? features : new ArrayList<Feature>();
    }

    public void addFeature(Feature feature) {
        if (feature != null && !features.contains(feature)) {
            features.add(feature);
        }
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
    }

    /**
     * A new application built from this one: a full copy (attributes, schemas, features,
     * templates) that the caller then renames and adjusts.
     */
    public Application derive(Resolver resolver) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Application) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy application " + name, e);
        }
    }

    /** Forgets the stored id, so that the object is saved as a new application. */
    public void clearPersistentIdentity() {
        this.id = null;
    }
}
