// Stand-in for the connectors' shared library: the register of sensitive values kept out of log output.
package connector.common.logging;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LogContext {

    private static final String MASK = "****";

    private static final Set<String> SENSITIVE = ConcurrentHashMap.newKeySet();

    private LogContext() {
    }

    /**
     * Registers a value (password, secret, token...) that must never appear in log output.
     * Null and empty values are ignored.
     */
    public static void addSensitiveValue(Object value) {
        if (value != null) {
            String text = value.toString();
            if (!text.isEmpty()) {
                SENSITIVE.add(text);
            }
        }
    }

    /** Returns the text with every registered sensitive value replaced by a mask. */
    static String mask(String text) {
        if (text == null || SENSITIVE.isEmpty()) {
            return text;
        }
        // Longer values first, so a value that contains another one is masked whole.
        List<String> values = new ArrayList<>(SENSITIVE);
        values.sort(Comparator.comparingInt(String::length).reversed());
        String result = text;
        for (String value : values) {
            if (result.contains(value)) {
                result = result.replace(value, MASK);
            }
        }
        return result;
    }

    static String maskValue() {
        return MASK;
    }
}
