// Stand-in for the identity-management host's API: thrown when the application has no schema for an object type.
package branobex.connector;

public class SchemaNotDefinedException extends ConnectorException {
    public SchemaNotDefinedException(String msg) { super(msg); }
}
