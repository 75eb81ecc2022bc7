// Stand-in for the connectors' shared library: what a @Trace annotation asks to be traced.
package connector.common.logging;

public enum TraceOption {
    /** The argument's value is written in the trace line. */
    ARGS
}
