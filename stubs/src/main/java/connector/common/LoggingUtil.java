// Stand-in for the connectors' shared library: static logging helpers taking the logging class and a
// MessageFormat pattern with its arguments.
package connector.common;

import java.text.MessageFormat;

import connector.common.logging.ConnectorLogger;

public final class LoggingUtil {

    private LoggingUtil() {
    }

    public static void trace(Class<?> clazz, String pattern, Object... args) {
        ConnectorLogger.getLogger(clazz).trace(() -> format(pattern, args));
    }

    public static void debug(Class<?> clazz, String pattern, Object... args) {
        ConnectorLogger.getLogger(clazz).debug(() -> format(pattern, args));
    }

    public static void info(Class<?> clazz, String pattern, Object... args) {
        ConnectorLogger.getLogger(clazz).info(() -> format(pattern, args));
    }

    private static String format(String pattern, Object[] args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }
}
