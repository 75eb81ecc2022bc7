package branobex.connector;

/**
 * Declares no members, so all behavior comes from AbstractIQserviceConnector.
 */
public class AzureADConnector extends AbstractIQserviceConnector {

}
