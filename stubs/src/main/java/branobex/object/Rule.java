// Stand-in for the identity-management host's API: a rule (a script the host or the Windows helper service runs).
package branobex.object;

import java.io.Serializable;

/**
 * Holds a rule's name, type, script source and attributes, and renders them as one Rule XML
 * element with an escaped name, the type's enum name, an Attributes block only when attributes
 * exist, and a Source element.
 */
public class Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** When a connector rule runs; the message key names the type as callers compare it. */
    public enum Type {
        ConnectorBeforeCreate("rule_type_before_create"),
        ConnectorBeforeModify("rule_type_before_modify"),
        ConnectorBeforeDelete("rule_type_before_delete"),
        ConnectorAfterCreate("rule_type_after_create"),
        ConnectorAfterModify("rule_type_after_modify"),
        ConnectorAfterDelete("rule_type_after_delete");

        private final String messageKey;

        Type(String messageKey) {
            this.messageKey = messageKey;
        }

        public String getMessageKey() {
            return messageKey;
        }
    }

    private String name;
    private Type type;
    private String source;
    private Attributes<String, Object> attributes = new Attributes<String, Object>();

    public Rule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    /** Sets an attribute; a null value removes it. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<Rule");
        if (name != null) {
            sb.append(" name=\"").append(Attributes.escape(name)).append('"');
        }
        if (type != null) {
            sb.append(" type=\"").append(type.name()).append('"');
        }
        sb.append('>');
        if (!attributes.isEmpty()) {
            Attributes.appendXml(sb, "Attributes", attributes);
        }
        Attributes.appendXml(sb, "Source", source);
        sb.append("</Rule>");
        return sb.toString();
    }
}
