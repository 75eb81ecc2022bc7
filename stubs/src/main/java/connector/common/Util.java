// Stand-in for the connectors' shared library: static helpers for null-safe checks and conversions.
package connector.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.directory.Attributes;

public final class Util {

    /**
     * System property telling the connector it runs under the cloud-hosted service rather than
     * an on-premises host.
     */
    private static final String CLOUD_HOST_PROPERTY = "connector.host.cloud";

    private Util() {
    }

    // ---- emptiness checks ----

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    /** True when no values are given or any one of them is null or empty. */
    public static boolean isAnyNullOrEmpty(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            if (isNullOrEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String value) {
        return isNullOrEmpty(value);
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(Iterator<?> iterator) {
        return iterator == null || !iterator.hasNext();
    }

    public static boolean isEmpty(Attributes attributes) {
        return attributes == null || attributes.size() == 0;
    }

    public static int size(Collection<?> values) {
        return values == null ? 0 : values.size();
    }

    // ---- iteration ----

    /** The collection itself, or an empty one for null, so it can be looped over without a check. */
    public static <T> Iterable<T> safeIterable(Collection<T> values) {
        return values == null ? Collections.<T>emptyList() : values;
    }

    public static <T> Iterable<T> iterate(Collection<T> values) {
        return safeIterable(values);
    }

    // ---- conversions from Object ----

    public static String otos(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean otob(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && atob(value.toString());
    }

    public static int otoi(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? 0 : atoi(value.toString());
    }

    /**
     * The value as a list of strings: a list copied with its elements as they are (callers also
     * keep lists of maps in settings and read the elements back as maps), another collection or
     * array element by element, a string split as comma-separated values, anything else as a one-element list.
     * Null stays null.
     */
    @SuppressWarnings("unchecked")
    public static List<String> otol(Object value) {
        if (value instanceof String) {
            return csvToList((String) value);
        }
        if (value instanceof List) {
            return new ArrayList<>((List<String>) value);
        }
        return otolForNonCSVList(value);
    }

    /** Like {@link #otol(Object)}, but a string is kept whole as a single element. */
    public static List<String> otolForNonCSVList(Object value) {
        if (value == null) {
            return null;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Collections.singletonList(value);
        }
        List<String> result = new ArrayList<>(items.size());
        for (Object item : items) {
            result.add(item == null ? null : item.toString());
        }
        return result;
    }

    /** The value when it is a map, else null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> otom(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * A date from a Date, epoch milliseconds, or an ISO-8601 text (with or without offset, or a
     * plain yyyy-MM-dd date); null when the value is null or cannot be read.
     */
    public static Date getDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            // try the next form
        }
        try {
            return Date.from(Instant.parse(text));
        } catch (DateTimeParseException e) {
            // try the next form
        }
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    // ---- conversions from strings ----

    /** True for "true", "yes", "y", "on" and "1", in any case. */
    public static boolean atob(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim().toLowerCase();
        return text.equals("true") || text.equals("yes") || text.equals("y") || text.equals("on")
                || text.equals("1");
    }

    /** The number in the text, or 0 when it is null or not a number. */
    public static int atoi(String value) {
        return (int) atol(value);
    }

    public static long atol(String value) {
        if (value == null) {
            return 0;
        }
        String text = value.trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static String itoa(int value) {
        return Integer.toString(value);
    }

    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static String dateToString(Date date, String format, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
        }
        return formatter.format(date);
    }

    // ---- comma-separated values ----

    /** Splits comma-separated text into trimmed, non-empty items; null for null text. */
    public static List<String> csvToList(String csv) {
        if (csv == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String item : csv.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /** Joins the items with ", "; null for a null list. */
    public static String listToCsv(List<?> values) {
        if (values == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (Object value : values) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(value);
        }
        return out.toString();
    }

    // ---- lists ----

    public static <T> List<T> asList(Collection<T> values) {
        return values == null ? null : new ArrayList<>(values);
    }

    /** A new list without the null items; null for a null list. */
    public static <T> List<T> filterNulls(List<T> values) {
        if (values == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (T value : values) {
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /** Removes repeated items from the list in place, keeping the first of each. */
    public static <T> void removeDuplicates(List<T> values) {
        if (values != null) {
            List<T> unique = new ArrayList<>(new LinkedHashSet<>(values));
            values.clear();
            values.addAll(unique);
        }
    }

    public static boolean nullSafeContains(Collection<?> values, Object value) {
        return values != null && values.contains(value);
    }

    public static boolean nullSafeCaseInsensitiveEq(String first, String second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equalsIgnoreCase(second);
    }

    // ---- maps ----

    public static Object get(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    public static Object getValueFromMap(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    public static String getString(Map<String, Object> map, String key) {
        return otos(get(map, key));
    }

    public static boolean getBoolean(Map<String, Object> map, String key) {
        return otob(get(map, key));
    }

    // ---- environment ----

    /** True when the connector runs under the cloud-hosted service (system property set to true). */
    public static boolean isIdentityNow() {
        return Boolean.parseBoolean(System.getProperty(CLOUD_HOST_PROPERTY));
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
