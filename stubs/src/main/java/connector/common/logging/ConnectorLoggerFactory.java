// Stand-in for the connectors' shared library: factory handing out connector loggers.
package connector.common.logging;

public final class ConnectorLoggerFactory {

    private ConnectorLoggerFactory() {
    }

    public static ConnectorLogger getLogger(Class<?> clazz) {
        return ConnectorLogger.getLogger(clazz);
    }
}
