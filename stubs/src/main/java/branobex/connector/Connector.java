// Stand-in for the identity-management host's API: the connector interface's object-type names.
package branobex.connector;

/** The object types the host asks a connector for, by the names it uses in schemas and requests. */
public interface Connector {

    String TYPE_ACCOUNT = "account";

    String TYPE_GROUP = "group";
}
