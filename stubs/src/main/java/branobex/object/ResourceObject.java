// Stand-in for the identity-management host's API: an account or group read from (or returned to) a target system.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identity;
    private String uuid;
    private String displayName;
    private String objectType;
    private Attributes<String, Object> attributes = new Attributes<String, Object>();
    /** The object was deleted on the target (delta aggregation). */
    private boolean delete;
    /** Only some attributes were read; the host merges them into what it has. */
    private boolean incomplete;
    /** Attribute values are changes to apply rather than the full state. */
    private boolean incremental;
    /** The object, or the values given, are to be removed. */
    private boolean remove;
    /** Last partial update for this object in the aggregation. */
    private boolean finalUpdate;

    public ResourceObject() {
    }

    public ResourceObject(String identity, String objectType) {
        this(identity, null, objectType, null);
    }

    public ResourceObject(String identity, String displayName, String objectType) {
        this(identity, displayName, objectType, null);
    }

    public ResourceObject(String identity, String displayName, String objectType, Map<String, Object> attributes) {
        this.identity = identity;
        this.displayName = displayName;
        this.objectType = objectType;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The display name when there is one, else the identity. */
    public String getNameOrId() {
        return (displayName != null && !displayName.isEmpty()) ? displayName : identity;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Attributes<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        this.attributes = attributes != null ? attributes : new Attributes<String, Object>();
    }

    public List<String> getAttributeNames() {
        return new ArrayList<String>(attributes.keySet());
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void put(String name, Object value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void remove(String name) {
        attributes.remove(name);
    }

    /** The value as text; a multi-valued attribute gives its values separated by commas. */
    public String getString(String name) {
        Object value = attributes.get(name);
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        return value == null ? null : value.toString();
    }

    public String getStringAttribute(String name) {
        return getString(name);
    }

    /** The values as strings: a single value gives a one-element list, none gives null. */
    public List<String> getStringList(String name) {
        Object value = attributes.get(name);
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o != null) {
                    list.add(o.toString());
                }
            }
        } else {
            list.add(value.toString());
        }
        return list;
    }

    public boolean getBoolAttribute(String name) {
        return Attributes.toBoolean(attributes.get(name));
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public void setFinalUpdate(boolean finalUpdate) {
        this.finalUpdate = finalUpdate;
    }

    /** Everything the object carries, as one map (identity, names, flags set, attributes). */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("identity", identity);
        if (uuid != null) {
            map.put("uuid", uuid);
        }
        if (displayName != null) {
            map.put("displayName", displayName);
        }
        map.put("objectType", objectType);
        if (delete) {
            map.put("delete", true);
        }
        if (incomplete) {
            map.put("incomplete", true);
        }
        if (incremental) {
            map.put("incremental", true);
        }
        if (remove) {
            map.put("remove", true);
        }
        if (finalUpdate) {
            map.put("finalUpdate", true);
        }
        map.put("attributes", attributes);
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
