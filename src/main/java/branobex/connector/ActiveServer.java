package branobex.connector;

import branobex.object.Server;

/**
 * A server of the host's cluster that is up and may take part in the current task. The host
 * hands a list of them to the connector in the "SERVER_INFO" option, e.g. when it asks for the
 * partitions of an aggregation; the connector uses them as the hosts of its membership cache.
 */
public class ActiveServer extends Server {

    private static final long serialVersionUID = 1L;
}
