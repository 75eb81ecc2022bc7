// Stand-in for the identity-management host's API: a map of named values with typed getters.
package branobex.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Attributes<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public Attributes(Map<? extends K, ? extends V> values) {
        super(values);
    }

    public Attributes() {
        super();
    }

    public String getString(K name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** A boolean value: a Boolean, or a string "true" (any case). Missing gives false. */
    public boolean getBoolean(K name) {
        return toBoolean(get(name));
    }

    /** An integer value: a Number or a numeric string; missing or unreadable gives the default. */
    public int getInt(K name, int defaultValue) {
        return toInt(get(name), defaultValue);
    }

    /** A list value: a collection as it is, a comma separated string split into its parts. */
    public List getList(K name) {
        return toList(get(name));
    }

    public List<K> getKeys() {
        return new ArrayList<K>(keySet());
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && "true".equalsIgnoreCase(value.toString().trim());
    }

    static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    static List toList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            return (List) value;
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Object[]) value) {
                list.add(o);
            }
            return list;
        }
        List<String> list = new ArrayList<String>();
        for (String part : value.toString().split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) {
                list.add(p);
            }
        }
        return list;
    }

    /** Writes a value as XML: maps as entry elements, collections as list elements, text escaped. */
    static void appendXml(StringBuilder sb, String tag, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Map) {
            sb.append('<').append(tag).append(">");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append("<entry key=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
                appendXml(sb, "value", e.getValue());
                sb.append("</entry>");
            }
            sb.append("</").append(tag).append('>');
        } else if (value instanceof Collection) {
            sb.append('<').append(tag).append("><list>");
            for (Object o : (Collection<?>) value) {
                appendXml(sb, "item", o);
            }
            sb.append("</list></").append(tag).append('>');
        } else {
            sb.append('<').append(tag).append('>').append(escape(value.toString()))
              .append("</").append(tag).append('>');
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
