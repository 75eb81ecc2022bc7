// Stand-in for the connectors' shared library: the connectors' logger, writing through commons-logging;
// messages come from suppliers evaluated only when their level is on, with registered sensitive
// values (LogContext) masked.
package connector.common.logging;

import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectorLogger {

    private final Log inner;

    private ConnectorLogger(Log inner) {
        this.inner = inner;
    }

    public static ConnectorLogger getLogger(Class<?> clazz) {
        return new ConnectorLogger(LogFactory.getLog(clazz));
    }

    /** A logger named after a class given by its binary name (used by the tracing aspect). */
    static ConnectorLogger getLogger(String name) {
        return new ConnectorLogger(LogFactory.getLog(name));
    }

    /** The commons-logging log this logger writes to. */
    public Log getInnerLogger() {
        return inner;
    }

    boolean isTraceEnabled() {
        return inner.isTraceEnabled();
    }

    /** Builds the message (any value, shown through String.valueOf) and masks sensitive values in it. */
    private static String text(Supplier<?> message) {
        return LogContext.mask(message == null ? null : String.valueOf(message.get()));
    }

    public void trace(Supplier<?> message) {
        if (inner.isTraceEnabled()) {
            inner.trace(text(message));
        }
    }

    /** Diagnostic detail, finer than debug: written at trace level. */
    public void diag(Supplier<?> message) {
        trace(message);
    }

    public void debug(Supplier<?> message) {
        if (inner.isDebugEnabled()) {
            inner.debug(text(message));
        }
    }

    public void info(Supplier<?> message) {
        if (inner.isInfoEnabled()) {
            inner.info(text(message));
        }
    }

    public void warn(Supplier<?> message) {
        if (inner.isWarnEnabled()) {
            inner.warn(text(message));
        }
    }

    public void warn(Supplier<?> message, Throwable thrown) {
        if (inner.isWarnEnabled()) {
            inner.warn(text(message), thrown);
        }
    }

    public void error(Supplier<?> message) {
        if (inner.isErrorEnabled()) {
            inner.error(text(message));
        }
    }

    public void error(Supplier<?> message, Throwable thrown) {
        if (inner.isErrorEnabled()) {
            inner.error(text(message), thrown);
        }
    }
}
