// Stand-in for the identity-management host's API: the host's static helper functions.
package branobex.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Util {

    // ---- null / empty checks ----

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /** Lets a for-each loop run over a collection that may be null. */
    public static <T> Iterable<T> safeIterable(Collection<T> c) {
        return c == null ? Collections.<T>emptyList() : c;
    }

    // ---- csv ----

    /** Splits a comma separated string into trimmed, non-empty items; empty list for null/empty. */
    public static List<String> csvToList(String csv) {
        List<String> list = new ArrayList<String>();
        if (csv == null) {
            return list;
        }
        for (String item : csv.split(",")) {
            String t = item.trim();
            if (!t.isEmpty()) {
                list.add(t);
            }
        }
        return list;
    }

    /** Joins the items' string forms with commas; null for a null list. */
    public static String listToCsv(List<?> list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(o == null ? "" : o.toString());
        }
        return sb.toString();
    }

    // ---- conversions ----

    /** Object to String: null stays null, a collection becomes csv. */
    public static String otos(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof List) {
            return listToCsv((List<?>) o);
        }
        if (o instanceof Collection) {
            return listToCsv(new ArrayList<Object>((Collection<?>) o));
        }
        return o.toString();
    }

    /** Object to boolean: Boolean as is, strings "true"/"yes"/"1" are true, anything else false. */
    public static boolean otob(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        return atob(o.toString());
    }

    /** Object to int: numbers by value, strings parsed, 0 when there is no number. */
    public static int otoi(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return (int) atol(o.toString());
    }

    /** Object to map: the map itself, or null when the object is not a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> otom(Object o) {
        return (o instanceof Map) ? (Map<String, Object>) o : null;
    }

    public static boolean atob(String s) {
        if (s == null) {
            return false;
        }
        String t = s.trim();
        return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1")
                || t.equalsIgnoreCase("y") || t.equalsIgnoreCase("on");
    }

    /** String to long; 0 for null, empty or not a number. */
    public static long atol(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- map access ----

    public static String getString(Map<String, Object> map, String key) {
        return map == null ? null : otos(map.get(key));
    }

    public static boolean getBoolean(Map<String, Object> map, String key) {
        return map != null && otob(map.get(key));
    }

    // ---- environment ----

    /** Name of the machine this runs on. */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            String env = System.getenv("HOSTNAME");
            return env != null ? env : "localhost";
        }
    }
}
